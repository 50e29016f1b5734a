package com.se.game;

public final class EntityBehavior extends ResourceRegistry {

	/**
	 * Because this is static, it holds the action of the latest attack started by any entity.
	 */
	static int lastActionId;

	public static void updateEntity(int tx, int ty, int ox, int oy) {
		int typeIndex = GameData.map.decodeHeader(tx, ty);
		if (tileRows[tx][ty] == null) {
			return;
		}
		// Cooldowns and the timer tick on every call, whatever the state, before the state runs.
		for (int i = 0; i < banks[tileRows[tx][ty].typeId].actionCount; i++) {
			if (tileRows[tx][ty].cooldowns[i] > 0) {
				tileRows[tx][ty].cooldowns[i]--;
			}
		}
		if (tileRows[tx][ty].timer > 0) {
			tileRows[tx][ty].timer--;
		}
		// The ledge check runs first, and the wall check runs only if it returns false. Both
		// return true only when they switch to the jump action, so a plain turn still lets the
		// state run this tick. States 5 and 8 have no branch here and wait for activate.
		if ((GameData.map.getState(tx, ty) == banks[typeIndex].idleAction
				|| GameData.map.getState(tx, ty) == banks[typeIndex].moveAction
				|| GameData.map.getState(tx, ty) == banks[typeIndex].readyAction
				|| GameData.map.getState(tx, ty) == banks[typeIndex].retreatAction)
				&& !tryTurnAtLedge(tx, ty)
				&& !tryTurnAtWall(tx, ty)) {
			if (tileRows[tx][ty].state == 10) {
				transitionMove(tx, ty, ox, oy);
			} else if (tileRows[tx][ty].state == 0) {
				updateApproach(tx, ty, ox, oy);
			} else if (tileRows[tx][ty].state == 9) {
				updateChase(tx, ty, ox, oy);
			} else if (tileRows[tx][ty].state == 6) {
				setAlertState(tx, ty);
			} else if (tileRows[tx][ty].state == 7) {
				updateJump(tx, ty, ox, oy);
			} else if (tileRows[tx][ty].state == 1) {
				updateWalk(tx, ty, ox, oy);
			} else if (tileRows[tx][ty].state == 2) {
				updateRetreat(tx, ty, ox, oy);
			} else if (tileRows[tx][ty].state == 4) {
				updatePatrol(tx, ty);
			} else if (tileRows[tx][ty].state == 3) {
				startAttack(tx, ty);
			}
		}
	}

	private static void transitionMove(int tx, int ty, int ox, int oy) {
		int typeIndex = GameData.map.decodeHeader(tx, ty);
		int next = computeNextState(tx, ty, ox, oy);
		faceTarget(tx, ty, ox, oy);
		// A result of 4 keeps the current state instead of entering recovery.
		if (next != 4) {
			tileRows[tx][ty].state = next;
		}
		GameData.map.setStateKeepAux(tx, ty, banks[typeIndex].moveAction);
	}

	private static void startRecover(int tx, int ty) {
		// updatePatrol decrements waitTimer on each call. Once it is 0 or less while the entity is
		// inside its box, the entity drops back to state 0.
		tileRows[tx][ty].state = 4;
		tileRows[tx][ty].waitTimer = 75;
	}

	// Handles a wall ahead: turns around or switches to the jump action, depending on the entity's mode.
	private static boolean tryTurnAtWall(int tx, int ty) {
		int typeIndex = GameData.map.decodeHeader(tx, ty);
		int bottom = GameData.map.getBottom(tx, ty);
		int posX = GameData.map.getPositionX(tx, ty);
		byte facing = GameData.map.getAux(tx, ty);
		int left = GameData.map.decodeFrame(tx, ty);
		int right = GameData.map.advanceSubFrame(tx, ty);

		if (banks[typeIndex].jumpLength != 0 && banks[typeIndex].jumpHeight != 0) {
			// This proceeds only when no tile with both 64 and 128 lies eight pixels above or
			// below the feet over the stretch ahead. It also needs a flag 16 tile half of jumpLength
			// ahead at foot level. Facing 3 looks toward larger x, and 2 toward smaller x.
			if ((facing != 3
					|| (!Collision.isBlockedAlongX(bottom - 8, left, posX + banks[typeIndex].jumpLength, 8, 192)
							&& !Collision.isBlockedAlongX(bottom + 8, left, posX + banks[typeIndex].jumpLength, 8, 192)))
					&& (facing != 2
							|| (!Collision.isBlockedAlongX(bottom - 8, posX - banks[typeIndex].jumpLength, right, 8, 192)
									&& !Collision.isBlockedAlongX(bottom + 8, posX - banks[typeIndex].jumpLength, right, 8, 192)))
					&& ((facing == 3
							&& Collision.hasTileFlag(posX + (banks[typeIndex].jumpLength >> 1), bottom, 16))
							|| (facing == 2
									&& Collision.hasTileFlag(posX - (banks[typeIndex].jumpLength >> 1), bottom, 16)))) {
				// wallMode picks the response. 0 turns and 1 does nothing. 2 jumps if the spot
				// jumpHeight higher is clear and turns otherwise. 3 jumps if clear and does nothing
				// otherwise.
				if (tileRows[tx][ty].wallMode == 0) {
					faceOpposite(tx, ty);
				} else if (tileRows[tx][ty].wallMode != 1) {
					if (tileRows[tx][ty].wallMode == 2) {
						if ((facing == 3
								&& !Collision.hasTileFlag(posX + (banks[typeIndex].jumpLength >> 1), bottom - banks[typeIndex].jumpHeight, 16))
								|| (facing == 2
										&& !Collision.hasTileFlag(posX - (banks[typeIndex].jumpLength >> 1), bottom - banks[typeIndex].jumpHeight, 16))) {
							GameData.map.setStateKeepAux(tx, ty, banks[typeIndex].jumpAction);
							return true;
						}
						faceOpposite(tx, ty);
					} else if (tileRows[tx][ty].wallMode == 3
							&& ((facing == 3
									&& !Collision.hasTileFlag(posX + (banks[typeIndex].jumpLength >> 1), bottom - banks[typeIndex].jumpHeight, 16))
									|| (facing == 2
											&& !Collision.hasTileFlag(posX - (banks[typeIndex].jumpLength >> 1), bottom - banks[typeIndex].jumpHeight, 16)))) {
						GameData.map.setStateKeepAux(tx, ty, banks[typeIndex].jumpAction);
						return true;
					}
				}
			}
			return false;
		}
		return false;
	}

	// Handles a ledge ahead: turns around or switches to the jump action, depending on the entity's mode.
	private static boolean tryTurnAtLedge(int tx, int ty) {
		int typeIndex = GameData.map.decodeHeader(tx, ty);
		int left = GameData.map.decodeFrame(tx, ty);
		int right = GameData.map.advanceSubFrame(tx, ty);
		int bottom = GameData.map.getBottom(tx, ty);
		int posX = GameData.map.getPositionX(tx, ty);
		byte facing = GameData.map.getAux(tx, ty);

		if (banks[typeIndex].jumpLength != 0 && banks[typeIndex].jumpHeight != 0) {
			// Same span test as the wall check, but a ledge means there is no flag 16 tile eight
			// pixels below the leading corner.
			if ((facing != 3
					|| (!Collision.isBlockedAlongX(bottom - 8, left, posX + banks[typeIndex].jumpLength, 8, 192)
							&& !Collision.isBlockedAlongX(bottom + 8, left, posX + banks[typeIndex].jumpLength, 8, 192)))
					&& (facing != 2
							|| (!Collision.isBlockedAlongX(bottom - 8, posX - banks[typeIndex].jumpLength, right, 8, 192)
									&& !Collision.isBlockedAlongX(bottom + 8, posX - banks[typeIndex].jumpLength, right, 8, 192)))
					&& ((facing == 3
							&& !Collision.hasTileFlag(right, bottom + 8, 16))
							|| (facing == 2
									&& !Collision.hasTileFlag(left, bottom + 8, 16)))) {
				// ledgeMode picks the response. 0 turns and 1 does nothing. 2 jumps if ground is
				// found jumpLength ahead and turns otherwise. 3 jumps or does nothing.
				if (tileRows[tx][ty].ledgeMode == 0) {
					faceOpposite(tx, ty);
				} else if (tileRows[tx][ty].ledgeMode != 1) {
					if (tileRows[tx][ty].ledgeMode == 2) {
						if ((facing == 3
								&& Collision.hasTileFlag(posX + banks[typeIndex].jumpLength, bottom + 8, 16))
								|| (facing == 2
										&& Collision.hasTileFlag(posX - banks[typeIndex].jumpLength, bottom + 8, 16))) {
							GameData.map.setStateKeepAux(tx, ty, banks[typeIndex].jumpAction);
							return true;
						}
						faceOpposite(tx, ty);
					} else if (tileRows[tx][ty].ledgeMode == 3
							&& ((facing == 3
									&& Collision.hasTileFlag(posX + banks[typeIndex].jumpLength, bottom + 8, 16))
									|| (facing == 2
											&& Collision.hasTileFlag(posX - banks[typeIndex].jumpLength, bottom + 8, 16)))) {
						GameData.map.setStateKeepAux(tx, ty, banks[typeIndex].jumpAction);
						return true;
					}
				}
			}
			return false;
		}
		return false;
	}

	private static void faceOpposite(int tx, int ty) {
		byte facing = GameData.map.getAux(tx, ty);

		// Turning also restarts recovery unless the entity is in state 0. Facings other than 2 and
		// 3 are left unchanged.
		if (tileRows[tx][ty].state != 0) {
			startRecover(tx, ty);
		}
		if (facing == 3) {
			GameData.map.setAux(tx, ty, (byte) 2);
			return;
		}
		if (facing == 2) {
			GameData.map.setAux(tx, ty, (byte) 3);
		}
	}

	public static void activate(int tx, int ty) {
		// Only states 5 and 8 change. These are the waiting states left by updateApproach and
		// startAttack.
		if (tileRows[tx][ty].state == 5) {
			tileRows[tx][ty].state = 9;
		} else if (tileRows[tx][ty].state == 8) {
			tileRows[tx][ty].state = 6;
		}
	}

	private static void startAttack(int tx, int ty) {
		int typeIndex = GameData.map.decodeHeader(tx, ty);
		int actionSlot = tileRows[tx][ty].actionSlot;

		// timer blocks chooseAttackPattern until it reaches 0, and the cooldown keeps this slot
		// out of the free-slot searches. State 8 then waits for activate.
		tileRows[tx][ty].timer = banks[typeIndex].rechargeTime;
		tileRows[tx][ty].cooldowns[actionSlot] = banks[typeIndex].actions[actionSlot].cooldown;
		lastActionId = banks[typeIndex].actions[actionSlot].action;
		GameData.map.setStateKeepAux(tx, ty, (byte) lastActionId);
		tileRows[tx][ty].state = 8;
	}

	private static void updatePatrol(int tx, int ty) {
		int typeIndex = GameData.map.decodeHeader(tx, ty);
		int posX = GameData.map.getPositionX(tx, ty);
		int boxX = tileRows[tx][ty].boxX;
		int boxW = tileRows[tx][ty].boxW;

		GameData.map.setStateKeepAux(tx, ty, banks[typeIndex].moveAction);
		if (!MathUtil.inRange(posX, boxX, boxX + boxW)) {
			if (posX > boxX + boxW) {
				GameData.map.setAux(tx, ty, (byte) 2);
			} else if (posX < boxX) {
				GameData.map.setAux(tx, ty, (byte) 3);
			}
		} else if (MathUtil.inRange(posX, tileRows[tx][ty].spawnX - 16, tileRows[tx][ty].spawnX + 16)) {
			tileRows[tx][ty].state = 0;
			GameData.map.setStateKeepAux(tx, ty, banks[typeIndex].moveAction);
			tileRows[tx][ty].waitTimer = (byte) MathUtil.randomBetween(banks[typeIndex].minWait, banks[typeIndex].maxWait);
		} else if (tileRows[tx][ty].waitTimer <= 0) {
			tileRows[tx][ty].state = 0;
		}
		// This runs even after a new wait was drawn above, so that wait starts one lower.
		tileRows[tx][ty].waitTimer--;
	}

	private static void setAlertState(int tx, int ty) {
		if (tickHurtTimer(tx, ty)) {
			tileRows[tx][ty].state = 9;
		}
	}

	private static void updateChase(int tx, int ty, int ox, int oy) {
		int typeIndex = GameData.map.decodeHeader(tx, ty);
		int hitX = GameData.map.getPositionX(tx, ty) + banks[typeIndex].hitX;
		int hitY = GameData.map.getPositionY(tx, ty) + banks[typeIndex].hitY;
		short hitW = banks[typeIndex].hitW;
		short hitH = banks[typeIndex].hitH;

		if (MathUtil.rectContains(GameData.map.getPositionX(ox, oy), GameData.map.getPositionY(ox, oy), hitX, hitY, hitW, hitH)) {
			// With no attack available, the entity waits in state 6 with a new direction. A result
			// of 4, or a target outside the box, falls through to recovery.
			if (!chooseAttackPattern(tx, ty)) {
				tileRows[tx][ty].state = 6;
				pickNewDirection(tx, ty);
				return;
			} else {
				tileRows[tx][ty].state = computeNextState(tx, ty, ox, oy);
				if (tileRows[tx][ty].state != 4) {
					return;
				}
			}
		}
		startRecover(tx, ty);
	}

	private static void faceTarget(int tx, int ty, int ox, int oy) {
		int typeIndex = GameData.map.decodeHeader(tx, ty);
		int posX = GameData.map.getPositionX(tx, ty);
		int otherX = GameData.map.getPositionX(ox, oy);

		// Faces the target, except in retreat (state 2) when retreatAction equals moveAction,
		// where it faces away. Equal x leaves the direction as it is.
		if (posX > otherX) {
			if (banks[typeIndex].retreatAction != banks[typeIndex].moveAction
					|| tileRows[tx][ty].state != 2) {
				GameData.map.setAux(tx, ty, (byte) 2);
				return;
			}
		} else {
			if (posX >= otherX) {
				return;
			}
			if (banks[typeIndex].retreatAction == banks[typeIndex].moveAction
					&& tileRows[tx][ty].state == 2) {
				GameData.map.setAux(tx, ty, (byte) 2);
				return;
			}
		}
		GameData.map.setAux(tx, ty, (byte) 3);
	}

	private static int computeNextState(int tx, int ty, int ox, int oy) {
		byte facing = GameData.map.getAux(tx, ty);
		int typeIndex = GameData.map.decodeHeader(tx, ty);
		int hitX = GameData.map.getPositionX(tx, ty) + banks[typeIndex].hitX;
		int hitY = GameData.map.getPositionY(tx, ty) + banks[typeIndex].hitY;
		short hitW = banks[typeIndex].hitW;
		short hitH = banks[typeIndex].hitH;
		int posX = GameData.map.getPositionX(ox, oy);

		if (MathUtil.rectContains(posX, GameData.map.getPositionY(ox, oy), hitX, hitY, hitW, hitH)) {
			// The jump (7) is chosen only when waitTimer is 0 and the target is within sight range.
			// It then draws a new wait.
			if (tileRows[tx][ty].waitTimer == 0
					&& Math.abs(GameData.map.getPositionX(tx, ty) - GameData.map.getPositionX(ox, oy)) < GameData.map.getWidth(tx, ty)) {
				tileRows[tx][ty].waitTimer = (byte) MathUtil.randomBetween(banks[typeIndex].minWait, banks[typeIndex].maxWait);
				return 7;
			} else if (posX > getLeftEdge(tx, ty) && posX < getLeftEdge(tx, ty) + getWidth(tx, ty)) {
				return 3;
			} else if (facing == 3) {
				if (getLeftEdge(tx, ty) < posX) {
					return 1;
				} else if (getLeftEdge(tx, ty) + getWidth(tx, ty) > posX) {
					return 2;
				}
			} else if (facing == 2) {
				if (getLeftEdge(tx, ty) < posX) {
					return 2;
				} else if (getLeftEdge(tx, ty) + getWidth(tx, ty) > posX) {
					return 1;
				}
			}
			return 4;
		}
		return 4;
	}

	private static void updateJump(int tx, int ty, int ox, int oy) {
		int typeIndex = GameData.map.decodeHeader(tx, ty);
		byte facing = GameData.map.getAux(tx, ty);
		int left = GameData.map.decodeFrame(tx, ty);
		int right = GameData.map.advanceSubFrame(tx, ty);
		int top = GameData.map.getTop(tx, ty);
		int bottom = GameData.map.getBottom(tx, ty);
		int speedX = GameData.map.getOffsetA(tx, ty);
		int posX = GameData.map.getPositionX(tx, ty);
		int posY = GameData.map.getPositionY(tx, ty);

		GameData.map.setStateKeepAux(tx, ty, banks[typeIndex].moveAction);
		// Returns to retreat when the entity leaves half the sight range around the target's x. It
		// also does so when the entity walks into a wall while not over a tile with both 64 and
		// 128 set.
		if (!MathUtil.inRange(GameData.map.getPositionX(tx, ty), GameData.map.getPositionX(ox, oy) - (GameData.map.getWidth(tx, ty) >> 1), GameData.map.getPositionX(ox, oy)
				+ (GameData.map.getWidth(tx, ty) >> 1))
				|| (facing == 3
						&& Collision.isBlockedAlongY(right + speedX, top, bottom, 8, 8)
						&& !Collision.hasTileFlag(posX, posY + 8, 192))
				|| (facing == 2
						&& Collision.isBlockedAlongY(left + speedX, top, bottom, 8, 4)
						&& !Collision.hasTileFlag(posX, posY + 8, 192))) {
			tileRows[tx][ty].state = 2;
		}
	}

	private static void updateWalk(int tx, int ty, int ox, int oy) {
		int typeIndex = GameData.map.decodeHeader(tx, ty);

		faceTarget(tx, ty, ox, oy);
		tileRows[tx][ty].state = computeNextState(tx, ty, ox, oy);
		if (tileRows[tx][ty].state == 4) {
			startRecover(tx, ty);
		}
		GameData.map.setStateKeepAux(tx, ty, banks[typeIndex].moveAction);
	}

	private static void updateRetreat(int tx, int ty, int ox, int oy) {
		int typeIndex = GameData.map.decodeHeader(tx, ty);

		faceTarget(tx, ty, ox, oy);
		tileRows[tx][ty].state = computeNextState(tx, ty, ox, oy);
		if (tileRows[tx][ty].state == 4) {
			startRecover(tx, ty);
		}
		// Same flow as updateWalk, but it sets the retreat action.
		GameData.map.setStateKeepAux(tx, ty, banks[typeIndex].retreatAction);
	}

	private static int getLeftEdge(int tx, int ty) {
		// With no actions, actions is never indexed.
		if (banks[GameData.map.decodeHeader(tx, ty)].actionCount == 0) {
			return 0;
		} else if (GameData.map.getAux(tx, ty) == 3 || GameData.map.getAux(tx, ty) == 0) {
			// Facing 3 or 0 places the span offsetX past posX, and 2 or 1 mirrors it. With posX
			// 100, offsetX 10 and width 20, the span is 110..130 or 70..90.
			return GameData.map.getPositionX(tx, ty)
					+ banks[GameData.map.decodeHeader(tx, ty)].actions[tileRows[tx][ty].actionSlot].offsetX;
		} else if (GameData.map.getAux(tx, ty) == 2 || GameData.map.getAux(tx, ty) == 1) {
			return GameData.map.getPositionX(tx, ty)
					- banks[GameData.map.decodeHeader(tx, ty)].actions[tileRows[tx][ty].actionSlot].offsetX
					- banks[GameData.map.decodeHeader(tx, ty)].actions[tileRows[tx][ty].actionSlot].width;
		}
		return 0;
	}

	private static int getWidth(int tx, int ty) {
		if (banks[GameData.map.decodeHeader(tx, ty)].actionCount == 0) {
			return 0;
		}
		return banks[GameData.map.decodeHeader(tx, ty)].actions[tileRows[tx][ty].actionSlot].width;
	}

	private static boolean chooseAttackPattern(int tx, int ty) {
		int typeIndex = GameData.map.decodeHeader(tx, ty);
		int pick = 0;

		if (tileRows[tx][ty].timer > 0) {
			return false;
		}
		// pickMode 1 always takes slot 0 regardless of its cooldown. Any other unlisted mode
		// returns true with actionSlot unchanged.
		if (banks[typeIndex].pickMode == 1) {
			tileRows[tx][ty].actionSlot = 0;
		} else if (banks[typeIndex].pickMode == 2) {
			if ((pick = findNextFreeSlot(tx, ty)) == -1) {
				return false;
			}
			tileRows[tx][ty].actionSlot = pick;
		} else if (banks[typeIndex].pickMode == 3) {
			if ((pick = pickWeightedIndex(tx, ty)) == -1) {
				return false;
			} else {
				tileRows[tx][ty].actionSlot = pick;
			}
		} else if (banks[typeIndex].pickMode == 4) {
			if ((pick = findFreeSlot(tx, ty)) == -1) {
				return false;
			}
			tileRows[tx][ty].actionSlot = pick;
		}
		return true;
	}

	private static int findFreeSlot(int tx, int ty) {
		int typeIndex = GameData.map.decodeHeader(tx, ty);

		for (int i = 0; i < banks[typeIndex].actionCount; i++) {
			if (tileRows[tx][ty].cooldowns[i] <= 0) {
				return i;
			}
		}
		return -1;
	}

	private static int pickWeightedIndex(int tx, int ty) {
		int typeIndex = GameData.map.decodeHeader(tx, ty);
		// Each step that misses re-rolls between the running total and 100. If no step hits, the
		// last slot is chosen.
		int roll = MathUtil.randomBetween(0, 100);
		int threshold = banks[typeIndex].actions[0].weight;

		for (int i = 1; i < banks[typeIndex].actionCount; i++) {
			if (roll < threshold) {
				return i - 1;
			}
			roll = MathUtil.randomBetween(threshold, 100);
			threshold += banks[typeIndex].actions[i].weight;
		}
		return banks[typeIndex].actionCount - 1;
	}

	// Searches cyclically from the slot after the current one, ending with the current slot.
	private static int findNextFreeSlot(int tx, int ty) {
		int typeIndex = GameData.map.decodeHeader(tx, ty);
		int i = tileRows[tx][ty].actionSlot + 1;

		// The loop ends at the latest when i wraps back to actionSlot, so actionSlot must be
		// below actionCount.
		while (true) {
			if (i > banks[typeIndex].actionCount - 1) {
				i = 0;
			}
			if (i == tileRows[tx][ty].actionSlot) {
				if (tileRows[tx][ty].cooldowns[i] <= 0) {
					return i;
				}
				return -1;
			} else if (tileRows[tx][ty].cooldowns[i] <= 0) {
				return i;
			}
			i++;
		}
	}

	private static void updateApproach(int tx, int ty, int ox, int oy) {
		int typeIndex = GameData.map.decodeHeader(tx, ty);
		int hitX = GameData.map.getPositionX(tx, ty) + banks[typeIndex].hitX;
		int hitY = GameData.map.getPositionY(tx, ty) + banks[typeIndex].hitY;
		short hitW = banks[typeIndex].hitW;
		short hitH = banks[typeIndex].hitH;

		// The idle wait ticks even when there is no target.
		if (tileRows[tx][ty].wanderMode != 0) {
			if (tileRows[tx][ty].wanderMode == 1) {
				if (tickHurtTimer(tx, ty)) {
					pickNewDirection(tx, ty);
				}
			}
		}
		// An oy of -1 stops here, before any target position is read.
		if (oy == -1) {
			return;
		}
		int posX = GameData.map.getPositionX(ox, oy);
		int posY = GameData.map.getPositionY(ox, oy);

		if (banks[GameData.map.decodeHeader(tx, ty)].actionCount > 0
				&& MathUtil.rectContains(posX, posY, hitX, hitY, hitW, hitH)) {
			// Clearing waitTimer lets computeNextState choose the jump at once. State 5 then waits
			// for activate.
			tileRows[tx][ty].waitTimer = 0;
			tileRows[tx][ty].state = 5;
			faceTarget(tx, ty, ox, oy);
			GameData.map.setStateKeepAux(tx, ty, banks[GameData.map.decodeHeader(tx, ty)].readyAction);
		}
	}

	private static void pickNewDirection(int tx, int ty) {
		int typeIndex = GameData.map.decodeHeader(tx, ty);
		byte facing = GameData.map.getAux(tx, ty);

		if (GameData.map.getState(tx, ty) == banks[typeIndex].idleAction
				|| GameData.map.getState(tx, ty) == banks[typeIndex].moveAction) {
			int roll;
			// Roll 0 keeps the facing, 1 picks a side at random, and 2 reverses it. Every outcome
			// draws a new wait.
			if ((roll = MathUtil.randomBetween(0, 3)) != 0) {
				if (roll == 1) {
					int side;
					if ((side = MathUtil.randomBetween(0, 2)) == 0) {
						GameData.map.setAux(tx, ty, (byte) 2);
					} else if (side == 1) {
						GameData.map.setAux(tx, ty, (byte) 3);
					}
					GameData.map.setStateKeepAux(tx, ty, banks[typeIndex].moveAction);
				} else if (roll == 2) {
					if (facing == 3) {
						GameData.map.setAux(tx, ty, (byte) 2);
					} else if (facing == 2) {
						GameData.map.setAux(tx, ty, (byte) 3);
					}
					GameData.map.setStateKeepAux(tx, ty, banks[typeIndex].idleAction);
				}
			} else {
				GameData.map.setStateKeepAux(tx, ty, banks[typeIndex].idleAction);
			}
			tileRows[tx][ty].waitTimer = (byte) MathUtil.randomBetween(banks[typeIndex].minWait, banks[typeIndex].maxWait);
		}
	}

	// Counts down the wait timer, turning at walls and at the patrol box edges; returns true when it has run out.
	private static boolean tickHurtTimer(int tx, int ty) {
		int typeIndex = GameData.map.decodeHeader(tx, ty);
		byte facing = GameData.map.getAux(tx, ty);
		int posX = GameData.map.getPositionX(tx, ty);
		int posY = GameData.map.getPositionY(tx, ty);
		int speedX = GameData.map.getOffsetA(tx, ty);
		int left = GameData.map.decodeFrame(tx, ty);
		int right = GameData.map.advanceSubFrame(tx, ty);
		int top = GameData.map.getTop(tx, ty);
		int bottom = GameData.map.getBottom(tx, ty);
		int boxX = tileRows[tx][ty].boxX;
		int boxW = tileRows[tx][ty].boxW;

		// This returns without decrementing once the wait is used up, so later calls keep
		// returning true until waitTimer is set again.
		if (tileRows[tx][ty].waitTimer <= 0) {
			return true;
		} else if (GameData.map.getState(tx, ty) == banks[typeIndex].moveAction
				&& ((facing == 3 && Collision.isBlockedAlongY(right + speedX, top, bottom, 8, 8) && !Collision.hasTileFlag(posX, posY + 8, 192))
						|| (facing == 2 && Collision.isBlockedAlongY(left + speedX, top, bottom, 8, 4) && !Collision.hasTileFlag(posX, posY + 8, 192)))) {
			if (facing == 3) {
				GameData.map.setAux(tx, ty, (byte) 2);
			} else if (facing == 2) {
				GameData.map.setAux(tx, ty, (byte) 3);
			}
		} else if (!MathUtil.inRange(posX + speedX, boxX, boxX + boxW)) {
			if (speedX > 0 && posX + speedX > boxX + boxW) {
				GameData.map.setAux(tx, ty, (byte) 2);
			} else if (speedX < 0 && posX + speedX < boxX) {
				GameData.map.setAux(tx, ty, (byte) 3);
			}
		}
		tileRows[tx][ty].waitTimer--;
		return false;
	}
}
