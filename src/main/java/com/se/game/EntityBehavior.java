/*
 * Runs a per-tick state machine for units. Per-unit state lives in unitStates, per-type tuning in
 * unitTypes, and each unit's on-map action and facing in GameData.map. updateEntity counts down
 * cooldowns and timers and lets the ledge and wall handlers turn the unit or make it jump. It then
 * dispatches on the state code to one handler, which reads the target's position and picks the
 * next state. A unit that sees a target waits in state 5, and an attacking unit waits in state 8,
 * until activate moves it on. Facing is the map's aux byte: 3 looks toward larger x and 2 toward
 * smaller x.
 */
package com.se.game;

public final class EntityBehavior extends ResourceRegistry {

	/**
	 * Action id of the most recent attack started by any unit; a single value shared by all units.
	 */
	static int lastActionId;

	public static void updateEntity(int layer, int slot, int targetLayer, int targetSlot) {
		int typeIndex = GameData.map.getTypeId(layer, slot);
		// A null unit state skips the whole tick, so its cooldowns and timer stop too.
		if (unitStates[layer][slot] == null) {
			return;
		}
		// Cooldowns and timer drop by one per call and stop at 0. chooseAttackPattern needs timer
		// at 0, and most slot pickers need a cooldown of 0 or less.
		for (int i = 0; i < unitTypes[unitStates[layer][slot].typeId].actionCount; i++) {
			if (unitStates[layer][slot].cooldowns[i] > 0) {
				unitStates[layer][slot].cooldowns[i]--;
			}
		}
		if (unitStates[layer][slot].timer > 0) {
			unitStates[layer][slot].timer--;
		}
		// Handlers run only while the map action is one of these four. tryTurnAtWall runs only if
		// tryTurnAtLedge returned false. Either handler may turn the unit through faceOpposite and
		// still return false. A unit that was not idle is then already in state 4, and
		// updatePatrol runs in this same tick. States 5 and 8 have no branch here.
		if ((GameData.map.getState(layer, slot) == unitTypes[typeIndex].idleAction
				|| GameData.map.getState(layer, slot) == unitTypes[typeIndex].moveAction
				|| GameData.map.getState(layer, slot) == unitTypes[typeIndex].readyAction
				|| GameData.map.getState(layer, slot) == unitTypes[typeIndex].retreatAction)
				&& !tryTurnAtLedge(layer, slot)
				&& !tryTurnAtWall(layer, slot)) {
			if (unitStates[layer][slot].state == 10) {
				transitionMove(layer, slot, targetLayer, targetSlot);
			} else if (unitStates[layer][slot].state == 0) {
				updateIdle(layer, slot, targetLayer, targetSlot);
			} else if (unitStates[layer][slot].state == 9) {
				updateChase(layer, slot, targetLayer, targetSlot);
			} else if (unitStates[layer][slot].state == 6) {
				setAlertState(layer, slot);
			} else if (unitStates[layer][slot].state == 7) {
				updateAdvance(layer, slot, targetLayer, targetSlot);
			} else if (unitStates[layer][slot].state == 1) {
				updateWalk(layer, slot, targetLayer, targetSlot);
			} else if (unitStates[layer][slot].state == 2) {
				updateRetreat(layer, slot, targetLayer, targetSlot);
			} else if (unitStates[layer][slot].state == 4) {
				updatePatrol(layer, slot);
			} else if (unitStates[layer][slot].state == 3) {
				startAttack(layer, slot);
			}
		}
	}

	/**
	 * computeNextState runs before faceTarget, so it measures the attack area with the old facing.
	 * A result of 4 keeps state 10, and the transition is tried again next tick.
	 */
	private static void transitionMove(int layer, int slot, int targetLayer, int targetSlot) {
		int typeIndex = GameData.map.getTypeId(layer, slot);
		int next = computeNextState(layer, slot, targetLayer, targetSlot);
		faceTarget(layer, slot, targetLayer, targetSlot);
		if (next != 4) {
			unitStates[layer][slot].state = next;
		}
		GameData.map.setStateKeepAux(layer, slot, unitTypes[typeIndex].moveAction);
	}

	private static void startRecover(int layer, int slot) {
		// updatePatrol decrements waitTimer on each call. Once it is 0 or less while the entity is
		// inside its box, the entity drops back to state 0.
		unitStates[layer][slot].state = 4;
		unitStates[layer][slot].waitTimer = 75;
	}

	// Handles a wall ahead: turns around or switches to the jump action, depending on the entity's mode.
	private static boolean tryTurnAtWall(int layer, int slot) {
		int typeIndex = GameData.map.getTypeId(layer, slot);
		int bottom = GameData.map.getBottom(layer, slot);
		int posX = GameData.map.getPositionX(layer, slot);
		byte facing = GameData.map.getAux(layer, slot);
		int left = GameData.map.getLeft(layer, slot);
		int right = GameData.map.getRight(layer, slot);

		// Units with a zero jumpLength or jumpHeight never react to walls here. The method returns
		// true only after switching to the jump action. A turn returns false, so updateEntity
		// still dispatches.
		if (unitTypes[typeIndex].jumpLength != 0 && unitTypes[typeIndex].jumpHeight != 0) {
			// This proceeds only when no tile with both 64 and 128 lies eight pixels above or
			// below the feet over the stretch ahead. It also needs a flag 16 tile half of jumpLength
			// ahead at foot level. Facing 3 looks toward larger x, and 2 toward smaller x.
			if ((facing != 3
					|| (!Collision.isBlockedAlongX(bottom - 8, left, posX + unitTypes[typeIndex].jumpLength, 8, 192)
							&& !Collision.isBlockedAlongX(bottom + 8, left, posX + unitTypes[typeIndex].jumpLength, 8, 192)))
					&& (facing != 2
							|| (!Collision.isBlockedAlongX(bottom - 8, posX - unitTypes[typeIndex].jumpLength, right, 8, 192)
									&& !Collision.isBlockedAlongX(bottom + 8, posX - unitTypes[typeIndex].jumpLength, right, 8, 192)))
					&& ((facing == 3
							&& Collision.hasTileFlag(posX + (unitTypes[typeIndex].jumpLength >> 1), bottom, 16))
							|| (facing == 2
									&& Collision.hasTileFlag(posX - (unitTypes[typeIndex].jumpLength >> 1), bottom, 16)))) {
				// wallMode picks the response. 0 turns and 1 does nothing. 2 jumps if the spot
				// jumpHeight higher is clear and turns otherwise. 3 jumps if clear and does nothing
				// otherwise.
				if (unitStates[layer][slot].wallMode == 0) {
					faceOpposite(layer, slot);
				} else if (unitStates[layer][slot].wallMode != 1) {
					if (unitStates[layer][slot].wallMode == 2) {
						// Clear means no flag 16 tile half a jump ahead and jumpHeight above the
						// feet. With posX 100, jumpLength 32, jumpHeight 24 and facing 3, that
						// point is (116, bottom - 24).
						if ((facing == 3
								&& !Collision.hasTileFlag(posX + (unitTypes[typeIndex].jumpLength >> 1), bottom - unitTypes[typeIndex].jumpHeight, 16))
								|| (facing == 2
										&& !Collision.hasTileFlag(posX - (unitTypes[typeIndex].jumpLength >> 1), bottom - unitTypes[typeIndex].jumpHeight, 16))) {
							GameData.map.setStateKeepAux(layer, slot, unitTypes[typeIndex].jumpAction);
							return true;
						}
						faceOpposite(layer, slot);
					} else if (unitStates[layer][slot].wallMode == 3
							&& ((facing == 3
									&& !Collision.hasTileFlag(posX + (unitTypes[typeIndex].jumpLength >> 1), bottom - unitTypes[typeIndex].jumpHeight, 16))
									|| (facing == 2
											&& !Collision.hasTileFlag(posX - (unitTypes[typeIndex].jumpLength >> 1), bottom - unitTypes[typeIndex].jumpHeight, 16)))) {
						GameData.map.setStateKeepAux(layer, slot, unitTypes[typeIndex].jumpAction);
						return true;
					}
				}
			}
			return false;
		}
		return false;
	}

	// Handles a ledge ahead: turns around or switches to the jump action, depending on the entity's mode.
	private static boolean tryTurnAtLedge(int layer, int slot) {
		int typeIndex = GameData.map.getTypeId(layer, slot);
		int left = GameData.map.getLeft(layer, slot);
		int right = GameData.map.getRight(layer, slot);
		int bottom = GameData.map.getBottom(layer, slot);
		int posX = GameData.map.getPositionX(layer, slot);
		byte facing = GameData.map.getAux(layer, slot);

		if (unitTypes[typeIndex].jumpLength != 0 && unitTypes[typeIndex].jumpHeight != 0) {
			// A ledge is found when no flag 16 tile lies eight pixels below the leading corner:
			// right when facing 3, left when facing 2. The same 192 clearance as for walls is
			// required first, and any other facing never matches.
			if ((facing != 3
					|| (!Collision.isBlockedAlongX(bottom - 8, left, posX + unitTypes[typeIndex].jumpLength, 8, 192)
							&& !Collision.isBlockedAlongX(bottom + 8, left, posX + unitTypes[typeIndex].jumpLength, 8, 192)))
					&& (facing != 2
							|| (!Collision.isBlockedAlongX(bottom - 8, posX - unitTypes[typeIndex].jumpLength, right, 8, 192)
									&& !Collision.isBlockedAlongX(bottom + 8, posX - unitTypes[typeIndex].jumpLength, right, 8, 192)))
					&& ((facing == 3
							&& !Collision.hasTileFlag(right, bottom + 8, 16))
							|| (facing == 2
									&& !Collision.hasTileFlag(left, bottom + 8, 16)))) {
				// ledgeMode picks the response. 0 turns and 1 does nothing. 2 jumps if ground is
				// found jumpLength ahead and turns otherwise. 3 jumps or does nothing.
				if (unitStates[layer][slot].ledgeMode == 0) {
					faceOpposite(layer, slot);
				} else if (unitStates[layer][slot].ledgeMode != 1) {
					if (unitStates[layer][slot].ledgeMode == 2) {
						// Ground for a jump means a flag 16 tile eight pixels below foot level, a
						// full jumpLength ahead. For posX 100, jumpLength 32 and facing 3, that is
						// x 132.
						if ((facing == 3
								&& Collision.hasTileFlag(posX + unitTypes[typeIndex].jumpLength, bottom + 8, 16))
								|| (facing == 2
										&& Collision.hasTileFlag(posX - unitTypes[typeIndex].jumpLength, bottom + 8, 16))) {
							GameData.map.setStateKeepAux(layer, slot, unitTypes[typeIndex].jumpAction);
							return true;
						}
						faceOpposite(layer, slot);
					} else if (unitStates[layer][slot].ledgeMode == 3
							&& ((facing == 3
									&& Collision.hasTileFlag(posX + unitTypes[typeIndex].jumpLength, bottom + 8, 16))
									|| (facing == 2
											&& Collision.hasTileFlag(posX - unitTypes[typeIndex].jumpLength, bottom + 8, 16)))) {
						GameData.map.setStateKeepAux(layer, slot, unitTypes[typeIndex].jumpAction);
						return true;
					}
				}
			}
			return false;
		}
		return false;
	}

	private static void faceOpposite(int layer, int slot) {
		byte facing = GameData.map.getAux(layer, slot);

		// Turning a unit that is not idle also starts recovery, which resets waitTimer to 75; an
		// idle unit only turns.
		if (unitStates[layer][slot].state != 0) {
			startRecover(layer, slot);
		}
		if (facing == 3) {
			GameData.map.setAux(layer, slot, (byte) 2);
			return;
		}
		if (facing == 2) {
			GameData.map.setAux(layer, slot, (byte) 3);
		}
	}

	public static void activate(int layer, int slot) {
		// Only states 5 and 8 change. These are the waiting states left by updateIdle and
		// startAttack.
		if (unitStates[layer][slot].state == 5) {
			unitStates[layer][slot].state = 9;
		} else if (unitStates[layer][slot].state == 8) {
			unitStates[layer][slot].state = 6;
		}
	}

	private static void startAttack(int layer, int slot) {
		int typeIndex = GameData.map.getTypeId(layer, slot);
		int actionSlot = unitStates[layer][slot].actionSlot;

		// timer blocks chooseAttackPattern for rechargeTime ticks, while the cooldown blocks only
		// this slot. The action id is cast to a byte for the map.
		unitStates[layer][slot].timer = unitTypes[typeIndex].rechargeTime;
		unitStates[layer][slot].cooldowns[actionSlot] = unitTypes[typeIndex].actions[actionSlot].cooldown;
		lastActionId = unitTypes[typeIndex].actions[actionSlot].action;
		GameData.map.setStateKeepAux(layer, slot, (byte) lastActionId);
		unitStates[layer][slot].state = 8;
	}

	private static void updatePatrol(int layer, int slot) {
		int typeIndex = GameData.map.getTypeId(layer, slot);
		int posX = GameData.map.getPositionX(layer, slot);
		int boxX = unitStates[layer][slot].boxX;
		int boxW = unitStates[layer][slot].boxW;

		GameData.map.setStateKeepAux(layer, slot, unitTypes[typeIndex].moveAction);
		// Outside the box from boxX to boxX + boxW, the unit only faces back toward it. Inside the
		// box, it returns to state 0 with a fresh wait once within 16 of spawnX, or without one
		// once waitTimer has run down.
		if (!MathUtil.inRange(posX, boxX, boxX + boxW)) {
			if (posX > boxX + boxW) {
				GameData.map.setAux(layer, slot, (byte) 2);
			} else if (posX < boxX) {
				GameData.map.setAux(layer, slot, (byte) 3);
			}
		} else if (MathUtil.inRange(posX, unitStates[layer][slot].spawnX - 16, unitStates[layer][slot].spawnX + 16)) {
			unitStates[layer][slot].state = 0;
			GameData.map.setStateKeepAux(layer, slot, unitTypes[typeIndex].moveAction);
			// The byte cast wraps draws above 127: 200 becomes -56, which tickWaitTimer treats as
			// already run out.
			unitStates[layer][slot].waitTimer = (byte) MathUtil.randomBetween(unitTypes[typeIndex].minWait, unitTypes[typeIndex].maxWait);
		} else if (unitStates[layer][slot].waitTimer <= 0) {
			unitStates[layer][slot].state = 0;
		}
		// The decrement runs on every call, so a freshly drawn wait starts one lower.
		unitStates[layer][slot].waitTimer--;
	}

	private static void setAlertState(int layer, int slot) {
		// While waiting, tickWaitTimer turns the unit at walls and box edges. Once the wait is
		// spent, the unit resumes chasing in state 9.
		if (tickWaitTimer(layer, slot)) {
			unitStates[layer][slot].state = 9;
		}
	}

	private static void updateChase(int layer, int slot, int targetLayer, int targetSlot) {
		int typeIndex = GameData.map.getTypeId(layer, slot);
		int hitX = GameData.map.getPositionX(layer, slot) + unitTypes[typeIndex].hitX;
		int hitY = GameData.map.getPositionY(layer, slot) + unitTypes[typeIndex].hitY;
		short hitW = unitTypes[typeIndex].hitW;
		short hitH = unitTypes[typeIndex].hitH;

		// The hit rectangle is offset from the unit by hitX and hitY. With no attack available,
		// the unit goes to state 6 to wait out a new wait. Otherwise computeNextState picks
		// advance, attack, walk or retreat. A target outside the rectangle, or a result of 4,
		// starts recovery.
		if (MathUtil.rectContains(GameData.map.getPositionX(targetLayer, targetSlot), GameData.map.getPositionY(targetLayer, targetSlot), hitX, hitY, hitW, hitH)) {
			if (!chooseAttackPattern(layer, slot)) {
				unitStates[layer][slot].state = 6;
				pickNewDirection(layer, slot);
				return;
			} else {
				unitStates[layer][slot].state = computeNextState(layer, slot, targetLayer, targetSlot);
				if (unitStates[layer][slot].state != 4) {
					return;
				}
			}
		}
		startRecover(layer, slot);
	}

	private static void faceTarget(int layer, int slot, int targetLayer, int targetSlot) {
		int typeIndex = GameData.map.getTypeId(layer, slot);
		int posX = GameData.map.getPositionX(layer, slot);
		int otherX = GameData.map.getPositionX(targetLayer, targetSlot);

		// Faces the target, except in retreat (state 2) when retreatAction equals moveAction,
		// where it faces away. Equal x leaves the direction as it is.
		if (posX > otherX) {
			if (unitTypes[typeIndex].retreatAction != unitTypes[typeIndex].moveAction
					|| unitStates[layer][slot].state != 2) {
				GameData.map.setAux(layer, slot, (byte) 2);
				return;
			}
		} else {
			if (posX >= otherX) {
				return;
			}
			if (unitTypes[typeIndex].retreatAction == unitTypes[typeIndex].moveAction
					&& unitStates[layer][slot].state == 2) {
				GameData.map.setAux(layer, slot, (byte) 2);
				return;
			}
		}
		GameData.map.setAux(layer, slot, (byte) 3);
	}

	private static int computeNextState(int layer, int slot, int targetLayer, int targetSlot) {
		byte facing = GameData.map.getAux(layer, slot);
		int typeIndex = GameData.map.getTypeId(layer, slot);
		int hitX = GameData.map.getPositionX(layer, slot) + unitTypes[typeIndex].hitX;
		int hitY = GameData.map.getPositionY(layer, slot) + unitTypes[typeIndex].hitY;
		short hitW = unitTypes[typeIndex].hitW;
		short hitH = unitTypes[typeIndex].hitH;
		int targetX = GameData.map.getPositionX(targetLayer, targetSlot);

		if (MathUtil.rectContains(targetX, GameData.map.getPositionY(targetLayer, targetSlot), hitX, hitY, hitW, hitH)) {
			// The advance (7) is chosen only when waitTimer is 0 and the target is within sight
			// range. It then draws a new wait.
			if (unitStates[layer][slot].waitTimer == 0
					&& Math.abs(GameData.map.getPositionX(layer, slot) - GameData.map.getPositionX(targetLayer, targetSlot)) < GameData.map.getWidth(layer, slot)) {
				unitStates[layer][slot].waitTimer = (byte) MathUtil.randomBetween(unitTypes[typeIndex].minWait, unitTypes[typeIndex].maxWait);
				return 7;
			} else if (targetX > getLeftEdge(layer, slot) && targetX < getLeftEdge(layer, slot) + getWidth(layer, slot)) {
				return 3;
			} else if (facing == 3) {
				if (getLeftEdge(layer, slot) < targetX) {
					return 1;
				} else if (getLeftEdge(layer, slot) + getWidth(layer, slot) > targetX) {
					return 2;
				}
			} else if (facing == 2) {
				if (getLeftEdge(layer, slot) < targetX) {
					return 2;
				} else if (getLeftEdge(layer, slot) + getWidth(layer, slot) > targetX) {
					return 1;
				}
			}
			return 4;
		}
		return 4;
	}

	private static void updateAdvance(int layer, int slot, int targetLayer, int targetSlot) {
		int typeIndex = GameData.map.getTypeId(layer, slot);
		byte facing = GameData.map.getAux(layer, slot);
		int left = GameData.map.getLeft(layer, slot);
		int right = GameData.map.getRight(layer, slot);
		int top = GameData.map.getTop(layer, slot);
		int bottom = GameData.map.getBottom(layer, slot);
		int speedX = GameData.map.getStepX(layer, slot);
		int posX = GameData.map.getPositionX(layer, slot);
		int posY = GameData.map.getPositionY(layer, slot);

		GameData.map.setStateKeepAux(layer, slot, unitTypes[typeIndex].moveAction);
		// Advancing turns into retreat when the unit's x leaves a window of half its width on
		// either side of the target. For target 100 and width 32, that window is 84 to 116.
		// Retreat also starts when a wall lies ahead and no tile with both 64 and 128 is eight
		// pixels below posY.
		if (!MathUtil.inRange(GameData.map.getPositionX(layer, slot), GameData.map.getPositionX(targetLayer, targetSlot) - (GameData.map.getWidth(layer, slot) >> 1), GameData.map.getPositionX(targetLayer, targetSlot)
				+ (GameData.map.getWidth(layer, slot) >> 1))
				|| (facing == 3
						&& Collision.isBlockedAlongY(right + speedX, top, bottom, 8, 8)
						&& !Collision.hasTileFlag(posX, posY + 8, 192))
				|| (facing == 2
						&& Collision.isBlockedAlongY(left + speedX, top, bottom, 8, 4)
						&& !Collision.hasTileFlag(posX, posY + 8, 192))) {
			unitStates[layer][slot].state = 2;
		}
	}

	private static void updateWalk(int layer, int slot, int targetLayer, int targetSlot) {
		int typeIndex = GameData.map.getTypeId(layer, slot);

		// Unlike transitionMove, facing is set before computeNextState, so the attack area is
		// measured on the side facing the target.
		faceTarget(layer, slot, targetLayer, targetSlot);
		unitStates[layer][slot].state = computeNextState(layer, slot, targetLayer, targetSlot);
		if (unitStates[layer][slot].state == 4) {
			startRecover(layer, slot);
		}
		GameData.map.setStateKeepAux(layer, slot, unitTypes[typeIndex].moveAction);
	}

	private static void updateRetreat(int layer, int slot, int targetLayer, int targetSlot) {
		int typeIndex = GameData.map.getTypeId(layer, slot);

		faceTarget(layer, slot, targetLayer, targetSlot);
		unitStates[layer][slot].state = computeNextState(layer, slot, targetLayer, targetSlot);
		if (unitStates[layer][slot].state == 4) {
			startRecover(layer, slot);
		}
		// Same flow as updateWalk, but it sets the retreat action.
		GameData.map.setStateKeepAux(layer, slot, unitTypes[typeIndex].retreatAction);
	}

	private static int getLeftEdge(int layer, int slot) {
		// No actions means an empty area at x 0, and the action list is not indexed. Aux 0 counts
		// as facing 3 and aux 1 as facing 2, and any other aux gives 0. Facing 2 with posX 100,
		// offsetX 10 and width 30 gives 60 to 90.
		if (unitTypes[GameData.map.getTypeId(layer, slot)].actionCount == 0) {
			return 0;
		} else if (GameData.map.getAux(layer, slot) == 3 || GameData.map.getAux(layer, slot) == 0) {
			return GameData.map.getPositionX(layer, slot)
					+ unitTypes[GameData.map.getTypeId(layer, slot)].actions[unitStates[layer][slot].actionSlot].offsetX;
		} else if (GameData.map.getAux(layer, slot) == 2 || GameData.map.getAux(layer, slot) == 1) {
			return GameData.map.getPositionX(layer, slot)
					- unitTypes[GameData.map.getTypeId(layer, slot)].actions[unitStates[layer][slot].actionSlot].offsetX
					- unitTypes[GameData.map.getTypeId(layer, slot)].actions[unitStates[layer][slot].actionSlot].width;
		}
		return 0;
	}

	private static int getWidth(int layer, int slot) {
		if (unitTypes[GameData.map.getTypeId(layer, slot)].actionCount == 0) {
			return 0;
		}
		return unitTypes[GameData.map.getTypeId(layer, slot)].actions[unitStates[layer][slot].actionSlot].width;
	}

	private static boolean chooseAttackPattern(int layer, int slot) {
		int typeIndex = GameData.map.getTypeId(layer, slot);
		int pick = 0;

		// A running recharge timer blocks every pick mode.
		if (unitStates[layer][slot].timer > 0) {
			return false;
		}
		// pickMode 1 always takes slot 0 regardless of its cooldown. Any other unlisted mode
		// returns true with actionSlot unchanged.
		if (unitTypes[typeIndex].pickMode == 1) {
			unitStates[layer][slot].actionSlot = 0;
		} else if (unitTypes[typeIndex].pickMode == 2) {
			if ((pick = findNextFreeSlot(layer, slot)) == -1) {
				return false;
			}
			unitStates[layer][slot].actionSlot = pick;
		} else if (unitTypes[typeIndex].pickMode == 3) {
			if ((pick = pickWeightedIndex(layer, slot)) == -1) {
				return false;
			} else {
				unitStates[layer][slot].actionSlot = pick;
			}
		} else if (unitTypes[typeIndex].pickMode == 4) {
			if ((pick = findFreeSlot(layer, slot)) == -1) {
				return false;
			}
			unitStates[layer][slot].actionSlot = pick;
		}
		return true;
	}

	private static int findFreeSlot(int layer, int slot) {
		int typeIndex = GameData.map.getTypeId(layer, slot);

		// Returns the lowest index with a cooldown of 0 or less, or -1; unlike findNextFreeSlot,
		// it always prefers slot 0.
		for (int i = 0; i < unitTypes[typeIndex].actionCount; i++) {
			if (unitStates[layer][slot].cooldowns[i] <= 0) {
				return i;
			}
		}
		return -1;
	}

	private static int pickWeightedIndex(int layer, int slot) {
		int typeIndex = GameData.map.getTypeId(layer, slot);
		// Each loop step rolls again from the current threshold upward and adds the next weight.
		// With weights 30, 50 and 20, a first roll of 45 passes slot 0. A second roll of 70 falls
		// under 80, so slot 1 is chosen. The last slot is taken when no roll falls under its
		// threshold.
		int roll = MathUtil.randomBetween(0, 100);
		int threshold = unitTypes[typeIndex].actions[0].weight;

		for (int i = 1; i < unitTypes[typeIndex].actionCount; i++) {
			if (roll < threshold) {
				return i - 1;
			}
			roll = MathUtil.randomBetween(threshold, 100);
			threshold += unitTypes[typeIndex].actions[i].weight;
		}
		return unitTypes[typeIndex].actionCount - 1;
	}

	// Searches cyclically from the slot after the current one, ending with the current slot.
	private static int findNextFreeSlot(int layer, int slot) {
		int typeIndex = GameData.map.getTypeId(layer, slot);
		// With actionCount 3 and actionSlot 1, it checks 2, then 0, then 1.
		int i = unitStates[layer][slot].actionSlot + 1;

		// The loop ends at the latest when i wraps back to actionSlot, so actionSlot must be
		// below actionCount.
		while (true) {
			if (i > unitTypes[typeIndex].actionCount - 1) {
				i = 0;
			}
			if (i == unitStates[layer][slot].actionSlot) {
				if (unitStates[layer][slot].cooldowns[i] <= 0) {
					return i;
				}
				return -1;
			} else if (unitStates[layer][slot].cooldowns[i] <= 0) {
				return i;
			}
			i++;
		}
	}

	private static void updateIdle(int layer, int slot, int targetLayer, int targetSlot) {
		int typeIndex = GameData.map.getTypeId(layer, slot);
		int hitX = GameData.map.getPositionX(layer, slot) + unitTypes[typeIndex].hitX;
		int hitY = GameData.map.getPositionY(layer, slot) + unitTypes[typeIndex].hitY;
		short hitW = unitTypes[typeIndex].hitW;
		short hitH = unitTypes[typeIndex].hitH;

		// Only wanderMode 1 wanders, picking a new direction each time the wait runs out.
		if (unitStates[layer][slot].wanderMode != 0) {
			if (unitStates[layer][slot].wanderMode == 1) {
				if (tickWaitTimer(layer, slot)) {
					pickNewDirection(layer, slot);
				}
			}
		}
		// A targetSlot of -1 stops here, before any target position is read.
		if (targetSlot == -1) {
			return;
		}
		int targetX = GameData.map.getPositionX(targetLayer, targetSlot);
		int targetY = GameData.map.getPositionY(targetLayer, targetSlot);

		// Units with no actions never notice a target.
		if (unitTypes[GameData.map.getTypeId(layer, slot)].actionCount > 0
				&& MathUtil.rectContains(targetX, targetY, hitX, hitY, hitW, hitH)) {
			// Clearing waitTimer lets computeNextState choose the advance at once. State 5 then
			// waits for activate.
			unitStates[layer][slot].waitTimer = 0;
			unitStates[layer][slot].state = 5;
			faceTarget(layer, slot, targetLayer, targetSlot);
			GameData.map.setStateKeepAux(layer, slot, unitTypes[GameData.map.getTypeId(layer, slot)].readyAction);
		}
	}

	private static void pickNewDirection(int layer, int slot) {
		int typeIndex = GameData.map.getTypeId(layer, slot);
		byte facing = GameData.map.getAux(layer, slot);

		// Only a unit showing the idle or move action changes; any other unit keeps its direction
		// and its wait.
		if (GameData.map.getState(layer, slot) == unitTypes[typeIndex].idleAction
				|| GameData.map.getState(layer, slot) == unitTypes[typeIndex].moveAction) {
			int roll;
			// A roll of 0 stands still, 1 walks in a random direction, and 2 turns around and
			// stands. Any other value changes no action but still draws a new wait. A side draw
			// other than 0 or 1 leaves the facing as it is.
			if ((roll = MathUtil.randomBetween(0, 3)) != 0) {
				if (roll == 1) {
					int side;
					if ((side = MathUtil.randomBetween(0, 2)) == 0) {
						GameData.map.setAux(layer, slot, (byte) 2);
					} else if (side == 1) {
						GameData.map.setAux(layer, slot, (byte) 3);
					}
					GameData.map.setStateKeepAux(layer, slot, unitTypes[typeIndex].moveAction);
				} else if (roll == 2) {
					if (facing == 3) {
						GameData.map.setAux(layer, slot, (byte) 2);
					} else if (facing == 2) {
						GameData.map.setAux(layer, slot, (byte) 3);
					}
					GameData.map.setStateKeepAux(layer, slot, unitTypes[typeIndex].idleAction);
				}
			} else {
				GameData.map.setStateKeepAux(layer, slot, unitTypes[typeIndex].idleAction);
			}
			unitStates[layer][slot].waitTimer = (byte) MathUtil.randomBetween(unitTypes[typeIndex].minWait, unitTypes[typeIndex].maxWait);
		}
	}

	// Counts down the wait timer, turning at walls and at the patrol box edges; returns true when it has run out.
	private static boolean tickWaitTimer(int layer, int slot) {
		int typeIndex = GameData.map.getTypeId(layer, slot);
		byte facing = GameData.map.getAux(layer, slot);
		int posX = GameData.map.getPositionX(layer, slot);
		int posY = GameData.map.getPositionY(layer, slot);
		int speedX = GameData.map.getStepX(layer, slot);
		int left = GameData.map.getLeft(layer, slot);
		int right = GameData.map.getRight(layer, slot);
		int top = GameData.map.getTop(layer, slot);
		int bottom = GameData.map.getBottom(layer, slot);
		int boxX = unitStates[layer][slot].boxX;
		int boxW = unitStates[layer][slot].boxW;

		// This returns without decrementing once the wait is used up, so later calls keep
		// returning true until waitTimer is set again.
		if (unitStates[layer][slot].waitTimer <= 0) {
			return true;
		} else if (GameData.map.getState(layer, slot) == unitTypes[typeIndex].moveAction
				&& ((facing == 3 && Collision.isBlockedAlongY(right + speedX, top, bottom, 8, 8) && !Collision.hasTileFlag(posX, posY + 8, 192))
						|| (facing == 2 && Collision.isBlockedAlongY(left + speedX, top, bottom, 8, 4) && !Collision.hasTileFlag(posX, posY + 8, 192)))) {
			// Wall turns apply only while the move action is showing and no tile with both 64 and
			// 128 lies eight pixels below posY.
			if (facing == 3) {
				GameData.map.setAux(layer, slot, (byte) 2);
			} else if (facing == 2) {
				GameData.map.setAux(layer, slot, (byte) 3);
			}
		} else if (!MathUtil.inRange(posX + speedX, boxX, boxX + boxW)) {
			// The box check uses the position after this step, so the unit turns before crossing
			// an edge. With box 50 to 150, posX 148 and speedX 4, the position 152 is outside the
			// box, so the unit faces 2.
			if (speedX > 0 && posX + speedX > boxX + boxW) {
				GameData.map.setAux(layer, slot, (byte) 2);
			} else if (speedX < 0 && posX + speedX < boxX) {
				GameData.map.setAux(layer, slot, (byte) 3);
			}
		}
		// A turn also uses up one tick of waiting.
		unitStates[layer][slot].waitTimer--;
		return false;
	}
}
