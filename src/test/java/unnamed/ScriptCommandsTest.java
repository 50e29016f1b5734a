package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;

import com.se.base.Device;
import com.se.game.GameData;
import com.se.game.TileMap;
import com.se.old.script.ScriptEngine;
import com.se.old.task.TaskManager;

/** Script commands run by a one-entry script through the host's own engine. */
public class ScriptCommandsTest
{
	private static final ScriptCommands host = new ScriptCommands();

	/** Bytecode: opcode 4, the command, then its int arguments (big-endian, length in bytes). */
	private static void command(DataOutputStream code, int op, int... args) throws Exception
	{
		code.writeByte(op);
		code.writeInt(args.length * 4);
		for (int a : args)
		{
			code.writeInt(a);
		}
	}

	/** Writes /t/name.stn, .sct, .str with one entry called name and starts it. */
	private static void run(String name, byte[] code) throws Exception
	{
		Device.resource("/t/" + name + ".stn", ("1\n" + name + "\n").getBytes());
		ByteArrayOutputStream sct = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(sct);
		out.writeByte(0); // no script variables
		out.writeInt(1); // one entry at offset 0, operand 0
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0); // no int table
		out.writeInt(code.length);
		out.write(code);
		Device.resource("/t/" + name + ".sct", sct.toByteArray());
		Device.resource("/t/" + name + ".str", new byte[] { 0, 0 });
		ScriptEngine.setResourcePaths("/t/", ".str");
		ScriptCommands.scriptEngine.loadScript(name, false);
		ScriptCommands.scriptEngine.runScriptByName(name);
	}

	private static byte[] commandScript(int op, int... args) throws Exception
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream code = new DataOutputStream(b);
		code.writeByte(4);
		command(code, op, args);
		code.writeByte(0xFF);
		return b.toByteArray();
	}

	/** Serves the parked commands until done holds, for at most two seconds. */
	private static boolean tickUntil(Callable<Boolean> done) throws Exception
	{
		for (int i = 0; i < 200; i++)
		{
			ScriptCommands.scriptEngine.tick();
			if (done.call())
			{
				return true;
			}
			Thread.sleep(10);
		}
		return false;
	}

	@Test
	public void panUpMovesTheCameraUpByTheAmount() throws Exception
	{
		// 640 x 640 map of 64-pixel cells, nothing to draw
		ByteArrayOutputStream map = new ByteArrayOutputStream();
		map.write(new byte[] { 0, 0, 64, 64, 10, 10, 16, 16, 0, 0, 0, 0, 0 });
		map.write(new byte[100]);
		Device.resource("/mp/tpan.dat", map.toByteArray());
		TileMap.setSceneView(0, 0, 240, 320);
		GameData.tileMap = new TileMap();
		GameData.tileMap.loadMap("tpan");
		GameData.tileMap.setLensRect(120, 160, 15, 15);
		GameData.tileMap.followFocus(320, 320);
		assertEquals(160, TileMap.getCameraY());

		run("pan", commandScript(1, 1, 48, 0)); // pan up by 48
		assertTrue("camera y 160 - 48", tickUntil(new Callable<Boolean>() {
			public Boolean call() { GameData.tileMap.update(); return TileMap.getCameraY() == 112; }
		}));
	}

	@Test
	public void clearTaskFinishesTheMissionWithThatId() throws Exception
	{
		// two ids sharing one reply-type (2) record: name, type, short, byte, goal, target, text, stage, byte
		Device.resource("/t/mission.dat", Device.bytes(2, 0, 10, 0, 0, 0, 10, 0, 0, 0,
				1, 'a', 2, 0, 0, 0, 0, 0, 1, 'n', 1, 'd', 0, 0));
		TaskManager.init(4, 4, 4);
		TaskManager.addMission("/t/mission.dat", 1);
		TaskManager.activate(1);
		TaskManager.addMission("/t/mission.dat", 0);
		TaskManager.activate(0);
		TaskManager.markReady(0);
		TaskManager.markReady(1);

		run("clear", commandScript(53, 1)); // mission 1 sits at active index 0
		assertTrue(tickUntil(new Callable<Boolean>() {
			public Boolean call() { return TaskManager.getActiveCount() == 1; }
		}));
		assertEquals(0, TaskManager.getMissionId(0));
	}

	@Test
	public void queryInAnAssignmentGetsItsArguments() throws Exception
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream code = new DataOutputStream(b);
		// local 0 = query 30 (random between 1000 and 1000)
		code.write(new byte[] { 5, 18, 2, 0, 0 });
		command(code, 30, 1000, 1000);
		// if local 0 == 1000: command 65 (0 turns the flash on)
		code.write(new byte[] { 5, 5, 16, 2, 0, 6 });
		code.writeInt(1000);
		code.writeInt(b.size() + 4 + 10);
		code.writeByte(4);
		command(code, 65, 0);
		code.writeByte(0xFF);

		run("query", b.toByteArray());
		assertTrue(tickUntil(new Callable<Boolean>() {
			public Boolean call() { return ScriptCommands.flashOn; }
		}));
	}
}
