/*
 * Plays a single new game through the town's scripted jobs by pressing keys, and checks gold, bag,
 * stats, tasks and stage after each job. The tests share one game and one set of statics, so they
 * rely on running in name order: only the first one starts a game, and b records what h compares
 * after Continue. Renaming a test can move it and break later ones. Helpers find an object on map
 * layer 1 by type and tag, stand the hero on it and wait for its prompt. They then press fire into
 * each talk or popup box until a given condition holds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import com.se.base.EmuRunner;
import com.se.base.RecordStorage;
import com.se.game.GameData;
import com.se.game.TileMap;
import com.se.old.goods.ItemBag;
import com.se.old.task.TaskManager;

/**
 * Town jobs in the start scene, on one new game, in this order: talk (J16, which adds the
 * mission), save point (J20), tasks tab and hand-in (J19), crafting from its reward (J23), chest
 * (J17), quiz door (J18), shop (J21), drama and ending (J26), then Continue from the title
 * restores the save (J20).
 */
@RunWith(EmuRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptJobsTest
{
	/**
	 * KEY_0 is the key code of the character '0', pressed on the drama screen. HERB and BONE are
	 * the bag item indices that the reward and crafting checks count.
	 */
	private static final int KEY_0 = 48, HERB = 9, BONE = 11;
	private static boolean started;
	/**
	 * b fills these at the save point so that h can compare them after Continue reloads the save.
	 */
	private static int savedX, savedGold, savedPotions;
	private static int[] savedStats;

	@Before
	public void inField() throws Exception
	{
		if (!started)
		{
			started = true;
			Play.newGame();
		}
		// The wait passes either on the title (state 2, which the ending leaves the game on before
		// h) or once the field is idle. Idle means no wipe running, no menu or script, stage 0 and
		// the hero in state 0.
		Play.waitFor("the field (or the title) to take keys", 20000, new Callable<Boolean>() {
			public Boolean call()
			{
				return GameController.state == 2 || !GameCanvas.closeWipeActive && !GameCanvas.stripeWipeActive && !GameController2.inMenu
						&& GameScreen.currentStage == 0 && GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 0;
			}
		});
	}

	static GameScreen screen() throws Exception
	{
		// The controller is private to the canvas, so it is read reflectively.
		return ((GameController) Play.get(Play.canvas(), "controller")).gameScreen;
	}

	static ScriptCommands scene() throws Exception
	{
		return screen().scene;
	}

	static int heroX() { return GameData.map.getPositionX(GameData.playerLayer, GameData.playerSlot); }
	static int heroY() { return GameData.map.getPositionY(GameData.playerLayer, GameData.playerSlot); }

	/** Puts the hero on the floor at x, standing, facing right. */
	static void placeHero(int x) throws Exception
	{
		GameData.map.setX(GameData.playerLayer, GameData.playerSlot, x);
		GameData.map.setStateAndAux(GameData.playerLayer, GameData.playerSlot, (byte) 0, (byte) 3);
		// Gives the game loop time to act on the new position before the caller checks a prompt.
		Thread.sleep(300);
	}

	/** The text laid out in the shared text box (talk, drama, task text). */
	static String shown() throws Exception
	{
		return text((short[]) Play.get(GameController.textBox, "text"));
	}

	static String text(short[] codes)
	{
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < codes.length; i++)
		{
			// Each short holds one character code, so a plain cast rebuilds the string.
			b.append((char) codes[i]);
		}
		return b.toString();
	}

	/** Lets the field run: waits for a second of play time (15 frames). */
	static void settle() throws Exception
	{
		// Takes a snapshot of the counter, and the wait ends on the first change.
		final int second = GameScreen.secondCounter;
		Play.waitFor("a second of play", 10000, new Callable<Boolean>() {
			public Boolean call() { return GameScreen.secondCounter != second; }
		});
	}

	/** Waits for the prompt of the object the hero stands on (a flag its fire key reads). */
	static void prompt() throws Exception
	{
		Play.waitFor("the prompt", 10000, new Callable<Boolean>() {
			public Boolean call() { return GameScreen.nearSavePoint || GameScreen.nearShop || GameScreen.nearChest || GameScreen.nearNpc; }
		});
	}

	/** Puts the hero on the town object of this type and tag, and waits for its prompt. */
	static void goTo(int type, int tag) throws Exception
	{
		// Objects are searched on layer 1 only, and the first match by type and tag wins.
		for (int i = 0; i < GameData.map.getLength(1); i++)
		{
			if (!GameData.map.isEmpty(1, i) && GameData.map.getTypeId(1, i) == type && GameData.map.getSpriteTag(1, i) == tag)
			{
				placeHero(GameData.map.getPositionX(1, i));
				prompt();
				return;
			}
		}
		// Fails loudly when the scene has no such object, rather than waiting for a prompt that
		// never comes.
		throw new AssertionError("no object " + type + "/" + tag);
	}

	/** Presses fire (the talk key) into each box shown until the condition holds. */
	static void fireUntil(String what, final Callable<Boolean> condition) throws Exception
	{
		// Allows at most 30 presses, so a script stuck in a loop fails the test instead of hanging
		// it.
		for (int i = 0; i < 30; i++)
		{
			// a fire after the script has ended would start the talk again
			Play.waitFor(what, 10000, new Callable<Boolean>() {
				// A fire is pressed only after a talk or popup box is showing, so no press lands
				// on an ended script.
				public Boolean call() throws Exception { return condition.call() || scene().talkShown || scene().boxShown; }
			});
			// The condition is checked again because the wait may have ended on a box rather than
			// on the condition.
			if (condition.call())
			{
				return;
			}
			Play.press(Play.FIRE);
		}
		throw new AssertionError(what);
	}

	/**
	 * Play has resumed when the script's menu flag is cleared.
	 */
	static final Callable<Boolean> PLAY = new Callable<Boolean>() {
		public Boolean call() { return !GameController2.inMenu; }
	};

	static void waitTalk(final String line) throws Exception
	{
		Play.waitFor("talk: " + line, 10000, new Callable<Boolean>() {
			// Matches by prefix, because the laid-out text can hold more than the expected line.
			public Boolean call() throws Exception { return scene().talkShown && shown().startsWith(line); }
		});
	}

	@Test
	public void a_j16_fireOnTheNpcRunsItsTalkWithCameraNamePlateAndText() throws Exception
	{
		// Type 42 with tag 51 is the NPC this talk belongs to. Fire starts its script, which sets
		// inMenu at once.
		goTo(42, 51);
		Play.press(Play.FIRE);
		assertTrue(GameController2.inMenu);
		waitTalk("Hello, traveller!");
		assertEquals("Tom", text(scene().talkName));
		// The camera starts at x 0, and the pan is recognised further on once x passes 250 while a
		// talk is still shown.
		assertEquals(0, TileMap.getCameraX());
		fireUntil("the camera pan", new Callable<Boolean>() {
			public Boolean call() throws Exception { return TileMap.getCameraX() > 250 && scene().talkShown; }
		});
		waitTalk("There they are.");
		fireUntil("the hero's line", new Callable<Boolean>() {
			public Boolean call() throws Exception { return "Hero".equals(text(scene().talkName)) && scene().talkShown; }
		});
		fireUntil("the end of the talk", PLAY);
		assertEquals(1, TaskManager.getActiveCount()); // the talk added and took mission 0
		assertEquals(0, TaskManager.getMissionId(0));
		// Sets the hero standing again where it is, so that holding RIGHT can move it and show
		// play has resumed.
		placeHero(heroX());
		final int x = heroX();
		Play.holdUntil(Play.RIGHT, "play to resume: the hero walks again", 10000, new Callable<Boolean>() {
			public Boolean call() { return heroX() > x; }
		});
	}

	@Test
	public void b_j20_savePointSavesTheFourRecordsAndSaysSaved() throws Exception
	{
		goTo(41, 0);
		Play.press(Play.FIRE);
		// Fire on the save point switches the screen to stage 5, and OK then saves.
		assertEquals(5, GameScreen.currentStage);
		Play.press(Play.OK);
		Play.waitField(screen(), "savePage", 2, 10000); // "saved"
		assertEquals("Saved.", text(screen().heroStateText[39]));
		// Each of the four records must exist and be non-empty after the save.
		for (String record : new String[] { "XXG", "XXGLM", "bag0", "Tasks0" })
		{
			assertTrue(record, RecordStorage.readRecord(record).length > 0);
		}
		Play.press(Play.FIRE);
		assertEquals(0, GameScreen.currentStage);
		savedX = heroX();
		savedGold = ItemBag.gold;
		savedPotions = GameScreen.bag.totalOf(0);
		// The stats array is cloned, so the change below stays out of the snapshot.
		savedStats = (int[]) GameController2.stats.clone();
		GameController2.stats[GameController2.attackIndex] += 7; // unsaved from here on
	}

	@Test
	public void c_j19_theTasksTabShowsTheMissionAndTheElderGivesItsReward() throws Exception
	{
		placeHero(heroX());
		Play.press(Play.OK);
		// Three RIGHT presses move the menu from its first tab to tab 3, where the task text
		// shows.
		for (int i = 0; i < 3; i++)
		{
			Play.press(Play.RIGHT);
		}
		assertEquals(3, screen().tabIndex);
		Play.waitFor("the task text", 10000, new Callable<Boolean>() {
			public Boolean call() throws Exception { return shown().startsWith("The villager asked"); }
		});
		Play.press(Play.BACK);
		// Gold is read before the hand-in, so only the reward's 1000 is compared.
		int gold = ItemBag.gold;
		goTo(42, 52);
		Play.press(Play.FIRE);
		waitTalk("The villager asked you");
		fireUntil("the end of the talk", PLAY);
		assertEquals(gold + 1000, ItemBag.gold);
		assertEquals(0, TaskManager.getActiveCount());
		// The reward leaves 5 herbs and 3 bones, which is what the crafting test spends.
		assertEquals(5, GameScreen.bag.totalOf(HERB));
		assertEquals(3, GameScreen.bag.totalOf(BONE));
	}

	@Test
	public void ca_j23_theRewardCraftsACurseAndReplacingItAsksFirst() throws Exception
	{
		GameScreen screen = screen();
		// Max HP is read before crafting, so that each compound's +100 can be checked against it.
		int maxHp = GameController2.stats[GameController2.maxHpIndex];
		Play.press(Play.OK);
		Play.waitStage(2);
		Play.press(Play.LEFT);
		Play.press(Play.LEFT); // compound: recipe 0 needs 2 herbs
		assertEquals(4, screen.tabIndex);
		Play.press(Play.OK);
		// Recipe 0 takes 2 of the 5 herbs, leaving 3. It raises max HP by 100 and leaves the curse
		// stat at 0.
		assertTrue(screen.showingDone);
		assertEquals(0, GameController2.stats[GameController2.curseIndex]);
		assertEquals(maxHp + 100, GameController2.stats[GameController2.maxHpIndex]);
		Play.press(Play.OK);
		Play.press(Play.DOWN); // recipe 1: 3 herbs and a bone
		Play.press(Play.OK);
		assertTrue(screen.showingConfirm);
		Play.press(Play.BACK); // declined: nothing changes
		assertEquals(0, GameController2.stats[GameController2.curseIndex]);
		assertEquals(3, GameScreen.bag.totalOf(HERB));
		// The first OK repeats recipe 1 and the second accepts the replace prompt. That spends 3
		// herbs and 1 bone (3 to 0, 3 to 2), sets the curse to 1 and makes max HP +200 in total.
		Play.press(Play.OK);
		Play.press(Play.OK);
		assertEquals(1, GameController2.stats[GameController2.curseIndex]);
		assertEquals(maxHp + 200, GameController2.stats[GameController2.maxHpIndex]);
		assertEquals(0, GameScreen.bag.totalOf(HERB));
		assertEquals(2, GameScreen.bag.totalOf(BONE));
		Play.press(Play.OK);
		Play.press(Play.DOWN); // recipe 2: 4 herbs and 2 bones
		Play.press(Play.OK);
		// Recipe 2 wants 4 herbs and 2 bones, but 0 herbs are left, so a warning shows and the
		// bones stay at 2.
		assertTrue(screen.showingWarn);
		assertEquals(2, GameScreen.bag.totalOf(BONE));
		Play.press(Play.OK);
		Play.press(Play.BACK);
		assertEquals(0, GameScreen.currentStage);
	}

	@Test
	public void d_j17_theChestOpensOnceAndPopsUpGoldOrAnItem() throws Exception
	{
		int gold = ItemBag.gold;
		// Snapshots the totals of items 0 to 11, so any item the chest gives can be checked by its
		// index.
		int[] items = new int[12];
		for (int i = 0; i < 12; i++)
		{
			items[i] = GameScreen.bag.totalOf(i);
		}
		goTo(43, 1);
		Play.press(Play.FIRE);
		final ScriptCommands scene = scene();
		Play.waitFor("the popup", 10000, new Callable<Boolean>() {
			public Boolean call() { return scene.boxShown; }
		});
		// The chest picks gold when boxRoll is 30 or less, paying boxCount times 100; otherwise it
		// adds boxCount of boxItem to the bag.
		if (scene.boxRoll <= 30)
		{
			assertEquals(gold + scene.boxCount * 100, ItemBag.gold);
		}
		else
		{
			assertEquals(items[scene.boxItem] + scene.boxCount, GameScreen.bag.totalOf(scene.boxItem));
		}
		fireUntil("the end of the box", PLAY);
		assertTrue(GameScreen.taskDone[0]);
		// The hero steps 40 pixels off and back onto the opened chest. No chest prompt should come
		// back.
		placeHero(heroX() - 40);
		settle();
		placeHero(heroX() + 40); // back on the opened chest
		settle();
		assertFalse("no second prompt", GameScreen.nearChest);
	}

	@Test
	public void e_j18_theQuizDoorAsksAndTheAnswerRunsItsDoorEvent() throws Exception
	{
		int gold = ItemBag.gold;
		// Fire on the quiz door (type 42 is not involved; it is type 49 with tag 200) opens
		// question stage 7.
		goTo(49, 200);
		Play.press(Play.FIRE);
		assertEquals(7, GameScreen.currentStage);
		assertEquals("What is 2 + 3?", text(GameScreen.questionText[1]));
		Play.press(Play.DOWN);
		Play.press(Play.FIRE); // answer 1: DoorEvent_0_0
		waitTalk("Right answer!");
		fireUntil("the end of the talk", PLAY);
		// Only the right answer pays: gold is +500 after the first answer and still +500 after the
		// wrong one.
		assertEquals(gold + 500, ItemBag.gold);
		placeHero(heroX() - 40);
		settle(); // off the door, so it prompts again
		goTo(49, 200);
		Play.press(Play.FIRE);
		Play.press(Play.FIRE); // answer 0: DoorEvent_0_1
		waitTalk("Wrong answer.");
		fireUntil("the end of the talk", PLAY);
		assertEquals(gold + 500, ItemBag.gold);
	}

	@Test
	public void f_j21_shopBuysChecksGoldSellsAndBackLeaves() throws Exception
	{
		GameScreen screen = screen();
		// Fire on the shop object (type 11, tag 0) opens shop stage 6, and the next fire enters
		// buying.
		goTo(11, 0);
		Play.press(Play.FIRE);
		assertEquals(6, GameScreen.currentStage);
		int gold = ItemBag.gold, potions = GameScreen.bag.totalOf(0);
		Play.press(Play.FIRE);
		Play.press(Play.DOWN); // quantity 2 of the first item (50 each)
		Play.press(Play.FIRE);
		assertEquals(2, screen.buyMode); // bought
		// Two items at 50 each cost 100 gold and add 2 potions.
		assertEquals(gold - 100, ItemBag.gold);
		assertEquals(potions + 2, GameScreen.bag.totalOf(0));
		Play.press(Play.FIRE);
		// 40 gold is below one item's price of 50, so the next purchase must be refused with the
		// gold unchanged.
		ItemBag.gold = 40;
		Play.press(Play.FIRE);
		Play.press(Play.FIRE);
		assertEquals(3, screen.buyMode); // not enough gold
		assertEquals("Need more gold", text(GameScreen.shopText[5]));
		assertEquals(40, ItemBag.gold);
		Play.press(Play.FIRE);
		Play.press(Play.RIGHT); // sell: the bag's first slot (item 0, 25 each)
		Play.press(Play.FIRE);
		Play.press(Play.FIRE);
		Play.press(Play.FIRE);
		assertEquals(3, screen.sellMode); // sold
		// Selling one item 0 at 25 adds it to the 40 gold, giving 65, and leaves the potions at +2
		// −1 = +1 overall.
		assertEquals(65, ItemBag.gold);
		assertEquals(potions + 1, GameScreen.bag.totalOf(0));
		Play.press(Play.FIRE);
		Play.press(Play.BACK);
		assertEquals(0, GameScreen.currentStage);
	}

	@Test
	public void g_j26_theSageShowsTheDramaThenTheEndingWhichReturnsToTheTitle() throws Exception
	{
		goTo(42, 53);
		Play.press(Play.FIRE);
		waitTalk("Listen");
		fireUntil("the drama screen", new Callable<Boolean>() {
			public Boolean call() throws Exception { return GameScreen.currentStage == 4 && scene().dramaShown; }
		});
		assertEquals("0: go on", text(scene().dramaText[0]));
		// Presses '0' up to ten times while stage 4 lasts; the drama text names '0' as the key to
		// go on.
		for (int i = 0; i < 10 && GameScreen.currentStage == 4; i++)
		{
			Play.press(KEY_0);
		}
		Play.waitFor("the ending", 10000, new Callable<Boolean>() {
			public Boolean call() throws Exception { return GameScreen.currentStage == 10 && scene().dramaShown; }
		});
		assertTrue(shown().startsWith("The end."));
		// BACK on the ending (stage 10) leaves for the title, where GameController.state becomes
		// 2.
		Play.press(Play.BACK);
		Play.waitFor("the title", 20000, new Callable<Boolean>() {
			public Boolean call() { return GameController.state == 2; }
		});
	}

	@Test
	public void h_j20_continueRestoresStagePositionStatsGoldBagAndTasks() throws Exception
	{
		final GameState title = Play.title();
		Play.waitField(title, "state", 5, 20000);
		// RIGHT is pressed until the title selection reaches index 1, the entry that loads the
		// save.
		while (Play.num(title, "titleIndex") != 1)
		{
			Play.press(Play.RIGHT);
		}
		Play.press(Play.OK);
		Play.waitFor("the saved field", 30000, new Callable<Boolean>() {
			// Waits for field state 3 with the hero at y 287 before comparing anything against the
			// snapshot from b.
			public Boolean call() { return GameController.state == 3 && heroY() == 287; }
		});
		assertEquals(2, GameData.scene.getSceneGroup());
		assertEquals(savedX, heroX());
		// The +7 attack added after the save must be gone, so the whole stats array equals the
		// snapshot.
		assertTrue(Arrays.equals(savedStats, GameController2.stats));
		assertEquals(savedGold, ItemBag.gold);
		assertEquals(savedPotions, GameScreen.bag.totalOf(0));
		assertFalse(GameScreen.taskDone[0]); // the chest was opened after the save
		// The mission that was active when b saved is active again after Continue.
		assertEquals(1, TaskManager.getActiveCount());
		assertEquals(0, TaskManager.getMissionId(0));
	}
}
