package com.se.old.ui;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.se.base.Device;
import com.se.base.Painter;

public class UiLayoutTest
{
	@Test
	public void aTiledEdgeBesideEmptyCornersIsDrawn() throws Exception
	{
		Device.init(null);
		Device.redPalette();
		Device.resource("/t/img.dat", Device.bytes(0x90, 0x01, 0, 0, 6, 'S', 'E', 'P', 'N', 'G', '8',
				1, 0, 2, 1, 0, 0, 1)); // one 2x1 frame: transparent, red
		// SEUI 10000, no colours, one frame with only a tiled top edge; no two-frames; one group
		// holding that frame at 0,0 sized 8x4; no tab pages
		Device.resource("/t/ui.bin", Device.bytes(4, 'S', 'E', 'U', 'I', 0x10, 0x27, 0, 1,
				0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0,
				1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 8, 0, 4, 0,
				0));
		UiLayout ui = new UiLayout();
		ui.load("img.dat", "/t/ui.bin");
		Image screen = Image.createImage(8, 4);
		Painter p = new Painter();
		p.bind(screen.getGraphics(), 8, 4);
		ui.drawGroup(p, 0, null, 0, 0);
		assertEquals(0xFFFF0000, Device.pixel(screen, 1, 0));
		assertEquals(0xFFFF0000, Device.pixel(screen, 7, 0));
	}
}
