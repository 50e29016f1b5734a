/*
 * Checks ImageBank decoding through Painter: an indexed frame keeps palette index 0 transparent, a
 * packed frame wider than 127 pixels decodes at full width, and a clipped draw leaves the caller's
 * clip in place.
 */
package com.se.base;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ImageBankTest
{
	@Test
	public void indexedFrameKeepsMagentaTransparentWhenDrawn() throws Exception
	{
		Device.init(null);
		Device.redPalette();
		// SEPNG8, one 2x1 frame, palette 0: transparent then red
		Device.resource("/t/img.dat", Device.bytes(0x90, 0x01, 0, 0, 6, 'S', 'E', 'P', 'N', 'G', '8',
				1, 0, 2, 1, 0, 0, 1));
		ImageBank bank = ImageBank.fromFile("img.dat");
		assertEquals(2, bank.getWidthAt(0));

		Image screen = Image.createImage(4, 4);
		Painter p = new Painter();
		p.bind(screen.getGraphics(), 4, 4);
		p.fillWithColor(0x0000FF);
		p.drawFrame(bank, 0, 1, 1, 0);
		// The frame starts at x 1, so pixel 1 is its transparent first index and shows the blue
		// fill, pixel 2 is red, and pixel 3 lies past its 2-pixel width.
		assertEquals(0xFF0000FF, Device.pixel(screen, 1, 1));
		assertEquals(0xFFFF0000, Device.pixel(screen, 2, 1));
		assertEquals(0xFF0000FF, Device.pixel(screen, 3, 1));
	}

	@Test
	public void packedFramesLoadAndDecodeAtFullWidth() throws Exception
	{
		Device.init(null);
		Device.redPalette();
		// one record: width 130 (above a signed byte), height 1, palette 0, all red
		byte[] packed = new byte[2 + 3 + 130];
		System.arraycopy(Device.bytes(1, 0, 130, 1, 0), 0, packed, 0, 5);
		for (int i = 5; i < packed.length; i++)
		{
			packed[i] = 1;
		}
		Device.resource("/t/packed.dat", packed);
		int[] loaded = ImageBank.loadPackedData("packed.dat");
		// loaded[1] is the record count that sizes the bank, and loaded[0] is the handle passed to
		// decodePackedFrame and releasePackedData.
		assertEquals(1, loaded[1]);
		ImageBank bank = new ImageBank();
		bank.allocateImages(loaded[1]);
		bank.decodePackedFrame(loaded[0], 0);
		assertEquals(130, bank.getWidthAt(0));
		Image screen = Image.createImage(140, 1);
		Painter p = new Painter();
		p.bind(screen.getGraphics(), 140, 1);
		p.drawFrame(bank, 0, 0, 0, 0);
		// Column 129 is the frame's last, reached only if all 130 columns are drawn.
		assertEquals(0xFFFF0000, Device.pixel(screen, 129, 0));
		ImageBank.releasePackedData(loaded[0]);
	}

	@Test
	public void clippedFrameRestoresTheCallersClip() throws Exception
	{
		Device.init(null);
		Image screen = Image.createImage(20, 20);
		Painter p = new Painter();
		p.bind(screen.getGraphics(), 20, 20);
		p.fillWithColor(0x0000FF);
		ImageBank bank = ImageBank.createBlank(2, 2);
		p.setClip(10, 10, 10, 10);
		p.drawFrameClipped(bank, 0, 12, 12, 0, 0, 0, 0, 2, 2);
		p.setColor(0x00FF00);
		// The fill spans the whole screen but should land only inside the 10..19 clip: (5,5) keeps
		// the blue fill and (15,15) turns green.
		p.fillRect(0, 0, 20, 20);
		assertEquals(0xFF0000FF, Device.pixel(screen, 5, 5));
		assertEquals(0xFF00FF00, Device.pixel(screen, 15, 15));
	}
}
