package com.se.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.se.base.Device;

/** The rules field play rests on, run on the shipped world data without a running game. */
public class WorldRulesTest
{
	private int hero;

	@Before
	public void startScene() throws Exception
	{
		Device.init(null);
		GameData.loadGame();
		GameData.loadObjects();
		GameData.ui.load(2, 0);
		GameData.stateA = 2;
		GameData.stateB = (byte) (hero = GameData.map.addTile(2, 100, 287, (short) 0, (byte) 0, (byte) 3, (byte) 0, (byte) 0, (byte) 0, (short) 0));
	}

	@Test
	public void wallsStopAndFloorLandsByTileFlags()
	{
		assertTrue(Collision.hasTileFlag(100, 290, 16 | 32));
		assertFalse(Collision.hasTileFlag(100, 200, 16));
		GameData.map.setX(2, hero, 30);
		GameData.map.setOffset(2, hero, (byte) -10, (byte) 0);
		Collision.moveEntity(2, hero);
		assertEquals(-5, GameData.map.getOffsetA(2, hero)); // left edge stops at 17, past the wall
		GameData.map.setStateKeepAux(2, hero, (byte) 2);
		GameData.map.setY(2, hero, 285);
		GameData.map.setOffset(2, hero, (byte) 0, (byte) 6);
		Collision.moveEntity(2, hero);
		assertEquals(2, GameData.map.getOffsetB(2, hero)); // lands with its feet at 287
		assertEquals(0, GameData.map.getState(2, hero)); // and stands
	}

	@Test
	public void keyRulesWalkBothWaysAndAttackFromStandOnly()
	{
		GameData.applyTileRule(GameData.ACTION_EVENT, 2, 2, hero);
		assertEquals(1, GameData.map.getState(2, hero));
		assertEquals(2, GameData.map.getAux(2, hero));
		GameData.applyTileRule(GameData.ACTION_EVENT, 17, 2, hero); // '6' = right
		assertEquals(3, GameData.map.getAux(2, hero));
		GameData.applyTileRule(GameData.ITEM_EVENT, 4, 2, hero); // a release is no attack
		assertEquals(1, GameData.map.getState(2, hero));
		GameData.applyTileRule(GameData.ACTION_EVENT, 4, 2, hero);
		assertEquals(9, GameData.map.getState(2, hero));
		GameData.map.setStateKeepAux(2, hero, (byte) 2); // falling: no rules
		GameData.applyTileRule(GameData.ACTION_EVENT, 4, 2, hero);
		assertEquals(2, GameData.map.getState(2, hero));
	}

	@Test
	public void enemyNoticesApproachesThenAttacksInReach()
	{
		int foe = 0;
		while (GameData.map.decodeHeader(1, foe) != 5)
		{
			foe++;
		}
		int foeX = GameData.map.getPositionX(1, foe);
		GameData.map.setX(2, hero, foeX - 60);
		SpriteAi.update(1, foe, 2, hero);
		assertEquals(5, ResourceRegistry.tileRows[1][foe].state); // noticed
		assertEquals(2, GameData.map.getAux(1, foe)); // faces the hero
		SpriteAi.triggerAlert(1, foe);
		SpriteAi.update(1, foe, 2, hero);
		assertEquals(1, ResourceRegistry.tileRows[1][foe].state); // out of reach: pursue
		assertEquals(1, GameData.map.getState(1, foe)); // walking
		GameData.map.setX(2, hero, foeX - 20);
		SpriteAi.update(1, foe, 2, hero);
		SpriteAi.update(1, foe, 2, hero);
		assertEquals(2, GameData.map.getState(1, foe)); // the attack
	}

	@Test
	public void portsAreFoundByTileAndLoadTheLinkedSceneAtItsSpawn() throws Exception
	{
		assertEquals(-1, GameData.ui.findRecordIndex(44 * 16, 287));
		assertEquals(0, GameData.ui.findRecordIndex(45 * 16, 287));
		GameData.ui.loadSceneByPort();
		assertEquals(15, GameData.ui.getSceneGroup());
		assertEquals(64, GameData.map.getPositionX(2, hero));
		assertEquals(287, GameData.map.getPositionY(2, hero));
		assertEquals(0, GameData.ui.findRecordIndex(16, 287)); // the way back
	}
}
