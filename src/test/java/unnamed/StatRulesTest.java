/*
 * Loads the game data, scene 2 and the goods registry with no running game, then calls the stat
 * rules directly and checks the stats array, the bag and the map. Each test starts from a freshly
 * loaded hero with a new empty bag, which @Before sets up in that order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

import com.se.base.Device;
import com.se.game.GameData;
import com.se.game.SceneLoader;
import com.se.old.goods.GoodsRegistry;
import com.se.old.goods.ItemBag;

/** Exp, level-up and potion rules on the shipped goods, without a running game. */
public class StatRulesTest
{
	@Before
	public void newHero() throws Exception
	{
		Device.init(null);
		GameData.loadGame();
		GameData.loadObjects();
		GameData.scene.load(2, 0);
		GameScreen.currentStage = 1; // no level-up effect sprite
		GameController2.initScene();
		GoodsRegistry.load("/goods.bin", "/string/goods.str", false);
		GameScreen.bag = new ItemBag(100, 3);
	}

	@Test
	public void levelUpKeepsTheCarryAndRaisesStats()
	{
		// With 80 exp, the level-up leaves 16 exp carried over, so reaching level 2 used 64. The
		// new threshold, HP, energy, attack and critical are then fixed values.
		GameController2.stats[GameController2.expIndex] = 80;
		GameController2.levelUp();
		int[] s = GameController2.stats;
		assertEquals(2, s[GameController2.levelIndex]);
		assertEquals(16, s[GameController2.expIndex]);
		assertEquals(76, s[GameController2.nextExpIndex]); // 6*2*2 + 2 + 50
		assertEquals(340, s[GameController2.hpIndex]);
		assertEquals(170, s[GameController2.energyIndex]);
		assertEquals(25, s[GameController2.attackIndex]);
		assertEquals(16, s[GameController2.criticalIndex]); // even level
	}

	@Test
	public void potionsOnlyBelowTheThresholdsFirstSmallestWithItsCue()
	{
		GameScreen.bag.addItem(0, 1);
		GameScreen.bag.addItem(5, 1);
		GameController2.stats[GameController2.energyIndex] = 50;
		GameController2.stats[GameController2.hpIndex] = 100;
		// Energy 50 and HP 100 are exactly at the thresholds, so neither potion is used.
		GameController2.useConsumables();
		assertEquals(1, GameScreen.bag.totalOf(5)); // at the thresholds nothing is used
		assertEquals(1, GameScreen.bag.totalOf(0));
		// One below each threshold, one potion is used for each stat, and each adds 100 (49 to
		// 149, 99 to 199).
		GameController2.stats[GameController2.energyIndex] = 49;
		GameController2.stats[GameController2.hpIndex] = 99;
		GameController2.useConsumables();
		assertEquals(149, GameController2.stats[GameController2.energyIndex]);
		assertEquals(199, GameController2.stats[GameController2.hpIndex]);
		assertEquals(0, GameScreen.bag.totalOf(0) + GameScreen.bag.totalOf(5));
		assertEquals(0, ((FloatingText) GameScreen.cueLines.lastElement()).style); // cue line of item 0
		// HP at 10 stays at 10 because the bag has no potions left.
		GameController2.stats[GameController2.hpIndex] = 10;
		GameController2.useConsumables();
		assertEquals(10, GameController2.stats[GameController2.hpIndex]); // none left
	}

	@Test
	public void stage26LocksOpenOnceTheirTasksAreDone() throws Exception
	{
		// Finds the first layer-1 slot tagged 1, the chest, whose tag is then overwritten with
		// lock 21.
		int chest = 0;
		while (GameData.map.getSpriteTag(1, chest) != 1)
		{
			chest++;
		}
		((short[][]) Play.get(GameData.map, "spriteTags"))[1][chest] = 21; // lock 21
		// sceneGroup is private, so reflection sets it to 26 without loading that scene.
		Field group = SceneLoader.class.getDeclaredField("sceneGroup");
		group.setAccessible(true);
		group.setByte(GameData.scene, (byte) 26);
		// Marks task 20 done, the one lock 21 depends on here, then runs the private story-flag
		// pass that opens the lock to state 1.
		GameScreen.taskDone[20] = true;
		Method apply = GameScreen.class.getDeclaredMethod("applyStoryFlags");
		apply.setAccessible(true);
		apply.invoke(null);
		assertEquals(1, GameData.map.getState(1, chest));
	}
}
