package com.se.game;

final class UnitState
{
  int state;
  int waitTimer;
  int timer;
  int[] cooldowns;
  int typeId;
  int spawnX;
  int wanderMode;
  public int boxX;
  public int boxY;
  public int boxW;
  public int boxH;
  int ledgeMode;
  int wallMode;
  int actionSlot;

  public final void clearCounters()
  {
    cooldowns = null;
  }

  /**
   * Resets state, waitTimer and timer but not actionSlot; the unused argument is ignored. Zeroed
   * cooldowns, with every slot ready, are allocated only for types with actions; otherwise the old
   * array stays.
   */
  public final void setup(int typeId, int spawnX, int unused, int wanderMode, int boxX, int boxY, int boxW, int boxH, int ledgeMode, int wallMode)
  {
    this.typeId = typeId;
    this.spawnX = spawnX;
    this.wanderMode = wanderMode;
    this.boxX = boxX;
    this.boxY = boxY;
    this.boxW = boxW;
    this.boxH = boxH;
    this.ledgeMode = ledgeMode;
    this.wallMode = wallMode;
    this.state = 0;
    this.waitTimer = 0;
    this.timer = 0;
    if(ResourceRegistry.unitTypes[this.typeId].actionCount > 0)
    {
      this.cooldowns = null;
      this.cooldowns = new int[ResourceRegistry.unitTypes[this.typeId].actionCount];
    }
  }
}
