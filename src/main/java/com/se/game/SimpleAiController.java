/*
 * Runs each sprite through a small numbered state machine, one tick per updateSprite call, using
 * per-unit data in unitStates and per-type data in unitTypes. Each tick first counts down every
 * slot cooldown and the global timer, then acts on the current state: 0 scans for the target, 9
 * picks a slot, 6 waits, 1 moves and decides again, and 3 starts the chosen action. States 5 and 8
 * do nothing in updateSprite; checkReleaseTrigger, called separately, moves them to 9 once the map
 * animation matches. Movement goes to GameData.map as a state byte plus an aux byte; aux 2 is
 * written when the target has the lower X, and 3 otherwise.
 */
package com.se.game;

// 精灵AI控制器 通过状态机控制精灵的行动
public final class SimpleAiController extends ResourceRegistry
{
	/**
	 * All sprites share this one value; playSkill stores in it the action byte of the slot it has
	 * just started.
	 */
	static int lastActionId;
	// 更新精灵ai技能cool 并执行当前状态
	public static void updateSprite( int aControllerID, int aListIndex, int tTarControllerId, int tTarListIndex
			 ) {
			
		// Units with no state object are skipped, so their cooldowns and timers do not run.
		if(  unitStates[aControllerID][aListIndex] == null ) 		
			return;
		// Only the first actionCount cooldowns tick down; each stops at 0.
		for(int k = 0; k < unitTypes[ unitStates[aControllerID][aListIndex].typeId ].actionCount; k++) 
		{
			if( unitStates[aControllerID][aListIndex].cooldowns[k] > 0 )
				(unitStates[aControllerID][aListIndex].cooldowns[k])--;
		}
		if( unitStates[aControllerID][aListIndex].timer > 0 )
			(unitStates[aControllerID][aListIndex].timer)--;
		
		
		// Any state not listed here, such as 5 or 8, does only the countdowns this tick.
		if( unitStates[aControllerID][aListIndex].state == 0 ) 
		{
			idleScan(aControllerID, aListIndex, tTarControllerId, tTarListIndex);
		} 
		else 
		if(unitStates[aControllerID][aListIndex].state == 9) 
		{
			handleReady( aControllerID, aListIndex, tTarControllerId, tTarListIndex );
		} else 
		if( unitStates[aControllerID][aListIndex].state == 6) 
		{	
			finishIfReady(aControllerID, aListIndex);
		} else
		if( unitStates[aControllerID][aListIndex].state == 1) 
		{
			stepMotion(aControllerID, aListIndex, tTarControllerId, tTarListIndex);
		} else	
		if( unitStates[aControllerID][aListIndex].state == 3) 
		{
			playSkill(aControllerID, aListIndex);
		}
	}
	/**
	 * State 5 goes to 9 only on the pre-attack state. State 8 returns straight to 9 once the
	 * animation equals the action of the sprite's own slot or is 0.
	 */
	public static void checkReleaseTrigger( int aControllerID, int aListIndex )
	{
		int tObjID = GameData.map.getTypeId(aControllerID, aListIndex);
	
		if( unitStates[aControllerID][aListIndex].state == 5 )
		{	
			if( GameData.map.getState(aControllerID, aListIndex) == unitTypes[ tObjID].readyAction )
				unitStates[aControllerID][aListIndex].state = 9;
		} else if( unitStates[aControllerID][aListIndex].state == 8 ) {
			// actionSlot is the slot playSkill started, so state 8 ends once that action is
			// showing or the animation has dropped back to 0.
			if( GameData.map.getState(aControllerID, aListIndex) == unitTypes[ tObjID].actions[ unitStates[aControllerID][aListIndex].actionSlot ].action ||
					GameData.map.getState(aControllerID, aListIndex) == 0)
				unitStates[aControllerID][aListIndex].state =9;
		} 
	}
	
	/**
	 * Starts the slot tryPickAnimation chose, so actionSlot must be a valid slot. It restarts the
	 * global cool and that slot's cool, plays the slot's action and parks in state 8 until
	 * checkReleaseTrigger releases it.
	 */
	private static void playSkill( int aControllerID, int aListIndex ) 
	{
		int tObjID = GameData.map.getTypeId(aControllerID, aListIndex);
		int aiId = unitStates[aControllerID][aListIndex].actionSlot;//当前选中的ai序号
		// tryPickAnimation refuses every slot while timer is above 0, so rechargeTime sets the gap
		// between actions.
		unitStates[aControllerID][aListIndex].timer = unitTypes[ tObjID].rechargeTime;// 设置Sprite的公共cool
		unitStates[aControllerID][aListIndex].cooldowns[aiId] = unitTypes[ tObjID].actions[aiId].cooldown;
		lastActionId = unitTypes[ tObjID].actions[aiId].action ;
		GameData.map.setStateKeepAux(aControllerID,aListIndex, (byte)lastActionId );
		unitStates[aControllerID][aListIndex].state = 8;//action  states
	}	
	/**
	 * Holds state 6 while isReadyToAct counts waitTimer down, then returns to 9 to try picking
	 * again.
	 */
	private static void finishIfReady( int aControllerID, int aListIndex )
	{
		if( isReadyToAct(aControllerID, aListIndex) )
			unitStates[aControllerID][aListIndex].state = 9;
	}

	private static void handleReady( int aControllerID, int aListIndex, int tTarControllerId, int tTarListIndex ) {
				
			// On success the sprite goes to attack (3) or chase (1). On failure, when the global
			// cool is running or no slot is free, it goes to 6 and may draw a new wander move,
			// which also refills waitTimer.
			if( tryPickAnimation(aControllerID, aListIndex) ) {
				unitStates[aControllerID][aListIndex].state = chooseNextState( aControllerID, aListIndex, tTarControllerId, tTarListIndex );
				} 	else 	{
					unitStates[aControllerID][aListIndex].state = 6; // 如果全局cool还没冷却好 则转为arm 武装状态
					randomizeAction( aControllerID, aListIndex, tTarControllerId, tTarListIndex);
				}	
	}
	
	
	
	/**
	 * Turns the sprite toward the target. If its X falls outside tSX..tSX+width, as
	 * MathUtil.inRange judges it, it sets map state 2 and keeps the facing just written. Example:
	 * SX 50, tSX 100 and width 40 give aux 3 and state 2.
	 */
	private static void approachTarget( int aControllerID, int aListIndex, int tTarControllerId, int tTarListIndex ) {
		int SX = GameData.map.getPositionX(aControllerID, aListIndex);
			
		int tSX = GameData.map.getPositionX(tTarControllerId, tTarListIndex);
		int tXRange = GameData.map.getWidth(tTarControllerId, tTarListIndex);
		
		
		if( SX > tSX )
			GameData.map.setAux(aControllerID, aListIndex, (byte) 2);
		else
			GameData.map.setAux(aControllerID, aListIndex, (byte)3 );
		
		if( !MathUtil.inRange(SX, tSX, tSX + tXRange ) ) {
				if( SX > tSX + tXRange ) {	
					GameData.map.setStateKeepAux(aControllerID, aListIndex, (byte)2);
				}
				else if( SX < tSX ) {
					GameData.map.setStateKeepAux(aControllerID, aListIndex, (byte)2);	
				}
		} 
	}
	
	//目标在X范围内且计时结束时发动攻击 否则追击目标
	private static int chooseNextState( int aControllerID, int aListIndex, int tTarControllerId, int tTarListIndex ) {

		int tObjID = GameData.map.getTypeId(aControllerID, aListIndex);
		
		// Attack needs waitTimer at exactly 0 and an X gap under 180. Example: sprite X 300 and
		// target X 200 give a gap of 100, so it attacks, faces aux 2 and draws a new waitTimer to
		// delay the next attack.
		if(  unitStates[aControllerID][aListIndex].waitTimer == 0 &&
				Math.abs(GameData.map.getPositionX(aControllerID, aListIndex) - 
						GameData.map.getPositionX(tTarControllerId, tTarListIndex) ) < 180) {
			// The byte cast wraps values above 127, so minWait..maxWait must fit in a byte.
			unitStates[aControllerID][aListIndex].waitTimer = (byte)MathUtil.randomBetween( unitTypes[ tObjID].minWait, unitTypes[ tObjID].maxWait );
			
			// 朝向目标
			if( GameData.map.getPositionX(aControllerID, aListIndex) > GameData.map.getPositionX(tTarControllerId, tTarListIndex) )
				GameData.map.setAux(aControllerID, aListIndex, (byte)2 );
			else
				GameData.map.setAux(aControllerID, aListIndex, (byte) 3 );
			return 3; // 攻击
		}
		return 1;
	}
	
		
	/**
	 * In state 1 the sprite moves toward the target every tick and decides again, so it switches
	 * to attack as soon as chooseNextState allows.
	 */
	private static void stepMotion( int aControllerID, int aListIndex, int tTarControllerId, int tTarListIndex )
	{
		approachTarget(aControllerID, aListIndex, tTarControllerId, tTarListIndex);
		unitStates[aControllerID][aListIndex].state = chooseNextState(aControllerID, aListIndex, tTarControllerId, tTarListIndex);
	}
	
	
	/**
	 * Returns false while the global cool runs or the chosen mode finds no free slot. Mode 1 takes
	 * slot 0 without checking its cool; any unlisted mode returns true and leaves actionSlot as it
	 * was.
	 */
	private static boolean tryPickAnimation( int aControllerID, int aListIndex ) 
	{
		int tObjID = GameData.map.getTypeId(aControllerID, aListIndex);
		
		if( unitStates[aControllerID][aListIndex].timer > 0 )
			return false;
		
		int rndIndex = 0;
		if( unitTypes[tObjID].pickMode == 1 )
			unitStates[aControllerID][aListIndex].actionSlot = 0;
		else
		if( unitTypes[tObjID].pickMode == 2 ) 
		{
			rndIndex = findNextFreeSlot(aControllerID, aListIndex);
			if( rndIndex == -1 )
				return false;
			unitStates[aControllerID][aListIndex].actionSlot = rndIndex;
		}
		else
		if( unitTypes[tObjID].pickMode == 3 ) 
		{	
			rndIndex = pickWeightedIndex(aControllerID, aListIndex);
			if( rndIndex == -1)
				return false;
			unitStates[aControllerID][aListIndex].actionSlot = rndIndex;
		}
		else 
			if( unitTypes[tObjID].pickMode == 4 ) 
			{				
				rndIndex = findFreeSlot(aControllerID, aListIndex);
				if( rndIndex == -1)
					return false;
				unitStates[aControllerID][aListIndex].actionSlot = rndIndex;
		}

		return true;
	}
	
	/**
	 * Returns -1 when every slot is cooling or actionCount is 0.
	 */
	private static int findFreeSlot( int aControllerID, int aListIndex ) 
	{
		int tObjID = GameData.map.getTypeId(aControllerID, aListIndex);
		for( int i = 0; i < unitTypes[tObjID].actionCount; i++) 
		{
			if( unitStates[aControllerID][aListIndex].cooldowns[i] <= 0 )
				return i;
		}		
		return -1;
	}
	
	// 按权重随机选择
	private static int pickWeightedIndex( int aControllerID, int aListIndex ) {
		// 计算动画权重
		int tObjID = GameData.map.getTypeId(aControllerID, aListIndex);
		// Cooldowns are not checked here. Example with weights 30, 50, 20: a first draw below 30
		// gives slot 0; if not, a fresh draw from 30 up that lands below 80 gives slot 1; anything
		// else falls through to slot 2.
		int rnd = MathUtil.randomBetween(0, 100);
		int levelWeight = 0;
		levelWeight += unitTypes[tObjID].actions[0].weight;
		for( int i = 1; i < unitTypes[tObjID].actionCount; i++ ) {
			if( rnd < levelWeight ) 
			{
				return i - 1;
			}
			// Each new draw starts at the running total, so the next test passes only when the
			// draw lands below the larger total.
			rnd = MathUtil.randomBetween(levelWeight, 100);
			levelWeight += unitTypes[tObjID].actions[i].weight;
		}
		
		return unitTypes[tObjID].actionCount - 1;
	}
	
	/**
	 * Wraps from the slot after actionSlot back round to actionSlot, which is tested last.
	 * actionSlot must lie in 0..actionCount-1 or the loop never ends.
	 */
	private static int findNextFreeSlot( int aControllerID, int aListIndex ) 
	{
		int tObjID = GameData.map.getTypeId(aControllerID, aListIndex);
		// Example: with 3 slots and actionSlot 1, slots are tried in the order 2, 0, 1.
		int rndIndex = unitStates[aControllerID][aListIndex].actionSlot	+ 1;
		while( true ) {
			if( rndIndex > unitTypes[tObjID].actionCount - 1)
				rndIndex = 0;
			if( rndIndex == unitStates[aControllerID][aListIndex].actionSlot) {
				if( unitStates[aControllerID][aListIndex].cooldowns[rndIndex] <= 0 )
					return rndIndex;
				else
					return -1;
			}	else
					if( unitStates[aControllerID][aListIndex].cooldowns[rndIndex] <= 0 )
						return rndIndex;
			rndIndex++;
		}
	}	
	
	// 空闲状态下检查目标是否进入攻击框
	private static void idleScan( int cid, int sid, int tTarControllerId, int tTarListIndex ) {
		
		int tObjID = GameData.map.getTypeId(cid, sid);
		// The attack box is offset from the sprite by hitX/hitY and is hitW by hitH in size; the
		// target's position point is tested against it.
		int mSX = GameData.map.getPositionX(cid, sid) + unitTypes[ tObjID ].hitX;
		int mSY = GameData.map.getPositionY(cid, sid) + unitTypes[ tObjID ].hitY;
		short mSXRange = unitTypes[ tObjID ].hitW ;
		short mSYRange = unitTypes[ tObjID ].hitH;
		
		int tSX = GameData.map.getPositionX(tTarControllerId, tTarListIndex);
		int tSY = GameData.map.getPositionY(tTarControllerId, tTarListIndex);

		// With wanderMode 1 a new wander pose is drawn each time the AI timer runs out.
		if( unitStates[cid][sid].wanderMode != 0 ) 
		{
			// 如果cool完了才可以进行动作
			if( unitStates[cid][sid].wanderMode == 1 ) 
			{
				// After a wander draw, randomizeAction refills waitTimer, so the sprite draws a
				// new move each time the timer runs out.
				if( isReadyToAct(cid, sid) ) {
					randomizeAction(cid, sid, tTarControllerId, tTarListIndex);
				}	
			}
		}
		

		// Types with no actions never leave state 0. Setting waitTimer to 0 here means the first
		// chooseNextState after release does not wait; state 5 holds until checkReleaseTrigger
		// sees the ready animation.
		if( unitTypes[GameData.map.getTypeId(cid, sid)].actionCount > 0 &&
		MathUtil.rectContains( tSX, tSY, mSX, mSY, mSXRange, mSYRange ) ) {
			
			unitStates[cid][sid].waitTimer = 0;
			unitStates[cid][sid].state = 5;	
			approachTarget(cid, sid, tTarControllerId, tTarListIndex);  
			
		}
	}
	
	private static void randomizeAction( int cid, int sid, int tTarControllerId, int tTarListIndex ) {
				int tObjID = GameData.map.getTypeId(cid, sid);
				byte tState = GameData.map.getState(cid, sid);
				int tSX = GameData.map.getPositionX(tTarControllerId, tTarListIndex);
				int mSX = GameData.map.getPositionX(cid, sid);
				
				// Only map states 0 and 2 are changed; for any other state waitTimer is also left
				// as it is.
				if( tState == 0 || tState == 2)
				{
					//随机转向
					int rnd = MathUtil.randomBetween(0, 4);
					if( rnd == 0 ) {
						if( tSX < mSX )
						{
							
							GameData.map.setStateAndAux(cid, sid, (byte)0, (byte) 2 );
						} else
						{						
							GameData.map.setStateAndAux(cid, sid, (byte)0, (byte) 3 );
						}
					} else {
						// Uses aux 2 when the sprite's X is above tSX - 60 and above 96, and aux 3
						// otherwise. Example: tSX 200 and mSX 150 give 140 < 150 and 150 > 96, so
						// aux 2.
						if( tSX - 60 < mSX && mSX > 96 )
						{
							GameData.map.setStateAndAux(cid, sid, (byte)2, (byte) 2 );}
							else
						GameData.map.setStateAndAux(cid, sid, (byte)2, (byte) 3 );
					}
					// isReadyToAct counts this new waitTimer down before the next wander draw.
					unitStates[cid][sid].waitTimer = (byte)MathUtil.randomBetween( unitTypes[ tObjID ].minWait, unitTypes[ tObjID ].maxWait );
					System.out.println("设置下次选择ai时间 mAiSprite[aControllerID][aListIndex].subState:" +
							unitStates[cid][sid].waitTimer + " mAiObj[tObjID].minWait:" + 
									unitTypes[ tObjID ].minWait + " mAiObj[tObjID].maxWait:" + unitTypes[ tObjID ].maxWait);
				}
	}
			
	// 计时结束则可以进入下一状态
	private static boolean isReadyToAct( int cid, int sid ) 
	{
		// Counts down by one on each false call, so a waitTimer of 2 gives false, false, then
		// true, and stays true until something refills it.
		if( unitStates[cid][sid].waitTimer <= 0 )
			return true; // 动作cool完毕 
		
		--unitStates[cid][sid].waitTimer;
	return false;
	}
}
