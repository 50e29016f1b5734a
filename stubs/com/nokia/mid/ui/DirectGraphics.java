/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: a small working
 * replacement on MIDP 2.0 with only the members this game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int FLIP_VERTICAL = 0x4000;
	public static final int ROTATE_180 = 180;
	public static final int TYPE_INT_8888_ARGB = 8888;

	private final Graphics graphics;

	DirectGraphics(Graphics g)
	{
		graphics = g;
	}

	/** Draws img flipped or turned by manipulation; the clip of the Graphics holds. */
	public void drawImage(Image img, int x, int y, int anchor, int manipulation)
	{
		int transform = Sprite.TRANS_NONE;
		if (manipulation == FLIP_HORIZONTAL)
		{
			transform = Sprite.TRANS_MIRROR;
		}
		else if (manipulation == FLIP_VERTICAL)
		{
			transform = Sprite.TRANS_MIRROR_ROT180;
		}
		else if (manipulation == ROTATE_180)
		{
			transform = Sprite.TRANS_ROT180;
		}
		graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
				anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	/**
	 * Draws 8888 ARGB pixels. MicroEmulator's drawRGB copies alpha without blending and ignores
	 * clip and translation, so the pixels go through an RGB image that Graphics blends.
	 */
	public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format)
	{
		int[] rgb = new int[width * height];
		for (int row = 0; row < height; row++)
		{
			System.arraycopy(pixels, offset + row * scanlength, rgb, row * width, width);
		}
		graphics.drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
	}
}
