/*
 * Checks TextRenderer drawing in 6-pixel half-width cells: spaces leave their cell blank but still
 * take its width, text ending in '#' lays out and draws, and scrolled rendering leaves no clip
 * behind.
 */
package com.se.base;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TextRendererTest
{
	private static Image draw(String s) throws Exception
	{
		Device.init(null);
		TextRenderer.init(new int[] { 0xFFFFFF }, 12, 12);
		// Each char is stored as its UTF-16 code unit in a short.
		short[] text = new short[s.length()];
		for (int i = 0; i < text.length; i++)
		{
			text[i] = (short) s.charAt(i);
		}
		Image screen = Image.createImage(120, 24);
		Painter p = new Painter();
		p.bind(screen.getGraphics(), 120, 24);
		p.fillWithColor(0);
		TextRenderer t = new TextRenderer();
		t.setText(text, 120, 24, false, 0);
		p.setColor(0xFFFFFF);
		t.drawPage(p, 0, 0);
		return screen;
	}

	/**
	 * True when any pixel in the 6 x 12 cell starting at x0 is not black, ignoring alpha.
	 */
	private static boolean inked(Image img, int x0)
	{
		for (int y = 0; y < 12; y++)
		{
			for (int x = x0; x < x0 + 6; x++)
			{
				if ((Device.pixel(img, x, y) & 0xFFFFFF) != 0)
				{
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void wordsAfterASpaceKeepTheirFirstLetter() throws Exception
	{
		Image img = draw("ab cd");
		// a, b, space, c, d at half-width steps of 6
		assertEquals(true, inked(img, 0));
		assertEquals(true, inked(img, 6));
		assertEquals(false, inked(img, 12));
		assertEquals(true, inked(img, 18));
		assertEquals(true, inked(img, 24));
	}

	@Test
	public void staticDrawTextSkipsSpaces() throws Exception
	{
		Device.init(null);
		TextRenderer.init(new int[] { 0xFFFFFF }, 12, 12);
		Image screen = Image.createImage(40, 12);
		Painter p = new Painter();
		p.bind(screen.getGraphics(), 40, 12);
		p.fillWithColor(0);
		p.setColor(0xFFFFFF);
		TextRenderer.drawText(p, new short[] { 'A', ' ', 'B' }, 0, 0, 20);
		assertEquals(true, inked(screen, 0));
		assertEquals(false, inked(screen, 6));
		assertEquals(true, inked(screen, 12));
	}

	@Test
	public void textEndingInAHashIsLaidOutAndDrawn() throws Exception
	{
		Device.init(null);
		TextRenderer.init(new int[] { 0xFFFFFF }, 12, 12);
		TextRenderer t = new TextRenderer();
		assertEquals(true, t.setText(new short[] { 'a', ' ', '#' }, 120, 24, false, 0));
		Image screen = Image.createImage(120, 24);
		Painter p = new Painter();
		p.bind(screen.getGraphics(), 120, 24);
		p.fillWithColor(0);
		p.setColor(0xFFFFFF);
		t.render(p, 0, 0, 0, 0, true);
		assertEquals(true, inked(screen, 0));
		// 'a' fills 0..5 and the space 6..11, so the '#' lands in the cell at 12.
		assertEquals(true, inked(screen, 12));
	}

	@Test
	public void scrollingTextThatWrappedLeavesTheClipReset() throws Exception
	{
		Device.init(null);
		TextRenderer.init(new int[] { 0xFFFFFF }, 12, 12);
		TextRenderer t = new TextRenderer();
		// A 24 x 12 box holds exactly one 12-pixel line.
		t.setText(new short[] { 'a' }, 24, 12, true, 0);
		Image screen = Image.createImage(60, 40);
		Painter p = new Painter();
		p.bind(screen.getGraphics(), 60, 40);
		p.fillWithColor(0);
		// the one line scrolls up past the top on the second render, so the third finds it wrapped
		for (int i = 0; i < 3; i++)
		{
			t.render(p, 10, 10, -12, 0, false);
		}
		p.setColor(0x00FF00);
		p.fillRect(0, 0, 60, 40);
		// (50,30) lies outside the box, which spans x 10..33 and y 10..21, so it turns green only
		// if rendering left no clip on the Painter.
		assertEquals(0xFF00FF00, Device.pixel(screen, 50, 30));
	}
}
