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
		// one palette: magenta (transparent), red
		Device.resource("/t/pt.plte", Device.bytes(1, 2, 0xFF, 0x00, 0xFF, 0xFF, 0x00, 0x00));
		// SEPNG8, one 2x1 frame, palette 0: transparent then red
		Device.resource("/t/img.dat", Device.bytes(0x90, 0x01, 0, 0, 6, 'S', 'E', 'P', 'N', 'G', '8',
				1, 0, 2, 1, 0, 0, 1));
		ImageBank.setBasePath("/t/");
		ImageBank.loadPalette("pt.plte");
		ImageBank bank = ImageBank.fromFile("img.dat");
		assertEquals(2, bank.getWidthAt(0));

		Image screen = Image.createImage(4, 4);
		Painter p = new Painter();
		p.bind(screen.getGraphics(), 4, 4);
		p.fillWithColor(0x0000FF);
		p.drawFrame(bank, 0, 1, 1, 0);
		assertEquals(0xFF0000FF, Device.pixel(screen, 1, 1));
		assertEquals(0xFFFF0000, Device.pixel(screen, 2, 1));
		assertEquals(0xFF0000FF, Device.pixel(screen, 3, 1));
	}
}
