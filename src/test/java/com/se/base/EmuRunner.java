package com.se.base;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Starts unnamed.MainMid in MicroEmulator's headless device and runs the test class inside the
 * MIDlet's class loader, so the test reaches the game's classes and resources as the game does.
 * Surefire forks a new JVM per test class, so each class starts a fresh game.
 */
public class EmuRunner extends BlockJUnit4ClassRunner
{
	public EmuRunner(Class<?> klass) throws Exception
	{
		super(load(klass));
	}

	private static Class<?> load(Class<?> klass) throws Exception
	{
		Common emulator = Device.init("unnamed.MainMid");
		emulator.initMIDlet(true);
		MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		// JUnit's annotations must be the runner's own classes
		for (Class<?> c : new Class<?>[] { Test.class, Test.None.class, Before.class, After.class, Ignore.class, RunWith.class, FixMethodOrder.class, MethodSorters.class })
		{
			loader.disableClassPreporcessing(c);
		}
		Field midlet = loader.loadClass("unnamed.Play").getDeclaredField("midlet");
		midlet.setAccessible(true);
		midlet.set(null, MIDletBridge.getCurrentMIDlet());
		return loader.loadClass(klass.getName());
	}
}
