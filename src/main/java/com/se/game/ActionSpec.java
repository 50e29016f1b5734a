/*
 * One action entry of a unit type, read as three bytes then four shorts; UnitLogic uses its
 * cooldown, its weight and a hit box built from the offsets and size.
 */
package com.se.game;

import com.se.base.StreamReader;

final class ActionSpec
{
  byte action;
  byte cooldown;
  byte weight;
  short offsetX;
  short offsetY;
  short width;
  short height;

  public final void readFrom(StreamReader reader) throws java.io.IOException
  {
    this.action = reader.readByte();
    this.cooldown = reader.readByte();
    this.weight = reader.readByte();
    this.offsetX = reader.readShort();
    this.offsetY = reader.readShort();
    this.width = reader.readShort();
    this.height = reader.readShort();
  }
}
