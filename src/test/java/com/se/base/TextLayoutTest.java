/*
 * Checks TextLayout paging by rendering pages to pixels and comparing them: a later page of long
 * text must look exactly like the first page of text that starts with that page's first word.
 */
package com.se.base;

import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TextLayoutTest
{
	private static FontMetrics metrics() throws Exception
	{
		Device.init(null);
		return new FontMetrics(Font.getFont(0, 0, 8));
	}

	/** Lays the words out one a line, turns to the given page and returns its pixels. */
	private static int[] page(String s, int lines, int startY, int page) throws Exception
	{
		FontMetrics fm = metrics();
		TextLayout.init(fm, new int[] { 0xFFFFFF });
		int width = 0;
		for (String word : new String[] { "ab", "cd", "e", "ef", "gh" })
		{
			// One pixel wider than the widest test word, so each word fits a line alone.
			width = Math.max(width, fm.stringWidth(word) + 1);
		}
		TextLayout t = new TextLayout();
		t.setText(s, width, lines * fm.height, false, startY);
		for (int i = 1; i < page; i++)
		{
			t.advance();
		}
		// Six lines tall, more than any page here, so rows below the page must match as well.
		int h = 6 * fm.height;
		Image screen = Image.createImage(40, h);
		Painter p = new Painter();
		p.bind(screen.getGraphics(), 40, h);
		p.setFont(fm);
		p.fillWithColor(0);
		p.setColor(0xFFFFFF);
		t.render(p, 0, 0);
		int[] pixels = new int[40 * h];
		screen.getRGB(pixels, 0, 40, 0, 0, 40, h);
		return pixels;
	}

	@Test
	public void aPageBeginsWithTheWholeWrappedWord() throws Exception
	{
		// With two lines a page, page 2 of the longer text should begin at "ef" in the first case
		// and at "e" in the second.
		assertArrayEquals(page("ef gh", 2, 0, 1), page("ab cd ef gh", 2, 0, 2));
		assertArrayEquals(page("e gh", 2, 0, 1), page("ab cd e gh", 2, 0, 2));
	}

	@Test
	public void pagesBelowAStartOffsetHoldTheLinesThatFit() throws Exception
	{
		// three lines high, drawn one line down: two lines a page
		int down = metrics().height;
		assertArrayEquals(page("ef gh", 3, down, 1), page("ab cd ef gh", 3, down, 2));
	}
}
