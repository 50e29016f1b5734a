/*
 * Test helper that builds one headless MicroEmulator device, writes resources into the compiled
 * test class path, and turns int literals and single pixels into values for assertions.
 */
package com.se.base;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Sets up MicroEmulator's 240x320 device without a display, as org.microemu.app.Headless does. */
public final class Device
{
	private static Common emulator;

	public static synchronized Common init(String midlet) throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		// The emulator is built once per JVM; later calls return the same instance and ignore
		// their midlet argument.
		if (emulator == null)
		{
			Headless headless = new Headless();
			// Reflection reads Headless's private emulator field.
			Field f = Headless.class.getDeclaredField("emulator");
			f.setAccessible(true);
			emulator = (Common) f.get(headless);
			List<String> params = new ArrayList<String>();
			// Records live in memory, so saved data never outlives the JVM.
			params.add("--rms");
			params.add("memory");
			params.add("--resizableDevice");
			params.add("240");
			params.add("320");
			if (midlet != null)
			{
				params.add(midlet);
			}
			emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		}
		return emulator;
	}

	/** Writes bytes as a class-path resource, e.g. "/t/a.dat", beside the compiled tests. */
	public static void resource(String path, byte[] data) throws IOException
	{
		// The leading slash is dropped so the path resolves under the class-path root; a path
		// without one would lose its first character.
		File f = new File(Device.class.getResource("/").getPath(), path.substring(1));
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
	}

	/** Writes and loads /t/pt.plte, one palette: magenta (transparent), red; images then load from /t/. */
	public static void redPalette() throws IOException
	{
		resource("/t/pt.plte", bytes(1, 2, 0xFF, 0x00, 0xFF, 0xFF, 0x00, 0x00));
		ImageBank.setBasePath("/t/");
		ImageBank.loadPalette("pt.plte");
	}

	public static byte[] bytes(int... v)
	{
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++)
		{
			// Each int keeps only its low 8 bits, so 0xFF is stored as -1.
			b[i] = (byte) v[i];
		}
		return b;
	}

	public static int pixel(Image img, int x, int y)
	{
		int[] p = new int[1];
		// getRGB returns one ARGB value, so opaque colours come back with 0xFF in the top byte.
		img.getRGB(p, 0, 1, x, y, 1, 1);
		return p[0];
	}
}
