/*
 * Resolves tile collisions for map entities from per-tile bit flags. loadTileFlags fills the
 * shared table, and hasTileFlag maps a pixel to a tile id through GameData.tileMap and tests that
 * id's bits. The two scan helpers sample that test along a row or a column. moveEntity trims an
 * entity's pending step against map edges, slopes, walls and floors, then writes the step back.
 */
package com.se.game;

import com.se.base.StreamReader;
import java.io.IOException;

public final class Collision {

	public static short[] tileFlags;

	protected static void loadTileFlags(StreamReader reader) throws IOException {
		int count;

		// A count of zero or less leaves any earlier table in place.
		if ((count = reader.readByte()) > 0) {
			tileFlags = new short[count];
			for (int i = 0; i < count; i++) {
				tileFlags[i] = reader.readShort();
			}
		}
	}

	public static boolean hasTileFlag(int x, int y, int flag) {
		int slot;

		if ((slot = GameData.tileMap.getTileAt(x, y)) < 1) {
			return false;
		}
		// Every bit of flag must be set, so 192 needs both 64 and 128.
		if ((tileFlags[slot - 1] & flag) == flag) {
			return true;
		}
		return false;
	}

	// Clips the entity's pending movement against the map bounds and the tile flags, then applies it.
	public static void moveEntity(int layer, int slot) {
		short flags = GameData.collisionFlags[GameData.map.getTypeId(layer, slot)][GameData.map.getState(layer, slot)];
		int speedX = GameData.map.getStepX(layer, slot);
		int speedY = GameData.map.getStepY(layer, slot);
		int left = GameData.map.getLeft(layer, slot);
		int right = GameData.map.getRight(layer, slot);
		int top = GameData.map.getTop(layer, slot);
		int bottom = GameData.map.getBottom(layer, slot);
		int posX = GameData.map.getPositionX(layer, slot);
		boolean blocked = false;

		// The + binds before &, so the masked term is an offset inside a tile. With a mask of 7,
		// right 100 and speedX 6, the destination 106 has offset 2. speedX becomes 6 - 2 - 1 = 3,
		// and the edge stops at 103, one pixel before the tile that starts at 104.
		if (speedX < 0 && left + speedX < 0) {
			speedX = -(left & TileMap.getTileMaskX()) + 1;
		} else if (speedX > 0 && right + speedX > TileMap.getMapWidth()) {
			speedX = speedX - (right + speedX & TileMap.getTileMaskX()) - 1;
		}

		if (speedY < 0 && top + speedY < 0) {
			speedY = -(top & TileMap.getTileMaskY()) + 1;
		} else if (speedY > 0 && bottom + speedY > TileMap.getMapHeight()) {
			speedY = speedY - (bottom + speedY & TileMap.getTileMaskY()) - 1;
		}

		// Slopes: flag 64 and flag 128 tiles turn horizontal movement into vertical movement.
		if ((flags & 64) == 64 || (flags & 128) == 128) {
			// A 64 tile within eight pixels below the feet turns the step into an equal climb,
			// speedY = -speedX. The current column is always checked, and the column ahead is
			// checked too when speedX is nonzero.
			if ((speedX != 0 && isBlockedAlongY(posX + speedX, bottom, bottom + 8, 8, 64)) || isBlockedAlongY(posX, bottom, bottom + 8, 8, 64)) {
				speedY = -speedX;
				blocked = true;
				// If neither column touches a 64 tile after the climb, speedY is reset. Moving
				// right lifts the feet to just above the current tile row when standing in a 64
				// tile, and gives 0 otherwise. Moving left drops the feet to just above the
				// destination's tile row.
				if (!hasTileFlag(posX + speedX, bottom + speedY, 64) && !hasTileFlag(posX, bottom + speedY, 64)) {
					if (speedX > 0) {
						if (hasTileFlag(posX, bottom, 64)) {
							speedY = -((bottom & TileMap.getTileMaskY()) + 1);
						} else {
							speedY = 0;
						}
					} else if (speedX < 0) {
						speedY = speedY - (bottom + speedY & TileMap.getTileMaskY()) - 1;
					}
				}
			} else if ((speedX != 0 && isBlockedAlongY(posX + speedX, bottom, bottom + 8, 8, 128)) || isBlockedAlongY(posX, bottom, bottom + 8, 8, 128)) {
				speedY = speedX;
				blocked = true;
				if (!hasTileFlag(posX + speedX, bottom + speedY, 128) && !hasTileFlag(posX, bottom + speedY, 128)) {
					if (speedX > 0) {
						speedY = speedY - (bottom + speedY & TileMap.getTileMaskY()) - 1;
					} else if (speedX < 0) {
						if (hasTileFlag(posX, bottom, 128)) {
							speedY = -((bottom & TileMap.getTileMaskY()) + 1);
						} else {
							speedY = 0;
						}
					}
				}
			}
		}
		// On a slope, all wall, ceiling, landing and ground checks are skipped for this step.
		if (!blocked) {
			if ((flags & 1) == 1 && speedY < 0) {
				if (isBlockedAlongX(top + speedY, left, right, 8, 1)) {
					speedY = -(top & TileMap.getTileMaskY()) + 1;
				}
			} else if ((flags & 2) == 2 && speedY > 0) {
				if (isBlockedAlongX(bottom + speedY, left, right, 8, 2)) {
					speedY = speedY - (bottom + speedY & TileMap.getTileMaskY()) - 1;
				}
			}
			if ((flags & 4) == 4 && speedX < 0) {
				if (isBlockedAlongY(left + speedX, top, bottom, 8, 4)) {
					speedX = -(left & TileMap.getTileMaskX()) + 1;
				}
			} else if ((flags & 8) == 8 && speedX > 0) {
				if (isBlockedAlongY(right + speedX, top, bottom, 8, 8)) {
					speedX = speedX - (right + speedX & TileMap.getTileMaskX()) - 1;
				}
			}
			// Landing on a slope tile sets the step from the destination's offsets within that
			// tile, so the landing height depends on the x offset. A flat flag 32 row snaps the
			// feet to just above the row. Each case calls applyDefault.
			if ((flags & 32) == 32 && speedY > 0) {
				int nextX = posX + speedX;
				int nextY = bottom + speedY;
				int tileOffX = nextX & TileMap.getTileMaskX();
				int tileOffY = nextY & TileMap.getTileMaskY();

				if (hasTileFlag(posX + speedX, bottom + speedY, 64)) {
					speedY = speedY - tileOffY + (TileMap.getTileMaskX() - tileOffX);
					GameData.map.applyDefault(layer, slot);
				} else if (hasTileFlag(posX + speedX, bottom + speedY, 128)) {
					speedY = speedY - tileOffY + tileOffX;
					GameData.map.applyDefault(layer, slot);
				} else if (isBlockedAlongX(bottom + speedY, left + speedX, right + speedX, 8, 32)) {
					speedY = speedY - (bottom + speedY & TileMap.getTileMaskY()) - 1;
					GameData.map.applyDefault(layer, slot);
				}
			}
			if ((flags & 16) == 16) {
				if (!isBlockedAlongX(bottom + 1, left + speedX, right + speedX, 8, 16)) {
					GameData.map.applyDefault(layer, slot);
				}
			}
		}
		// The byte casts wrap any step outside -128 to 127.
		GameData.map.setStep(layer, slot, (byte) speedX, (byte) speedY);
	}

	/**
	 * Samples from startX every step pixels while below endX, then tests endX itself, so both ends
	 * are always tested. For example, 10 to 25 by 8 tests 10, 18 and 25. step must be positive or
	 * the loop never ends.
	 */
	public static boolean isBlockedAlongX(int y, int startX, int endX, int step, int flag) {
		for (int x = startX; x < endX; x += step) {
			if (hasTileFlag(x, y, flag)) {
				return true;
			}
		}
		if (hasTileFlag(endX, y, flag)) {
			return true;
		}
		return false;
	}

	public static boolean isBlockedAlongY(int x, int startY, int endY, int step, int flag) {
		for (int y = startY; y < endY; y += step) {
			if (hasTileFlag(x, y, flag)) {
				return true;
			}
		}
		if (hasTileFlag(x, endY, flag)) {
			return true;
		}
		return false;
	}
}
