/*
 * Runs one AI step per update call for the sprite at a layer and slot, reacting to one target
 * sprite whose position comes from GameData.map. update ticks the sprite's cooldowns and timers,
 * then dispatches on the AI state. State 0 scans the hit box; state 9 picks a ready action and
 * lets evaluateAttack choose 3 to fire, 1 to pursue or 4 to return to the patrol box; state 6
 * wanders until its wait expires. Movement is expressed by writing map states and facing, where
 * facing 2 mirrors hit spans to the left and 3 to the right; per-type tables come from unitTypes.
 */
package com.se.game;

/**
 * Per-sprite AI state machine over the unitStates entries. The dispatch uses states 0 to 9; 5 and 8
 * change only through triggerAlert.
 */
public final class SpriteAi extends ResourceRegistry {
	/**
	 * Static, so it holds the action of whichever sprite fired last, across all sprites.
	 */
	static int lastActionId;

	// Decrements the per-action cooldowns and the shared timer, then runs the handler for the current AI state.
	public static void update(int layer, int slot, int targetLayer, int targetSlot) {
		// A null entry marks a slot without AI, and the method returns before any counter ticks.
		if (unitStates[layer][slot] == null) {
			return;
		}
		// Only the first actionCount cooldowns tick, and each stops at zero.
		for (int i = 0; i < unitTypes[unitStates[layer][slot].typeId].actionCount; i++) {
			if (unitStates[layer][slot].cooldowns[i] > 0) {
				unitStates[layer][slot].cooldowns[i]--;
			}
		}
		if (unitStates[layer][slot].timer > 0) {
			unitStates[layer][slot].timer--;
		}
		// Each branch returns, so at most one handler runs per call. States 5 and 8 and unlisted
		// values get only the ticks above.
		if (unitStates[layer][slot].state == 0) {
			scanTarget(layer, slot, targetLayer, targetSlot);
			return;
		}
		if (unitStates[layer][slot].state == 9) {
			checkHit(layer, slot, targetLayer, targetSlot);
			return;
		}
		if (unitStates[layer][slot].state == 6) {
			advanceIfClear(layer, slot);
			return;
		}
		if (unitStates[layer][slot].state == 7) {
			approach(layer, slot, targetLayer, targetSlot);
			return;
		}
		if (unitStates[layer][slot].state == 1) {
			pursue(layer, slot, targetLayer, targetSlot);
			return;
		}
		if (unitStates[layer][slot].state == 2) {
			retreat(layer, slot, targetLayer, targetSlot);
			return;
		}
		if (unitStates[layer][slot].state == 4) {
			patrol(layer, slot);
			return;
		}
		if (unitStates[layer][slot].state == 3) {
			fire(layer, slot);
		}
	}

	/**
	 * State 5 is checked first and moves to 9, and 8 moves to 6; any other state is left as it is.
	 */
	public static void triggerAlert(final int layer, final int slot) {
		if (unitStates[layer][slot].state == 5) {
			unitStates[layer][slot].state = 9;
			return;
		}
		if (unitStates[layer][slot].state == 8) {
			unitStates[layer][slot].state = 6;
		}
	}

	/**
	 * The timer set here blocks selectAction until it reaches zero. The chosen actionSlot also gets
	 * its own cooldown.
	 */
	private static void fire(final int layer, final int slot) {
		final int typeId = GameData.map.getTypeId(layer, slot);
		final int actionSlot = unitStates[layer][slot].actionSlot;
		// With rechargeTime 30, selectAction cannot succeed until the 30th update after this one,
		// because update ticks the timer before checkHit reads it.
		unitStates[layer][slot].timer = unitTypes[typeId].rechargeTime;
		unitStates[layer][slot].cooldowns[actionSlot] = unitTypes[typeId].actions[actionSlot].cooldown;
		lastActionId = unitTypes[typeId].actions[actionSlot].action;
		// The action id becomes the sprite's map state while its facing is kept.
		GameData.map.setStateKeepAux(layer, slot, (byte) lastActionId);
		unitStates[layer][slot].state = 8;
	}

	/**
	 * With boxX 50 and boxW 100, x 170 sets walking with facing 2 and x 30 sets walking with
	 * facing 3, both toward the box; inside the box the AI returns to scanning.
	 */
	private static void patrol(final int layer, final int slot) {
		final int x = GameData.map.getPositionX(layer, slot);
		final int patrolLeft = unitStates[layer][slot].boxX;
		final int patrolWidth = unitStates[layer][slot].boxW;
		if (!MathUtil.inRange(x, patrolLeft, patrolLeft + patrolWidth)) {
			if (x > patrolLeft + patrolWidth) {
				GameData.map.setStateAndAux(layer, slot, (byte) 1, (byte) 2);
				return;
			}
			if (x < patrolLeft) {
				GameData.map.setStateAndAux(layer, slot, (byte) 1, (byte) 3);
			}
		} else {
			unitStates[layer][slot].state = 0;
		}
	}

	/**
	 * Waits in state 6 until moveStep reports that waitTimer has run out, then checks for the
	 * target again.
	 */
	private static void advanceIfClear(final int layer, final int slot) {
		if (moveStep(layer, slot)) {
			// State 9 runs checkHit again, which may fire if the recharge timer has run out.
			unitStates[layer][slot].state = 9;
		}
	}

	private static void checkHit(final int layer, final int slot, final int targetLayer, final int targetSlot) {
		final int typeId = GameData.map.getTypeId(layer, slot);
		// The target's position is tested as a single point against this box, which is offset from
		// the sprite's own position by the type's hitX and hitY.
		final int hitX = GameData.map.getPositionX(layer, slot) + unitTypes[typeId].hitX;
		final int hitY = GameData.map.getPositionY(layer, slot) + unitTypes[typeId].hitY;
		final short hitW = unitTypes[typeId].hitW;
		final short hitH = unitTypes[typeId].hitH;
		if (MathUtil.rectContains(
				GameData.map.getPositionX(targetLayer, targetSlot), GameData.map.getPositionY(targetLayer, targetSlot),
				hitX, hitY, hitW, hitH)) {
			// selectAction runs first, so evaluateAttack and getHitLeft see the newly chosen
			// actionSlot.
			if (selectAction(layer, slot)) {
				unitStates[layer][slot].state = evaluateAttack(layer, slot, targetLayer, targetSlot);
			} else {
				unitStates[layer][slot].state = 6;
				// The timer counts down from rechargeTime, so this exact match never happens when
				// rechargeTime is below 15.
				if (unitStates[layer][slot].timer == 15) {
					chooseDirection(layer, slot);
				}
			}
		} else {
			// The target is outside the hit box, so state 4 lets patrol walk the sprite back into
			// its box.
			unitStates[layer][slot].state = 4;
		}
	}

	/**
	 * Facing becomes 2 when the sprite is right of the target and 3 otherwise, equal x included.
	 * With targetX 100 and a target width of 16, x 130 lies outside 84 to 116, so the map state
	 * (not the AI state) becomes 1 to walk.
	 */
	private static void faceTarget(final int layer, final int slot, final int targetLayer, final int targetSlot) {
		final int x = GameData.map.getPositionX(layer, slot);
		final int targetX = GameData.map.getPositionX(targetLayer, targetSlot);
		final int dist = GameData.map.getWidth(targetLayer, targetSlot);
		if (x > targetX) {
			GameData.map.setAux(layer, slot, (byte) 2);
		} else {
			GameData.map.setAux(layer, slot, (byte) 3);
		}
		if (!MathUtil.inRange(x, targetX - dist, targetX + dist)) {
			GameData.map.setStateKeepAux(layer, slot, (byte) 1);
		}
	}

	/**
	 * Returns the next state. It returns 3 (fire) only when no wait is pending and the target x
	 * lies strictly inside the current actionSlot's span. It returns 1 (pursue) inside the hit
	 * box otherwise, and 4 (patrol) outside it. waitTimer serves as the wait counter before the
	 * next shot.
	 */
	private static int evaluateAttack(final int layer, final int slot, final int targetLayer, final int targetSlot) {
		final int typeId = GameData.map.getTypeId(layer, slot);
		final int hitX = GameData.map.getPositionX(layer, slot) + unitTypes[typeId].hitX;
		final int hitY = GameData.map.getPositionY(layer, slot) + unitTypes[typeId].hitY;
		final short hitW = unitTypes[typeId].hitW;
		final short hitH = unitTypes[typeId].hitH;
		final int targetX = GameData.map.getPositionX(targetLayer, targetSlot);
		if (MathUtil.rectContains(targetX, GameData.map.getPositionY(targetLayer, targetSlot), hitX, hitY, hitW, hitH)) {
			// The comparisons are strict: with x 100, facing 3, offsetX 10 and width 20, only
			// targetX 111 to 129 fires. A nonzero waitTimer blocks firing until moveStep counts it
			// down or scanTarget clears it.
			if (unitStates[layer][slot].waitTimer == 0 && targetX > getHitLeft(layer, slot)
					&& targetX < getHitLeft(layer, slot) + getHitWidth(layer, slot)) {
				unitStates[layer][slot].waitTimer = (byte) MathUtil.randomBetween(
						unitTypes[typeId].minWait, unitTypes[typeId].maxWait);
				return 3;
			}
			faceTarget(layer, slot, targetLayer, targetSlot);
			return 1;
		}
		return 4;
	}

	private static void approach(final int layer, final int slot, final int targetLayer, final int targetSlot) {
		final int typeId = GameData.map.getTypeId(layer, slot);
		final byte facing = GameData.map.getAux(layer, slot);
		final int left = GameData.map.getLeft(layer, slot);
		final int right = GameData.map.getRight(layer, slot);
		final int top = GameData.map.getTop(layer, slot);
		final int bottom = GameData.map.getBottom(layer, slot);
		final int offX = GameData.map.getStepX(layer, slot);
		final int x = GameData.map.getPositionX(layer, slot);
		final int y = GameData.map.getPositionY(layer, slot);
		// Each call sets the map state to the type's moveAction. The AI switches to 2 when the
		// sprite's x leaves targetX to targetX plus its own width, or when the wall on its facing
		// side passes the same test moveStep uses for move type 1.
		GameData.map.setStateKeepAux(layer, slot, unitTypes[typeId].moveAction);
		if (!MathUtil.inRange(GameData.map.getPositionX(layer, slot), GameData.map.getPositionX(targetLayer, targetSlot),
				GameData.map.getPositionX(targetLayer, targetSlot) + GameData.map.getWidth(layer, slot))
				|| (facing == 3 && Collision.isBlockedAlongY(
						right + offX, top, bottom, 8, 8) && !Collision.hasTileFlag(x, y + 8, 192))) {
			unitStates[layer][slot].state = 2;
		} else if (facing == 2 && Collision.isBlockedAlongY(
				left + offX, top, bottom, 8, 4) && !Collision.hasTileFlag(x, y + 8, 192)) {
			unitStates[layer][slot].state = 2;
		}
	}

	private static void pursue(final int layer, final int slot, final int targetLayer, final int targetSlot) {
		// Facing is updated before the evaluation, so getHitLeft mirrors the span for the new
		// facing.
		faceTarget(layer, slot, targetLayer, targetSlot);
		unitStates[layer][slot].state = evaluateAttack(layer, slot, targetLayer, targetSlot);
	}

	private static void retreat(final int layer, final int slot, final int targetLayer, final int targetSlot) {
		// Only turns toward the target and may start walking; the AI state stays 2.
		faceTarget(layer, slot, targetLayer, targetSlot);
	}

	/**
	 * Mirrors the actionSlot's span by facing. With x=100, offsetX=10, width=20: facing 3 or 0
	 * gives 110 to 130, and facing 2 or 1 gives 70 to 90. It returns 0 with no actions or any other
	 * direction.
	 */
	private static int getHitLeft(final int layer, final int slot) {
		if (unitTypes[GameData.map.getTypeId(layer, slot)].actionCount == 0) {
			return 0;
		}
		if (GameData.map.getAux(layer, slot) == 3 || GameData.map.getAux(layer, slot) == 0) {
			return GameData.map.getPositionX(layer, slot)
					+ unitTypes[GameData.map.getTypeId(layer, slot)].actions[unitStates[layer][slot].actionSlot].offsetX;
		}
		if (GameData.map.getAux(layer, slot) == 2 || GameData.map.getAux(layer, slot) == 1) {
			return GameData.map.getPositionX(layer, slot) - unitTypes[GameData.map.getTypeId(layer, slot)].actions[unitStates[layer][slot].actionSlot].offsetX
					- unitTypes[GameData.map.getTypeId(layer, slot)].actions[unitStates[layer][slot].actionSlot].width;
		}
		return 0;
	}

	/**
	 * With no actions both this and getHitLeft return 0, so evaluateAttack's strict range is empty
	 * and the sprite cannot fire.
	 */
	private static int getHitWidth(final int layer, final int slot) {
		if (unitTypes[GameData.map.getTypeId(layer, slot)].actionCount == 0) {
			return 0;
		}
		return unitTypes[GameData.map.getTypeId(layer, slot)].actions[unitStates[layer][slot].actionSlot].width;
	}

	/**
	 * Returns false while recharging or when the chosen mode finds no free action. Mode 1 always
	 * takes actionSlot 0 and ignores its cooldown. An unknown mode keeps the current actionSlot and
	 * returns true.
	 */
	private static boolean selectAction(final int layer, final int slot) {
		final int typeId = GameData.map.getTypeId(layer, slot);
		int nextSlot = 0;
		// The timer check comes first, so no mode changes actionSlot while recharging.
		if (unitStates[layer][slot].timer > 0) {
			return false;
		}
		if (unitTypes[typeId].pickMode == 1) {
			unitStates[layer][slot].actionSlot = 0;
		} else if (unitTypes[typeId].pickMode == 2) {
			if ((nextSlot = findNextFreeSlot(layer, slot)) == -1) {
				return false;
			}
			unitStates[layer][slot].actionSlot = nextSlot;
		} else if (unitTypes[typeId].pickMode == 3) {
			if ((nextSlot = pickWeightedSlot(layer, slot)) == -1) {
				return false;
			}
			unitStates[layer][slot].actionSlot = nextSlot;
		} else if (unitTypes[typeId].pickMode == 4) {
			if ((nextSlot = findFreeSlot(layer, slot)) == -1) {
				return false;
			}
			unitStates[layer][slot].actionSlot = nextSlot;
		}
		return true;
	}

	/**
	 * Returns the lowest index whose cooldown has expired: cooldowns 3, 0, 0 give 1.
	 */
	private static int findFreeSlot(final int layer, final int slot) {
		final int typeId = GameData.map.getTypeId(layer, slot);
		for (int i = 0; i < unitTypes[typeId].actionCount; i++) {
			if (unitStates[layer][slot].cooldowns[i] <= 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * With weights 30, 50, 20, a first roll below 30 gives 0. Otherwise a new roll is drawn from
	 * 30 up, where a result below 80 gives 1 and anything else gives 2. Each redraw starts at the
	 * running threshold, and cooldowns are not checked.
	 */
	private static int pickWeightedSlot(final int layer, final int slotIndex) {
		final int typeId = GameData.map.getTypeId(layer, slotIndex);
		int randVal = MathUtil.randomBetween(0, 100);
		int threshold = unitTypes[typeId].actions[0].weight;
		for (int i = 1; i < unitTypes[typeId].actionCount; i++) {
			if (randVal < threshold) {
				return i - 1;
			}
			randVal = MathUtil.randomBetween(threshold, 100);
			threshold += unitTypes[typeId].actions[i].weight;
		}
		return unitTypes[typeId].actionCount - 1;
	}

	// Searches the actions after the current one, wrapping around, for one whose cooldown has expired.
	private static int findNextFreeSlot(final int layer, final int slot) {
		final int typeId = GameData.map.getTypeId(layer, slot);
		// With actionSlot 1, three actions and cooldowns 0, 2, 5: index 2 is cooling, 3 wraps to
		// 0, which is free and is returned. The current slot is checked last, and -1 means every
		// action is cooling.
		int i = unitStates[layer][slot].actionSlot + 1;
		while (true) {
			if (i > unitTypes[typeId].actionCount - 1) {
				i = 0;
			}
			if (i == unitStates[layer][slot].actionSlot) {
				if (unitStates[layer][slot].cooldowns[i] <= 0) {
					return i;
				}
				return -1;
			}
			if (unitStates[layer][slot].cooldowns[i] <= 0) {
				return i;
			}
			i++;
		}
	}

	/**
	 * The wandering step runs before the target test, so a sprite can move in the same update it
	 * spots the target. Types without actions never leave state 0 here.
	 */
	private static void scanTarget(final int layer, final int slot, final int targetLayer, final int targetSlot) {
		final int typeId = GameData.map.getTypeId(layer, slot);
		final int hitX = GameData.map.getPositionX(layer, slot) + unitTypes[typeId].hitX;
		final int hitY = GameData.map.getPositionY(layer, slot) + unitTypes[typeId].hitY;
		final short hitW = unitTypes[typeId].hitW;
		final short hitH = unitTypes[typeId].hitH;
		final int targetX = GameData.map.getPositionX(targetLayer, targetSlot);
		final int targetY = GameData.map.getPositionY(targetLayer, targetSlot);
		// Sprites with wanderMode 1 wander while scanning and pick a new movement each time the wait
		// runs out.
		if (unitStates[layer][slot].wanderMode != 0 && unitStates[layer][slot].wanderMode == 1) {
			if (moveStep(layer, slot)) {
				chooseDirection(layer, slot);
			}
		}
		if (unitTypes[GameData.map.getTypeId(layer, slot)].actionCount > 0
				&& MathUtil.rectContains(targetX, targetY, hitX, hitY, hitW, hitH)) {
			// A waitTimer of 0 lets the first evaluateAttack fire without waiting. State 5 then
			// holds until triggerAlert moves it to 9.
			unitStates[layer][slot].waitTimer = 0;
			unitStates[layer][slot].state = 5;
			faceTarget(layer, slot, targetLayer, targetSlot);
		}
	}

	/**
	 * Acts only on map states 0, 1, 4 and 5. A first roll of 0 or 1 stands in map state 0 with
	 * facing 2 or 3. A roll of 2 to 4 rolls again: 0 or 1 walks with facing 2, and 2 or 3 walks
	 * with facing 3. Any other roll keeps the state and facing, and the wait is rerolled in every
	 * acting case.
	 */
	private static void chooseDirection(final int layer, final int slot) {
		final int typeId = GameData.map.getTypeId(layer, slot);
		final byte moveType = GameData.map.getState(layer, slot);
		if (moveType == 0 || moveType == 5 || moveType == 4 || moveType == 1) {
			final int randAxis = MathUtil.randomBetween(0, 5);
			if (randAxis == 0 || randAxis == 1) {
				if (randAxis == 0) {
					GameData.map.setStateAndAux(layer, slot, (byte) 0, (byte) 2);
				} else {
					GameData.map.setStateAndAux(layer, slot, (byte) 0, (byte) 3);
				}
			} else if (randAxis == 2 || randAxis == 3 || randAxis == 4) {
				final int randDir = MathUtil.randomBetween(0, 4);
				if (randDir == 0 || randDir == 1) {
					GameData.map.setStateAndAux(layer, slot, (byte) 1, (byte) 2);
				} else if (randDir == 2 || randDir == 3) {
					GameData.map.setStateAndAux(layer, slot, (byte) 1, (byte) 3);
				}
			}
			unitStates[layer][slot].waitTimer = (byte) MathUtil.randomBetween(
					unitTypes[typeId].minWait, unitTypes[typeId].maxWait);
		}
	}

	// Returns true once the wait counter has run out; otherwise turns at walls or box edges and counts down.
	private static boolean moveStep(final int layer, final int slot) {
		final byte facing = GameData.map.getAux(layer, slot);
		final byte moveType = GameData.map.getState(layer, slot);
		final int x = GameData.map.getPositionX(layer, slot);
		final int y = GameData.map.getPositionY(layer, slot);
		final int offX = GameData.map.getStepX(layer, slot);
		final int offY = GameData.map.getStepY(layer, slot);
		final int left = GameData.map.getLeft(layer, slot);
		final int right = GameData.map.getRight(layer, slot);
		final int top = GameData.map.getTop(layer, slot);
		final int bottom = GameData.map.getBottom(layer, slot);
		final int limitX = unitStates[layer][slot].boxX;
		final int limitY = unitStates[layer][slot].boxY;
		final int limitW = unitStates[layer][slot].boxW;
		final int limitH = unitStates[layer][slot].boxH;
		// An expired wait returns before any turning, leaving state and facing as they are.
		if (unitStates[layer][slot].waitTimer <= 0) {
			return true;
		}
		// Move type 1 checks only the wall on the side it faces. A hit turns the sprite around,
		// and move types 4 and 5 swap.
		if ((moveType == 1 && facing == 3 && Collision.isBlockedAlongY(right + offX, top, bottom, 8, 8) && !Collision.hasTileFlag(x, y + 8, 192))
				|| (moveType == 1 && facing == 2 && Collision.isBlockedAlongY(left + offX, top, bottom, 8, 4) && !Collision.hasTileFlag(x, y + 8, 192))
				|| (moveType == 4 && Collision.isBlockedAlongX(top + offY, left, right, 8, 1) && !Collision.hasTileFlag(x + 8, y, 192))
				|| (moveType == 5 && Collision.isBlockedAlongX(bottom + offY, left, right, 8, 2) && !Collision.hasTileFlag(x + 8, y, 192))) {
			if (moveType == 1) {
				if (facing == 3) {
					GameData.map.setAux(layer, slot, (byte) 2);
				} else if (facing == 2) {
					GameData.map.setAux(layer, slot, (byte) 3);
				}
			} else if (moveType == 4) {
				GameData.map.setStateKeepAux(layer, slot, (byte) 5);
			} else if (moveType == 5) {
				GameData.map.setStateKeepAux(layer, slot, (byte) 4);
			}
		} else if (!MathUtil.inRange(x + offX, limitX, limitX + limitW) || !MathUtil.inRange(y + offY, limitY, limitY + limitH)) {
			if (offX > 0 && x + offX > limitX + limitW) {
				GameData.map.setStateAndAux(layer, slot, (byte) 1, (byte) 2);
			} else if (offX < 0 && x + offX < limitX) {
				GameData.map.setStateAndAux(layer, slot, (byte) 1, (byte) 3);
			} else if (offY > 0 && y + offY > limitY + limitH) {
				GameData.map.setStateKeepAux(layer, slot, (byte) 4);
			} else if (offY < 0 && y + offY < limitY) {
				GameData.map.setStateKeepAux(layer, slot, (byte) 5);
			}
		}
		// The wait counts down on every call that did not return early, whether or not a turn
		// happened.
		unitStates[layer][slot].waitTimer--;
		return false;
	}
}
