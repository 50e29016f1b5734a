package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

import com.se.base.Device;
import com.se.old.goods.ItemBag;

/**
 * The engine rules the town scripts rest on: a host command runs on the game's tick and a waiting
 * one holds its script; command 38 ends the script; variables, compares, jumps and calls.
 */
public class ScriptEngineRulesTest
{
	static
	{
		new ScriptCommands(); // the engine and its thread
	}

	private ByteArrayOutputStream bytes;
	private DataOutputStream code;

	@Before
	public void reset()
	{
		bytes = new ByteArrayOutputStream();
		code = new DataOutputStream(bytes);
		ItemBag.gold = 0;
		GameController2.stats[GameController2.criticalIndex] = 0;
	}

	private void command(int id, int... args) throws Exception
	{
		code.writeByte(4);
		code.writeByte(id);
		code.writeInt(args.length * 4);
		for (int a : args)
		{
			code.writeInt(a);
		}
	}

	/** Writes /script/name.* with the entries at the given code offsets and starts entry 0. */
	private void run(String name, int... offsets) throws Exception
	{
		String stn = offsets.length + "\n";
		ByteArrayOutputStream sct = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(sct);
		out.writeByte(2); // two script variables
		out.writeInt(offsets.length);
		for (int i = 0; i < offsets.length; i++)
		{
			stn += name + i + "\n";
			out.writeInt(offsets[i]);
		}
		out.write(new byte[4 * offsets.length + 4]); // operands, no int table
		out.writeInt(bytes.size());
		out.write(bytes.toByteArray());
		Device.resource("/script/" + name + ".stn", stn.getBytes());
		Device.resource("/script/" + name + ".sct", sct.toByteArray());
		Device.resource("/script/" + name + ".str", new byte[] { 0, 0 });
		ScriptCommands.runScript(name, name + 0);
		Thread.sleep(50);
	}

	/** One game tick, then time for the engine thread to reach its next command. */
	private static void tick() throws Exception
	{
		ScriptCommands.scriptEngine.tick();
		Thread.sleep(30);
	}

	@Test
	public void aWaitingCommandHoldsTheScriptAndCommand38EndsIt() throws Exception
	{
		command(19, 2); // wait: polled until its count is met
		command(66, 0); // +500 gold
		command(38);
		code.writeByte(0xFF);
		run("TWait", 0);
		assertTrue(GameController2.inMenu);
		for (int i = 0; i < 4; i++)
		{
			tick();
		}
		assertEquals(0, ItemBag.gold);
		tick();
		assertEquals(500, ItemBag.gold);
		tick();
		assertFalse(GameController2.inMenu);
		for (Object script : (Object[]) Play.get(ScriptCommands.scriptEngine, "scripts"))
		{
			assertEquals(null, script); // unloaded: a later start loads it again
		}
	}

	@Test
	public void variablesComparesJumpsAndCalls() throws Exception
	{
		code.write(new byte[] { 5, 11, 1, 0, 6, 0, 0, 0, 5 }); // var 0 = 5
		code.write(new byte[] { 5, 5, 16, 1, 0, 6, 0, 0, 0, 5, 0, 0, 0, 33 }); // if var 0 == 5
		command(66, 0); // runs: +500
		code.write(new byte[] { 5, 5, 16, 1, 0, 6, 0, 0, 0, 6, 0, 0, 0, 57 }); // 33: if var 0 == 6
		command(66, 1); // skipped: +1000
		code.write(new byte[] { 5, 10, 1 }); // 57: call entry 1 and wait for it
		code.write(new byte[] { 5, 19, 0, 0, 0, 76 }); // goto 76
		command(66, 1); // skipped
		command(38); // 76
		code.writeByte(0xFF);
		int sub = bytes.size();
		command(66, 3); // entry 1: critical +5
		code.writeByte(0xFF);
		run("TFlow", 0, sub);
		for (int i = 0; i < 20 && GameController2.inMenu; i++)
		{
			tick();
		}
		assertFalse(GameController2.inMenu);
		assertEquals(500, ItemBag.gold);
		assertEquals(5, GameController2.stats[GameController2.criticalIndex]);
	}
}
