/*
 * Loads one scene from the resource "/sc/scene_<group>_<index>.dat", whose sections are read back
 * to back: tile map name, resource entries, sprites for each layer, then 9-byte port records.
 * findRecordIndex matches a pixel position against the port rectangles and stores the matching
 * byte offset. loadSceneByPort reads that stored offset to load the target scene and place the
 * player, so a successful findRecordIndex must come first.
 */
package com.se.game;

import com.se.base.ByteUtil;
import com.se.base.StreamReader;
import java.io.IOException;

public final class SceneLoader {
	protected byte sceneGroup;
	protected byte sceneIndex;
	byte recordCount;
	// Port records, 9 bytes each: area x, y, width, height, target group, target scene, spawn x, spawn y, direction.
	byte[] records;
	/**
	 * Byte offset of the record last matched by findRecordIndex, a multiple of 9; only
	 * findRecordIndex sets it.
	 */
	int recordOffset;

	public final byte getSceneGroup() {
		return sceneGroup;
	}

	public final byte getSceneIndex() {
		return sceneIndex;
	}

	/**
	 * Group and index are narrowed to bytes, so values outside -128 to 127 wrap. clearRecords must
	 * run before readRecords, because readRecords leaves records untouched on a zero count and the
	 * previous scene's ports would otherwise remain.
	 */
	public final void load(final int scenePack, final int idx) throws IOException {
		sceneGroup = (byte) scenePack;
		sceneIndex = (byte) idx;
		final StreamReader sr;
		(sr = new StreamReader())
				.open(new StringBuffer().append("/sc/scene_").append(scenePack).append("_").append(idx).append(".dat")
						.toString());
		GameData.tileMap.loadMap(sr.readPrefixedString());
		GameData.tileMap.followFocus(0, 0);
		readScene(sr);
		clearRecords();
		readRecords(sr);
		sr.close();
	}

	public static void resetScene() {
		GameData.releaseAllResources();
		SpriteTypeList.clearSprites(false);
	}

	public final void unloadScene() {
		clearRecords();
		GameData.tileMap.reset();
		GameData.map.reset();
		GameData.releaseAllResources();
		SpriteTypeList.clearSprites(false);
	}

	public final void exitScene() {
		clearRecords();
		GameData.tileMap.reset();
		GameData.map.reset();
		GameData.releaseAllResources();
		SpriteTypeList.clearSprites(true);
	}

	/**
	 * For each sprite the stream holds x and y shorts, a type byte, then five bytes and a short
	 * for placeSprite, then a byte, four shorts and two bytes for setUnit. Java evaluates
	 * arguments left to right, so the reads follow that layout. One count byte is expected for
	 * each layer that GameData.map.getSize() reports.
	 */
	private static void readScene(final StreamReader sr) throws IOException {
		final byte resourceCount = sr.readByte();
		for (int i = 0; i < resourceCount; i++) {
			GameData.loadResourceData(sr, sr.readByte());
		}
		for (int i = 0; i < GameData.map.getSize(); i++) {
			final byte spriteCount = sr.readByte();
			new StringBuffer().append("层").append(i).append(" 场景精灵数:").append(spriteCount).toString();
			if (spriteCount > 0) {
				for (int index = 0; index < spriteCount; index++) {
					final short posX = sr.readShort();
					final short posY = sr.readShort();
					final byte typeId = sr.readByte();
					GameData.map.placeSprite(i, index, posX, posY, (short) typeId, sr.readByte(), sr.readByte(),
							sr.readByte(), sr.readByte(), sr.readByte(), sr.readShort());
					// setUnit gets the same layer and index as placeSprite, which pairs the map
					// sprite with the unitStates entry that SpriteAi drives.
					ResourceRegistry.setUnit(i, index, typeId, posX, posY, sr.readByte(),
							sr.readShort(), sr.readShort(), sr.readShort(), sr.readShort(), sr.readByte(), sr.readByte());
				}
			}
		}
	}

	private void readRecords(final StreamReader sr) throws IOException {
		recordCount = sr.readByte();
		final int size;
		// A count of 3 gives 27 bytes; a zero or negative count leaves records as clearRecords set
		// it.
		if ((size = recordCount * 9) > 0) {
			records = new byte[size];
			records = sr.readBytes(records, 0, size);
		}
	}

	private void clearRecords() {
		records = null;
		recordCount = 0;
	}

	/**
	 * Area x and y are read unsigned and width and height signed. The first matching record wins,
	 * and with no records the loop never touches the null array.
	 */
	private int findRecord(final int x, final int y) {
		int offset = 0;
		for (int i = 0; i < recordCount; i++) {
			if (MathUtil.rectContains(x >> TileMap.tileShiftX, y >> TileMap.tileShiftY,
					ByteUtil.toUnsigned(records[offset]), ByteUtil.toUnsigned(records[offset + 1]), records[offset + 2],
					records[offset + 3])) {
				return offset;
			}
			offset += 9;
		}
		return -1;
	}

	public final void loadSceneByPort() throws IOException {
		// Every field is read before load replaces records, and y ends one pixel above the shifted
		// spawn row.
		int x = ByteUtil.toUnsigned(records[recordOffset + 6]) << TileMap.tileShiftX;
		int y = ByteUtil.toUnsigned(records[recordOffset + 7]) << TileMap.tileShiftY;
		y--;
		final byte facing = records[recordOffset + 8];
		new StringBuffer().append("se_loadSceneByPort: UID:").append(records[recordOffset + 4]).append(" SID:")
				.append(records[recordOffset + 5]).append(" x:").append(x).append(" y:").append(y).toString();
		load(records[recordOffset + 4], records[recordOffset + 5]);
		GameData.map.setEmpty(GameData.playerLayer, GameData.playerSlot, false);
		GameData.map.setPosition(GameData.playerLayer, GameData.playerSlot, x, y);
		GameData.map.setAux(GameData.playerLayer, GameData.playerSlot, facing);
		GameData.tileMap.followSprite(GameData.playerLayer, GameData.playerSlot);
	}

	public final int findRecordIndex(final int x, final int y) {
		final int found;
		if ((found = findRecord(x, y)) == -1) {
			return -1;
		}
		recordOffset = found;
		// An offset of 18 maps to record 2.
		return found / 9;
	}
}
