package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;

import com.se.base.Device;
import com.se.old.goods.ItemBag;

/** The game's tick and the engine's thread change the event tables only one at a time. */
public class ScriptEngineThreadTest
{
	static
	{
		new ScriptCommands();
	}

	@Test(timeout = 10000)
	public void aFinishedCommandResumesItsEventOnlyWhileTheEngineIsIdle() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream code = new DataOutputStream(bytes);
		code.write(new byte[] { 4, 66, 0, 0, 0, 4, 0, 0, 0, 0 }); // entry 0: +500 gold, parked for tick
		code.writeByte(0xFF);
		int loop = bytes.size();
		code.write(new byte[] { 5, 21 }); // entry 1: yield
		code.write(new byte[] { 5, 5, 16, 1, 1, 6, 0, 0, 0, 0 }); // if var 1 == 0
		code.writeInt(loop + 22);
		code.write(new byte[] { 5, 19 }); // goto loop
		code.writeInt(loop);
		code.writeByte(0xFF);
		ByteArrayOutputStream sct = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(sct);
		out.writeByte(2);
		out.writeInt(2);
		out.writeInt(0);
		out.writeInt(loop);
		out.write(new byte[12]);
		out.writeInt(bytes.size());
		out.write(bytes.toByteArray());
		Device.resource("/script/TBusy.stn", "2\nTBusy0\nTBusy1\n".getBytes());
		Device.resource("/script/TBusy.sct", sct.toByteArray());
		Device.resource("/script/TBusy.str", new byte[] { 0, 0 });

		ItemBag.gold = 0;
		ScriptCommands.runScript("TBusy", "TBusy0");
		Thread.sleep(50); // entry 0 has parked its command
		ScriptCommands.scriptEngine.runScriptByName("TBusy1"); // the engine thread is now busy
		Thread ticker = new Thread()
		{
			public void run()
			{
				ScriptCommands.scriptEngine.tick();
			}
		};
		ticker.start();
		Thread.sleep(200);
		int waiting = ((int[]) Play.get(ScriptCommands.scriptEngine, "pendingEvent"))[0];
		int state = ((int[]) Play.get(ScriptCommands.scriptEngine, "eventState"))[waiting];
		Object script = ((Object[]) Play.get(ScriptCommands.scriptEngine, "scripts"))[0];
		((int[]) Play.get(script, "variables"))[1] = 1; // entry 1 ends and the engine waits
		ticker.join(3000);
		assertEquals(2, state); // still waiting while the engine thread ran entry 1
		assertEquals(500, ItemBag.gold);
		final Thread engine = (Thread) Play.get(ScriptCommands.scriptEngine, "thread");
		Play.waitFor("the engine to wait again", 3000, new Callable<Boolean>() {
			public Boolean call() { return engine.getState() == Thread.State.WAITING; }
		});
	}
}
