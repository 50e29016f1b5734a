package com.se.game;

public final class EntityBehavior extends ResourceRegistry {

	/**
	 * Because this is static, it holds the action of the latest attack started by any entity.
	 */
	static int pendingTile;

	public static void updateEntity(int tx, int ty, int ox, int oy) {
		int typeIndex = GameData.map.getTypeId(tx, ty);
		if (unitStates[tx][ty] == null) {
			return;
		}
		// Cooldowns and the timer tick on every call, whatever the state, before the state runs.
		for (int i = 0; i < unitTypes[unitStates[tx][ty].typeId].actionCount; i++) {
			if (unitStates[tx][ty].cooldowns[i] > 0) {
				unitStates[tx][ty].cooldowns[i]--;
			}
		}
		if (unitStates[tx][ty].timer > 0) {
			unitStates[tx][ty].timer--;
		}
		// The ledge check runs first, and the wall check runs only if it returns false. Both
		// return true only when they switch to the jump action, so a plain turn still lets the
		// state run this tick. States 5 and 8 have no branch here and wait for activate.
		if ((GameData.map.getState(tx, ty) == unitTypes[typeIndex].category
				|| GameData.map.getState(tx, ty) == unitTypes[typeIndex].team
				|| GameData.map.getState(tx, ty) == unitTypes[typeIndex].terrainType
				|| GameData.map.getState(tx, ty) == unitTypes[typeIndex].speed)
				&& !tryTurnAtLedge(tx, ty)
				&& !tryTurnAtWall(tx, ty)) {
			if (unitStates[tx][ty].state == 10) {
				transitionMove(tx, ty, ox, oy);
			} else if (unitStates[tx][ty].state == 0) {
				updateApproach(tx, ty, ox, oy);
			} else if (unitStates[tx][ty].state == 9) {
				updateChase(tx, ty, ox, oy);
			} else if (unitStates[tx][ty].state == 6) {
				setAlertState(tx, ty);
			} else if (unitStates[tx][ty].state == 7) {
				updateJump(tx, ty, ox, oy);
			} else if (unitStates[tx][ty].state == 1) {
				updateWalk(tx, ty, ox, oy);
			} else if (unitStates[tx][ty].state == 2) {
				updateRetreat(tx, ty, ox, oy);
			} else if (unitStates[tx][ty].state == 4) {
				updatePatrol(tx, ty);
			} else if (unitStates[tx][ty].state == 3) {
				startAttack(tx, ty);
			}
		}
	}

	private static void transitionMove(int tx, int ty, int ox, int oy) {
		int typeIndex = GameData.map.getTypeId(tx, ty);
		int next = computeNextState(tx, ty, ox, oy);
		faceTarget(tx, ty, ox, oy);
		// A result of 4 keeps the current state instead of entering recovery.
		if (next != 4) {
			unitStates[tx][ty].state = next;
		}
		GameData.map.setStateKeepAux(tx, ty, unitTypes[typeIndex].team);
	}

	private static void startRecover(int tx, int ty) {
		// updatePatrol decrements subState on each call. Once it is 0 or less while the entity is
		// inside its box, the entity drops back to state 0.
		unitStates[tx][ty].state = 4;
		unitStates[tx][ty].subState = 75;
	}

	// Handles a wall ahead: turns around or switches to the jump action, depending on the entity's mode.
	private static boolean tryTurnAtWall(int tx, int ty) {
		int typeIndex = GameData.map.getTypeId(tx, ty);
		int bottom = GameData.map.getBottom(tx, ty);
		int posX = GameData.map.getPositionX(tx, ty);
		byte facing = GameData.map.getAux(tx, ty);
		int left = GameData.map.getLeft(tx, ty);
		int right = GameData.map.getRight(tx, ty);

		if (unitTypes[typeIndex].extraB != 0 && unitTypes[typeIndex].extraA != 0) {
			// This proceeds only when no tile with both 64 and 128 lies eight pixels above or
			// below the feet over the stretch ahead. It also needs a flag 16 tile half of extraB
			// ahead at foot level. Facing 3 looks toward larger x, and 2 toward smaller x.
			if ((facing != 3
					|| (!Collision.isBlockedAlongX(bottom - 8, left, posX + unitTypes[typeIndex].extraB, 8, 192)
							&& !Collision.isBlockedAlongX(bottom + 8, left, posX + unitTypes[typeIndex].extraB, 8, 192)))
					&& (facing != 2
							|| (!Collision.isBlockedAlongX(bottom - 8, posX - unitTypes[typeIndex].extraB, right, 8, 192)
									&& !Collision.isBlockedAlongX(bottom + 8, posX - unitTypes[typeIndex].extraB, right, 8, 192)))
					&& ((facing == 3
							&& Collision.hasTileFlag(posX + (unitTypes[typeIndex].extraB >> 1), bottom, 16))
							|| (facing == 2
									&& Collision.hasTileFlag(posX - (unitTypes[typeIndex].extraB >> 1), bottom, 16)))) {
				// homeY picks the response. 0 turns and 1 does nothing. 2 jumps if the spot extraA
				// higher is clear and turns otherwise. 3 jumps if clear and does nothing
				// otherwise.
				if (unitStates[tx][ty].homeY == 0) {
					faceOpposite(tx, ty);
				} else if (unitStates[tx][ty].homeY != 1) {
					if (unitStates[tx][ty].homeY == 2) {
						if ((facing == 3
								&& !Collision.hasTileFlag(posX + (unitTypes[typeIndex].extraB >> 1), bottom - unitTypes[typeIndex].extraA, 16))
								|| (facing == 2
										&& !Collision.hasTileFlag(posX - (unitTypes[typeIndex].extraB >> 1), bottom - unitTypes[typeIndex].extraA, 16))) {
							GameData.map.setStateKeepAux(tx, ty, unitTypes[typeIndex].layer);
							return true;
						}
						faceOpposite(tx, ty);
					} else if (unitStates[tx][ty].homeY == 3
							&& ((facing == 3
									&& !Collision.hasTileFlag(posX + (unitTypes[typeIndex].extraB >> 1), bottom - unitTypes[typeIndex].extraA, 16))
									|| (facing == 2
											&& !Collision.hasTileFlag(posX - (unitTypes[typeIndex].extraB >> 1), bottom - unitTypes[typeIndex].extraA, 16)))) {
						GameData.map.setStateKeepAux(tx, ty, unitTypes[typeIndex].layer);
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
		int typeIndex = GameData.map.getTypeId(tx, ty);
		int left = GameData.map.getLeft(tx, ty);
		int right = GameData.map.getRight(tx, ty);
		int bottom = GameData.map.getBottom(tx, ty);
		int posX = GameData.map.getPositionX(tx, ty);
		byte facing = GameData.map.getAux(tx, ty);

		if (unitTypes[typeIndex].extraB != 0 && unitTypes[typeIndex].extraA != 0) {
			// Same span test as the wall check, but a ledge means there is no flag 16 tile eight
			// pixels below the leading corner.
			if ((facing != 3
					|| (!Collision.isBlockedAlongX(bottom - 8, left, posX + unitTypes[typeIndex].extraB, 8, 192)
							&& !Collision.isBlockedAlongX(bottom + 8, left, posX + unitTypes[typeIndex].extraB, 8, 192)))
					&& (facing != 2
							|| (!Collision.isBlockedAlongX(bottom - 8, posX - unitTypes[typeIndex].extraB, right, 8, 192)
									&& !Collision.isBlockedAlongX(bottom + 8, posX - unitTypes[typeIndex].extraB, right, 8, 192)))
					&& ((facing == 3
							&& !Collision.hasTileFlag(right, bottom + 8, 16))
							|| (facing == 2
									&& !Collision.hasTileFlag(left, bottom + 8, 16)))) {
				// homeX picks the response. 0 turns and 1 does nothing. 2 jumps if ground is found
				// extraB ahead and turns otherwise. 3 jumps or does nothing.
				if (unitStates[tx][ty].homeX == 0) {
					faceOpposite(tx, ty);
				} else if (unitStates[tx][ty].homeX != 1) {
					if (unitStates[tx][ty].homeX == 2) {
						if ((facing == 3
								&& Collision.hasTileFlag(posX + unitTypes[typeIndex].extraB, bottom + 8, 16))
								|| (facing == 2
										&& Collision.hasTileFlag(posX - unitTypes[typeIndex].extraB, bottom + 8, 16))) {
							GameData.map.setStateKeepAux(tx, ty, unitTypes[typeIndex].layer);
							return true;
						}
						faceOpposite(tx, ty);
					} else if (unitStates[tx][ty].homeX == 3
							&& ((facing == 3
									&& Collision.hasTileFlag(posX + unitTypes[typeIndex].extraB, bottom + 8, 16))
									|| (facing == 2
											&& Collision.hasTileFlag(posX - unitTypes[typeIndex].extraB, bottom + 8, 16)))) {
						GameData.map.setStateKeepAux(tx, ty, unitTypes[typeIndex].layer);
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
		if (unitStates[tx][ty].state != 0) {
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
		if (unitStates[tx][ty].state == 5) {
			unitStates[tx][ty].state = 9;
		} else if (unitStates[tx][ty].state == 8) {
			unitStates[tx][ty].state = 6;
		}
	}

	private static void startAttack(int tx, int ty) {
		int typeIndex = GameData.map.getTypeId(tx, ty);
		int frame = unitStates[tx][ty].frame;

		// timer blocks chooseAttackPattern until it reaches 0, and the cooldown keeps this slot
		// out of the free-slot searches. State 8 then waits for activate.
		unitStates[tx][ty].timer = unitTypes[typeIndex].rechargeTime;
		unitStates[tx][ty].cooldowns[frame] = unitTypes[typeIndex].actions[frame].cooldown;
		pendingTile = unitTypes[typeIndex].actions[frame].action;
		GameData.map.setStateKeepAux(tx, ty, (byte) pendingTile);
		unitStates[tx][ty].state = 8;
	}

	private static void updatePatrol(int tx, int ty) {
		int typeIndex = GameData.map.getTypeId(tx, ty);
		int posX = GameData.map.getPositionX(tx, ty);
		int boxX = unitStates[tx][ty].boxX;
		int boxW = unitStates[tx][ty].boxW;

		GameData.map.setStateKeepAux(tx, ty, unitTypes[typeIndex].team);
		if (!MathUtil.inRange(posX, boxX, boxX + boxW)) {
			if (posX > boxX + boxW) {
				GameData.map.setAux(tx, ty, (byte) 2);
			} else if (posX < boxX) {
				GameData.map.setAux(tx, ty, (byte) 3);
			}
		} else if (MathUtil.inRange(posX, unitStates[tx][ty].spawnX - 16, unitStates[tx][ty].spawnX + 16)) {
			unitStates[tx][ty].state = 0;
			GameData.map.setStateKeepAux(tx, ty, unitTypes[typeIndex].team);
			unitStates[tx][ty].subState = (byte) MathUtil.randomBetween(unitTypes[typeIndex].minWait, unitTypes[typeIndex].maxWait);
		} else if (unitStates[tx][ty].subState <= 0) {
			unitStates[tx][ty].state = 0;
		}
		// This runs even after a new wait was drawn above, so that wait starts one lower.
		unitStates[tx][ty].subState--;
	}

	private static void setAlertState(int tx, int ty) {
		if (tickHurtTimer(tx, ty)) {
			unitStates[tx][ty].state = 9;
		}
	}

	private static void updateChase(int tx, int ty, int ox, int oy) {
		int typeIndex = GameData.map.getTypeId(tx, ty);
		int hitX = GameData.map.getPositionX(tx, ty) + unitTypes[typeIndex].hitX;
		int hitY = GameData.map.getPositionY(tx, ty) + unitTypes[typeIndex].hitY;
		short hitW = unitTypes[typeIndex].hitW;
		short hitH = unitTypes[typeIndex].hitH;

		if (MathUtil.rectContains(GameData.map.getPositionX(ox, oy), GameData.map.getPositionY(ox, oy), hitX, hitY, hitW, hitH)) {
			// With no attack available, the entity waits in state 6 with a new direction. A result
			// of 4, or a target outside the box, falls through to recovery.
			if (!chooseAttackPattern(tx, ty)) {
				unitStates[tx][ty].state = 6;
				pickNewDirection(tx, ty);
				return;
			} else {
				unitStates[tx][ty].state = computeNextState(tx, ty, ox, oy);
				if (unitStates[tx][ty].state != 4) {
					return;
				}
			}
		}
		startRecover(tx, ty);
	}

	private static void faceTarget(int tx, int ty, int ox, int oy) {
		int typeIndex = GameData.map.getTypeId(tx, ty);
		int posX = GameData.map.getPositionX(tx, ty);
		int otherX = GameData.map.getPositionX(ox, oy);

		// Faces the target, except in retreat (state 2) when speed equals team, where it faces
		// away. Equal x leaves the direction as it is.
		if (posX > otherX) {
			if (unitTypes[typeIndex].speed != unitTypes[typeIndex].team
					|| unitStates[tx][ty].state != 2) {
				GameData.map.setAux(tx, ty, (byte) 2);
				return;
			}
		} else {
			if (posX >= otherX) {
				return;
			}
			if (unitTypes[typeIndex].speed == unitTypes[typeIndex].team
					&& unitStates[tx][ty].state == 2) {
				GameData.map.setAux(tx, ty, (byte) 2);
				return;
			}
		}
		GameData.map.setAux(tx, ty, (byte) 3);
	}

	private static int computeNextState(int tx, int ty, int ox, int oy) {
		byte facing = GameData.map.getAux(tx, ty);
		int typeIndex = GameData.map.getTypeId(tx, ty);
		int hitX = GameData.map.getPositionX(tx, ty) + unitTypes[typeIndex].hitX;
		int hitY = GameData.map.getPositionY(tx, ty) + unitTypes[typeIndex].hitY;
		short hitW = unitTypes[typeIndex].hitW;
		short hitH = unitTypes[typeIndex].hitH;
		int posX = GameData.map.getPositionX(ox, oy);

		if (MathUtil.rectContains(posX, GameData.map.getPositionY(ox, oy), hitX, hitY, hitW, hitH)) {
			// The jump (7) is chosen only when subState is 0 and the target is within sight range.
			// It then draws a new wait.
			if (unitStates[tx][ty].subState == 0
					&& Math.abs(GameData.map.getPositionX(tx, ty) - GameData.map.getPositionX(ox, oy)) < GameData.map.getWidth(tx, ty)) {
				unitStates[tx][ty].subState = (byte) MathUtil.randomBetween(unitTypes[typeIndex].minWait, unitTypes[typeIndex].maxWait);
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
		int typeIndex = GameData.map.getTypeId(tx, ty);
		byte facing = GameData.map.getAux(tx, ty);
		int left = GameData.map.getLeft(tx, ty);
		int right = GameData.map.getRight(tx, ty);
		int top = GameData.map.getTop(tx, ty);
		int bottom = GameData.map.getBottom(tx, ty);
		int speedX = GameData.map.getStepX(tx, ty);
		int posX = GameData.map.getPositionX(tx, ty);
		int posY = GameData.map.getPositionY(tx, ty);

		GameData.map.setStateKeepAux(tx, ty, unitTypes[typeIndex].team);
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
			unitStates[tx][ty].state = 2;
		}
	}

	private static void updateWalk(int tx, int ty, int ox, int oy) {
		int typeIndex = GameData.map.getTypeId(tx, ty);

		faceTarget(tx, ty, ox, oy);
		unitStates[tx][ty].state = computeNextState(tx, ty, ox, oy);
		if (unitStates[tx][ty].state == 4) {
			startRecover(tx, ty);
		}
		GameData.map.setStateKeepAux(tx, ty, unitTypes[typeIndex].team);
	}

	private static void updateRetreat(int tx, int ty, int ox, int oy) {
		int typeIndex = GameData.map.getTypeId(tx, ty);

		faceTarget(tx, ty, ox, oy);
		unitStates[tx][ty].state = computeNextState(tx, ty, ox, oy);
		if (unitStates[tx][ty].state == 4) {
			startRecover(tx, ty);
		}
		// Same flow as updateWalk, but it sets the speed action.
		GameData.map.setStateKeepAux(tx, ty, unitTypes[typeIndex].speed);
	}

	private static int getLeftEdge(int tx, int ty) {
		// With no actions, actions is never indexed.
		if (unitTypes[GameData.map.getTypeId(tx, ty)].actionCount == 0) {
			return 0;
		} else if (GameData.map.getAux(tx, ty) == 3 || GameData.map.getAux(tx, ty) == 0) {
			// Facing 3 or 0 places the span offsetX past posX, and 2 or 1 mirrors it. With posX
			// 100, offsetX 10 and width 20, the span is 110..130 or 70..90.
			return GameData.map.getPositionX(tx, ty)
					+ unitTypes[GameData.map.getTypeId(tx, ty)].actions[unitStates[tx][ty].frame].offsetX;
		} else if (GameData.map.getAux(tx, ty) == 2 || GameData.map.getAux(tx, ty) == 1) {
			return GameData.map.getPositionX(tx, ty)
					- unitTypes[GameData.map.getTypeId(tx, ty)].actions[unitStates[tx][ty].frame].offsetX
					- unitTypes[GameData.map.getTypeId(tx, ty)].actions[unitStates[tx][ty].frame].width;
		}
		return 0;
	}

	private static int getWidth(int tx, int ty) {
		if (unitTypes[GameData.map.getTypeId(tx, ty)].actionCount == 0) {
			return 0;
		}
		return unitTypes[GameData.map.getTypeId(tx, ty)].actions[unitStates[tx][ty].frame].width;
	}

	private static boolean chooseAttackPattern(int tx, int ty) {
		int typeIndex = GameData.map.getTypeId(tx, ty);
		int pick = 0;

		if (unitStates[tx][ty].timer > 0) {
			return false;
		}
		// pickMode 1 always takes slot 0 regardless of its cooldown. Any other unlisted mode
		// returns true with frame unchanged.
		if (unitTypes[typeIndex].pickMode == 1) {
			unitStates[tx][ty].frame = 0;
		} else if (unitTypes[typeIndex].pickMode == 2) {
			if ((pick = findNextFreeSlot(tx, ty)) == -1) {
				return false;
			}
			unitStates[tx][ty].frame = pick;
		} else if (unitTypes[typeIndex].pickMode == 3) {
			if ((pick = pickWeightedIndex(tx, ty)) == -1) {
				return false;
			} else {
				unitStates[tx][ty].frame = pick;
			}
		} else if (unitTypes[typeIndex].pickMode == 4) {
			if ((pick = findFreeSlot(tx, ty)) == -1) {
				return false;
			}
			unitStates[tx][ty].frame = pick;
		}
		return true;
	}

	private static int findFreeSlot(int tx, int ty) {
		int typeIndex = GameData.map.getTypeId(tx, ty);

		for (int i = 0; i < unitTypes[typeIndex].actionCount; i++) {
			if (unitStates[tx][ty].cooldowns[i] <= 0) {
				return i;
			}
		}
		return -1;
	}

	private static int pickWeightedIndex(int tx, int ty) {
		int typeIndex = GameData.map.getTypeId(tx, ty);
		// Each step that misses re-rolls between the running total and 100. If no step hits, the
		// last slot is chosen.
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
	private static int findNextFreeSlot(int tx, int ty) {
		int typeIndex = GameData.map.getTypeId(tx, ty);
		int i = unitStates[tx][ty].frame + 1;

		// The loop ends at the latest when i wraps back to frame, so frame must be below
		// actionCount.
		while (true) {
			if (i > unitTypes[typeIndex].actionCount - 1) {
				i = 0;
			}
			if (i == unitStates[tx][ty].frame) {
				if (unitStates[tx][ty].cooldowns[i] <= 0) {
					return i;
				}
				return -1;
			} else if (unitStates[tx][ty].cooldowns[i] <= 0) {
				return i;
			}
			i++;
		}
	}

	private static void updateApproach(int tx, int ty, int ox, int oy) {
		int typeIndex = GameData.map.getTypeId(tx, ty);
		int hitX = GameData.map.getPositionX(tx, ty) + unitTypes[typeIndex].hitX;
		int hitY = GameData.map.getPositionY(tx, ty) + unitTypes[typeIndex].hitY;
		short hitW = unitTypes[typeIndex].hitW;
		short hitH = unitTypes[typeIndex].hitH;

		// The idle wait ticks even when there is no target.
		if (unitStates[tx][ty].spawnY != 0) {
			if (unitStates[tx][ty].spawnY == 1) {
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

		if (unitTypes[GameData.map.getTypeId(tx, ty)].actionCount > 0
				&& MathUtil.rectContains(posX, posY, hitX, hitY, hitW, hitH)) {
			// Clearing subState lets computeNextState choose the jump at once. State 5 then waits
			// for activate.
			unitStates[tx][ty].subState = 0;
			unitStates[tx][ty].state = 5;
			faceTarget(tx, ty, ox, oy);
			GameData.map.setStateKeepAux(tx, ty, unitTypes[GameData.map.getTypeId(tx, ty)].terrainType);
		}
	}

	private static void pickNewDirection(int tx, int ty) {
		int typeIndex = GameData.map.getTypeId(tx, ty);
		byte facing = GameData.map.getAux(tx, ty);

		if (GameData.map.getState(tx, ty) == unitTypes[typeIndex].category
				|| GameData.map.getState(tx, ty) == unitTypes[typeIndex].team) {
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
					GameData.map.setStateKeepAux(tx, ty, unitTypes[typeIndex].team);
				} else if (roll == 2) {
					if (facing == 3) {
						GameData.map.setAux(tx, ty, (byte) 2);
					} else if (facing == 2) {
						GameData.map.setAux(tx, ty, (byte) 3);
					}
					GameData.map.setStateKeepAux(tx, ty, unitTypes[typeIndex].category);
				}
			} else {
				GameData.map.setStateKeepAux(tx, ty, unitTypes[typeIndex].category);
			}
			unitStates[tx][ty].subState = (byte) MathUtil.randomBetween(unitTypes[typeIndex].minWait, unitTypes[typeIndex].maxWait);
		}
	}

	// Counts down the wait timer, turning at walls and at the patrol box edges; returns true when it has run out.
	private static boolean tickHurtTimer(int tx, int ty) {
		int typeIndex = GameData.map.getTypeId(tx, ty);
		byte facing = GameData.map.getAux(tx, ty);
		int posX = GameData.map.getPositionX(tx, ty);
		int posY = GameData.map.getPositionY(tx, ty);
		int speedX = GameData.map.getStepX(tx, ty);
		int left = GameData.map.getLeft(tx, ty);
		int right = GameData.map.getRight(tx, ty);
		int top = GameData.map.getTop(tx, ty);
		int bottom = GameData.map.getBottom(tx, ty);
		int boxX = unitStates[tx][ty].boxX;
		int boxW = unitStates[tx][ty].boxW;

		// This returns without decrementing once the wait is used up, so later calls keep
		// returning true until subState is set again.
		if (unitStates[tx][ty].subState <= 0) {
			return true;
		} else if (GameData.map.getState(tx, ty) == unitTypes[typeIndex].team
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
		unitStates[tx][ty].subState--;
		return false;
	}
}
