package com.se.game;

final class UnitState
{
  int state;
  int subState;
  int timer;
  int[] cooldowns;
  int typeId;
  int spawnX;
  int spawnY;
  public int boxX;
  public int boxY;
  public int boxW;
  public int boxH;
  int homeX;
  int homeY;
  int frame;

  public final void clearCounters()
  {
    cooldowns = null;
  }

  /**
   * Resets state, subState and timer but not frame; the unused argument is ignored. Zeroed
   * cooldowns, with every slot ready, are allocated only for types with actions; otherwise the old
   * array stays.
   */
  public final void setup(int typeId, int spawnX, int unused, int spawnY, int boxX, int boxY, int boxW, int boxH, int homeX, int homeY)
  {
    this.typeId = typeId;
    this.spawnX = spawnX;
    this.spawnY = spawnY;
    this.boxX = boxX;
    this.boxY = boxY;
    this.boxW = boxW;
    this.boxH = boxH;
    this.homeX = homeX;
    this.homeY = homeY;
    this.state = 0;
    this.subState = 0;
    this.timer = 0;
    if(ResourceRegistry.unitTypes[this.typeId].actionCount > 0)
    {
      this.cooldowns = null;
      this.cooldowns = new int[ResourceRegistry.unitTypes[this.typeId].actionCount];
    }
  }
}
