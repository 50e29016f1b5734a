package com.se.game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.se.base.Device;
import com.se.base.Painter;

public class TileMapTest
{
	/** Writes an 8 x 16 SEPNG8 image, one frame, every pixel the given palette index. */
	private static void tile(String path, int index) throws Exception
	{
		byte[] tile = new byte[18 + 8 * 16];
		System.arraycopy(Device.bytes(0x90, 0x01, 0, 0, 6, 'S', 'E', 'P', 'N', 'G', '8', 1, 0, 8, 16, 0), 0, tile, 0, 16);
		for (int i = 16; i < tile.length; i++)
		{
			tile[i] = (byte) index;
		}
		Device.resource(path, tile);
	}

	@Test
	public void tileRowsStepByTheTileHeight() throws Exception
	{
		Device.init(null);
		Device.redPalette();
		tile("/t/tall.dat", 1); // one 8 x 16 red tile
		// tile set "tall", header: direct, 8 x 32 map (one 8 x 16 grid cell, two rows),
		// 8 x 16 tiles in 1 column and 2 rows, one object entry (layer group 0), one group
		Device.resource("/mp/tstep.dat", Device.bytes(4, 't', 'a', 'l', 'l',
				0, 8, 16, 1, 2, 8, 16, 1, 2, 1, 1, 0,
				0, 0, 0, 0x10, // draw layer group 0
				0, 0, // grid
				1, // one layer in the group
				1, 0, 1, 0)); // tile 1 in both rows, no transform
		TileMap.setSceneView(0, 0, 8, 32);
		TileMap map = new TileMap();
		map.loadMap("tstep");
		map.followFocus(0, 0);

		Image screen = Image.createImage(8, 32);
		Painter p = new Painter();
		p.bind(screen.getGraphics(), 8, 32);
		p.fillWithColor(0x0000FF);
		map.paint(p);
		assertEquals(0xFFFF0000, Device.pixel(screen, 4, 4));
		assertEquals(0xFFFF0000, Device.pixel(screen, 4, 30)); // second row, 16..31
	}

	@Test
	public void loopingActionMovesOnToItsFollowUp() throws Exception
	{
		Device.init(null);
		Device.redPalette();
		tile("/t/lp.dat", 0);
		// two actions of one frame each; action 0 has the loop flag and follow-up action 1
		byte[] act = new byte[20 + 2 + 2 * (20 + 1 + 5 + 22)];
		act[20] = 2;
		for (int i = 0; i < 2; i++)
		{
			int at = 22 + i * 48;
			act[at + 20] = 1; // frames
			act[at + 23] = (byte) (1 - i); // follow-up: action 1
			act[at + 24] = (byte) (1 - i); // loop flag
			act[at + 27] = 1; // frame limit
		}
		Device.resource("/t/lp.act", act);
		SpriteTypeList.init("/t/");
		SpriteTypeList.allocate(1, 0);
		SpriteTypeList.loadSprite((short) 7, "lp", 0);
		SpriteLayer layer = new SpriteLayer();
		layer.allocate(1);
		layer.allocateLayer(0, 1);
		layer.addSprite(0, 0, (byte) 0, 0, 0, (short) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) 0);
		layer.advanceFrame(0, 0);
		assertEquals(1, layer.getAction(0, 0));
	}
}
