/*
 * Exercises field-play rules on the shipped data: each test starts after GameData.scene.load(2, 0)
 * with a hero spawned on layer 2 at (100, 287) and set as the player, then checks tile collision,
 * key rules, several enemy AI controllers and port scene changes.
 */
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
	/**
	 * Slot index the hero got from spawnSprite on layer 2.
	 */
	private int hero;

	@Before
	public void startScene() throws Exception
	{
		Device.init(null);
		GameData.loadGame();
		GameData.loadObjects();
		GameData.scene.load(2, 0);
		GameData.playerLayer = 2;
		// Type 0 in state 0 with aux 3; the returned slot serves both as the test's hero and as
		// GameData.playerSlot.
		GameData.playerSlot = (byte) (hero = GameData.map.spawnSprite(2, 100, 287, (short) 0, (byte) 0, (byte) 3, (byte) 0, (byte) 0, (byte) 0, (short) 0));
	}

	@Test
	public void wallsStopAndFloorLandsByTileFlags()
	{
		// The tile at (100, 290), just below the spawn's feet, matches mask 16 | 32, while y 200
		// fails mask 16.
		assertTrue(Collision.hasTileFlag(100, 290, 16 | 32));
		assertFalse(Collision.hasTileFlag(100, 200, 16));
		GameData.map.setX(2, hero, 30);
		GameData.map.setStep(2, hero, (byte) -10, (byte) 0);
		Collision.moveEntity(2, hero);
		// From x 30 the left edge starts at 22, 5 px right of 17, so the step of -10 is cut to -5.
		assertEquals(-5, GameData.map.getStepX(2, hero)); // left edge stops at 17, past the wall
		GameData.map.setStateKeepAux(2, hero, (byte) 2);
		GameData.map.setY(2, hero, 285);
		GameData.map.setStep(2, hero, (byte) 0, (byte) 6);
		// Feet at 285 are 2 px above 287, so the step of 6 shrinks to 2.
		Collision.moveEntity(2, hero);
		assertEquals(2, GameData.map.getStepY(2, hero)); // lands with its feet at 287
		assertEquals(0, GameData.map.getState(2, hero)); // and stands
	}

	@Test
	public void keyRulesWalkBothWaysAndAttackFromStandOnly()
	{
		// Key 2 starts a walk, state 1 with aux 2; key 17 then changes only the aux, to 3.
		GameData.applyKeyRule(GameData.ACTION_EVENT, 2, 2, hero);
		assertEquals(1, GameData.map.getState(2, hero));
		assertEquals(2, GameData.map.getAux(2, hero));
		GameData.applyKeyRule(GameData.ACTION_EVENT, 17, 2, hero); // '6' = right
		assertEquals(3, GameData.map.getAux(2, hero));
		GameData.applyKeyRule(GameData.ITEM_EVENT, 4, 2, hero); // a release is no attack
		assertEquals(1, GameData.map.getState(2, hero));
		// The same key 4 as an action event moves the walking hero to state 9.
		GameData.applyKeyRule(GameData.ACTION_EVENT, 4, 2, hero);
		assertEquals(9, GameData.map.getState(2, hero));
		GameData.map.setStateKeepAux(2, hero, (byte) 2); // falling: no rules
		GameData.applyKeyRule(GameData.ACTION_EVENT, 4, 2, hero);
		assertEquals(2, GameData.map.getState(2, hero));
	}

	@Test
	public void enemyNoticesApproachesThenAttacksInReach()
	{
		int foe = 0;
		// First layer-1 slot holding type 5; the scene must contain one.
		while (GameData.map.getTypeId(1, foe) != 5)
		{
			foe++;
		}
		int foeX = GameData.map.getPositionX(1, foe);
		// 60 px left of the foe: close enough to be noticed but out of reach.
		GameData.map.setX(2, hero, foeX - 60);
		SpriteAi.update(1, foe, 2, hero);
		assertEquals(5, ResourceRegistry.unitStates[1][foe].state); // noticed
		assertEquals(2, GameData.map.getAux(1, foe)); // faces the hero
		SpriteAi.triggerAlert(1, foe);
		SpriteAi.update(1, foe, 2, hero);
		assertEquals(1, ResourceRegistry.unitStates[1][foe].state); // out of reach: pursue
		assertEquals(1, GameData.map.getState(1, foe)); // walking
		GameData.map.setX(2, hero, foeX - 20);
		SpriteAi.update(1, foe, 2, hero);
		SpriteAi.update(1, foe, 2, hero);
		assertEquals(2, GameData.map.getState(1, foe)); // the attack
	}

	@Test
	public void portsAreFoundByTileAndLoadTheLinkedSceneAtItsSpawn() throws Exception
	{
		assertEquals(-1, GameData.scene.findRecordIndex(44 * 16, 287));
		// Column 45 at 16 px per tile starts at x 720 and holds port record 0; column 44 holds
		// none.
		assertEquals(0, GameData.scene.findRecordIndex(45 * 16, 287));
		GameData.scene.loadSceneByPort();
		assertEquals(15, GameData.scene.getSceneGroup());
		assertEquals(64, GameData.map.getPositionX(2, hero));
		assertEquals(287, GameData.map.getPositionY(2, hero));
		assertEquals(0, GameData.scene.findRecordIndex(16, 287)); // the way back
	}

	private static int foe(int n)
	{
		int slot = 0;
		// seen starts at -1, so the first type-5 slot makes it 0 and n = 0 returns that slot.
		for (int seen = -1; ; slot++)
		{
			if (GameData.map.getTypeId(1, slot) == 5 && ++seen == n)
			{
				return slot;
			}
		}
	}

	/** The foe type gets a second skill, action 1 with weight 0, and picks by weight (mode 3). */
	private static void secondSkill()
	{
		// Changes the type shared by every type-5 sprite, not one foe.
		UnitType type = ResourceRegistry.unitTypes[5];
		ActionSpec skill = new ActionSpec();
		skill.action = 1;
		type.actions = new ActionSpec[] { type.actions[0], skill };
		type.actionCount = 2;
		type.pickMode = 3;
		for (int i = 0; i < 4; i++)
		{
			// Cooldown arrays are resized to the two actions for the first four foes only, so
			// tests using this helper pick foes 0 to 3.
			ResourceRegistry.unitStates[1][foe(i)].cooldowns = new int[2];
		}
	}

	@Test
	public void weightedPickTakesTheFirstSlotAtFullWeight()
	{
		secondSkill(); // slot 0 weighs 100, slot 1 weighs 0
		int f = foe(0);
		GameData.map.setX(2, hero, GameData.map.getPositionX(1, f) - 60);
		String[] names = { "SpriteAi", "EntityBehavior", "SpriteAiController", "SpriteAi2", "UnitLogic", "SimpleAiController" };
		for (int k = 0; k < names.length; k++)
		{
			// Each controller starts from the same unit state 9, timer 0 and slot 1, so a slot of
			// 0 afterwards comes from its own pick.
			ResourceRegistry.unitStates[1][f].state = 9;
			ResourceRegistry.unitStates[1][f].timer = 0;
			ResourceRegistry.unitStates[1][f].actionSlot = 1;
			GameData.map.setStateKeepAux(1, f, (byte) 0);
			if (k == 0) SpriteAi.update(1, f, 2, hero);
			if (k == 1) EntityBehavior.updateEntity(1, f, 2, hero);
			if (k == 2) SpriteAiController.updateSprite(1, f, 2, hero);
			if (k == 3) SpriteAi2.update(1, f, 2, hero);
			if (k == 4) UnitLogic.update(1, f, 2, hero);
			if (k == 5) SimpleAiController.updateSprite(1, f, 2, hero);
			assertEquals(names[k], 0, ResourceRegistry.unitStates[1][f].actionSlot);
		}
	}

	@Test
	public void eachSpriteIsReleasedByItsOwnSkill()
	{
		secondSkill();
		int a = foe(0), b = foe(1);
		String[] names = { "SpriteAiController", "UnitLogic", "SimpleAiController" };
		int[] released = { 6, 6, 9 };
		for (int k = 0; k < names.length; k++)
		{
			ResourceRegistry.unitStates[1][a].state = 3;
			ResourceRegistry.unitStates[1][a].actionSlot = 0; // action 2
			ResourceRegistry.unitStates[1][b].state = 3;
			ResourceRegistry.unitStates[1][b].actionSlot = 1; // action 1
			// Updates a, then b, then stops: s becomes b after the first pass and the break
			// follows b's update.
			for (int s = a; ; s = b)
			{
				if (k == 0) SpriteAiController.updateSprite(1, s, 2, hero);
				if (k == 1) UnitLogic.update(1, s, 2, hero);
				if (k == 2) SimpleAiController.updateSprite(1, s, 2, hero);
				if (s == b) break;
			}
			assertEquals(2, GameData.map.getState(1, a));
			if (k == 0) SpriteAiController.checkReleaseTrigger(1, a);
			if (k == 1) UnitLogic.refreshState(1, a);
			if (k == 2) SimpleAiController.checkReleaseTrigger(1, a);
			// The release check sets a's unit state to 6 for the first two controllers and to 9
			// for SimpleAiController.
			assertEquals(names[k], released[k], ResourceRegistry.unitStates[1][a].state);
		}
	}

	@Test
	public void wanderingFoeKeepsWalkingAwayFromTheWallBehindIt()
	{
		int f = foe(0);
		GameData.map.setX(2, hero, 600);
		String[] names = { "UnitLogic", "SpriteAiController", "SpriteAi" };
		for (int k = 0; k < names.length; k++)
		{
			// Every pass resets position, walk, step and unit timers, so each controller starts
			// from the same wandering foe.
			GameData.map.setPosition(1, f, 18, 287); // left edge 10, in the wall's column
			GameData.map.setStateAndAux(1, f, (byte) 1, (byte) 3); // walking toward larger x
			GameData.map.setStep(1, f, (byte) 2, (byte) 0);
			ResourceRegistry.unitStates[1][f].state = 0;
			ResourceRegistry.unitStates[1][f].waitTimer = 10;
			if (k == 0) UnitLogic.update(1, f, 2, hero);
			if (k == 1) SpriteAiController.updateSprite(1, f, 2, hero);
			if (k == 2) SpriteAi.update(1, f, 2, hero);
			// Aux still 3: the foe keeps heading toward larger x rather than turning back into the
			// wall.
			assertEquals(names[k], 3, GameData.map.getAux(1, f));
		}
	}
}
