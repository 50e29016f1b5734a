package com.se.game;

public final class SpriteAi2 extends ResourceRegistry {
   static int lastActionId;

   /**
    * An empty slot is skipped. Cooldowns and the timer tick down before the state handler runs, so
    * a slot whose cooldown reaches 0 on this call can be picked on this same call.
    */
   public static void update(int controllerId, int listIndex, int targetId, int targetIndex) {
      if(unitStates[controllerId][listIndex] == null) {
         return;
      }

      for(int slot = 0; slot < unitTypes[unitStates[controllerId][listIndex].typeId].actionCount; ++slot) {
         if(unitStates[controllerId][listIndex].cooldowns[slot] > 0) {
            --unitStates[controllerId][listIndex].cooldowns[slot];
         }
      }

      if(unitStates[controllerId][listIndex].timer > 0) {
         --unitStates[controllerId][listIndex].timer;
      }

      if(unitStates[controllerId][listIndex].state == 0) {
         moveToward(controllerId, listIndex, targetId, targetIndex);
      } else if(unitStates[controllerId][listIndex].state == 9) {
         decideAction(controllerId, listIndex, targetId, targetIndex);
      } else if(unitStates[controllerId][listIndex].state == 6) {
         resumeIdle(controllerId, listIndex);
      } else if(unitStates[controllerId][listIndex].state == 1) {
         attackThenTurn(controllerId, listIndex, targetId, targetIndex);
      } else if(unitStates[controllerId][listIndex].state == 3) {
         performAttack(controllerId, listIndex);
      }

   }

   /**
    * States 5 and 8 always advance to 9. State 1 advances only when the world state is 2. Every
    * other state is left as it is.
    */
   public static void markReady(int controllerId, int listIndex) {
      if(unitStates[controllerId][listIndex].state == 5) {
         unitStates[controllerId][listIndex].state = 9;
      } else if(unitStates[controllerId][listIndex].state == 8) {
         unitStates[controllerId][listIndex].state = 9;
      } else if(unitStates[controllerId][listIndex].state == 1 && GameData.map.getState(controllerId, listIndex) == 2) {
         unitStates[controllerId][listIndex].state = 9;
      }

   }

   /**
    * Uses the slot stored in actionSlot by pickActionIndex. It arms the shared timer and that
    * slot's cooldown, then sits in state 8 until markReady moves it on.
    */
   private static void performAttack(int controllerId, int listIndex) {
      int bankIndex = GameData.map.getTypeId(controllerId, listIndex);
      int slot = unitStates[controllerId][listIndex].actionSlot;
      unitStates[controllerId][listIndex].timer = unitTypes[bankIndex].rechargeTime;
      unitStates[controllerId][listIndex].cooldowns[slot] = unitTypes[bankIndex].actions[slot].cooldown;
      System.out.println("mAiSprite[aControllerID][aListIndex].mAtkCoolTimer==" + unitStates[controllerId][listIndex].timer);
      // This is one static shared by all sprites, so it holds the action of the most recent
      // attack.
      lastActionId = unitTypes[bankIndex].actions[slot].action;
      GameData.map.setStateKeepAux(controllerId, listIndex, (byte)lastActionId);
      unitStates[controllerId][listIndex].state = 8;
   }

   private static void resumeIdle(int controllerId, int listIndex) {
      if(tickDelay(controllerId, listIndex)) {
         unitStates[controllerId][listIndex].state = 1;
      }

   }

   /**
    * When an action is available, the next state comes from tryStartCounter. Otherwise it waits in
    * state 6 behind a freshly rolled delay.
    */
   private static void decideAction(int controllerId, int listIndex, int targetId, int targetIndex) {
      if(pickActionIndex(controllerId, listIndex)) {
         System.out.println("?????");
         unitStates[controllerId][listIndex].state = tryStartCounter(controllerId, listIndex, targetId, targetIndex);
      } else {
         unitStates[controllerId][listIndex].state = 6;
         rollNextAction(controllerId, listIndex, targetId, targetIndex);
      }
   }

   /**
    * Aux 2 is set when the sprite is right of the target; aux 3 is set otherwise, including at
    * equal x.
    */
   private static void turnTowards(int controllerId, int listIndex, int targetId, int targetIndex) {
      if(GameData.map.getPositionX(controllerId, listIndex) > GameData.map.getPositionX(targetId, targetIndex)) {
         GameData.map.setAux(controllerId, listIndex, (byte)2);
      } else {
         GameData.map.setAux(controllerId, listIndex, (byte)3);
      }

   }

   /**
    * Returns 1 (face the target) while a delay is still pending in waitTimer or the target is 150
    * or more units away horizontally. Otherwise it rolls a new delay, faces the target and returns
    * 3, which performs the attack on the next update.
    */
   private static int tryStartCounter(int controllerId, int listIndex, int targetId, int targetIndex) {
      int bankIndex = GameData.map.getTypeId(controllerId, listIndex);
      if(unitStates[controllerId][listIndex].waitTimer != 0 || Math.abs(GameData.map.getPositionX(controllerId, listIndex) - GameData.map.getPositionX(targetId, targetIndex)) >= 150) {
         return 1;
      }

      // The value is stored as a byte, so a result above 127 becomes negative, and tickDelay
      // treats that as already expired.
      unitStates[controllerId][listIndex].waitTimer = (byte)MathUtil.randomBetween(unitTypes[bankIndex].minWait, unitTypes[bankIndex].maxWait);
      if(GameData.map.getPositionX(controllerId, listIndex) > GameData.map.getPositionX(targetId, targetIndex)) {
         GameData.map.setAux(controllerId, listIndex, (byte)2);
      } else {
         GameData.map.setAux(controllerId, listIndex, (byte)3);
      }

      return 3;
   }

   /**
    * World state 1 is forced unless it is already 1 or 2. State 2 is what markReady waits for.
    */
   private static void attackThenTurn(int controllerId, int listIndex, int targetId, int targetIndex) {
      turnTowards(controllerId, listIndex, targetId, targetIndex);
      if(GameData.map.getState(controllerId, listIndex) != 1 && GameData.map.getState(controllerId, listIndex) != 2) {
         GameData.map.setStateKeepAux(controllerId, listIndex, (byte)1);
      }

   }

   /**
    * A positive timer blocks every mode. Mode 1 always picks slot 0, mode 2 takes the next ready
    * slot after the current one, mode 3 picks by weight and mode 4 takes the lowest ready slot.
    * Any other mode returns true and leaves actionSlot unchanged.
    */
   private static boolean pickActionIndex(int controllerId, int listIndex) {
      int bankIndex = GameData.map.getTypeId(controllerId, listIndex);
      if(unitStates[controllerId][listIndex].timer > 0) {
         return false;
      } else if(unitTypes[bankIndex].pickMode == 1) {
         unitStates[controllerId][listIndex].actionSlot = 0;
         return true;
      } else if(unitTypes[bankIndex].pickMode == 2) {
         int nextIndex;
         if((nextIndex = findNextIndex(controllerId, listIndex)) == -1) {
            return false;
         } else {
            unitStates[controllerId][listIndex].actionSlot = nextIndex;
            return true;
         }
      } else if(unitTypes[bankIndex].pickMode == 3) {
         int weightedIndex;
         if((weightedIndex = pickWeightedIndex(controllerId, listIndex)) == -1) {
            return false;
         } else {
            unitStates[controllerId][listIndex].actionSlot = weightedIndex;
            return true;
         }
      } else if(unitTypes[bankIndex].pickMode == 4) {
         int freeIndex;
         if((freeIndex = findFreeIndex(controllerId, listIndex)) == -1) {
            return false;
         } else {
            unitStates[controllerId][listIndex].actionSlot = freeIndex;
            return true;
         }
      } else {
         return true;
      }
   }

   /**
    * Returns the lowest slot with a cooldown of 0 or below, or -1 when every slot is cooling.
    */
   private static int findFreeIndex(int controllerId, int listIndex) {
      int bankIndex = GameData.map.getTypeId(controllerId, listIndex);

      for(int slot = 0; slot < unitTypes[bankIndex].actionCount; ++slot) {
         if(unitStates[controllerId][listIndex].cooldowns[slot] <= 0) {
            return slot;
         }
      }

      return -1;
   }

   // Picks an action slot by accumulated weights, rerolling from the current threshold each step.
   private static int pickWeightedIndex(int controllerId, int listIndex) {
      int bankIndex = GameData.map.getTypeId(controllerId, listIndex);
      // Never returns -1. With an actionCount of 1 the loop does not run and slot 0 is returned.
      int roll = MathUtil.randomBetween(0, 100);
      int threshold = unitTypes[bankIndex].actions[0].weight;

      for(int slot = 1; slot < unitTypes[bankIndex].actionCount; ++slot) {
         if(roll < threshold) {
            return slot - 1;
         }

         roll = MathUtil.randomBetween(threshold, 100);
         threshold += unitTypes[bankIndex].actions[slot].weight;
      }

      return unitTypes[bankIndex].actionCount - 1;
   }

   // Walks the slots after the current one, wrapping around, until a ready slot is found.
   private static int findNextIndex(int controllerId, int listIndex) {
      int bankIndex = GameData.map.getTypeId(controllerId, listIndex);
      int slot = unitStates[controllerId][listIndex].actionSlot + 1;

      // Visits every other slot once and then the current slot last. It returns -1 only when all
      // slots, the current one included, are cooling. actionSlot must lie in 0..actionCount-1, or
      // the wrap never meets it again.
      while(true) {
         if(slot > unitTypes[bankIndex].actionCount - 1) {
            slot = 0;
         }

         if(slot == unitStates[controllerId][listIndex].actionSlot) {
            if(unitStates[controllerId][listIndex].cooldowns[slot] <= 0) {
               return slot;
            }
            return -1;
         }

         if(unitStates[controllerId][listIndex].cooldowns[slot] <= 0) {
            return slot;
         }

         ++slot;
      }
   }

   /**
    * The sprite leaves state 0 only when its unit type has actions. The hit-box test only adds facing
    * the target on top of the move to state 5.
    */
   private static void moveToward(int controllerId, int listIndex, int targetId, int targetIndex) {
      int bankIndex = GameData.map.getTypeId(controllerId, listIndex);
      int hitLeft = GameData.map.getPositionX(controllerId, listIndex) + unitTypes[bankIndex].hitX;
      int hitTop = GameData.map.getPositionY(controllerId, listIndex) + unitTypes[bankIndex].hitY;
      short hitWidth = unitTypes[bankIndex].hitW;
      short hitHeight = unitTypes[bankIndex].hitH;
      int targetX = GameData.map.getPositionX(targetId, targetIndex);
      int targetY = GameData.map.getPositionY(targetId, targetIndex);
      if(unitStates[controllerId][listIndex].wanderMode != 0 && unitStates[controllerId][listIndex].wanderMode == 1 && tickDelay(controllerId, listIndex)) {
         rollNextAction(controllerId, listIndex, targetId, targetIndex);
      }

      if(unitTypes[GameData.map.getTypeId(controllerId, listIndex)].actionCount > 0) {
         unitStates[controllerId][listIndex].waitTimer = 0;
         unitStates[controllerId][listIndex].state = 5;
         GameData.map.setStateKeepAux(controllerId, listIndex, unitTypes[GameData.map.getTypeId(controllerId, listIndex)].readyAction);
         if(MathUtil.rectContains(targetX, targetY, hitLeft, hitTop, hitWidth, hitHeight)) {
            System.out.println("22222222222222222222");
            unitStates[controllerId][listIndex].waitTimer = 0;
            unitStates[controllerId][listIndex].state = 5;
            turnTowards(controllerId, listIndex, targetId, targetIndex);
         }
      }

   }

   /**
    * Acts only when the world state is 0. A roll of 0 turns the sprite toward the target, and the
    * wait delay is re-rolled every time.
    */
   private static void rollNextAction(int controllerId, int listIndex, int targetId, int targetIndex) {
      int bankIndex = GameData.map.getTypeId(controllerId, listIndex);
      byte currentState = GameData.map.getState(controllerId, listIndex);
      int targetX = GameData.map.getPositionX(targetId, targetIndex);
      int selfX = GameData.map.getPositionX(controllerId, listIndex);
      if(currentState == 0) {
         int roll;
         if((roll = MathUtil.randomBetween(0, 4)) == 0) {
            if(targetX < selfX) {
               GameData.map.setStateAndAux(controllerId, listIndex, (byte)0, (byte)2);
            } else {
               GameData.map.setStateAndAux(controllerId, listIndex, (byte)0, (byte)3);
            }
         }

         unitStates[controllerId][listIndex].waitTimer = (byte)MathUtil.randomBetween(unitTypes[bankIndex].minWait, unitTypes[bankIndex].maxWait);
      }

   }

   /**
    * Returns true once waitTimer is 0 or below, leaving it unchanged. Otherwise it counts down and
    * returns false, so a delay of 2 reports false, false, then true on the third call.
    */
   private static boolean tickDelay(int controllerId, int listIndex) {
      if(unitStates[controllerId][listIndex].waitTimer <= 0) {
         return true;
      } else {
         --unitStates[controllerId][listIndex].waitTimer;
         return false;
      }
   }
}
