package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import com.se.base.EmuRunner;
import com.se.game.GameData;
import com.se.game.TileMap;

/**
 * Field jobs J11-J15, J27 and J25 on one new game from the title, played in this order: walk in
 * the start scene, fight, skills, potions, the port to the group-15 scene, burst there, death.
 */
@RunWith(EmuRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest
{
	private static final int FLOOR = 287, KEY_0 = 48, KEY_7 = 55, KEY_9 = 57;
	private static boolean started;

	@Before
	public void inField() throws Exception
	{
		if (!started)
		{
			started = true;
			Play.newGame();
		}
		ready();
	}

	static int stat(int index) { return GameController2.stats[index]; }
	static int heroX() { return GameData.map.getPositionX(GameData.playerLayer, GameData.playerSlot); }
	static int heroY() { return GameData.map.getPositionY(GameData.playerLayer, GameData.playerSlot); }
	static int heroState() { return GameData.map.getState(GameData.playerLayer, GameData.playerSlot); }

	static void waitHero(String what, final int state) throws Exception
	{
		Play.waitFor(what, 20000, new Callable<Boolean>() {
			public Boolean call() { return heroState() == state; }
		});
	}

	/** Waits until the field takes keys: no wipe, script, event or panel, the hero standing. */
	static void ready() throws Exception
	{
		Play.waitFor("the field to take keys", 20000, new Callable<Boolean>() {
			public Boolean call()
			{
				return !GameCanvas.closeWipeActive && !GameCanvas.stripeWipeActive && !GameController2.inMenu
						&& !GameController2.inEvent && GameScreen.currentStage == 0 && heroState() == 0;
			}
		});
	}

	/** Presses a skill key, again if a stray hit kept the hero from taking it, until he is in that state. */
	static void skill(int key, int state) throws Exception
	{
		for (int i = 0; i < 5 && heroState() != state; i++)
		{
			ready();
			Play.press(key);
		}
		assertEquals(state, heroState());
	}

	/** Whether a hit spark was placed near x (its slot keeps the place after the spark is gone). */
	static boolean sparkAt(int x)
	{
		for (int i = 0; i < GameData.map.getLength(4); i++)
		{
			if (GameData.map.getTypeId(4, i) == 14 && Math.abs(GameData.map.getPositionX(4, i) - x) < 8)
			{
				return true;
			}
		}
		return false;
	}

	/** The first live object of a type on layer 1, or -1. */
	static int find(int layer, int type)
	{
		for (int i = 0; i < GameData.map.getLength(layer); i++)
		{
			if (!GameData.map.isEmpty(layer, i) && GameData.map.getTypeId(layer, i) == type)
			{
				return i;
			}
		}
		return -1;
	}

	/** Puts the hero on the floor at x, facing right, and waits until he stands there. */
	static void placeHero(int x) throws Exception
	{
		GameData.map.setX(GameData.playerLayer, GameData.playerSlot, x);
		GameData.map.setStateAndAux(GameData.playerLayer, GameData.playerSlot, (byte) 0, (byte) 3);
		ready();
	}

	@Test
	public void a_j11_newGameFallsLandsWalksStopsAtWallsCameraFollows() throws Exception
	{
		assertEquals(2, GameData.scene.getSceneGroup()); // fell from the spawn (y 191) onto the floor
		final int x = heroX();
		Play.holdUntil(Play.RIGHT, "a walk right with the camera", 20000, new Callable<Boolean>() {
			public Boolean call() { return heroX() > x + 40 && TileMap.getCameraX() > 0; }
		});
		waitHero("release to stop the walk", 0);
		Play.holdUntil(Play.LEFT, "the walk back", 20000, new Callable<Boolean>() {
			public Boolean call() { return heroX() < 30; }
		});
		Play.hold(Play.LEFT, 1000); // on into the wall
		assertEquals(FLOOR, heroY());
		assertTrue("stopped by the left wall: " + heroX(), heroX() >= 24 && heroX() < 30);
		Play.waitFor("the camera back at 0", 10000, new Callable<Boolean>() {
			public Boolean call() { return TileMap.getCameraX() == 0; }
		});
	}

	@Test
	public void b_j12_enemyApproachesAndHitsBackAttacksShowNumbersAndSparkKillLevelsUp() throws Exception
	{
		final int foe = find(1, 5), foeX = 400; // right of the town, whose talk prompts would take the fire key
		GameData.map.setX(1, foe, foeX); // back where it started, wherever it has walked
		placeHero(foeX - 70);
		Play.waitFor("the enemy to hit back", 20000, new Callable<Boolean>() {
			public Boolean call() { return stat(GameController2.hpIndex) < 300; }
		});
		assertTrue(GameData.map.getPositionX(1, foe) < foeX); // it came to the hero
		GameController2.stats[GameController2.expIndex] = 60;
		GameScreen.enemyStats[foe][1] = 70; // more than any one hit, so a hit leaves a spark
		boolean numbers = false;
		for (int i = 0; i < 40 && !GameData.map.isEmpty(1, foe); i++)
		{
			GameData.map.setX(1, foe, foeX - 30); // the fight stays put however it is pushed
			GameData.map.setX(GameData.playerLayer, GameData.playerSlot, foeX - 50);
			Play.press(Play.FIRE);
			numbers |= GameScreen.floatingTexts.size() > 0;
		}
		assertTrue("killed", GameData.map.isEmpty(1, foe));
		assertTrue(numbers && sparkAt(foeX - 30));
		assertEquals(2, stat(GameController2.levelIndex));
		assertEquals(6, stat(GameController2.expIndex)); // 60 + 10 - 64
		assertEquals(76, stat(GameController2.nextExpIndex));
		assertEquals(25, stat(GameController2.attackIndex));
		assertEquals(340, stat(GameController2.hpIndex));
	}

	@Test
	public void c_j13_sevenAndNineSummonAnAllyThatHitsForEnergy() throws Exception
	{
		final int foe = find(1, 5);
		GameData.map.setX(1, foe, 480);
		placeHero(400);
		int energy = stat(GameController2.energyIndex);
		final int hp = GameScreen.enemyStats[foe][1];
		skill(KEY_7, 16);
		assertEquals(energy - 20, stat(GameController2.energyIndex));
		Play.waitFor("the ally", 10000, new Callable<Boolean>() {
			public Boolean call() { return GameController2.allyId != -1 && GameData.map.getTypeId(3, GameController2.allyId) == 36; }
		});
		Play.waitFor("the ally's hit", 10000, new Callable<Boolean>() {
			public Boolean call() { return GameScreen.enemyStats[foe][1] < hp; }
		});
		skill(KEY_9, 17);
		assertEquals(energy - 70, stat(GameController2.energyIndex));
		waitHero("the great skill to end", 0);
	}

	@Test
	public void d_j14_potionsAreUsedBelowTheThresholdsAndNoneLeftSaysNotEnough() throws Exception
	{
		placeHero(40); // far from the enemies, whose hits would change hp
		GameController2.stats[GameController2.energyIndex] = 40;
		Play.waitFor("an energy potion", 10000, new Callable<Boolean>() {
			public Boolean call() { return GameScreen.bag.totalOf(4) == 9; }
		});
		assertEquals(90, stat(GameController2.energyIndex));
		GameController2.stats[GameController2.hpIndex] = 90;
		Play.waitFor("an hp potion", 10000, new Callable<Boolean>() {
			public Boolean call() { return GameScreen.bag.totalOf(0) == 9; }
		});
		assertEquals(190, stat(GameController2.hpIndex));
		GameScreen.bag.removeItem(4, 9);
		GameController2.stats[GameController2.energyIndex] = 10;
		GameScreen.cueLines.removeAllElements();
		ready();
		Play.press(KEY_7);
		assertEquals(10, stat(GameController2.energyIndex));
		assertEquals(10, ((FloatingText) GameScreen.cueLines.lastElement()).style); // cue 10: not enough
		GameController2.stats[GameController2.energyIndex] = 150;
	}

	@Test
	public void e_j15_thePortFadesAndLoadsTheLinkedSceneAtItsSpawnPoint() throws Exception
	{
		placeHero(700);
		Play.holdUntil(Play.RIGHT, "the port", 20000, new Callable<Boolean>() {
			public Boolean call() { return GameCanvas.closeWipeActive || GameData.scene.getSceneGroup() == 15; }
		});
		Play.waitFor("the group-15 scene and its script", 20000, new Callable<Boolean>() {
			public Boolean call() { return GameData.scene.getSceneGroup() == 15 && stat(GameController2.gaugePerHitIndex) == 2; } // Script_8: gauge per hit
		});
		ready();
		Play.waitFor("the hero on the floor", 10000, new Callable<Boolean>() {
			public Boolean call() { return heroY() == FLOOR; }
		});
		assertEquals(64, heroX());
		assertEquals(1, stat(GameController2.bagIndex)); // the burst skill
	}

	@Test
	public void f_j27_fullGaugeAndZeroStartBurstWhichDrains() throws Exception
	{
		GameController2.stats[GameController2.equipIndex] = 100;
		Play.press(KEY_0);
		Play.waitFor("burst", 10000, new Callable<Boolean>() {
			public Boolean call() { return heroState() == 15 && GameController2.inEvent; }
		});
		Play.waitFor("the gauge to drain", 20000, new Callable<Boolean>() {
			public Boolean call() { return heroState() == 0 && !GameController2.inEvent; }
		});
		assertTrue(stat(GameController2.equipIndex) < 50); // drained from full
	}

	@Test
	public void g_j25_hpZeroShowsGameOverAndBackReturnsToTitle() throws Exception
	{
		placeHero(GameData.map.getPositionX(1, find(1, 5)) - 60);
		GameScreen.bag.removeItem(0, GameScreen.bag.totalOf(0));
		GameController2.stats[GameController2.hpIndex] = 1;
		Play.waitFor("game over", 20000, new Callable<Boolean>() {
			public Boolean call() { return GameScreen.currentStage == 9; }
		});
		Play.press(Play.BACK);
		Play.waitFor("the title", 20000, new Callable<Boolean>() {
			public Boolean call() { return GameController.state == 2; }
		});
	}
}
