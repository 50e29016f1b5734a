/*
 * Runs the per-frame rules for objects in GameData.map, keyed by group and by each object's type
 * id. A caller invokes onFrameStart and onFrameEnd for a group and slot. Both stop while a canvas
 * wipe runs or the stage is not 0, then route the player, group 1, group 3 and group 4 to their
 * handlers. Group 1 hits flow through checkTileCollisions into applyTileHit or attackTarget, which
 * roll damage into GameController2 fields and subtract it from the slot's enemyStats row; once
 * that value drops below 0 they grant rewards and start scripts. Static fields hold state shared
 * by every object: the group 4 ring index, the riding and snapping flags, the marker sprite id and
 * the defeat counters.
 */
package unnamed;

import com.se.game.Collision;
import com.se.game.EntityBehavior;
import com.se.game.GameData;
import com.se.game.MathUtil;
import com.se.game.SimpleAiController;
import com.se.game.SpriteAi;
import com.se.game.SpriteAi2;
import com.se.game.SpriteAiController;
import com.se.game.TileMap;
import com.se.game.UnitLogic;

/**
 * Per-object logic for map slots. group is compared with 0, 1, 3, 4 and GameData.playerLayer, and
 * slot also indexes rows of GameScreen.enemyStats.
 * GameData.playerLayer/playerSlot address the player throughout.
 */
public final class TileLogic {

	/**
	 * Counts defeats across every scene; triggerStageSwitch adds one per call and compares the
	 * total with the current scene's threshold. This class never resets it, so defeats from
	 * earlier scenes count toward a later scene's threshold.
	 */
	static int showCounter = 0;

	/**
	 * Lane passed to queueEffect by applyTileHit and attackTarget. Each hit advances it before
	 * use, so from the initial 0 successive hits use 1, 2, 0, 1 and so on. As an instance field,
	 * each TileLogic keeps its own cycle.
	 */
	int shotIndex;

	/**
	 * Latest random roll, overwritten by every damage computation. applyTileHit and attackTarget
	 * compare it with the critical stat, and damagePlayer compares it with the fixed limit 20; a
	 * roll equal to the limit still takes the doubled branch.
	 */
	byte dieRoll = 0;

	/**
	 * Id returned by spawnSprite for the group 3 marker (sprite type 30) shown while the player
	 * overlaps a type 41, 11, 43, 49 or 42 object. One field serves all of them, so when the
	 * player leaves, the marker removed is the most recently spawned one.
	 */
	static int pendingObjectId;

	/**
	 * Set once the first defeat in scene group 1 has run Script_1. Both applyTileHit and
	 * attackTarget test it, and this class never clears it, so that script runs at most once.
	 */
	static boolean introShown;

	/**
	 * True while the player rides a type 44 object. Attaching needs it false, and only the object
	 * whose slot equals dragTarget can detach the player, so at most one object carries the player
	 * at a time.
	 */
	static boolean dragActive = false;

	/**
	 * Set when a type 46 object snaps the player to its side and puts it in state 33. It survives
	 * across frames and objects until one of the two exit tests in updateTileInteraction clears
	 * it.
	 */
	static boolean moved;

	/**
	 * While riding, refreshed each frame with the ridden object's action frame, not with a
	 * distance; reset to 0 on detach.
	 */
	static byte offsetX;

	/**
	 * While riding, refreshed each frame with the ridden object's frame height; reset to 0 on
	 * detach.
	 */
	static byte offsetY;

	/**
	 * Slot of the ridden type 44 object, or -1 when none. Only the slot is stored;
	 * updateTileInteraction is reached only from updateTile, so every slot compared here belongs
	 * to group 1.
	 */
	static int dragTarget = -1;

	/**
	 * Counts defeats in scene group 6. Only the defeat that brings it to exactly 2 runs the
	 * Script_3 branch; earlier and later defeats return without a script.
	 */
	static byte phaseCount = 0;

	/**
	 * Group 3 slot removed when a type 20 or 21 object consumes switchPending. This class only
	 * reads it.
	 */
	static int savedIndex;

	/**
	 * Next group 4 slot for placeTile, always in 0..25.
	 */
	static int projectileIndex;

	/**
	 * One-shot flag. The first type 20 or 21 contact, group 3 release or group 4 end-of-frame
	 * check that sees it true clears it and removes group 3 slot savedIndex. This class only
	 * clears it.
	 */
	static boolean switchPending;

	/**
	 * Returns false without acting while a canvas wipe runs or the screen stage is not 0.
	 * Otherwise it returns true, even for groups 0 and 2, which do nothing. The player-group test
	 * comes first, so it wins if playerLayer equals 1, 3 or 4.
	 */
	public final boolean onFrameStart(int group, int slot) {
		// A running wipe or any stage other than 0 pauses every object update, and the caller gets
		// false for this slot.
		if (GameCanvas.closeWipeActive || GameCanvas.stripeWipeActive) {
			return false;
		} else if (GameScreen.currentStage != 0) {
			return false;
		} else {
			// The player test also comes before the group 0 test, so a playerLayer of 0 still
			// routes to updatePlayer.
			if (group == GameData.playerLayer) {
				updatePlayer(group, slot);
			} else if (group != 0) {
				if (group == 1) {
					updateAndMove(group, slot);
				} else if (group == 3) {
					handleTileAction(group, slot);
				} else if (group == 4) {
					handleProjectileTile(group, slot);
				}
			}

			return true;
		}
	}

	/**
	 * Same guards and return rule as onFrameStart, but group 1 runs updateTileAction, group 3 runs
	 * handleTileRelease and group 4 runs checkTileState.
	 */
	public final boolean onFrameEnd(int group, int slot) {
		if (GameCanvas.closeWipeActive || GameCanvas.stripeWipeActive) {
			return false;
		} else if (GameScreen.currentStage != 0) {
			return false;
		} else {
			if (group == GameData.playerLayer) {
				// End-of-frame work for the player goes to GameScreen.hero, while frame start goes
				// through GameController2.
				GameScreen.hero.onPlayerFrameEnd(group, slot);
			} else if (group != 0) {
				if (group == 1) {
					updateTileAction(group, slot);
				} else if (group == 3) {
					handleTileRelease(group, slot);
				} else if (group == 4) {
					dispatchTileUpdate(group, slot);
				}
			}

			return true;
		}
	}

	/**
	 * Type rules run before Collision.moveEntity, so a state set this frame, such as the hit state
	 * 3 from applyTileHit, is already in place when the object moves.
	 */
	private void updateAndMove(int group, int slot) {
		updateTile(group, slot);
		Collision.moveEntity(group, slot);
	}

	private static void updatePlayer(int group, int slot) {
		GameController2.updatePlayer(group, slot);
	}

	/**
	 * Runs group 3 objects at frame start. Types 29, 27, 22, 21 and 20 are one-hit hazards: each
	 * is removed while a menu is open or once inactive, and removed after striking the player,
	 * where its box 1 overlaps the player's box 2. Damage kind 0 knocks the player back and kind 1
	 * sets state 42. Amounts: type 29 uses 10 * levelScale (a scale of 3 gives 30 before the
	 * roll), 27 and 22 use enemyStats row 0 column 5 whatever the slot, 21 uses 120 and 20 uses
	 * 150.
	 */
	private void handleTileAction(int group, int slot) {
		// setEmpty does not end the branch, so a hazard removed for the menu or for inactivity
		// still runs its overlap test in the same call.
		if (GameData.map.getTypeId(group, slot) == 29) {
			if (GameController2.inMenu
				|| !GameData.map.isActive(group, slot)) {
				GameData.map.setEmpty(group, slot, true);
			}

			if (GameData.map.overlaps(group, slot, (byte) 1, GameData.playerLayer, GameData.playerSlot, (byte) 2)) {
				damagePlayer(group, slot, 0, 10 * GameScreen.levelScale);
				GameData.map.setEmpty(group, slot, true);
			}
		} else if (GameData.map.getTypeId(group, slot) == 27) {
			if (GameController2.inMenu
				|| !GameData.map.isActive(group, slot)) {
				GameData.map.setEmpty(group, slot, true);
			}

			if (GameData.map.overlaps(group, slot, (byte) 1, GameData.playerLayer, GameData.playerSlot, (byte) 2)) {
				damagePlayer(group, slot, 0, GameScreen.enemyStats[0][5]);
				GameData.map.setEmpty(group, slot, true);
			}

			// Types 27, 22 and 21 are moved after the contact test; types 29 and 20 are not moved
			// by this handler.
			Collision.moveEntity(group, slot);
		} else if (GameData.map.getTypeId(group, slot) == 22) {
			if (GameController2.inMenu
				|| !GameData.map.isActive(group, slot)) {
				GameData.map.setEmpty(group, slot, true);
			}

			if (GameData.map.overlaps(group, slot, (byte) 1, GameData.playerLayer, GameData.playerSlot, (byte) 2)) {
				damagePlayer(group, slot, 1, GameScreen.enemyStats[0][5]);
				GameData.map.setEmpty(group, slot, true);
			}

			Collision.moveEntity(group, slot);
		} else if (GameData.map.getTypeId(group, slot) == 21) {
			if (GameController2.inMenu
				|| !GameData.map.isActive(group, slot)) {
				GameData.map.setEmpty(group, slot, true);
			}

			if (GameData.map.overlaps(group, slot, (byte) 1, GameData.playerLayer, GameData.playerSlot, (byte) 2)) {
				damagePlayer(group, slot, 1, 120);
				GameData.map.setEmpty(group, slot, true);
			}

			Collision.moveEntity(group, slot);
		} else if (GameData.map.getTypeId(group, slot) == 20) {
			if (GameController2.inMenu
				|| !GameData.map.isActive(group, slot)) {
				GameData.map.setEmpty(group, slot, true);
			}

			if (GameData.map.overlaps(group, slot, (byte) 1, GameData.playerLayer, GameData.playerSlot, (byte) 2)) {
				damagePlayer(group, slot, 1, 150);
				GameData.map.setEmpty(group, slot, true);

				// Only type 20 consumes switchPending on contact here; types 20 and 21 also
				// consume it at frame end in handleTileRelease or checkTileState.
				if (TileLogic.switchPending) {
					TileLogic.switchPending = false;
					GameData.map.setEmpty(3, savedIndex, true);
				}
			}
		} else {
			// Type 24 uses the inclusive rectangle test instead of map.overlaps. On contact it
			// sets the player to state 29 and spawns a type 14 object in group 4, 20 pixels above
			// the player and carrying the player's aux. The 29/30 guard stops a player already in
			// those states from retriggering every frame it stays in contact.
			if (GameData.map.getTypeId(group, slot) == 24) {
				if (TileLogic.overlaps(GameData.map.getLeft(group, slot), GameData.map.getTop(group, slot),
					GameData.map.getWidth(group, slot), GameData.map.getHeight(group, slot),
					GameData.map.getLeft(GameData.playerLayer, GameData.playerSlot),
					GameData.map.getTop(GameData.playerLayer, GameData.playerSlot),
					GameData.map.getWidth(GameData.playerLayer, GameData.playerSlot),
					GameData.map.getHeight(GameData.playerLayer, GameData.playerSlot))) {
					if (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) != 29
						&& GameData.map.getState(GameData.playerLayer, GameData.playerSlot) != 30) {
						GameData.map.setStateKeepAux(GameData.playerLayer, GameData.playerSlot, (byte) 29);
						GameData.map.spawnSprite(4, GameData.map.getPositionX(GameData.playerLayer, GameData.playerSlot),
							GameData.map.getPositionY(GameData.playerLayer, GameData.playerSlot) - 20, (short) 14,
							(byte) 0, GameData.map.getAux(GameData.playerLayer, GameData.playerSlot), (byte) 0, (byte) 0,
							(byte) 0, (short) 0);
					}
				}
			} else if (GameData.map.getTypeId(group, slot) == 1) {
				Collision.moveEntity(group, slot);
			}
		}
	}

	/**
	 * Runs group 4 objects at frame start. Type 24 mirrors the group 3 rule but writes the type 14
	 * object into ring slot projectileIndex with placeSprite instead of spawnSprite. Type 32
	 * copies the player's action frame each frame so its animation stays in step with the player.
	 */
	private static void handleProjectileTile(int group, int slot) {
		if (GameData.map.getTypeId(group, slot) == 24) {
			if (TileLogic.overlaps(GameData.map.getLeft(group, slot), GameData.map.getTop(group, slot),
				GameData.map.getWidth(group, slot), GameData.map.getHeight(group, slot),
				GameData.map.getLeft(GameData.playerLayer, GameData.playerSlot), GameData.map.getTop(
					GameData.playerLayer, GameData.playerSlot),
				GameData.map.getWidth(GameData.playerLayer, GameData.playerSlot), GameData.map.getHeight(
					GameData.playerLayer, GameData.playerSlot))) {
				if (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) != 29
					&& GameData.map.getState(GameData.playerLayer, GameData.playerSlot) != 30) {
					GameData.map.setStateKeepAux(GameData.playerLayer, GameData.playerSlot, (byte) 29);
					GameData.map.placeSprite(4, TileLogic.projectileIndex, GameData.map.getPositionX(
						GameData.playerLayer, GameData.playerSlot), GameData.map.getPositionY(
						GameData.playerLayer, GameData.playerSlot) - 20, (short) 14, (byte) 0, GameData.map.getAux(
						GameData.playerLayer, GameData.playerSlot), (byte) 0, (byte) 0, (byte) 0, (short) 0);
					// Pre-increment, then wrap: 24 becomes 25 and is kept, 25 becomes 26 and wraps
					// to 0, so the ring covers slots 0..25. The same expression follows every
					// placeSprite in this class.
					TileLogic.projectileIndex = ++TileLogic.projectileIndex > 25 ? 0
						: TileLogic.projectileIndex;
				}
			}
		} else if (GameData.map.getTypeId(group, slot) == 32) {
			GameData.map.setActionFrame(group, slot, (byte) GameData.map.getActionFrame(GameData.playerLayer, GameData.playerSlot));
		}
	}

	/**
	 * Runs group 1 objects at frame end. For types 3 to 6 it first clears the hit flag, then lets
	 * the type's controller act only when the flag is 0 and no menu is open; type 4 also needs a
	 * scene group other than 1. Types 7, 8 and 9 run their controllers outside menus, a type 51
	 * object in state 1 positions its linked group 1 object, and updateTileBlocking follows for
	 * every type.
	 */
	private void updateTileAction(int group, int slot) {
		if (GameData.map.getTypeId(group, slot) == 4) {
			// applyTileHit sets flag 1 together with state 3. Seeing both here drops the flag to
			// 0, so the controller below can run again while the object is still in state 3. Flag
			// 2, the ally cooldown, is left alone.
			if (GameData.map.getState(group, slot) == 3
				&& GameScreen.enemyStats[slot][0] == 1) {
				GameScreen.enemyStats[slot][0] = 0;
			}

			if (GameData.scene.getSceneGroup() != 1
				&& GameScreen.enemyStats[slot][0] == 0 && !GameController2.inMenu) {
				EntityBehavior.activate(group, slot);
			} else if (GameController2.inMenu && GameData.map.getState(group, slot) != 4) {
				GameData.map.setStateKeepAux(group, slot, (byte) 0);
			}
		} else if (GameData.map.getTypeId(group, slot) == 6) {
			if (GameData.map.getState(group, slot) == 3
				&& GameScreen.enemyStats[slot][0] == 1) {
				GameScreen.enemyStats[slot][0] = 0;
			}

			if (GameScreen.enemyStats[slot][0] == 0 && !GameController2.inMenu) {
				EntityBehavior.activate(group, slot);
			}
		} else if (GameData.map.getTypeId(group, slot) == 3) {
			if (GameData.map.getState(group, slot) == 3
				&& GameScreen.enemyStats[slot][0] == 1) {
				GameScreen.enemyStats[slot][0] = 0;
			}

			if (GameScreen.enemyStats[slot][0] == 0 && !GameController2.inMenu) {
				// Type 3 uses SpriteAiController and type 5 uses SpriteAi, with the same flag rule
				// as types 4 and 6; only type 4 also tests the scene group.
				SpriteAiController.checkReleaseTrigger(group, slot);
			}
		} else if (GameData.map.getTypeId(group, slot) == 5) {
			if (GameData.map.getState(group, slot) == 3
				&& GameScreen.enemyStats[slot][0] == 1) {
				GameScreen.enemyStats[slot][0] = 0;
			}

			if (GameScreen.enemyStats[slot][0] == 0 && !GameController2.inMenu) {
				SpriteAi.triggerAlert(group, slot);
			}
		} else if (GameData.map.getTypeId(group, slot) == 7) {
			if (!GameController2.inMenu) {
				UnitLogic.refreshState(group, slot);
			}
		} else if (GameData.map.getTypeId(group, slot) == 8) {
			if (!GameController2.inMenu) {
				SpriteAi2.markReady(group, slot);
			}

			// State 1 places the object beside the player at a distance from randomBetween(80,
			// 120), then sets state 2 so this runs once per entry to state 1. If the player's aux
			// is 2, the object goes left when the player is at least 120 pixels from x 0 and right
			// otherwise; player x 100 gives 100 - 120 < 0, so it lands at 100 plus the random
			// value. With any other aux it goes right unless the player is within 130 pixels of
			// the camera view's right edge.
			if (GameData.map.getState(group, slot) == 1) {
				int playerX = GameData.map.getPositionX(GameData.playerLayer, GameData.playerSlot);

				if (GameData.map.getAux(GameData.playerLayer, GameData.playerSlot) == 2) {
					if (GameData.map.getPositionX(GameData.playerLayer, GameData.playerSlot) - 120 >= 0) {
						GameData.map.setX(group, slot, playerX - MathUtil.randomBetween(80, 120));
					} else {
						GameData.map.setX(group, slot, playerX + MathUtil.randomBetween(80, 120));
					}
				} else {
					if (GameData.map.getPositionX(GameData.playerLayer, GameData.playerSlot) + 130 > TileMap.getCameraX() + GameData.screenWidth) {
						GameData.map.setX(group, slot, playerX - MathUtil.randomBetween(80, 120));
					} else {
						GameData.map.setX(group, slot, playerX + MathUtil.randomBetween(80, 120));
					}
				}

				GameData.map.setStateKeepAux(group, slot, (byte) 2);
			} else if (GameData.map.getState(group, slot) == 4) {
				;
			}
		} else if (GameData.map.getTypeId(group, slot) == 9) {
			// Type 9 runs its release check only outside menus and events. In a menu with the
			// object in state 6, it is the player, not the object, that is set to state 29.
			if (!GameController2.inMenu && !GameController2.inEvent) {
				SimpleAiController.checkReleaseTrigger(group, slot);
			}

			if (GameController2.inMenu && GameData.map.getState(group, slot) == 6) {
				GameData.map.setStateKeepAux(GameData.playerLayer, GameData.playerSlot, (byte) 29);
			}
		} else if (GameData.map.getTypeId(group, slot) == 51
			&& GameData.map.getState(group, slot) == 1) {
			// Uses the object's texture id, not slot, both for the group 1 slot and for the enemyStats
			// row. A used slot is reset first: flag 0, value [1] refilled from [2], removed and
			// set to state 0.
			if (!GameData.map.isEmpty(1, GameData.map.getSpriteTag(group, slot))) {
				GameData.map.setX(1, GameData.map.getSpriteTag(group, slot), GameData.map.getPositionX(group, slot));
			} else {
				GameScreen.enemyStats[GameData.map.getSpriteTag(group, slot)][0] = 0;
				GameScreen.enemyStats[GameData.map.getSpriteTag(group, slot)][1] = GameScreen.enemyStats[GameData.map.getSpriteTag(group, slot)][2];
				GameData.map.setEmpty(1, GameData.map.getSpriteTag(group, slot), false);
				GameData.map.setStateKeepAux(1, GameData.map.getSpriteTag(group, slot), (byte) 0);
				GameData.map.setX(1, GameData.map.getSpriteTag(group, slot), GameData.map.getPositionX(group, slot));
			}
		}

		// Runs for every group 1 type after the branch above, so a state changed this frame
		// already decides the tile cells.
		updateTileBlocking(group, slot);
	}

	/**
	 * Runs group 3 objects at frame end. A type 27 object in state 0 aims once: state 3 when its x
	 * equals the player's, otherwise state 2 with aux 2 when it lies right of the player and aux 3
	 * when left. Type 24 is removed here, and types 20 and 21 are removed while a menu is open and
	 * consume switchPending.
	 */
	private static void handleTileRelease(int group, int slot) {
		if (GameData.map.getTypeId(group, slot) == 27) {
			if (GameData.map.getState(group, slot) == 0) {
				if (GameData.map.getPositionX(group, slot) == GameData.map.getPositionX(GameData.playerLayer, GameData.playerSlot)) {
					GameData.map.setStateKeepAux(group, slot, (byte) 3);
				} else if (GameData.map.getPositionX(group, slot) > GameData.map.getPositionX(GameData.playerLayer, GameData.playerSlot)) {
					GameData.map.setAux(group, slot, (byte) 2);
					GameData.map.setStateKeepAux(group, slot, (byte) 2);
				} else {
					GameData.map.setAux(group, slot, (byte) 3);
					GameData.map.setStateKeepAux(group, slot, (byte) 2);
				}
			}
		} else if (GameData.map.getTypeId(group, slot) != 21
			&& GameData.map.getTypeId(group, slot) != 20) {
			if (GameData.map.getTypeId(group, slot) == 24) {
				GameData.map.setEmpty(group, slot, true);
			}
		} else {
			if (GameController2.inMenu) {
				GameData.map.setEmpty(group, slot, true);
			}

			if (TileLogic.switchPending) {
				TileLogic.switchPending = false;
				GameData.map.setEmpty(3, savedIndex, true);
			}
		}
	}

	/**
	 * Writes tileGrid cells while a type 45 or 49 object is in state 1 or 3; other states leave
	 * the cells as they are. Each frame spent in the same state rewrites the same values, so
	 * repeating the call changes nothing.
	 */
	private static void updateTileBlocking(int group, int slot) {
		if (GameData.map.getTypeId(group, slot) == 45) {
			if (GameData.map.getState(group, slot) == 1) {
				// Two cells in the object's row, starting one column left of its x. x 160 and y 96
				// give column 9 and row 6, so cells (6,9) and (6,10) get 0 in state 1 and 2 in
				// state 3. x must be at least 16 or the column is -1.
				int col = GameData.map.getPositionX(group, slot) / 16 - 1;
				int row = GameData.map.getPositionY(group, slot) / 16;
				GameData.tileMap.tileGrid[row][col] = 0;
				GameData.tileMap.tileGrid[row][col + 1] = 0;
				return;
			} else if (GameData.map.getState(group, slot) == 3) {
				int col = GameData.map.getPositionX(group, slot) / 16 - 1;
				int row = GameData.map.getPositionY(group, slot) / 16;
				GameData.tileMap.tileGrid[row][col] = 2;
				GameData.tileMap.tileGrid[row][col + 1] = 2;
				return;
			}
		} else if (GameData.map.getTypeId(group, slot) == 49) {
			// clears or fills a 3x5 block of cells above the object
			if (GameData.map.getState(group, slot) == 1) {
				// Columns start 24 pixels left of x: x 200 gives (200 - 24) / 16 = 11, so columns
				// 11 to 13. Rows run from the object's own row up four more, so y must be at least
				// 64 for row - 4 to stay in the grid. State 3 writes 1 here, not the 2 used by
				// type 45.
				int col = (GameData.map.getPositionX(group, slot) - 24) / 16;
				int row = GameData.map.getPositionY(group, slot) / 16;
				GameData.tileMap.tileGrid[row][col] = 0;
				GameData.tileMap.tileGrid[row][col + 1] = 0;
				GameData.tileMap.tileGrid[row][col + 2] = 0;
				GameData.tileMap.tileGrid[row - 1][col] = 0;
				GameData.tileMap.tileGrid[row - 1][col + 1] = 0;
				GameData.tileMap.tileGrid[row - 1][col + 2] = 0;
				GameData.tileMap.tileGrid[row - 2][col] = 0;
				GameData.tileMap.tileGrid[row - 2][col + 1] = 0;
				GameData.tileMap.tileGrid[row - 2][col + 2] = 0;
				GameData.tileMap.tileGrid[row - 3][col] = 0;
				GameData.tileMap.tileGrid[row - 3][col + 1] = 0;
				GameData.tileMap.tileGrid[row - 3][col + 2] = 0;
				GameData.tileMap.tileGrid[row - 4][col] = 0;
				GameData.tileMap.tileGrid[row - 4][col + 1] = 0;
				GameData.tileMap.tileGrid[row - 4][col + 2] = 0;
				return;
			} else if (GameData.map.getState(group, slot) == 3) {
				int col = (GameData.map.getPositionX(group, slot) - 24) / 16;
				int row = GameData.map.getPositionY(group, slot) / 16;
				GameData.tileMap.tileGrid[row][col] = 1;
				GameData.tileMap.tileGrid[row][col + 1] = 1;
				GameData.tileMap.tileGrid[row][col + 2] = 1;
				GameData.tileMap.tileGrid[row - 1][col] = 1;
				GameData.tileMap.tileGrid[row - 1][col + 1] = 1;
				GameData.tileMap.tileGrid[row - 1][col + 2] = 1;
				GameData.tileMap.tileGrid[row - 2][col] = 1;
				GameData.tileMap.tileGrid[row - 2][col + 1] = 1;
				GameData.tileMap.tileGrid[row - 2][col + 2] = 1;
				GameData.tileMap.tileGrid[row - 3][col] = 1;
				GameData.tileMap.tileGrid[row - 3][col + 1] = 1;
				GameData.tileMap.tileGrid[row - 3][col + 2] = 1;
				GameData.tileMap.tileGrid[row - 4][col] = 1;
				GameData.tileMap.tileGrid[row - 4][col + 1] = 1;
				GameData.tileMap.tileGrid[row - 4][col + 2] = 1;
				return;
			}
		}
	}

	/**
	 * Instance wrapper that lets onFrameEnd reach the static checkTileState for group 4.
	 */
	private void dispatchTileUpdate(int group, int slot) {
		checkTileState(group, slot);
	}

	/**
	 * Runs group 1 objects at frame start. Types 3 to 9 get the event hit, then
	 * checkTileCollisions, then their controller and the ally cooldown. Type 51 steps its spawn
	 * cycle, types 47, 31 and 32 handle contact or animation sync, and updateTileInteraction then
	 * runs for every type.
	 */
	private void updateTile(int group, int slot) {
		if (GameData.map.getTypeId(group, slot) == 3
			|| GameData.map.getTypeId(group, slot) == 4
			|| GameData.map.getTypeId(group, slot) == 5
			|| GameData.map.getTypeId(group, slot) == 6
			|| GameData.map.getTypeId(group, slot) == 7
			|| GameData.map.getTypeId(group, slot) == 8
			|| GameData.map.getTypeId(group, slot) == 9) {
			// During an event every active type 3 to 6 object is struck once. State 3 is set
			// first, so the state != 3 guard skips the object on later frames until its state
			// changes, and applyTileHit then resolves damage as if the player had hit it.
			if (GameController2.inEvent && GameData.map.isActive(group, slot)
				&& (GameData.map.getTypeId(group, slot) == 3
				|| GameData.map.getTypeId(group, slot) == 4
				|| GameData.map.getTypeId(group, slot) == 5 || GameData.map.getTypeId(group, slot) == 6)) {
				if (GameData.map.getState(group, slot) != 3) {
					GameData.map.setStateKeepAux(group, slot, (byte) 3);
					applyTileHit(group, slot);
				}
			}

			// Also runs during events and menus, and for types 7, 8 and 9.
			checkTileCollisions(group, slot);
			if (GameData.map.getTypeId(group, slot) == 4) {
				if (GameController2.inMenu && GameData.map.getState(group, slot) != 0) {
					GameData.map.setStateKeepAux(group, slot, (byte) 0);
				}

				if (GameData.scene.getSceneGroup() != 1
					&& !GameController2.inMenu && GameScreen.enemyStats[slot][0] == 0) {
					EntityBehavior.updateEntity(group, slot, GameData.playerLayer, GameData.playerSlot);
				}

				// Flag 2 is the ally cooldown set by attackTarget. Column 6 counts frames and the
				// flag returns to 0 once the count passes 10, so from a count of 0 the eleventh
				// frame clears it. While the flag is 2 no ally hit and no controller call acts on
				// this object, though the player's own hits still land.
				if (GameScreen.enemyStats[slot][0] == 2) {
					GameScreen.enemyStats[slot][6]++;
					if (GameScreen.enemyStats[slot][6] > 10) {
						GameScreen.enemyStats[slot][6] = 0;
						GameScreen.enemyStats[slot][0] = 0;
					}
				}
			} else if (GameData.map.getTypeId(group, slot) == 6) {
				if (GameController2.inMenu && GameData.map.getState(group, slot) != 0) {
					GameData.map.setStateKeepAux(group, slot, (byte) 0);
				}

				if (!GameController2.inMenu && GameScreen.enemyStats[slot][0] == 0) {
					EntityBehavior.updateEntity(group, slot, GameData.playerLayer, GameData.playerSlot);
				}

				if (GameScreen.enemyStats[slot][0] == 2) {
					GameScreen.enemyStats[slot][6]++;
					if (GameScreen.enemyStats[slot][6] > 10) {
						GameScreen.enemyStats[slot][6] = 0;
						GameScreen.enemyStats[slot][0] = 0;
					}
				}
			} else if (GameData.map.getTypeId(group, slot) == 3) {
				if (GameController2.inMenu && GameData.map.getState(group, slot) != 0) {
					GameData.map.setStateKeepAux(group, slot, (byte) 0);
				}

				if (GameScreen.enemyStats[slot][0] == 0 && !GameController2.inMenu) {
					SpriteAiController.updateSprite(group, slot, GameData.playerLayer, GameData.playerSlot);
				}

				if (GameScreen.enemyStats[slot][0] == 2) {
					GameScreen.enemyStats[slot][6]++;
					if (GameScreen.enemyStats[slot][6] > 10) {
						GameScreen.enemyStats[slot][6] = 0;
						GameScreen.enemyStats[slot][0] = 0;
					}
				}
			} else if (GameData.map.getTypeId(group, slot) == 5) {
				if (GameController2.inMenu && GameData.map.getState(group, slot) != 0) {
					GameData.map.setStateKeepAux(group, slot, (byte) 0);
				}

				if (GameScreen.enemyStats[slot][0] == 0 && !GameController2.inMenu) {
					SpriteAi.update(group, slot, GameData.playerLayer, GameData.playerSlot);
					// Each update with state 6 on action frame 0 spawns a type 29 hazard in group
					// 3, 60 pixels above this object and carrying its aux; handleTileAction then
					// resolves that hazard.
					if (GameData.map.getState(group, slot) == 6
						&& GameData.map.getActionFrame(group, slot) == 0) {
						GameData.map
							.spawnSprite(3, GameData.map.getPositionX(group, slot), GameData.map.getPositionY(
								group, slot) - 60, (short) 29, (byte) 0,
								GameData.map.getAux(group, slot), (byte) 0, (byte) 0, (byte) 0,
								(short) 0);
					}
				}

				if (GameScreen.enemyStats[slot][0] == 2) {
					GameScreen.enemyStats[slot][6]++;
					if (GameScreen.enemyStats[slot][6] > 10) {
						GameScreen.enemyStats[slot][6] = 0;
						GameScreen.enemyStats[slot][0] = 0;
					}
				}
			} else if (GameData.map.getTypeId(group, slot) == 7) {
				// Types 7, 8 and 9 pause their controllers during events; 8 and 9 are also forced
				// to state 0, while type 7 keeps its state.
				if (!GameController2.inEvent) {
					updateSlimeTile(group, slot);
				}
			} else if (GameData.map.getTypeId(group, slot) == 8) {
				if (!GameController2.inEvent) {
					updateGoblinTile(group, slot);
				} else {
					GameData.map.setStateKeepAux(group, slot, (byte) 0);
				}
			} else if (GameData.map.getTypeId(group, slot) == 9) {
				if (!GameController2.inEvent) {
					updateBossTile(group, slot);
				} else {
					GameData.map.setStateKeepAux(group, slot, (byte) 0);
				}
			}
		} else if (GameData.map.getTypeId(group, slot) == 51) {
			// Type 51 goes from state 0 to 1 once active; state 1 is served at frame end by
			// updateTileAction.
			if (GameData.map.getState(group, slot) == 0) {
				if (GameData.map.isActive(group, slot)) {
					GameData.map.setStateKeepAux(group, slot, (byte) 1);
				}
			} else if (GameData.map.getState(group, slot) == 3) {
				// Counts up to enemyStats[slot][2]. When the limit is passed, the state returns
				// to 0 only if the group 1 slot is in use, but the counter resets either way.
				GameScreen.enemyStats[slot][1]++;
				if (GameScreen.enemyStats[slot][1] > GameScreen.enemyStats[slot][2]) {
					if (GameData.map.isEmpty(1, GameData.map.getSpriteTag(group, slot))) {
						GameData.map.setStateKeepAux(group, slot, (byte) 0);
					}

					GameScreen.enemyStats[slot][1] = 0;
				}
			}
		} else {
			if (GameData.map.getTypeId(group, slot) == 47) {
				// Type 47 hurts here only in state 0 and only when the player is not in state 5 or
				// 6. updateTileInteraction repeats a type 47 contact test afterwards without the
				// state check.
				if (GameData.map.getState(group, slot) == 0
					&& GameData.map.getState(GameData.playerLayer, GameData.playerSlot) != 5
					&& GameData.map.getState(GameData.playerLayer, GameData.playerSlot) != 6
					&& GameData.map.overlaps(GameData.playerLayer, GameData.playerSlot, (byte) 2, group, slot, (byte) 2)) {
					damagePlayer(group, slot, 1, 10);
				}
			} else if (GameData.map.getTypeId(group, slot) == 31) {
				// Type 31 mirrors the action frame of group 1 slot 0, and type 32 that of the
				// player.
				GameData.map.setActionFrame(group, slot, (byte) GameData.map.getActionFrame(1, 0));
			} else if (GameData.map.getTypeId(group, slot) == 32) {
				GameData.map.setActionFrame(group, slot, (byte) GameData.map.getActionFrame(GameData.playerLayer, GameData.playerSlot));
			}
		}

		updateTileInteraction(group, slot);
	}

	/**
	 * Runs group 4 objects at frame end. Types 14 and 24 are removed the first time this check
	 * reaches them, and type 36 once its state leaves 0. Types 20, 21 and 27 follow the same rules
	 * that handleTileRelease applies in group 3.
	 */
	private static void checkTileState(int group, int slot) {
		if (GameData.map.getTypeId(group, slot) == 14) {
			GameData.map.setEmpty(group, slot, true);
		} else if (GameData.map.getTypeId(group, slot) == 24) {
			GameData.map.setEmpty(group, slot, true);
		} else if (GameData.map.getTypeId(group, slot) == 36) {
			if (GameData.map.getState(group, slot) != 0) {
				GameData.map.setEmpty(group, slot, true);
			}
		} else if (GameData.map.getTypeId(group, slot) == 21
			|| GameData.map.getTypeId(group, slot) == 20) {
			if (GameController2.inMenu) {
				GameData.map.setEmpty(group, slot, true);
			}

			if (TileLogic.switchPending) {
				TileLogic.switchPending = false;
				GameData.map.setEmpty(3, savedIndex, true);
			}
		} else if (GameData.map.getTypeId(group, slot) == 27
			&& GameData.map.getState(group, slot) == 0) {
			if (GameData.map.getPositionX(group, slot) == GameData.map.getPositionX(GameData.playerLayer, GameData.playerSlot)) {
				GameData.map.setStateKeepAux(group, slot, (byte) 3);
			} else if (GameData.map.getPositionX(group, slot) > GameData.map.getPositionX(GameData.playerLayer, GameData.playerSlot)) {
				GameData.map.setAux(group, slot, (byte) 2);
				GameData.map.setStateKeepAux(group, slot, (byte) 2);
			} else {
				GameData.map.setAux(group, slot, (byte) 3);
				GameData.map.setStateKeepAux(group, slot, (byte) 2);
			}
		}
	}

	/**
	 * Resolves a player hit, or an event hit, on a group 1 object. Types 3 to 6 enter state 3 with
	 * aux 3 when the player is to their right and aux 2 otherwise, and raise flag 0 to 1. The
	 * damage tier comes from the player's state, column 1 drops by hitDamage, the effect and
	 * banner follow, and a value below 0 resolves the defeat; otherwise a type 14 object goes into
	 * the group 4 ring.
	 */
	private void applyTileHit(int group, int slot) {
		if (GameData.map.getPositionX(GameData.playerLayer, GameData.playerSlot) > GameData.map.getPositionX(
			group, slot)) {
			if (GameData.map.getTypeId(group, slot) == 3) {
				GameData.map.setStateAndAux(group, slot, (byte) 3, (byte) 3);
				if (GameScreen.enemyStats[slot][0] == 0) {
					GameScreen.enemyStats[slot][0] = 1;
				}
			} else {
				if (GameData.map.getTypeId(group, slot) == 4
					|| GameData.map.getTypeId(group, slot) == 5
					|| GameData.map.getTypeId(group, slot) == 6) {
					GameData.map.setStateAndAux(group, slot, (byte) 3, (byte) 3);
					if (GameScreen.enemyStats[slot][0] == 0) {
						GameScreen.enemyStats[slot][0] = 1;
					}
				} else if (GameData.map.getTypeId(group, slot) == 7
					|| GameData.map.getTypeId(group, slot) == 8
					|| GameData.map.getTypeId(group, slot) != 9) {
					;
				}
			}
		} else if (GameData.map.getTypeId(group, slot) == 3) {
			GameData.map.setStateAndAux(group, slot, (byte) 3, (byte) 2);
			if (GameScreen.enemyStats[slot][0] == 0) {
				GameScreen.enemyStats[slot][0] = 1;
			}
		} else {
			if (GameData.map.getTypeId(group, slot) == 4
				|| GameData.map.getTypeId(group, slot) == 5
				|| GameData.map.getTypeId(group, slot) == 6) {
				GameData.map.setStateAndAux(group, slot, (byte) 3, (byte) 2);
				if (GameScreen.enemyStats[slot][0] == 0) {
					GameScreen.enemyStats[slot][0] = 1;
				}
			}
		}

		// damage dealt depends on the player's current attack state
		dieRoll = (byte) Math.abs(MathUtil.randomBelow(100));
		// Tiers by player state: 14 and 15 multiply attack, 9/37 use attack alone, 10/38 add 10,
		// 11/39 add 25, 12/40 add 50 and 13/41 add 80. A critical, a roll at or below the critical
		// stat, doubles the base and sets hitDoubled. Only the tiers for states 9 to 13 and 37 to
		// 41 also shake the map.
		if (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) != 14) {
			if (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) != 15) {
				if (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) != 9
					&& GameData.map.getState(GameData.playerLayer, GameData.playerSlot) != 37) {
					if (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) != 10
						&& GameData.map.getState(GameData.playerLayer, GameData.playerSlot) != 38) {
						if (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) != 11
							&& GameData.map.getState(GameData.playerLayer, GameData.playerSlot) != 39) {
							if (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) != 12
								&& GameData.map.getState(GameData.playerLayer, GameData.playerSlot) != 40) {
								if (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 13
									|| GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 41) {
									// dieRoll is 0..99, so a critical stat of 20 takes the doubled
									// branch on rolls 0..20, about 21% of hits. With attack 30 in
									// state 10/38, the base is 40, or 80 when doubled, plus
									// randomBelow(5).
									if (dieRoll <= GameController2.stats[GameController2.criticalIndex]) {
										GameData.tileMap
											.startShake((byte) 2, (byte) 5, (byte) 5, (short) 0);
										GameController2.hitDoubled = 1;
										GameController2.hitDamage = Math.abs(MathUtil.randomBelow(5))
											+ (GameController2.stats[GameController2.attackIndex] + 80) * 2;
									} else {
										GameController2.hitDamage = Math.abs(MathUtil.randomBelow(5))
											+ (GameController2.stats[GameController2.attackIndex] + 80);
										GameController2.hitDoubled = 0;
									}
								}
							} else if (dieRoll <= GameController2.stats[GameController2.criticalIndex]) {
								GameData.tileMap
									.startShake((byte) 2, (byte) 5, (byte) 5, (short) 0);
								GameController2.hitDoubled = 1;
								GameController2.hitDamage = Math.abs(MathUtil.randomBelow(5))
									+ (GameController2.stats[GameController2.attackIndex] + 50) * 2;
							} else {
								GameController2.hitDamage = Math.abs(MathUtil.randomBelow(5))
									+ (GameController2.stats[GameController2.attackIndex] + 50);
								GameController2.hitDoubled = 0;
							}
						} else if (dieRoll <= GameController2.stats[GameController2.criticalIndex]) {
							GameData.tileMap
								.startShake((byte) 2, (byte) 5, (byte) 5, (short) 0);
							GameController2.hitDoubled = 1;
							GameController2.hitDamage = Math.abs(MathUtil.randomBelow(5))
								+ (GameController2.stats[GameController2.attackIndex] + 25) * 2;
						} else {
							GameController2.hitDamage = Math.abs(MathUtil.randomBelow(5))
								+ (GameController2.stats[GameController2.attackIndex] + 25);
							GameController2.hitDoubled = 0;
						}
					} else if (dieRoll <= GameController2.stats[GameController2.criticalIndex]) {
						GameData.tileMap
							.startShake((byte) 2, (byte) 5, (byte) 5, (short) 0);
						GameController2.hitDoubled = 1;
						GameController2.hitDamage = Math.abs(MathUtil.randomBelow(5))
							+ (GameController2.stats[GameController2.attackIndex] + 10) * 2;
					} else {
						GameController2.hitDamage = Math.abs(MathUtil.randomBelow(5))
							+ (GameController2.stats[GameController2.attackIndex] + 10);
						GameController2.hitDoubled = 0;
					}
				} else if (dieRoll <= GameController2.stats[GameController2.criticalIndex]) {
					GameData.tileMap
						.startShake((byte) 2, (byte) 5, (byte) 5, (short) 0);
					GameController2.hitDoubled = 1;
					GameController2.hitDamage = Math.abs(MathUtil.randomBelow(5))
						+ GameController2.stats[GameController2.attackIndex] * 2;
				} else {
					GameController2.hitDamage = Math.abs(MathUtil.randomBelow(5))
						+ GameController2.stats[GameController2.attackIndex];
					GameController2.hitDoubled = 0;
				}
			} else if (GameData.scene.getSceneGroup() == 0) {
				if (dieRoll <= GameController2.stats[GameController2.criticalIndex]) {
					GameController2.hitDoubled = 1;
					GameController2.hitDamage = Math.abs(MathUtil.randomBelow(50))
						+ GameController2.stats[GameController2.attackIndex] * 50;
				} else {
					GameController2.hitDamage = Math.abs(MathUtil.randomBelow(25))
						+ GameController2.stats[GameController2.attackIndex] * 25;
					GameController2.hitDoubled = 0;
				}
			} else if (dieRoll <= GameController2.stats[GameController2.criticalIndex]) {
				GameController2.hitDoubled = 1;
				GameController2.hitDamage = Math.abs(MathUtil.randomBelow(20))
					+ GameController2.stats[GameController2.attackIndex] * 10;
			} else {
				GameController2.hitDamage = Math.abs(MathUtil.randomBelow(10))
					+ GameController2.stats[GameController2.attackIndex] * 5;
				GameController2.hitDoubled = 0;
			}
		} else if (GameData.scene.getSceneGroup() == 0) {
			if (dieRoll <= GameController2.stats[GameController2.criticalIndex]) {
				GameController2.hitDoubled = 1;
				GameController2.hitDamage = Math.abs(MathUtil.randomBelow(50))
					+ GameController2.stats[GameController2.attackIndex] * 20;
			} else {
				GameController2.hitDamage = Math.abs(MathUtil.randomBelow(25))
					+ GameController2.stats[GameController2.attackIndex] * 10;
				GameController2.hitDoubled = 0;
			}
		} else if (dieRoll <= GameController2.stats[GameController2.criticalIndex]) {
			GameController2.hitDoubled = 1;
			GameController2.hitDamage = Math.abs(MathUtil.randomBelow(20))
				+ GameController2.stats[GameController2.attackIndex] * 10;
		} else {
			GameController2.hitDamage = Math.abs(MathUtil.randomBelow(10))
				+ GameController2.stats[GameController2.attackIndex] * 5;
			GameController2.hitDoubled = 0;
		}

		shotIndex++;
		if (shotIndex > 2) {
			shotIndex = 0;
		}

		// The number floats 50 pixels above the object.
		queueEffect(GameData.map.getPositionX(group, slot), GameData.map.getPositionY(group, slot) - 50,
			GameController2.hitDamage, shotIndex, GameController2.hitDoubled);

		// Column 1 drops on every hit except on a type 9 object while a menu is open.
		if (!GameController2.inMenu
			|| GameData.map.getTypeId(group, slot) != 9) {
			GameScreen.enemyStats[slot][1] -= GameController2.hitDamage;
		}

		// Each hit adds the gauge-per-hit stat to fatigue while the key flag is 1, capped at the limit.
		if (GameController2.stats[GameController2.bagIndex] == 1) {
			GameController2.stats[GameController2.equipIndex] += GameController2.stats[GameController2.gaugePerHitIndex];
			if (GameController2.stats[GameController2.equipIndex] > GameController2.stats[GameController2.zoomIndex]) {
				GameController2.stats[GameController2.equipIndex] = GameController2.stats[GameController2.zoomIndex];
			}
		}

		// Outside menus each hit bumps the combo and restarts the banner, which shows this type
		// and its column 1 value, read after the subtraction, against column 2.
		if (!GameController2.inMenu) {
			GameScreen.comboCount++;
			GameScreen.comboTimer = 0;
			GameScreen.showBanner = true;
			GameScreen.bannerTimer = 0;
			GameScreen.bannerKind = (byte) GameData.map.getTypeId(group, slot);
			GameScreen.bannerTotal = GameScreen.enemyStats[slot][1];
			GameScreen.bannerMax = GameScreen.enemyStats[slot][2];
		}

		// The heal-per-hit stat heals per hit, capped: hp 95, max 100, heal 10 gives 100.
		GameController2.stats[GameController2.hpIndex] += GameController2.stats[GameController2.healPerHitIndex];
		if (GameController2.stats[GameController2.hpIndex] >= GameController2.stats[GameController2.maxHpIndex]) {
			GameController2.stats[GameController2.hpIndex] = GameController2.stats[GameController2.maxHpIndex];
		}

		// Only a value strictly below 0 defeats, so exactly 0 survives. Type 4 is always removed.
		// Types 7, 8 and 9 outside menus start their script instead, type 9 only in scene groups
		// 22 and 39, and type 8 is also set to state 3. In a menu, or for type 9 in other scenes,
		// they are removed like any other type.
		if (GameScreen.enemyStats[slot][1] < 0) {
			GameScreen.bannerTimer = 80;

			if (GameData.map.getTypeId(group, slot) != 4) {
				if (GameData.map.getTypeId(group, slot) == 7 && !GameController2.inMenu) {
					GameScreen.resetBattle();
					GameController2.clearCurrentTile();
					ScriptCommands.runScript("Script_7", "Script_7");
					GameScreen.canProceed = true;
				} else if (GameData.map.getTypeId(group, slot) == 8 && !GameController2.inMenu) {
					GameData.map.setStateKeepAux(group, slot, (byte) 3);
					GameScreen.resetBattle();
					GameController2.clearCurrentTile();
					ScriptCommands.runScript("Script_14", "Script_14");
					GameScreen.canProceed = true;
				} else if (GameData.map.getTypeId(group, slot) == 9 && GameData.scene.getSceneGroup() == 22
					&& !GameController2.inMenu) {
					GameScreen.resetBattle();
					GameController2.clearCurrentTile();
					ScriptCommands.runScript("Script_10", "Script_10");
					GameScreen.canProceed = true;
				} else if (GameData.map.getTypeId(group, slot) == 9 && GameData.scene.getSceneGroup() == 39
					&& !GameController2.inMenu) {
					GameScreen.resetBattle();
					GameController2.clearCurrentTile();
					GameController2.stats[GameController2.equipIndex] = 0;
					ScriptCommands.runScript("Script_17", "Script_17");
					GameScreen.canProceed = true;
				} else {
					GameData.map.setEmpty(group, slot, true);
				}
			} else {
				GameData.map.setEmpty(group, slot, true);
			}

			// triggerStageSwitch runs here before the rewards; attackTarget calls it after them.
			triggerStageSwitch();
			// Gold rises by one per defeat of a type other than 7, 8 and 9, stopping at 500: 499
			// becomes 500 and 500 stays.
			if (GameData.map.getTypeId(group, slot) != 7
				&& GameData.map.getTypeId(group, slot) != 8
				&& GameData.map.getTypeId(group, slot) != 9) {
				if (GameController2.stats[GameController2.goldIndex] < 500) {
					GameController2.stats[GameController2.goldIndex]++;
				}
			}

			// Experience grows by column 4 times the rate stat, e.g. 5 * 2 = 10. levelUp is called
			// once here, whatever the surplus.
			GameController2.stats[GameController2.expIndex] += GameScreen.enemyStats[slot][4]
				* GameController2.stats[GameController2.expRateIndex];

			if (GameController2.stats[GameController2.expIndex] >= GameController2.stats[GameController2.nextExpIndex]) {
				GameController2.levelUp();
			}

			if (GameData.scene.getSceneGroup() == 1 && !introShown) {
				GameScreen.resetBattle();
				ScriptCommands.runScript("Script_1", "Script_1_1");
				GameScreen.canProceed = true;
				introShown = true;
			} else {
				// Any scene group other than 6 ends the method here.
				if (GameData.scene.getSceneGroup() != 6) {
					return;
				}

				phaseCount = (byte) (phaseCount + 1);
				if (phaseCount != 2) {
					return;
				}

				GameScreen.resetBattle();
				// After a load (dataLoaded != 0) without purchasedTonic, Script_3_0 runs and
				// canProceed is set false; attackTarget runs no script in that case.
				if (GameLauncher.dataLoaded != 0) {
					if (GameScreen.purchasedTonic) {
						ScriptCommands.runScript("Script_3", "Script_3_1");
						GameScreen.canProceed = true;
					} else {
						ScriptCommands.runScript("Script_3_0", "Script_3_1");
						GameScreen.canProceed = false;
					}
				} else {
					ScriptCommands.runScript("Script_3", "Script_3_1");
					GameScreen.canProceed = true;
				}
			}
		} else {
			// Not defeated: a type 14 object goes into the group 4 ring, 20 pixels above the
			// target and with aux 0, where attackTarget and damagePlayer pass the player's aux.
			GameData.map
				.placeSprite(4, projectileIndex, GameData.map.getPositionX(group, slot),
					GameData.map.getPositionY(group, slot) - 20, (short) 14, (byte) 0,
					(byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) 0);
			projectileIndex = ++projectileIndex > 25 ? 0 : projectileIndex;
		}
	}

	/**
	 * Resolves an ally hit. Raising flag 0 to 2 starts the cooldown that updateTile counts down,
	 * which blocks further ally hits and the object's controller until it clears. The state, aux
	 * and defeat handling follow applyTileHit, but the damage depends on kind: 0 for the plain
	 * ally, 1 for great allies, which always double and shake the map. Callers in this class pass
	 * only 0 or 1.
	 */
	private void attackTarget(int group, int slot, int kind) {
		if (GameScreen.enemyStats[slot][0] == 0) {
			GameScreen.enemyStats[slot][0] = 2;
		}

		if (GameData.map.getPositionX(GameData.playerLayer, GameData.playerSlot) > GameData.map.getPositionX(
			group, slot)) {
			if (GameData.map.getTypeId(group, slot) == 3) {
				GameData.map.setStateAndAux(group, slot, (byte) 3, (byte) 3);
			} else {
				if (GameData.map.getTypeId(group, slot) == 4
					|| GameData.map.getTypeId(group, slot) == 5
					|| GameData.map.getTypeId(group, slot) == 6) {
					GameData.map.setStateAndAux(group, slot, (byte) 3, (byte) 3);
				} else if (GameData.map.getTypeId(group, slot) == 7
					|| GameData.map.getTypeId(group, slot) == 8
					|| GameData.map.getTypeId(group, slot) != 9) {
					;
				}
			}
		} else if (GameData.map.getTypeId(group, slot) == 3) {
			GameData.map.setStateAndAux(group, slot, (byte) 3, (byte) 2);
		} else {
			if (GameData.map.getTypeId(group, slot) == 4
				|| GameData.map.getTypeId(group, slot) == 5
				|| GameData.map.getTypeId(group, slot) == 6) {
				GameData.map.setStateAndAux(group, slot, (byte) 3, (byte) 2);
			}
		}

		dieRoll = (byte) Math.abs(MathUtil.randomBelow(100));
		// Kind 0 in scene group 0 uses attack * 10 plus abs(randomBelow(25)); elsewhere attack * 2
		// plus abs(randomBelow(20)), so attack 30 gives 60 before the random part.
		if (kind == 0) {
			if (GameData.scene.getSceneGroup() == 0) {
				GameController2.hitDamage = Math.abs(MathUtil.randomBelow(25))
					+ GameController2.stats[GameController2.attackIndex] * 10;
				GameController2.hitDoubled = 0;
			} else {
				GameController2.hitDoubled = 0;
				GameController2.hitDamage = Math.abs(MathUtil.randomBelow(20))
					+ GameController2.stats[GameController2.attackIndex] * 2;
			}
		} else if (kind == 1) {
			// Kind 1 uses attack * 20 in scene group 0 and attack * 3 elsewhere, always reported
			// as doubled.
			if (GameData.scene.getSceneGroup() == 0) {
				GameData.tileMap.startShake((byte) 2, (byte) 5, (byte) 5, (short) 0);
				GameController2.hitDoubled = 1;
				GameController2.hitDamage = Math.abs(MathUtil.randomBelow(50))
					+ GameController2.stats[GameController2.attackIndex] * 20;
			} else {
				GameData.tileMap.startShake((byte) 2, (byte) 5, (byte) 5, (short) 0);
				GameController2.hitDoubled = 1;
				GameController2.hitDamage = Math.abs(MathUtil.randomBelow(20))
					+ GameController2.stats[GameController2.attackIndex] * 3;
			}
		} else if (dieRoll <= GameController2.stats[GameController2.criticalIndex]) {
			GameController2.hitDoubled = 1;
			GameController2.hitDamage = Math.abs(MathUtil.randomBelow(10))
				+ GameController2.stats[GameController2.attackIndex] * 2;
		} else {
			GameController2.hitDamage = Math.abs(MathUtil.randomBelow(10))
				+ GameController2.stats[GameController2.attackIndex];
			GameController2.hitDoubled = 0;
		}

		shotIndex++;
		if (shotIndex > 2) {
			shotIndex = 0;
		}

		queueEffect(GameData.map.getPositionX(group, slot), GameData.map.getPositionY(group, slot) - 50,
			GameController2.hitDamage, shotIndex, GameController2.hitDoubled);
		// Unlike applyTileHit, the subtraction also happens for type 9 while a menu is open.
		GameScreen.enemyStats[slot][1] = GameScreen.enemyStats[slot][1] - GameController2.hitDamage;
		if (GameController2.stats[GameController2.bagIndex] == 1) {
			GameController2.stats[GameController2.equipIndex] += GameController2.stats[GameController2.gaugePerHitIndex];
			if (GameController2.stats[GameController2.equipIndex] > GameController2.stats[GameController2.zoomIndex]) {
				GameController2.stats[GameController2.equipIndex] = GameController2.stats[GameController2.zoomIndex];
			}
		}

		if (!GameController2.inMenu) {
			GameScreen.comboCount++;
			GameScreen.comboTimer = 0;
			GameScreen.showBanner = true;
			GameScreen.bannerTimer = 0;
			GameScreen.bannerKind = (byte) GameData.map.getTypeId(group, slot);
			GameScreen.bannerTotal = GameScreen.enemyStats[slot][1];
			GameScreen.bannerMax = GameScreen.enemyStats[slot][2];
		}

		GameController2.stats[GameController2.hpIndex] += GameController2.stats[GameController2.healPerHitIndex];
		if (GameController2.stats[GameController2.hpIndex] >= GameController2.stats[GameController2.maxHpIndex]) {
			GameController2.stats[GameController2.hpIndex] = GameController2.stats[GameController2.maxHpIndex];
		}

		if (GameScreen.enemyStats[slot][1] < 0) {
			GameScreen.bannerTimer = 80;

			// Here types 7 and 8 in a menu are neither scripted nor removed. In applyTileHit the
			// same case falls through to setEmpty.
			if (GameData.map.getTypeId(group, slot) != 4) {
				if (GameData.map.getTypeId(group, slot) == 7) {
					if (!GameController2.inMenu) {
						GameScreen.resetBattle();
						ScriptCommands.runScript("Script_7", "Script_7");
						GameScreen.canProceed = true;
					}
				} else if (GameData.map.getTypeId(group, slot) == 8) {
					if (!GameController2.inMenu) {
						GameData.map.setStateKeepAux(group, slot, (byte) 3);
						GameScreen.resetBattle();
						ScriptCommands.runScript("Script_14", "Script_14");
						GameScreen.canProceed = true;
					}
				} else if (GameData.map.getTypeId(group, slot) == 9) {
					if (GameData.scene.getSceneGroup() == 22) {
						if (!GameController2.inMenu) {
							GameScreen.resetBattle();
							ScriptCommands.runScript("Script_10", "Script_10");
							GameScreen.canProceed = true;
						}
					} else if (GameData.scene.getSceneGroup() == 39) {
						if (!GameController2.inMenu) {
							GameScreen.resetBattle();
							GameController2.clearCurrentTile();
							GameController2.stats[GameController2.equipIndex] = 0;
							ScriptCommands.runScript("Script_17", "Script_17");
							GameScreen.canProceed = true;
						}
					} else {
						GameData.map.setEmpty(group, slot, true);
					}
				} else {
					GameData.map.setEmpty(group, slot, true);
				}
			} else {
				GameData.map.setEmpty(group, slot, true);
			}

			if (GameData.map.getTypeId(group, slot) != 7
				&& GameData.map.getTypeId(group, slot) != 8
				&& GameData.map.getTypeId(group, slot) != 9) {
				if (GameController2.stats[GameController2.goldIndex] < 500) {
					GameController2.stats[GameController2.goldIndex]++;
				}
			}

			GameController2.stats[GameController2.expIndex] += GameScreen.enemyStats[slot][4]
				* GameController2.stats[GameController2.expRateIndex];

			if (GameController2.stats[GameController2.expIndex] >= GameController2.stats[GameController2.nextExpIndex]) {
				GameController2.levelUp();
			}

			if (GameData.scene.getSceneGroup() == 1 && !introShown) {
				GameScreen.resetBattle();
				ScriptCommands.runScript("Script_1", "Script_1_1");
				GameScreen.canProceed = true;
				introShown = true;
			} else if (GameData.scene.getSceneGroup() == 6) {
				phaseCount = (byte) (phaseCount + 1);
				if (phaseCount == 2) {
					GameScreen.resetBattle();
					// When data was loaded and the tonic was not bought, canProceed is set false
					// with no script.
					if (GameLauncher.dataLoaded == 0
						|| GameScreen.purchasedTonic) {
						ScriptCommands.runScript("Script_3", "Script_3_1");
						GameScreen.canProceed = true;
					} else {
						GameScreen.canProceed = false;
					}
				}
			}

			// Called after the rewards here, the reverse of the order in applyTileHit.
			triggerStageSwitch();
		} else {
			GameData.map.placeSprite(4, projectileIndex, GameData.map.getPositionX(group, slot),
				GameData.map.getPositionY(group, slot) - 20, (short) 14, (byte) 0,
				GameData.map.getAux(GameData.playerLayer, GameData.playerSlot), (byte) 0, (byte) 0, (byte) 0,
				(short) 0);
			projectileIndex = ++projectileIndex > 25 ? 0 : projectileIndex;
		}
	}

	/**
	 * Per-frame order: the player's hit on the object, then up to three ally hits, then the
	 * object's contact damage, so one frame can both damage the object and hurt the player. In
	 * each test box 1 belongs to the attacker and box 2 to the target.
	 */
	private void checkTileCollisions(int group, int slot) {
		if (GameData.map.overlaps(GameData.playerLayer, GameData.playerSlot, (byte) 1, group, slot, (byte) 2)) {
			applyTileHit(group, slot);
		}

		// -1 means no such ally. The slot must hold a type 36 object not marked used.
		if (GameController2.allyId != -1
			&& GameData.map.getTypeId(3, GameController2.allyId) == 36
			&& !GameData.map.isEmpty(3, GameController2.allyId)) {
			// Each ally needs the object's enemyStats[slot][0] to be 0. Once one ally's
			// attackTarget sets it to 2, the great-ally checks below skip this object for
			// the same call and for the whole cooldown.
			if (GameScreen.enemyStats[slot][0] == 0
				&& GameData.map.overlaps(3, GameController2.allyId, (byte) 1, group, slot, (byte) 2)) {
				attackTarget(group, slot, 0);
			}
		}

		if (GameController2.firstGreatAllyId != -1
			&& GameData.map.getTypeId(3, GameController2.firstGreatAllyId) == 36
			&& !GameData.map.isEmpty(3, GameController2.firstGreatAllyId)) {
			if (GameScreen.enemyStats[slot][0] == 0
				&& GameData.map.overlaps(3, GameController2.firstGreatAllyId, (byte) 1, group, slot, (byte) 2)) {
				attackTarget(group, slot, 1);
			}
		}

		if (GameController2.secondGreatAllyId != -1
			&& GameData.map.getTypeId(3, GameController2.secondGreatAllyId) == 36
			&& !GameData.map.isEmpty(3, GameController2.secondGreatAllyId)) {
			if (GameScreen.enemyStats[slot][0] == 0
				&& GameData.map.overlaps(3, GameController2.secondGreatAllyId, (byte) 1, group, slot, (byte) 2)) {
				attackTarget(group, slot, 1);
			}
		}

		if (GameData.map.overlaps(group, slot, (byte) 1, GameData.playerLayer, GameData.playerSlot, (byte) 2)) {
			// Contact damage uses this slot's enemyStats[slot][5].
			damagePlayer(group, slot, 0, GameScreen.enemyStats[slot][5]);
		}
	}

	/**
	 * Applies damage to the player from a group 1 or group 3 object. States 14 and 15 ignore all
	 * damage. Otherwise kind picks the reaction: kind 0 knocks back with state 6 when canMove is
	 * false and 5 otherwise, aux 2 when the object is left of the player and 3 when not; kind 1
	 * sets state 42 and kind 2 state 29. The damage is then rolled, shown in lane 1 and
	 * subtracted, and it either ends the player or places a type 14 marker.
	 */
	private void damagePlayer(int group, int slot, int kind, int amount) {
		if (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 14) {
			return;
		}

		if (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 15) {
			return;
		}

		// in these states the player takes damage without a hit reaction
		if (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) != 16
			&& GameData.map.getState(GameData.playerLayer, GameData.playerSlot) != 17
			&& GameData.map.getState(GameData.playerLayer, GameData.playerSlot) != 4
			&& GameData.map.getState(GameData.playerLayer, GameData.playerSlot) != 34
			&& GameData.map.getState(GameData.playerLayer, GameData.playerSlot) != 33) {
			if (kind == 0) {
				if (GameData.map.getPositionX(group, slot) < GameData.map
					.getPositionX(GameData.playerLayer, GameData.playerSlot)) {
					if (!GameController2.canMove) {
						GameData.map.setStateAndAux(GameData.playerLayer, GameData.playerSlot, (byte) 6, (byte) 2);
					} else {
						GameData.map.setStateAndAux(GameData.playerLayer, GameData.playerSlot, (byte) 5, (byte) 2);
					}
				} else if (!GameController2.canMove) {
					GameData.map.setStateAndAux(GameData.playerLayer, GameData.playerSlot, (byte) 6, (byte) 3);
				} else {
					GameData.map.setStateAndAux(GameData.playerLayer, GameData.playerSlot, (byte) 5, (byte) 3);
				}
			} else if (kind == 1) {
				GameData.map.setStateKeepAux(GameData.playerLayer, GameData.playerSlot, (byte) 42);
			} else if (kind == 2) {
				GameData.map.setStateKeepAux(GameData.playerLayer, GameData.playerSlot, (byte) 29);
			}
		}

		dieRoll = (byte) Math.abs(MathUtil.randomBelow(100));
		// A roll of 20 or less doubles amount: amount 120 gives 240 plus abs(randomBelow(10)),
		// otherwise 120 plus the same.
		if (dieRoll <= 20) {
			GameScreen.heroDamage = Math.abs(MathUtil.randomBelow(10)) + amount * 2;
			GameScreen.damageDoubled = 1;
		} else {
			GameScreen.heroDamage = Math.abs(MathUtil.randomBelow(10)) + amount;
			GameScreen.damageDoubled = 0;
		}

		queueEffect(GameData.map.getPositionX(GameData.playerLayer, GameData.playerSlot), GameData.map.getPositionY(
			GameData.playerLayer, GameData.playerSlot) - 50, GameScreen.heroDamage, 1,
			GameScreen.damageDoubled);

		// Taking a hit fills the gauge by the same rule as landing one.
		if (GameController2.stats[GameController2.bagIndex] == 1) {
			GameController2.stats[GameController2.equipIndex] += GameController2.stats[GameController2.gaugePerHitIndex];
			if (GameController2.stats[GameController2.equipIndex] > GameController2.stats[GameController2.zoomIndex]) {
				GameController2.stats[GameController2.equipIndex] = GameController2.stats[GameController2.zoomIndex];
			}
		}

		GameController2.stats[GameController2.hpIndex] -= GameScreen.heroDamage;
		// useConsumables runs before the clamp, so it sees the raw result, which may be negative.
		GameController2.useConsumables();
		if (GameController2.stats[GameController2.hpIndex] < 0) {
			GameController2.stats[GameController2.hpIndex] = 0;
		}

		// At exactly 0 the player's state goes to 0 and a message is printed. After a load,
		// pendingAction 2 goes to GameScreen.triggerAction; otherwise the stage becomes 9.
		if (GameController2.stats[GameController2.hpIndex] == 0) {
			System.out.println("主角死亡，并且没有药品回复生命了");
			GameData.map.setStateKeepAux(GameData.playerLayer, GameData.playerSlot, (byte) 0);
			if (GameLauncher.dataLoaded != 0) {
				GameScreen.pendingAction = 2;
				GameScreen.triggerAction();
			} else {
				GameScreen.setStage((byte) 9);
			}
		} else {
			// A surviving player gets a type 14 marker in the group 4 ring, 20 pixels above them.
			GameData.map.placeSprite(4, projectileIndex, GameData.map.getPositionX(GameData.playerLayer, GameData.playerSlot),
				GameData.map.getPositionY(GameData.playerLayer, GameData.playerSlot) - 20, (short) 14, (byte) 0,
				GameData.map.getAux(GameData.playerLayer, GameData.playerSlot), (byte) 0, (byte) 0, (byte) 0,
				(short) 0);

			projectileIndex = ++projectileIndex > 25 ? 0 : projectileIndex;
		}
	}

	/**
	 * Updates a type 7 object outside menus: counts the ally cooldown, spawns hazards on state 2
	 * frame 9, then hands control to UnitLogic.update. Because of the early return, the cooldown
	 * stops ticking while a menu is open.
	 */
	private void updateSlimeTile(int group, int slot) {
		if (GameController2.inMenu) {
			return;
		}

		if (GameScreen.enemyStats[slot][0] == 2) {
			GameScreen.enemyStats[slot][6]++;
			if (GameScreen.enemyStats[slot][6] > 10) {
				GameScreen.enemyStats[slot][6] = 0;
				GameScreen.enemyStats[slot][0] = 0;
			}
		}

		if (GameData.map.getState(group, slot) == 2 && GameData.map.getActionFrame(group, slot) == 9) {
			dieRoll = (byte) Math.abs(MathUtil.randomBelow(100));
			// one object above the player above half health, three below it
			if (GameScreen.enemyStats[slot][1] > GameScreen.enemyStats[slot][2] >> 1) {
				// Above half health, a single type 21 object appears at player x + 10, 100 pixels
				// up. With column 2 at 300 the threshold is 300 >> 1 = 150, so a value of 151
				// takes this branch and 150 takes the three-object one.
				GameData.map.spawnSprite(3, GameData.map.getPositionX(GameData.playerLayer, GameData.playerSlot) + 10,
					GameData.map.getPositionY(GameData.playerLayer, GameData.playerSlot) - 100, (short) 21, (byte) 0,
					GameData.map.getAux(group, slot), (byte) 0, (byte) 0, (byte) 0, (short) 0);
			} else {
				// Three type 21 objects at (+10, -180), (-40, -100) and (+60, -100) relative to
				// the player.
				GameData.map.spawnSprite(3, GameData.map.getPositionX(GameData.playerLayer, GameData.playerSlot) + 10,
					GameData.map.getPositionY(GameData.playerLayer, GameData.playerSlot) - 180, (short) 21, (byte) 0,
					GameData.map.getAux(group, slot), (byte) 0, (byte) 0, (byte) 0, (short) 0);
				GameData.map.spawnSprite(3, GameData.map.getPositionX(GameData.playerLayer, GameData.playerSlot) - 40,
					GameData.map.getPositionY(GameData.playerLayer, GameData.playerSlot) - 100, (short) 21, (byte) 0,
					GameData.map.getAux(group, slot), (byte) 0, (byte) 0, (byte) 0, (short) 0);
				GameData.map.spawnSprite(3, GameData.map.getPositionX(GameData.playerLayer, GameData.playerSlot) + 60,
					GameData.map.getPositionY(GameData.playerLayer, GameData.playerSlot) - 100, (short) 21, (byte) 0,
					GameData.map.getAux(group, slot), (byte) 0, (byte) 0, (byte) 0, (short) 0);
			}
		}

		if (!GameController2.inMenu) {
			UnitLogic.update(group, slot, GameData.playerLayer, GameData.playerSlot);
		}
	}

	/**
	 * Type 8 outside menus: the cooldown first, then on state 4 frame 13 one type 22 hazard 60
	 * pixels above itself, then SpriteAi2.update.
	 */
	private void updateGoblinTile(int group, int slot) {
		if (GameController2.inMenu) {
			return;
		}

		if (GameScreen.enemyStats[slot][0] == 2) {
			GameScreen.enemyStats[slot][6]++;
			if (GameScreen.enemyStats[slot][6] > 10) {
				GameScreen.enemyStats[slot][6] = 0;
				GameScreen.enemyStats[slot][0] = 0;
			}
		}

		if (GameData.map.getState(group, slot) == 4 && GameData.map.getActionFrame(group, slot) == 13) {
			dieRoll = (byte) Math.abs(MathUtil.randomBelow(100));
			GameData.map.spawnSprite(3, GameData.map.getPositionX(group, slot), GameData.map.getPositionY(group, slot) - 60,
				(short) 22, (byte) 0, GameData.map.getAux(group, slot), (byte) 0, (byte) 0, (byte) 0,
				(short) 0);
		}

		if (!GameController2.inMenu) {
			SpriteAi2.update(group, slot, GameData.playerLayer, GameData.playerSlot);
		}
	}

	/**
	 * The type 9 cooldown ticks before the menu check, so unlike types 7 and 8 it still counts
	 * down in a menu. On state 6 frame 2, three type 27 objects appear around the player at (0,
	 * -150), (-50, -100) and (+50, -100); handleTileRelease then sets each one's aux and state by
	 * its x relative to the player.
	 */
	private static void updateBossTile(int group, int slot) {
		if (GameScreen.enemyStats[slot][0] == 2) {
			GameScreen.enemyStats[slot][6]++;
			if (GameScreen.enemyStats[slot][6] > 10) {
				GameScreen.enemyStats[slot][6] = 0;
				GameScreen.enemyStats[slot][0] = 0;
			}
		}

		if (GameController2.inMenu) {
			return;
		}

		if (GameData.map.getState(group, slot) == 6 && GameData.map.getActionFrame(group, slot) == 2) {
			GameData.map.spawnSprite(3, GameData.map.getPositionX(GameData.playerLayer, GameData.playerSlot),
				GameData.map.getPositionY(GameData.playerLayer, GameData.playerSlot) - 150, (short) 27, (byte) 0,
				GameData.map.getAux(group, slot), (byte) 0, (byte) 0, (byte) 0, (short) 0);
			GameData.map.spawnSprite(3, GameData.map.getPositionX(GameData.playerLayer, GameData.playerSlot) - 50,
				GameData.map.getPositionY(GameData.playerLayer, GameData.playerSlot) - 100, (short) 27, (byte) 0,
				GameData.map.getAux(group, slot), (byte) 0, (byte) 0, (byte) 0, (short) 0);
			GameData.map.spawnSprite(3, GameData.map.getPositionX(GameData.playerLayer, GameData.playerSlot) + 50,
				GameData.map.getPositionY(GameData.playerLayer, GameData.playerSlot) - 100, (short) 27, (byte) 0,
				GameData.map.getAux(group, slot), (byte) 0, (byte) 0, (byte) 0, (short) 0);
		}

		SimpleAiController.updateSprite(group, slot, GameData.playerLayer, GameData.playerSlot);
	}

	/**
	 * Handles player interaction with group 1 objects after updateTile's own rules. Type 2 does
	 * nothing, 47 and 42 hurt on contact, 44 carries the player, and 41, 11, 43, 49 and 42 in
	 * state 0 show a marker and raise a near flag while overlapped. Type 46 snaps the player to
	 * its side and 45 arms and counts. The early returns only skip the rest of this method.
	 */
	private void updateTileInteraction(int group, int slot) {
		if (GameData.map.getTypeId(group, slot) == 2) {
			return;
		} else {
			if (GameData.map.getTypeId(group, slot) == 47) {
				if (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) != 5
					&& GameData.map.getState(GameData.playerLayer, GameData.playerSlot) != 6
					&& GameData.map.overlaps(GameData.playerLayer, GameData.playerSlot, (byte) 2, group, slot, (byte) 2)) {
					damagePlayer(group, slot, 1, 10);
					return;
				}
			} else if (GameData.map.getTypeId(group, slot) == 44) {
				// The attach test needs the player's raw x strictly inside the object's span and y
				// within playerHeight below the top edge otherY + otherOffsetY. otherY 200 with
				// offset -16 gives a top of 184, so attaching happens for y from 184 to 184 +
				// playerHeight.
				int playerX = GameData.map.getPositionX(GameData.playerLayer, GameData.playerSlot);
				int playerY = GameData.map.getPositionY(GameData.playerLayer, GameData.playerSlot);
				int playerHeight = GameData.map.getFrameHeight(GameData.playerLayer, GameData.playerSlot);
				int playerWidth = GameData.map.getFrameWidth(GameData.playerLayer, GameData.playerSlot);
				byte playerOffsetX = GameData.map.getOffsetX(GameData.playerLayer, GameData.playerSlot);
				int otherX = GameData.map.getPositionX(group, slot);
				int otherY = GameData.map.getPositionY(group, slot);
				int otherWidth = GameData.map.getFrameWidth(group, slot);
				byte otherOffsetX = GameData.map.getOffsetX(group, slot);
				byte otherOffsetY = GameData.map.getOffsetY(group, slot);
				byte otherFrame = (byte) GameData.map.getActionFrame(group, slot);
				byte otherBodyH = (byte) GameData.map.getFrameHeight(group, slot);

				// attach the player when landing on the object's top edge
				if (dragActive == false && playerY >= otherY + otherOffsetY
					&& playerY <= otherY + otherOffsetY + playerHeight
					&& playerX < otherX + otherOffsetX + otherWidth
					&& playerX > otherX + otherOffsetX) {
					dragActive = true;
					dragTarget = slot;
					// Snaps the player onto the top edge; a player in state 14 or 15 keeps that
					// state instead of taking 23.
					GameData.map.setY(GameData.playerLayer, GameData.playerSlot, otherY + otherOffsetY);

					if (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) != 14
						&& GameData.map.getState(GameData.playerLayer, GameData.playerSlot) != 15) {
						GameData.map.setStateKeepAux(GameData.playerLayer, GameData.playerSlot, (byte) 23);
					}

					offsetX = otherFrame;
					offsetY = otherBodyH;
				}

				// Only the carried object runs this. The detach test differs from the attach test:
				// it uses the player's offset and width horizontally and the object's own y as the
				// lower bound. On detach the player drops to state 3 unless in state 2, 24, 14 or
				// 15.
				if (dragActive == true && dragTarget == slot) {
					offsetX = otherFrame;
					offsetY = otherBodyH;

					if (playerY < otherY + otherOffsetY
						|| playerY > otherY
						|| playerX + playerOffsetX + playerWidth < otherX + otherOffsetX
						|| playerX + playerOffsetX > otherX + otherOffsetX + otherWidth) {
						dragActive = false;
						if (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) != 2
							&& GameData.map.getState(GameData.playerLayer, GameData.playerSlot) != 24
							&& GameData.map.getState(GameData.playerLayer, GameData.playerSlot) != 14
							&& GameData.map.getState(GameData.playerLayer, GameData.playerSlot) != 15) {
							GameData.map.setStateKeepAux(GameData.playerLayer, GameData.playerSlot, (byte) 3);
						}

						dragTarget = -1;
						offsetX = 0;
						offsetY = 0;
						return;
					}
				}
			} else if (GameData.map.getTypeId(group, slot) == 41) {
				// Marker flow shared by types 41, 11, 43, 49 and 42: flag 0 with overlap spawns
				// the type 30 marker and sets flag 1, and leaving with flag 1 clears the flag and
				// the near flag and removes pendingObjectId. While the player stays overlapped
				// with flag 1 nothing happens, so each entry spawns one marker.
				if (GameData.map.overlaps(GameData.playerLayer, GameData.playerSlot, (byte) 2, group, slot, (byte) 2)) {
					if (GameScreen.enemyStats[slot][0] == 0) {
						TileLogic.pendingObjectId = GameData.map
							.spawnSprite(3, GameData.map.getPositionX(group, slot), GameData.map.getPositionY(
								group, slot) - 64, (short) 30, (byte) 5,
								(byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) 0);
						GameScreen.enemyStats[slot][0] = 1;
						GameScreen.nearSavePoint = true;
						return;
					}
				} else if (GameScreen.enemyStats[slot][0] == 1) {
					GameScreen.enemyStats[slot][0] = 0;
					GameScreen.nearSavePoint = false;
					GameData.map.setEmpty(3, TileLogic.pendingObjectId, true);
					return;
				}
			} else if (GameData.map.getTypeId(group, slot) == 11) {
				if (GameData.map.overlaps(GameData.playerLayer, GameData.playerSlot, (byte) 2, group, slot, (byte) 2)) {
					if (GameScreen.enemyStats[slot][0] == 0) {
						TileLogic.pendingObjectId = GameData.map
							.spawnSprite(3, GameData.map.getPositionX(group, slot), GameData.map.getPositionY(
								group, slot) - 64, (short) 30, (byte) 5,
								(byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) 0);
						GameScreen.enemyStats[slot][0] = 1;
						GameScreen.nearShop = true;
						return;
					}
				} else if (GameScreen.enemyStats[slot][0] == 1) {
					GameScreen.enemyStats[slot][0] = 0;
					GameScreen.nearShop = false;
					GameData.map.setEmpty(3, TileLogic.pendingObjectId, true);
					return;
				}
			} else if (GameData.map.getTypeId(group, slot) == 46) {
				// Snaps a player in state 2, 3 or 24 to 28 whose foot, y plus offset y, is below
				// otherY: to otherX + otherOffsetX - 7 when the player's aux is 3, else to otherX
				// + 6, but only when the tile at that point is not 1. The player then enters state
				// 33 and moved is set.
				int otherX = GameData.map.getPositionX(group, slot);
				byte otherOffsetX = GameData.map.getOffsetX(group, slot);
				int playerY = GameData.map.getPositionY(GameData.playerLayer, GameData.playerSlot);
				byte playerOffsetY = GameData.map.getOffsetY(GameData.playerLayer, GameData.playerSlot);
				int otherY = GameData.map.getPositionY(group, slot);
				int otherHeight = GameData.map.getSubHeight(group, slot);

				if ((GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 2
					|| GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 24
					|| GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 25
					|| GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 3
					|| GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 26
					|| GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 27 || GameData.map
					.getState(GameData.playerLayer, GameData.playerSlot) == 28)
					&& GameData.map.overlaps(group, slot, (byte) 2, GameData.playerLayer, GameData.playerSlot, (byte) 2)
					&& playerY + playerOffsetY > otherY) {
					if (GameData.map.getAux(GameData.playerLayer, GameData.playerSlot) == 3) {
						if (GameData.tileMap.getTileAt(otherX + otherOffsetX - 7, playerY + playerOffsetY) != 1) {
							GameData.map.setX(GameData.playerLayer, GameData.playerSlot, otherX + otherOffsetX - 7);
							GameData.map.setStateKeepAux(GameData.playerLayer, GameData.playerSlot, (byte) 33);
							moved = true;
						}
					} else if (GameData.tileMap.getTileAt(otherX + 6, playerY + playerOffsetY) != 1) {
						GameData.map.setX(GameData.playerLayer, GameData.playerSlot, otherX + 6);
						GameData.map.setStateKeepAux(GameData.playerLayer, GameData.playerSlot, (byte) 33);
						moved = true;
					}
				}

				// moved is a static field, so it stays true across calls until one of the two
				// exits below clears it. It is cleared by the player reaching state 4 above otherY
				// + 4, or state 34 below otherY + otherHeight.
				if (moved == true) {
					if (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 4) {
						if (playerY + playerOffsetY < otherY + 4) {
							GameData.map.setStateKeepAux(GameData.playerLayer, GameData.playerSlot, (byte) 35);
							moved = false;
							return;
						}
					} else if (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 34
						&& playerY + playerOffsetY > otherY + otherHeight) {
						GameData.map.setStateKeepAux(GameData.playerLayer, GameData.playerSlot, (byte) 3);
						moved = false;
						return;
					}
				}
			} else if (GameData.map.getTypeId(group, slot) == 43) {
				if (GameData.map.overlaps(GameData.playerLayer, GameData.playerSlot, (byte) 2, group, slot, (byte) 2)) {
					if (GameScreen.enemyStats[slot][0] == 0) {
						TileLogic.pendingObjectId = GameData.map
							.spawnSprite(3, GameData.map.getPositionX(group, slot), GameData.map.getPositionY(
								group, slot) - 32, (short) 30, (byte) 5,
								(byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) 0);
						GameScreen.enemyStats[slot][0] = 1;
						GameScreen.nearChest = true;
						// Type 43 also records which object was touched: its sprite tag as
						// selectedNpcId and its slot as selectedSlot.
						GameController2.selectedNpcId = GameData.map.getSpriteTag(group, slot);
						GameController2.selectedSlot = slot;
						return;
					}
				} else if (GameScreen.enemyStats[slot][0] == 1) {
					GameScreen.enemyStats[slot][0] = 0;
					GameScreen.nearChest = false;
					GameData.map.setEmpty(3, TileLogic.pendingObjectId, true);
					return;
				}
			} else if (GameData.map.getTypeId(group, slot) == 49) {
				if (GameData.map.overlaps(GameData.playerLayer, GameData.playerSlot, (byte) 2, group, slot, (byte) 2)) {
					if (GameScreen.enemyStats[slot][0] == 0) {
						TileLogic.pendingObjectId = GameData.map
							.spawnSprite(3, GameData.map.getPositionX(group, slot), GameData.map.getPositionY(
								group, slot) - 32, (short) 30, (byte) 5,
								(byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) 0);
						GameScreen.enemyStats[slot][0] = 1;
						GameScreen.nearNpc = true;
						GameController2.selectedNpcId = GameData.map.getSpriteTag(group, slot);
						return;
					}
				} else if (GameScreen.enemyStats[slot][0] == 1) {
					GameScreen.enemyStats[slot][0] = 0;
					GameScreen.nearNpc = false;
					// Types 49 and 42 check that the marker is still present before removing it.
					if (!GameData.map.isEmpty(3, TileLogic.pendingObjectId)) {
						GameData.map.setEmpty(3, TileLogic.pendingObjectId, true);
						return;
					}
				}
			} else if (GameData.map.getTypeId(group, slot) == 42) {
				// In state 0 type 42 behaves like the marker objects. In state 2 it hurts an
				// overlapping player not in state 5 or 6 with kind 1 and amount 20; other states
				// do nothing here.
				if (GameData.map.getState(group, slot) == 0) {
					if (GameData.map.overlaps(GameData.playerLayer, GameData.playerSlot, (byte) 2, group, slot, (byte) 2)) {
						if (GameScreen.enemyStats[slot][0] == 0) {
							TileLogic.pendingObjectId = GameData.map.spawnSprite(3, GameData.map.getPositionX(
								group, slot), GameData.map.getPositionY(group, slot) - 32,
								(short) 30, (byte) 5, (byte) 0, (byte) 0,
								(byte) 0, (byte) 0, (short) 0);
							GameScreen.enemyStats[slot][0] = 1;
							GameScreen.nearNpc = true;
							GameController2.selectedNpcId = GameData.map.getSpriteTag(group, slot);
							return;
						}
					} else if (GameScreen.enemyStats[slot][0] == 1) {
						GameScreen.enemyStats[slot][0] = 0;
						GameScreen.nearNpc = false;
						if (!GameData.map.isEmpty(3, TileLogic.pendingObjectId)) {
							GameData.map.setEmpty(3, TileLogic.pendingObjectId, true);
							return;
						}
					}
				} else if (GameData.map.getState(group, slot) == 2
					&& GameData.map.getState(GameData.playerLayer, GameData.playerSlot) != 5
					&& GameData.map.getState(GameData.playerLayer, GameData.playerSlot) != 6
					&& GameData.map.overlaps(GameData.playerLayer, GameData.playerSlot, (byte) 2, group, slot, (byte) 2)) {
					damagePlayer(group, slot, 1, 20);
					return;
				}
			} else if (GameData.map.getTypeId(group, slot) == 45) {
				// Type 45 arms to state 1 when a player in state 0 or 1 overlaps it with box 0,
				// and updateTileBlocking then clears its cells. Nothing here moves it from state 1
				// to 2.
				if (GameData.map.getState(group, slot) == 0) {
					if ((GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 0 || GameData.map
						.getState(GameData.playerLayer, GameData.playerSlot) == 1)
						&& GameData.map.overlaps(GameData.playerLayer, GameData.playerSlot, (byte) 0, group, slot, (byte) 2)) {
						GameData.map.setStateKeepAux(group, slot, (byte) 1);
						return;
					}
				} else if (GameData.map.getState(group, slot) == 2) {
					// The type 45 counter rises once per call until it passes
					// enemyStats[slot][2]. With a limit of 30, state 3 is reached on the 31st
					// call, and updateTileBlocking then fills its cells.
					GameScreen.enemyStats[slot][1]++;
					if (GameScreen.enemyStats[slot][1] > GameScreen.enemyStats[slot][2]) {
						GameData.map.setStateKeepAux(group, slot, (byte) 3);
						GameScreen.enemyStats[slot][1] = 0;
					}
				}
			}
		}
	}

	/**
	 * Inclusive on every edge, so touching rectangles count: x1 0, w1 10 and x2 10 overlap because
	 * 10 <= 0 + 10.
	 */
	private static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return y2 + h2 >= y1 && y2 <= y1 + h1 && x2 + w2 >= x1 && x2 <= x1 + w1;
	}

	/**
	 * Callers pass the amount to display, a lane from 0 to 2 (damagePlayer always uses 1) and
	 * hitDoubled or damageDoubled (1 on the doubled branch).
	 */
	public static void queueEffect(int x, int y, int value, int lane, int style) {
		// Appends to GameScreen.floatingTexts with no size limit; the label argument is null here.
		GameScreen.floatingTexts.addElement(new FloatingText(x, y, value, null, lane, style));
	}

	/**
	 * Builds the same FloatingText as queueEffect, but adds it to GameScreen.cueLines.
	 */
	public static void queueEffectLimited(int x, int y, int value, int lane, int style) {
		// keeps at most three entries, dropping the oldest
		if (GameScreen.cueLines.size() < 3) {
			GameScreen.cueLines.addElement(new FloatingText(x, y, value, null, lane, style));
		} else {
			GameScreen.cueLines.removeElementAt(0);
			GameScreen.cueLines.addElement(new FloatingText(x, y, value, null, lane, style));
		}
	}

	private static void triggerStageSwitch() {
		// counts defeats and starts the stage's switch script once its threshold is reached
		TileLogic.showCounter++;
		// Thresholds: scene 10 needs 10, scenes 12 and 16 need 11, scenes 20 and 37 need 8, scene
		// 25 needs 7, scene 28 needs 5 and scene 33 needs 6; other scenes only count. The label is
		// show plus the scene group, e.g. show25. The counter keeps rising, so every defeat at or
		// past the threshold calls the script again.
		if (GameData.scene.getSceneGroup() == 10) {
			if (TileLogic.showCounter >= 10) {
				ScriptCommands.runScript("showSwitch", "show" + GameData.scene.getSceneGroup());
			}
		} else if (GameData.scene.getSceneGroup() == 12) {
			if (TileLogic.showCounter >= 11) {
				ScriptCommands.runScript("showSwitch", "show" + GameData.scene.getSceneGroup());
			}
		} else if (GameData.scene.getSceneGroup() == 16) {
			if (TileLogic.showCounter >= 11) {
				ScriptCommands.runScript("showSwitch", "show" + GameData.scene.getSceneGroup());
			}
		} else if (GameData.scene.getSceneGroup() == 20) {
			if (TileLogic.showCounter >= 8) {
				ScriptCommands.runScript("showSwitch", "show" + GameData.scene.getSceneGroup());
			}
		} else if (GameData.scene.getSceneGroup() == 25) {
			if (TileLogic.showCounter >= 7) {
				ScriptCommands.runScript("showSwitch", "show" + GameData.scene.getSceneGroup());
			}
		} else if (GameData.scene.getSceneGroup() == 28) {
			if (TileLogic.showCounter >= 5) {
				ScriptCommands.runScript("showSwitch", "show" + GameData.scene.getSceneGroup());
			}
		} else if (GameData.scene.getSceneGroup() == 33) {
			if (TileLogic.showCounter >= 6) {
				ScriptCommands.runScript("showSwitch", "show" + GameData.scene.getSceneGroup());
			}
		} else if (GameData.scene.getSceneGroup() == 37) {
			if (TileLogic.showCounter >= 8) {
				ScriptCommands.runScript("showSwitch", "show" + GameData.scene.getSceneGroup());
			}
		}
	}
}
