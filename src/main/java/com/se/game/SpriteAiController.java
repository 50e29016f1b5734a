package com.se.game;

// 精灵AI控制器 通过状态机控制精灵的行动
public final class SpriteAiController extends ResourceRegistry 
{
	/**
	 * One value shared by every sprite this class drives: playSkill writes it, so it holds the
	 * action most recently started by any sprite.
	 */
	static int lastActionId;
	// 控制state的转移 控制行动
	public static void updateSprite(int aControllerID, int aListIndex, int tTarControllerId, int tTarListIndex) {
		// A null row means the sprite has no AI data, so nothing happens, not even cooling down.
		if( unitStates[aControllerID][aListIndex] == null) 
			return;
		
		// 更新对象中各个AI的cool时间 (- 1)
		for(int k = 0; k < unitTypes[ unitStates[aControllerID][aListIndex].typeId ].actionCount; k++) {
			// Cools drop before the state handler runs, so a slot cool of 3 set by playSkill lets
			// that slot be picked again on the third later update. Values stop at 0.
			if( unitStates[aControllerID][aListIndex].cooldowns[k] > 0 )
				(unitStates[aControllerID][aListIndex].cooldowns[k])--;
		}
		
		// 全局cool也 - 1
		if( unitStates[aControllerID][aListIndex].timer > 0 )
			(unitStates[aControllerID][aListIndex].timer)--;
		
		// 根据当前状态执行对应的行动
		if( unitStates[aControllerID][aListIndex].state == 0 ) 
		{
			// Exactly one handler runs per update. States 5 and 8 have no handler here; only
			// checkReleaseTrigger moves them on.
			idleScan(aControllerID, aListIndex, tTarControllerId, tTarListIndex);
		} 
		else 
		if(unitStates[aControllerID][aListIndex].state == 9) 
		{
			attackTarget(aControllerID, aListIndex, tTarControllerId, tTarListIndex);
		} else 
		if( unitStates[aControllerID][aListIndex].state == 6) 
		{
			armIfReady(aControllerID, aListIndex);
		} else 
		if( unitStates[aControllerID][aListIndex].state == 7) 
		{
			stepMotion(aControllerID, aListIndex, tTarControllerId, tTarListIndex);
		} else 
		if( unitStates[aControllerID][aListIndex].state == 1) 
		{
			followTarget(aControllerID, aListIndex, tTarControllerId, tTarListIndex);
		} else 
		if( unitStates[aControllerID][aListIndex].state == 2 ) 
		{
			retreat(aControllerID, aListIndex, tTarControllerId, tTarListIndex);
		} else 
		if( unitStates[aControllerID][aListIndex].state == 4) 
		{
			alignToTarget(aControllerID, aListIndex);
		} else 
		if( unitStates[aControllerID][aListIndex].state == 3) 
		{
			playSkill(aControllerID, aListIndex);
		}
	}
	/**
	 * Moves the waiting states on once the animation reaches a given state. State 5 goes to 9 on
	 * the pre-attack state or on animation state 5 or 4. State 8 goes to 6 once the animation
	 * equals the action of the sprite's own slot (actionSlot).
	 */
	public static void checkReleaseTrigger( int aControllerID, int aListIndex )
	{
		int tObjID = GameData.map.getTypeId(aControllerID, aListIndex); // 取出对应的obj索引
		
		if( unitStates[aControllerID][aListIndex].state == 5 ) 
		{
			// 当前动画为预备攻击动画时
			if( GameData.map.getState(aControllerID, aListIndex) == unitTypes[ tObjID].readyAction ||
					GameData.map.getState(aControllerID, aListIndex) == 5 ||
					GameData.map.getState(aControllerID, aListIndex) == 4)
				unitStates[aControllerID][aListIndex].state = 9; // 则触发下一行动为 攻击行动
		} else if( unitStates[aControllerID][aListIndex].state == 8) {
			if( GameData.map.getState(aControllerID, aListIndex) == unitTypes[ tObjID].actions[ unitStates[aControllerID][aListIndex].actionSlot ].action )
				unitStates[aControllerID][aListIndex].state =6;
		}
	}
	
	/**
	 * Starts the slot chosen by tryPickAnimation, so actionSlot must already be a valid slot. The
	 * global cool and the slot's own cool restart, the slot's action plays, and the sprite waits
	 * in state 8.
	 */
	private static void playSkill( int aControllerID, int aListIndex ) 
	{
		int tObjID = GameData.map.getTypeId(aControllerID, aListIndex);
		int aiId = unitStates[aControllerID][aListIndex].actionSlot;//当前选中的ai序号
		unitStates[aControllerID][aListIndex].timer = unitTypes[ tObjID].rechargeTime;// 设置Sprite的公共cool
		unitStates[aControllerID][aListIndex].cooldowns[aiId] = unitTypes[ tObjID].actions[aiId].cooldown;
		lastActionId = unitTypes[ tObjID].actions[aiId].action ;
		GameData.map.setStateKeepAux(aControllerID,aListIndex, (byte)lastActionId );
		unitStates[aControllerID][aListIndex].state = 8;//action  states
	}
	
	/**
	 * Walks into the zone mTargetSX..mTargetSX+mTargetXRange, fixing X before Y. With mTargetSX
	 * 100 and range 40, SX 150 walks with dir 2 and SX 90 with dir 3. Only when both axes are
	 * inside does the state return to 0.
	 */
	private static void alignToTarget(int aControllerID, int aListIndex) 
	{
		int SX  = GameData.map.getPositionX(aControllerID, aListIndex);
		int SY = GameData.map.getPositionY(aControllerID, aListIndex );
		// 需要对齐的目标区域
		int mTargetSX = unitStates[aControllerID][aListIndex].boxX, mTargetSY = unitStates[aControllerID][aListIndex].boxY;
		int mTargetXRange = unitStates[aControllerID][aListIndex].boxW, mTargetYRange = unitStates[aControllerID][aListIndex].boxH;
		
		if( !MathUtil.inRange(SX, mTargetSX, mTargetSX + mTargetXRange) ) 	{
			
			if( SX > mTargetSX + mTargetXRange ) 
			{
				GameData.map.setStateAndAux(aControllerID, aListIndex, (byte)1, (byte) 2 );				
			} 
			else 
			if( SX < mTargetSX ) 
			{
				GameData.map.setStateAndAux(aControllerID, aListIndex, (byte)1, (byte) 3 );
			}
		} 
		else 
		if( !MathUtil.inRange(SY, mTargetSY, mTargetSY + mTargetYRange) ) 
		{
			if( SY > mTargetSY + mTargetYRange ) 
			{
				// While moving on Y, the facing swaps between 2 and 3 on every call.
				if( GameData.map.getAux( aControllerID, aListIndex) == 3 )
					GameData.map.setStateAndAux(aControllerID, aListIndex, (byte)4, (byte) 2 );
				else
					GameData.map.setStateAndAux(aControllerID, aListIndex, (byte)4, (byte) 3 );		
			} 
			else 
			if( SY < mTargetSY ) 
			{
				if( GameData.map.getAux(aControllerID, aListIndex) == 3 )
					GameData.map.setStateAndAux(aControllerID, aListIndex, (byte)5, (byte) 2 );
				else
					GameData.map.setStateAndAux(aControllerID, aListIndex, (byte)5, (byte) 3 );
			}
		} else { // 对齐完毕
				unitStates[aControllerID][aListIndex].state = 0;
		}		
	}
	/**
	 * State 6 holds until the AI timer runs out; isReadyToAct counts the timer down and steers
	 * meanwhile.
	 */
	private static void armIfReady( int aControllerID, int aListIndex )
	{
		if( isReadyToAct(aControllerID, aListIndex) ) {
			unitStates[aControllerID][aListIndex].state = 9;
		}
	}
	/**
	 * The attack box is the sprite position plus hitX/hitY, sized hitW by hitH, and it
	 * is tested against the target position.
	 */
	private static void attackTarget( int aControllerID, int aListIndex, int tTarControllerId, int tTarListIndex ) {
	
		int tObjID = GameData.map.getTypeId(aControllerID, aListIndex); //  攻击框
		int mSX = GameData.map.getPositionX(aControllerID, aListIndex) + unitTypes[tObjID].hitX; // 精灵的坐标加上obj攻击框X
		int mSY = GameData.map.getPositionY(aControllerID, aListIndex) + unitTypes[tObjID].hitY;
		short mSXRange = unitTypes[tObjID].hitW ;
		short mSYRange = unitTypes[tObjID].hitH;
		
		if( MathUtil.rectContains( GameData.map.getPositionX(tTarControllerId, tTarListIndex), GameData.map.getPositionY(tTarControllerId, tTarListIndex),
							mSX, mSY, mSXRange, mSYRange)) {
			if( tryPickAnimation(aControllerID, aListIndex) ) {
				// 目标在攻击框内 选择去追击或者要发动新的一轮攻击
				unitStates[aControllerID][aListIndex].state = chooseNextState( aControllerID, aListIndex, tTarControllerId, tTarListIndex );
			} else {
				// No slot could be picked. The timer == 15 test lets randomizeAction run on at
				// most one tick of each global countdown.
				unitStates[aControllerID][aListIndex].state = 6; // 如果全局cool还没冷却好 则转为arm 武装状态
				if( unitStates[aControllerID][aListIndex].timer == 15 )
					randomizeAction(aControllerID, aListIndex);
			}
		} else
			unitStates[aControllerID][aListIndex].state =  4; // 目标不在攻击范围内 转为对齐状态
	}
	
	/**
	 * Faces the target first: dir 2 when the sprite has the larger X, otherwise 3. With tSX 200
	 * and tXRange 30, any SX from 170 to 230 needs no walking.
	 */
	private static void approachTarget( int aControllerID, int aListIndex, int tTarControllerId, int tTarListIndex ) {

		int SX  = GameData.map.getPositionX(aControllerID, aListIndex);
		int SY = GameData.map.getPositionY(aControllerID, aListIndex);
		
		int tSX = GameData.map.getPositionX(tTarControllerId, tTarListIndex);
		int tXRange = GameData.map.getWidth(tTarControllerId, tTarListIndex);
		
		int tSY = GameData.map.getPositionY(tTarControllerId, tTarListIndex);
		int tYRange = GameData.map.getHeight(tTarControllerId, tTarListIndex);
		
		if( SX > tSX )
			GameData.map.setAux(aControllerID, aListIndex, (byte) 2);
		else
			GameData.map.setAux(aControllerID, aListIndex, (byte)3 );
		
		if( !MathUtil.inRange(SX, tSX - tXRange, tSX + tXRange ) ) {
			GameData.map.setStateKeepAux(aControllerID, aListIndex, (byte)1 );
			// Returning here leaves Y alone until X is inside its window.
			return;
		}
		
		// The Y window is tSY - tYRange..tSY, one-sided rather than centred like X.
		if( !MathUtil.inRange(SY, tSY - tYRange, tSY )) {
			if( SY > tSY )
				GameData.map.setStateKeepAux(aControllerID, aListIndex, (byte)4 );
			else
			if( SY < tSY - tYRange )
				GameData.map.setStateKeepAux(aControllerID, aListIndex, (byte)5);
		}
	}
	//目标在攻击选择范围内，就选择要发动重新攻击还是追击目标
	private static int chooseNextState( int aControllerID, int aListIndex, int tTarControllerId, int tTarListIndex ) {

		// 再次检查目标是否在范围内
		int tObjID = GameData.map.getTypeId(aControllerID, aListIndex); //  攻击框
		int mSX = GameData.map.getPositionX(aControllerID, aListIndex) + unitTypes[ tObjID].hitX; // 精灵的坐标加上obj攻击框X
		int mSY = GameData.map.getPositionY(aControllerID, aListIndex)+ unitTypes[ tObjID].hitY;
		short mSXRange = unitTypes[ tObjID].hitW ;
		short mSYRange = unitTypes[ tObjID].hitH;
		// 目标在攻击框内
		if( MathUtil.rectContains( GameData.map.getPositionX(tTarControllerId, tTarListIndex), GameData.map.getPositionY(tTarControllerId, tTarListIndex), mSX, mSY, mSXRange, mSYRange  )  ) {
			// Attack (3) needs all of these: waitTimer exactly 0, an X gap below the sprite's own X
			// range, and the target below the sprite (larger Y) by less than its Y range.
			// Otherwise it approaches and keeps following (1).
			if( unitStates[aControllerID][aListIndex].waitTimer == 0 && Math.abs( GameData.map.getPositionX(aControllerID, aListIndex) - GameData.map.getPositionX(tTarControllerId, tTarListIndex) ) < GameData.map.getWidth(aControllerID, aListIndex)
				&& GameData.map.getPositionY(tTarControllerId, tTarListIndex) - GameData.map.getPositionY(aControllerID, aListIndex) > 0 && GameData.map.getPositionY(tTarControllerId, tTarListIndex) - GameData.map.getPositionY(aControllerID, aListIndex) < GameData.map.getHeight(aControllerID, aListIndex)) {
				// minWait..maxWait must fit a byte, because the cast wraps anything above
				// 127.
				unitStates[aControllerID][aListIndex].waitTimer = (byte)MathUtil.randomBetween( unitTypes[ tObjID].minWait, unitTypes[ tObjID].maxWait );
				return 3; // 攻击
			}
			approachTarget(aControllerID, aListIndex, tTarControllerId, tTarListIndex);
			return 1;
		}
		return 4; // 目标不在攻击框内, 转为对齐
	}
		
	/**
	 * State 7 plays moveAction. It switches to 2 when the sprite's X leaves targetX..targetX+its
	 * own XRange. It also switches when the edge it faces is blocked (mRX2 for dir 3, mRX1 for dir
	 * 2) and tile flag 192 is not set at SY + 8.
	 */
	private static void stepMotion( int aControllerID, int aListIndex, int tTarControllerId, int tTarListIndex )
	{
		int tObjID = GameData.map.getTypeId(aControllerID, aListIndex);
		byte tRestDir = GameData.map.getAux( aControllerID, aListIndex);
		//攻击框
		int mRX1 = GameData.map.getLeft(aControllerID, aListIndex);
		int mRX2 = GameData.map.getRight(aControllerID, aListIndex);
		int mRY1 = GameData.map.getTop(aControllerID, aListIndex);
		int mRY2 = GameData.map.getBottom(aControllerID, aListIndex);
		int jx = GameData.map.getStepX(aControllerID, aListIndex);
		int SX = GameData.map.getPositionX(aControllerID, aListIndex);
		int SY = GameData.map.getPositionY(aControllerID, aListIndex);
		
		GameData.map.setStateKeepAux(aControllerID, aListIndex, unitTypes[ tObjID].moveAction);
		
		// 离开目标的X范围 或者前方被阻挡时 转为后撤
		if( !MathUtil.inRange(GameData.map.getPositionX(aControllerID, aListIndex),
					GameData.map.getPositionX(tTarControllerId, tTarListIndex), GameData.map.getPositionX(tTarControllerId, tTarListIndex) +
					GameData.map.getWidth(aControllerID, aListIndex))
				|| ( tRestDir == 3 && Collision.isBlockedAlongY(mRX2 + jx, mRY1, mRY2, 8, 8) && !Collision.hasTileFlag(SX, SY + 8, 192) )
				|| ( tRestDir == 2 && Collision.isBlockedAlongY(mRX1 + jx, mRY1, mRY2, 8, 4) && !Collision.hasTileFlag(SX, SY + 8, 192) ) )
				unitStates[aControllerID][aListIndex].state = 2;
	}
	
	/**
	 * Approaches, then chooseNextState returns 3, 1 or 4. When the result is 1, chooseNextState
	 * approaches a second time.
	 */
	private static void followTarget( int aControllerID, int aListIndex, int tTarControllerId, int tTarListIndex ) 
	{
		approachTarget(aControllerID, aListIndex, tTarControllerId, tTarListIndex);
		unitStates[aControllerID][aListIndex].state = chooseNextState(aControllerID, aListIndex, tTarControllerId, tTarListIndex);
	}
	
	/**
	 * Only re-approaches; state is not changed here.
	 */
	private static void retreat( int aControllerID, int aListIndex, int tTarControllerId, int tTarListIndex ) 
	{
		approachTarget(aControllerID, aListIndex, tTarControllerId, tTarListIndex);
	}
	
	/**
	 * Returns false while the global cool runs or the strategy finds no free slot. Type 1 always
	 * takes slot 0 without checking its cool. Any other unlisted type returns true with actionSlot
	 * unchanged.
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
	 * Returns the lowest slot whose cool has run out, or -1 when all are cooling or actionCount
	 * is 0.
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
		// Each miss re-rolls between the running total and 100 while the next slot's weight is
		// added. If no roll falls below the total, the last slot is taken.
		int rnd = MathUtil.randomBetween(0, 100);
		int levelWeight = 0;
		levelWeight += unitTypes[tObjID].actions[0].weight;
		for( int i = 1; i < unitTypes[tObjID].actionCount; i++ ) {
			if( rnd < levelWeight ) 
			{
				return i - 1;
			}
			rnd = MathUtil.randomBetween(levelWeight, 100);
			levelWeight += unitTypes[tObjID].actions[i].weight;
		}
		
		return unitTypes[tObjID].actionCount - 1;
	}
	
	/**
	 * Round robin from the slot after actionSlot, wrapping to 0 and testing actionSlot itself last.
	 * With 3 slots and actionSlot 1, the order is 2, 0, 1. The loop ends only on reaching
	 * actionSlot, so actionSlot must lie in 0..actionCount-1.
	 */
	private static int findNextFreeSlot( int aControllerID, int aListIndex ) 
	{
		int tObjID = GameData.map.getTypeId(aControllerID, aListIndex);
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
		int mSX = GameData.map.getPositionX(cid, sid) + unitTypes[ tObjID ].hitX;
		int mSY = GameData.map.getPositionY(cid, sid) + unitTypes[ tObjID ].hitY;
		short mSXRange = unitTypes[ tObjID ].hitW ;
		short mSYRange = unitTypes[ tObjID ].hitH;
		
		int tSX = GameData.map.getPositionX(tTarControllerId, tTarListIndex);
		int tSY = GameData.map.getPositionY(tTarControllerId, tTarListIndex);

		// With wanderMode 1 the sprite wanders while idle, drawing a new random move each time
		// the AI timer runs out.
		if( unitStates[cid][sid].wanderMode != 0 ) 
		{
			if( unitStates[cid][sid].wanderMode == 1 ) 
			{
				// cool完就可以动作了
				if( isReadyToAct(cid, sid) ) {
					randomizeAction(cid, sid);
				}	
			}
		}
		
		// This runs after wandering, so a target in the attack box overrides it. Timer 0 lets the
		// next chooseNextState attack at once, and state 5 waits for checkReleaseTrigger.
		if( unitTypes[GameData.map.getTypeId(cid, sid)].actionCount > 0 ) {
		if( MathUtil.rectContains( tSX, tSY, mSX, mSY, mSXRange, mSYRange ) ) {
			unitStates[cid][sid].waitTimer = 0;
			unitStates[cid][sid].state = 5;
			approachTarget(cid, sid, tTarControllerId, tTarListIndex);
		}
		}
	}
	
	/**
	 * Returns true once waitTimer is 0 or less, skipping all steering. Otherwise it steers this
	 * tick and counts the timer down by one, so a timer of 3 gives three false calls and then
	 * true.
	 */
	private static boolean isReadyToAct( int cid, int sid ) 
	{
		byte tRestDir = GameData.map.getAux( cid, sid);
		byte tAtID = GameData.map.getState(cid, sid);
		int sX = GameData.map.getPositionX(cid, sid);
		int sY = GameData.map.getPositionY( cid, sid);
		int jx = GameData.map.getStepX( cid, sid);
		int jy = GameData.map.getStepY( cid, sid);
		int mRX1 = GameData.map.getLeft(cid, sid);
		int mRX2 = GameData.map.getRight(cid, sid);
		int mRY1 = GameData.map.getTop(cid, sid);
		int mRY2 = GameData.map.getBottom(cid, sid);
		int mTargetSX = unitStates[cid][sid].boxX;
		int mTargetSY = unitStates[cid][sid].boxY;
		int mTargetXRange = unitStates[cid][sid].boxW;
		int mTargetYRange = unitStates[cid][sid].boxH;
		if( unitStates[cid][sid].waitTimer <= 0 ){
			return true;}
		
		// 移动方向上被阻挡时 反向移动
		if( (tAtID == 1 && tRestDir == 3 && Collision.isBlockedAlongY(mRX2 + jx, mRY1, mRY2, 8, 8) && !Collision.hasTileFlag(sX, sY + 8, 192) ) ||
			(tAtID == 1 && tRestDir == 2 && Collision.isBlockedAlongY(mRX1 + jx, mRY1, mRY2, 8, 4) && !Collision.hasTileFlag(sX, sY + 8, 192) )	 ||						
			(tAtID == 4 && Collision.isBlockedAlongX(mRY1 + jy, mRX1, mRX2, 8, 1) && !Collision.hasTileFlag(sX + 8, sY, 192) ) ||
			(tAtID == 5 && Collision.isBlockedAlongX(mRY2 + jy, mRX1, mRX2, 8, 2) && !Collision.hasTileFlag(sX + 8, sY, 192) )
			) {

			// When blocked, walking (1) turns around and states 4 and 5 swap. Tile flag 192 at the
			// probed point cancels the block.
			if( tAtID == 1 ) {
				if( tRestDir == 3 )
					GameData.map.setAux(cid, sid, (byte)2);
				else
				if( tRestDir == 2 )
					GameData.map.setAux(cid, sid,(byte) 3);
			} else
			if( tAtID == 4 )
				GameData.map.setStateKeepAux(cid, sid,(byte)5);
			else
			if( tAtID == 5 )
				GameData.map.setStateKeepAux(cid, sid,(byte) 4);
		} else
		if( !MathUtil.inRange(sX + jx, mTargetSX, mTargetSX + mTargetXRange) || !MathUtil.inRange(sY + jy, mTargetSY, mTargetSY + mTargetYRange) ) {
			// 将要离开目标区域时 调整移动方向
			if( jx > 0 && sX + jx > mTargetSX + mTargetXRange )
				GameData.map.setStateAndAux(cid, sid, (byte)1, (byte) 2 );
			else
			if( jx < 0 && sX + jx < mTargetSX )
				GameData.map.setStateAndAux(cid, sid, (byte)1, (byte) 3 );
			else
			if( jy > 0 && sY + jy > mTargetSY + mTargetYRange)
				GameData.map.setStateKeepAux(cid, sid,(byte) 4);
			else
			if( jy < 0 && sY + jy < mTargetSY )
				GameData.map.setStateKeepAux(cid, sid,(byte) 5);
		}
		
		--unitStates[cid][sid].waitTimer;
	
		return false;
	}
		
	/**
	 * Changes pose only from animation states 0, 5, 4 or 1. A first roll of 0 or 1 stands facing 2
	 * or 3. A roll of 2 to 4 draws again for walking or for states 5 or 4. Any unlisted roll keeps
	 * the pose but still redraws the timer.
	 */
	private static void randomizeAction( int cid, int sid ) {
		int tObjID = GameData.map.getTypeId(cid, sid);
		byte tState = GameData.map.getState(cid, sid);
		if( tState == 0 || tState == 5 || tState == 4 || tState == 1) { // 如果不在其他行为状态下则可以进行随机
			int rnd = MathUtil.randomBetween(0, 5);
			if( rnd == 0 || rnd == 1 ) {
				if( rnd == 0 )
					GameData.map.setStateAndAux(cid, sid, (byte)0, (byte) 2 );
				else
					GameData.map.setStateAndAux(cid, sid, (byte)0, (byte)3);
			} else  if( rnd == 2 || rnd == 3 || rnd == 4 ) {
				rnd = MathUtil.randomBetween(0, 4);
				if( rnd == 0 ) {
					GameData.map.setStateAndAux(cid, sid, (byte) 1, (byte) 2 );
				}	else
					if( rnd == 1 ) {
						GameData.map.setStateAndAux(cid, sid, (byte)1, (byte)3 );
					} else
						if( rnd == 2 ) {
							GameData.map.setStateAndAux(cid, sid, (byte)5, (byte)2 );
						}
							else
							if( rnd == 3 )
									GameData.map.setStateAndAux(cid, sid, (byte)4, (byte)3 );
			}
			
			unitStates[cid][sid].waitTimer = (byte)MathUtil.randomBetween( unitTypes[ tObjID ].minWait, unitTypes[tObjID].maxWait );
		}
	}
}
