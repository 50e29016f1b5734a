/*
 * Builds a minimal script set in memory: a name list, one compiled entry and a two-byte string
 * file. It loads the set into an engine, queues the entry by name and checks that tick runs it.
 * The second test builds another engine before the tick, to show that it does not stop the first
 * engine's queued entry.
 */
package com.se.old.script;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import com.se.base.Device;

public class ScriptEngineTest
{
	/**
	 * Writes /script/name.* with one entry, name + 0, whose code sets script variable 0 to 5, and
	 * queues it on a new async engine.
	 */
	private static ScriptEngine queued(String name) throws Exception
	{
		byte[] code = { 5, 11, 1, 0, 6, 0, 0, 0, 5, (byte) 0xFF };
		ByteArrayOutputStream sct = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(sct);
		// The .sct header is one byte and five ints, and the last int is the code length, so the
		// loader knows how many code bytes follow.
		out.writeByte(1);
		out.writeInt(1);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(code.length);
		out.write(code);
		// The name list is a count line and then the entry name, which is the string name + "0"
		// that runScriptByName looks up.
		Device.resource("/script/" + name + ".stn", ("1\n" + name + "0\n").getBytes());
		Device.resource("/script/" + name + ".sct", sct.toByteArray());
		Device.resource("/script/" + name + ".str", new byte[] { 0, 0 });
		ScriptEngine engine = new ScriptEngine(null, true, 1, 1, 1);
		engine.loadScript(name, false);
		engine.runScriptByName(name + 0);
		return engine;
	}

	/**
	 * The timeout makes a tick that never returns fail the test instead of hanging it.
	 */
	@Test(timeout = 5000)
	public void anAsyncEngineRunsOnTick() throws Exception
	{
		ScriptEngine engine = queued("TAsync");
		engine.tick();
		assertEquals(5, engine.scripts[0].variables[0]);
	}

	@Test(timeout = 5000)
	public void anotherEngineLeavesTheCountAlone() throws Exception
	{
		ScriptEngine first = queued("TCount");
		new ScriptEngine(null, false, 1, 1, 1);
		first.tick();
		assertEquals(5, first.scripts[0].variables[0]);
	}
}
