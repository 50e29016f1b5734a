/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: a small working
 * replacement on MIDP 2.0 with only the members this game calls. MicroEmulator's mutable images
 * are opaque, so createImage gives one whose pixels keep their alpha.
 */
package com.nokia.mid.ui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(Graphics g)
	{
		return new DirectGraphics(g);
	}

	/**
	 * A mutable w x h image filled with argb, alpha included. AlphaImage extends the emulator's own
	 * image class, so it is defined by the loader that holds the platform classes, not the MIDlet's.
	 */
	public static Image createImage(int w, int h, int argb)
	{
		try
		{
			Class<?> c = Class.forName(AlphaImage.class.getName(), true, Image.class.getClassLoader());
			return (Image) c.getDeclaredConstructor(int.class, int.class, int.class).newInstance(w, h, argb);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e.toString());
		}
	}

	/** MicroEmulator draws a mutable image through getImage(), so an ARGB buffer keeps transparency. */
	public static final class AlphaImage extends J2SEMutableImage
	{
		private final BufferedImage argbImage;

		public AlphaImage(int w, int h, int argb)
		{
			super(w, h);
			argbImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			for (int y = 0; y < h; y++)
			{
				for (int x = 0; x < w; x++)
				{
					argbImage.setRGB(x, y, argb);
				}
			}
		}

		public java.awt.Image getImage()
		{
			return argbImage;
		}

		public Graphics getGraphics()
		{
			Graphics2D g = argbImage.createGraphics();
			g.setClip(0, 0, getWidth(), getHeight());
			return new J2SEDisplayGraphics(g, this);
		}
	}
}
