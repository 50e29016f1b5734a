package com.se.game;

/**
 * Per-unit state machine over unitStates, stepped by update(). Codes: 0 detect, 5 and 8 waiting on
 * the sprite, 9 pursue, 1 engage, 2 approach, 3 attack, 6 wait, 4 return to box, 7 advance.
 */
public final class UnitLogic extends ResourceRegistry
{
  /**
   * Shared by all units: the action most recently started by attack().
   */
  static int lastActionId;

  public static void update(int row, int col, int targetRow, int targetCol)
  {
    if(unitStates[row][col] == null)
      return;
    // Counters tick before the state runs, so a timer set in attack() starts counting on the next
    // update. The loop bound also leaves the cooldowns of a type with no actions untouched, since
    // that array is never allocated.
    for(int slot = 0; slot < unitTypes[unitStates[row][col].typeId].actionCount; ++slot)
      if(unitStates[row][col].cooldowns[slot] > 0)
        --unitStates[row][col].cooldowns[slot];
    if(unitStates[row][col].timer > 0)
      --unitStates[row][col].timer;
    // States 5 and 8 have no branch here; only refreshState moves units out of them.
    if(unitStates[row][col].state == 0)
      detect(row, col, targetRow, targetCol);
    else if(unitStates[row][col].state == 9)
      pursue(row, col, targetRow, targetCol);
    else if(unitStates[row][col].state == 6)
      waitForClear(row, col);
    else if(unitStates[row][col].state == 7)
      advance(row, col, targetRow, targetCol);
    else if(unitStates[row][col].state == 1)
      engage(row, col, targetRow, targetCol);
    else if(unitStates[row][col].state == 2)
      approach(row, col, targetRow, targetCol);
    else if(unitStates[row][col].state == 4)
      guard(row, col);
    else if(unitStates[row][col].state == 3)
      attack(row, col);
  }

  /**
   * Expects a unit at row, col, unlike update(), which checks for null. Moves 5 to 9 once the
   * sprite state is the type's readyAction, 5 or 4, and moves 8 to 6 once it equals the unit's own
   * action, the one in actionSlot.
   */
  public static void refreshState(int row, int col)
  {
    int type = GameData.map.getTypeId(row, col);
    if(unitStates[row][col].state == 5)
    {
      if(GameData.map.getState(row, col) == unitTypes[type].readyAction || GameData.map.getState(row, col) == 5 || GameData.map.getState(row, col) == 4) unitStates[row][col].state = 9;
    }
    else if (unitStates[row][col].state == 8)
    {
      if(GameData.map.getState(row, col) == unitTypes[type].actions[unitStates[row][col].actionSlot].action)
        unitStates[row][col].state = 6;
    }
  }

  /**
   * Uses the slot prepareAction() left in actionSlot, starts its cooldown and the recharge timer,
   * then waits in state 8 for the sprite to show the action.
   */
  private static void attack(int row, int col)
  {
    int type = GameData.map.getTypeId(row, col);
    int slot = unitStates[row][col].actionSlot;
    unitStates[row][col].timer = unitTypes[type].rechargeTime;
    unitStates[row][col].cooldowns[slot] = unitTypes[type].actions[slot].cooldown;
    lastActionId = unitTypes[type].actions[slot].action;
    GameData.map.setStateKeepAux(row, col, (byte)lastActionId);
    unitStates[row][col].state = 8;
  }

  private static void guard(int row, int col)
  {
    int x = GameData.map.getPositionX(row, col);
    int boxX = unitStates[row][col].boxX;
    int boxW = unitStates[row][col].boxW;
    // Steers back toward the half-open span [boxX, boxX + boxW) and returns to detecting only once
    // inside it.
    if(!MathUtil.inRange(x, boxX, boxX + boxW))
    {
      if(x > boxX + boxW)
        GameData.map.setStateAndAux(row, col, (byte)1, (byte)2);
      else if(x < boxX)
        GameData.map.setStateAndAux(row, col, (byte)1, (byte)3);
    }
    else unitStates[row][col].state = 0;
  }

  private static void waitForClear(int row, int col)
  {
    // Stays in state 6 until the wait in waitTimer has run out.
    if(tryStep(row, col))
      unitStates[row][col].state = 9;
  }

  private static void pursue(int row, int col, int targetRow, int targetCol)
  {
    int type = GameData.map.getTypeId(row, col);
    int hitX = GameData.map.getPositionX(row, col) + unitTypes[type].hitX;
    int hitY = GameData.map.getPositionY(row, col) + unitTypes[type].hitY;
    short hitW = unitTypes[type].hitW;
    short hitH = unitTypes[type].hitH;
    // A target outside the type's detection rectangle sends the unit back to its box (state 4).
    if(MathUtil.rectContains(GameData.map.getPositionX(targetRow, targetCol), GameData.map.getPositionY(targetRow, targetCol), hitX, hitY, hitW, hitH))
    {
      // When no action can be prepared (recharging, or no free slot), the unit waits in state 6. A
      // new direction is chosen only on the tick where timer reads exactly 30.
      if(prepareAction(row, col)) unitStates[row][col].state = decideState(row, col, targetRow, targetCol);
      else
      {
        unitStates[row][col].state = 6;
        if(unitStates[row][col].timer == 30) chooseDirection(row, col, targetRow, targetCol);
      }
    }
    else unitStates[row][col].state = 4;
  }

  /**
   * Faces 2 when the target lies at smaller x, else 3. Plays animation 1 only while outside the
   * target's horizontal span.
   */
  private static void steerToward(int row, int col, int targetRow, int targetCol)
  {
    int x = GameData.map.getPositionX(row, col);
    int targetX = GameData.map.getPositionX(targetRow, targetCol);
    int targetW = GameData.map.getWidth(targetRow, targetCol);
    if(x > targetX) GameData.map.setAux(row, col, (byte)2);
    else GameData.map.setAux(row, col, (byte)3);
    if(!MathUtil.inRange(x, targetX, targetX + targetW))
    {
      if(x > targetX + targetW) GameData.map.setStateKeepAux(row, col, (byte)1);
      else if(x < targetX) GameData.map.setStateKeepAux(row, col, (byte)1);
    }
  }

  /**
   * Returns 3 (attack), 1 (engage) or 4 (back to box). A unit nearer than its own box size on both
   * axes attacks at once if waitTimer is 0, then stores a fresh wait so this shortcut is skipped
   * while waitTimer is non-zero.
   */
  private static int decideState(int row, int col, int targetRow, int targetCol)
  {
    int type = GameData.map.getTypeId(row, col);
    int hitX = GameData.map.getPositionX(row, col) + unitTypes[type].hitX;
    int hitY = GameData.map.getPositionY(row, col) + unitTypes[type].hitY;
    short hitW = unitTypes[type].hitW;
    short hitH = unitTypes[type].hitH;
    int targetX = GameData.map.getPositionX(targetRow, targetCol);
    int targetY = GameData.map.getPositionY(targetRow, targetCol);
    if(MathUtil.rectContains(targetX, targetY, hitX, hitY, hitW, hitH))
    {
      if(unitStates[row][col].waitTimer == 0 && Math.abs(GameData.map.getPositionX(row, col) - GameData.map.getPositionX(targetRow, targetCol)) < GameData.map.getWidth(row, col) && Math.abs(GameData.map.getPositionY(row, col) - GameData.map.getPositionY(targetRow, targetCol)) < GameData.map.getHeight(row, col))
      {
        unitStates[row][col].waitTimer = (byte)MathUtil.randomBetween(unitTypes[type].minWait, unitTypes[type].maxWait);
        return 3;
      }
      // Steering first updates the facing that hitLeft() reads below. The check below uses strict
      // bounds, so a target on the hit box's left or top edge does not count.
      steerToward(row, col, targetRow, targetCol);
      // target inside the current action's hit box
      if(targetX > hitLeft(row, col) && targetX < hitLeft(row, col) + hitWidth(row, col) && targetY > hitTop(row, col) && targetY < hitTop(row, col) + hitHeight(row, col)) return 3;
      return 1;
    }
    return 4;
  }

  private static void advance(int row, int col, int targetRow, int targetCol)
  {
    int type = GameData.map.getTypeId(row, col);
    byte facing = GameData.map.getAux(row, col);
    int left = GameData.map.getLeft(row, col);
    int right = GameData.map.getRight(row, col);
    int top = GameData.map.getTop(row, col);
    int bottom = GameData.map.getBottom(row, col);
    int stepX = GameData.map.getStepX(row, col);
    int x = GameData.map.getPositionX(row, col);
    int y = GameData.map.getPositionY(row, col);
    GameData.map.setStateKeepAux(row, col, UnitLogic.unitTypes[type].moveAction);
    // Switches to approach (2) when the target leaves [target x, target x + this unit's own box
    // width) or when the way ahead is blocked and the tile below lacks flag 192.
    if(!MathUtil.inRange(GameData.map.getPositionX(row, col), GameData.map.getPositionX(targetRow, targetCol), GameData.map.getPositionX(targetRow, targetCol) + GameData.map.getWidth(row, col)) || facing == 3 && Collision.isBlockedAlongY(right + stepX, top, bottom, 8, 8) && !Collision.hasTileFlag(x, y + 8, 192) || facing == 2 && Collision.isBlockedAlongY(left + stepX, top, bottom, 8, 4) && !Collision.hasTileFlag(x, y + 8, 192)) unitStates[row][col].state = 2;
  }

  private static void engage(int row, int col, int targetRow, int targetCol)
  {
    // Steers before deciding, so decideState sees the updated facing in hitLeft().
    steerToward(row, col, targetRow, targetCol);
    unitStates[row][col].state = decideState(row, col, targetRow, targetCol);
  }

  private static void approach(int row, int col, int targetRow, int targetCol)
  {
    steerToward(row, col, targetRow, targetCol);
  }

  /**
   * Hit box of the action in actionSlot, mirrored by facing. Example: x 100, offsetX 10, width 20
   * gives 110 when facing 3 or 0, and 70 when facing 2 or 1. Returns 0 for a type with no actions or
   * any other facing.
   */
  private static int hitLeft(int row, int col)
  {
    if(unitTypes[GameData.map.getTypeId(row, col)].actionCount == 0) 
    	return 0;
    if(GameData.map.getAux(row, col) == 3 || GameData.map.getAux(row, col) == 0) 
    	return GameData.map.getPositionX(row, col) + unitTypes[GameData.map.getTypeId(row, col)].actions[unitStates[row][col].actionSlot].offsetX;
    if(GameData.map.getAux(row, col) == 2 || GameData.map.getAux(row, col) == 1) 
    	return GameData.map.getPositionX(row, col) - unitTypes[GameData.map.getTypeId(row, col)].actions[unitStates[row][col].actionSlot].offsetX - unitTypes[GameData.map.getTypeId(row, col)].actions[unitStates[row][col].actionSlot].width;
    return 0;
  }

  private static int hitTop(int row, int col)
  {
    if(unitTypes[GameData.map.getTypeId(row, col)].actionCount == 0) 
    	return 0;
    return GameData.map.getPositionY(row, col) + unitTypes[GameData.map.getTypeId(row, col)].actions[unitStates[row][col].actionSlot].offsetY;
  }

  private static int hitWidth(int row, int col)
  {
    if(unitTypes[GameData.map.getTypeId(row, col)].actionCount == 0) 
    	return 0;
    return unitTypes[GameData.map.getTypeId(row, col)].actions[unitStates[row][col].actionSlot].width;
  }

  private static int hitHeight(int row, int col)
  {
    if(unitTypes[GameData.map.getTypeId(row, col)].actionCount == 0) 
    	return 0;
    return unitTypes[GameData.map.getTypeId(row, col)].actions[unitStates[row][col].actionSlot].height;
  }

  /**
   * True when actionSlot holds a slot to use. Returns false while timer runs or when the picker for
   * the mode finds no free slot. Mode 1 always takes slot 0, even while it is cooling down; any other
   * mode keeps the previous actionSlot.
   */
  private static boolean prepareAction(int row, int col)
  {
    int type = GameData.map.getTypeId(row, col);
    int slot;
    if(unitStates[row][col].timer > 0) 
    	return false;
    else if(unitTypes[type].pickMode == 1) 
    	unitStates[row][col].actionSlot = 0;
    else if(unitTypes[type].pickMode == 2)
    {
      if((slot = findNextFree(row, col)) == -1) 
    	  return false;
      unitStates[row][col].actionSlot = slot;
    } 
    else if(unitTypes[type].pickMode == 3)
    {
      if((slot = pickWeighted(row, col)) == -1) 
    	  return false;
      unitStates[row][col].actionSlot = slot;
    }
    else if(unitTypes[type].pickMode == 4)
    {
      if((slot = findFreeSlot(row, col)) == -1) 
    	  return false;
      unitStates[row][col].actionSlot = slot;
    }
    return true;
  }

  /**
   * Lowest slot whose cooldown has run out, or -1 if none has.
   */
  private static int findFreeSlot(int row, int col)
  {
    int type = GameData.map.getTypeId(row, col);
    for(int slot = 0; slot < unitTypes[type].actionCount; ++slot)
      if(unitStates[row][col].cooldowns[slot] <= 0) 
    	  return slot;
    return -1;
  }

  /**
   * Ignores cooldowns and never returns -1 for a type with actions. After each miss the roll is
   * redrawn from [threshold, 100), and the last slot is the fallback. With one action this always
   * returns 0.
   */
  private static int pickWeighted(int row, int col)
  {
    int type = GameData.map.getTypeId(row, col);
    int slot = 1;
    int roll = MathUtil.randomBetween(0, 100);
    int threshold = unitTypes[type].actions[0].weight;
    for(; slot < unitTypes[type].actionCount; ++slot)
    {
      if(roll < threshold) return slot - 1;
      roll = MathUtil.randomBetween(threshold, 100);
      threshold += unitTypes[type].actions[slot].weight;
    }
    return unitTypes[type].actionCount - 1;
  }

  // Searches the slots after the current one, wrapping around, for one without cooldown.
  private static int findNextFree(int row, int col)
  {
    int type = GameData.map.getTypeId(row, col);
    // Requires actionSlot in [0, actionCount). The loop ends when it wraps back to actionSlot, which
    // is returned only if it is free and no other slot was.
    int slot = unitStates[row][col].actionSlot + 1;
    while(true)
    {
      if(slot > unitTypes[type].actionCount - 1)
        slot = 0;
      if(slot == unitStates[row][col].actionSlot)
      {
        if(unitStates[row][col].cooldowns[slot] <= 0) return slot;
        return -1;
      }
      if(unitStates[row][col].cooldowns[slot] <= 0) return slot;
      ++slot;
    }
  }

  /**
   * Units whose type has no actions never leave state 0, so the action code never runs with a null
   * actions array.
   */
  private static void detect(int row, int col, int targetRow, int targetCol)
  {
    int type = GameData.map.getTypeId(row, col);
    int hitX = GameData.map.getPositionX(row, col) + unitTypes[type].hitX;
    int hitY = GameData.map.getPositionY(row, col) + unitTypes[type].hitY;
    short hitW = unitTypes[type].hitW;
    short hitH = unitTypes[type].hitH;
    int targetX = GameData.map.getPositionX(targetRow, targetCol);
    int targetY = GameData.map.getPositionY(targetRow, targetCol);
    // With wanderMode 1 the unit wanders: whenever its wait runs out, a new motion and wait are
    // chosen.
    if(unitStates[row][col].wanderMode != 0 && unitStates[row][col].wanderMode == 1 && tryStep(row, col)) chooseDirection(row, col, targetRow, targetCol);
    if(unitTypes[GameData.map.getTypeId(row, col)].actionCount > 0 && MathUtil.rectContains(targetX, targetY, hitX, hitY, hitW, hitH))
    {
      // Clearing the wait lets decideState take its close-range shortcut. State 5 then holds until
      // refreshState sees the sprite ready.
      unitStates[row][col].waitTimer = 0;
      unitStates[row][col].state = 5;
      steerToward(row, col, targetRow, targetCol);
    }
  }

  private static void chooseDirection(int row, int col, int targetRow, int targetCol)
  {
    int type = GameData.map.getTypeId(row, col);
    byte state = GameData.map.getState(row, col);
    int targetX = GameData.map.getPositionX(targetRow, targetCol);
    int x = GameData.map.getPositionX(row, col);
    // Acts only while the sprite state is 0, 5, 4 or 1. One roll in four (0 to 3) turns toward the
    // target with motion 0. Otherwise the unit walks toward smaller x only when the target is more
    // than 60 to the left and x is above 96.
    if(state == 0 || state == 5 || state == 4 || state == 1)
    {
      int roll;
      if((roll = MathUtil.randomBetween(0, 4)) == 0)
        if(targetX < x) GameData.map.setStateAndAux(row, col, (byte)0, (byte)2);
        else GameData.map.setStateAndAux(row, col, (byte)0, (byte)3);
      else if(targetX + 60 < x && x > 96) GameData.map.setStateAndAux(row, col, (byte)1, (byte)2);
      else GameData.map.setStateAndAux(row, col, (byte)1, (byte)3);
      // New wait in [minWait, maxWait), or exactly minWait when the two are equal.
      unitStates[row][col].waitTimer = (byte)MathUtil.randomBetween(UnitLogic.unitTypes[type].minWait, UnitLogic.unitTypes[type].maxWait);
    }
  }

  // Counts the wait down while keeping the unit inside its box; true once the wait is over.
  private static boolean tryStep(int row, int col)
  {
    byte facing = GameData.map.getAux(row, col);
    byte state = GameData.map.getState(row, col);
    int x = GameData.map.getPositionX(row, col);
    int y = GameData.map.getPositionY(row, col);
    int stepX = GameData.map.getStepX(row, col);
    int stepY = GameData.map.getStepY(row, col);
    int left = GameData.map.getLeft(row, col);
    int right = GameData.map.getRight(row, col);
    int top = GameData.map.getTop(row, col);
    int bottom = GameData.map.getBottom(row, col);
    int boxX = unitStates[row][col].boxX;
    int boxY = unitStates[row][col].boxY;
    int boxW = unitStates[row][col].boxW;
    int boxH = unitStates[row][col].boxH;
    // An expired wait returns true without counting further, so callers see true on every tick
    // until waitTimer is set again.
    if(unitStates[row][col].waitTimer <= 0) return true;
    // A blocked path over a tile lacking flag 192 turns a sprite in state 1 around; states 4 and 5
    // are checked but not turned. Otherwise, a step leaving the box turns the unit back.
    if(state == 1 && facing == 3 && Collision.isBlockedAlongY(right + stepX, top, bottom, 8, 8) && !Collision.hasTileFlag(x, y + 8, 192) || state == 1 && facing == 2 && Collision.isBlockedAlongY(left + stepX, top, bottom, 8, 4) && !Collision.hasTileFlag(x, y + 8, 192) || state == 4 && Collision.isBlockedAlongX(top + stepY, left, right, 8, 1) && !Collision.hasTileFlag(x + 8, y, 192) || state == 5 && Collision.isBlockedAlongX(bottom + stepY, left, right, 8, 2) && !Collision.hasTileFlag(x + 8, y, 192))
    {
      if(state == 1) if(facing == 3)
        GameData.map.setAux(row, col, (byte)2);
      else if(facing == 2) GameData.map.setAux(row, col, (byte)3);
    }
    else if(!MathUtil.inRange(x + stepX, boxX, boxX + boxW) || !MathUtil.inRange(y + stepY, boxY, boxY + boxH))
      if(stepX > 0 && x + stepX > boxX + boxW) GameData.map.setStateAndAux(row, col, (byte)1, (byte)2);
      else if(stepX < 0 && x + stepX < boxX) GameData.map.setStateAndAux(row, col, (byte)1, (byte)3);
    // Counted down on every call that did not return early, blocked or not.
    --unitStates[row][col].waitTimer;
    return false;
  }
}
