/*
 * Static description of a unit kind: readFrom loads it field by field from a stream, including its
 * action entries, and UnitLogic reads its hit area, waits, actions and pick mode.
 */
package com.se.game;

import com.se.base.StreamReader;

final class UnitType
{
  byte idleAction;
  byte moveAction;
  byte retreatAction;
  byte jumpAction;
  byte readyAction;
  byte rechargeTime;
  public short hitX;
  public short hitY;
  public short hitW;
  public short hitH;
  byte minWait;
  byte maxWait;
  short jumpHeight;
  short jumpLength;
  byte actionCount;
  ActionSpec[] actions;
  byte pickMode;

  /**
   * Drops each entry and then the array itself; actionCount is left unchanged.
   */
  public final void releaseActions()
  {
    if(this.actions != null)
    {
      int index = 0;
      while(index < this.actions.length)
      {
        if(this.actions[index] != null)
          this.actions[index] = null;
        ++index;
      }
      this.actions = null;
    }
  }

  public final void readFrom(StreamReader reader) throws java.io.IOException
  {
    this.idleAction = reader.readByte();
    this.moveAction = reader.readByte();
    this.retreatAction = reader.readByte();
    this.jumpAction = reader.readByte();
    this.readyAction = reader.readByte();
    this.rechargeTime = reader.readByte();
    this.hitX = reader.readShort();
    this.hitY = reader.readShort();
    this.hitW = reader.readShort();
    this.hitH = reader.readShort();
    this.minWait = reader.readByte();
    this.maxWait = reader.readByte();
    // An unused short is read and discarded so later fields stay aligned with the stream layout.
    reader.readShort();
    this.jumpHeight = reader.readShort();
    this.jumpLength = reader.readShort();
    // Three unused bytes are skipped for the same reason.
    reader.readByte();
    reader.readByte();
    reader.readByte();
    this.pickMode = reader.readByte();
    this.actionCount = reader.readByte();
    // actionCount is a signed byte, so a stored count above 127 reads as negative and, like 0,
    // leaves actions untouched.
    if(this.actionCount > 0)
    {
      this.actions = new ActionSpec[this.actionCount];
      for(int index = 0; index < this.actionCount; index++)
      {
        actions[index] = new ActionSpec();
        this.actions[index].readFrom(reader);
      }
    }
  }
}
