/*
 * Drives the in-game menus by key presses through Play on one shared game. The static screen field
 * marks that the game has started and holds the GameScreen whose subState, tabIndex, tab and
 * warning flags the tests read. Tests run in name order, and each must end back at stage 0,
 * because the next test's first press expects the field.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import com.se.base.Device;
import com.se.base.EmuRunner;
import com.se.game.GameData;

/**
 * In-game menus J22-J24 on one new game, in this order: pause menu, status panel tabs, bag, town
 * map, and last the pause menu's quit to the title (the compound is crafted in ScriptJobsTest).
 */
@RunWith(EmuRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest
{
	/**
	 * 42 is the character code of '*', which opens the town map.
	 */
	private static final int STAR = 42;
	private static GameScreen screen;

	@Before
	public void inField() throws Exception
	{
		// Only the first test to run starts a game, and the later tests continue on it.
		if (screen == null)
		{
			Play.newGame();
			Play.waitFor("the field", 20000, new Callable<Boolean>() {
				public Boolean call() { return heroState() == 0 && !GameCanvas.stripeWipeActive && !GameCanvas.closeWipeActive; }
			});
			screen = ((GameController) Play.get(Play.canvas(), "controller")).gameScreen;
			Thread.sleep(500);
		}
	}

	static int heroState() { return GameData.map.getState(GameData.playerLayer, GameData.playerSlot); }
	static int stat(int index) { return GameController2.stats[index]; }

	@Test
	public void a_j22_backOpensPauseMenuMusicTogglesHelpPagesContinueCloses() throws Exception
	{
		Play.press(Play.BACK);
		// Stage 1 is the pause menu, and its cursor starts on continue, so one DOWN reaches music.
		Play.waitStage(1);
		Play.press(Play.DOWN); // entry 1: music
		Play.press(Play.OK);
		assertEquals(2, screen.subState);
		boolean music = GameState.musicOn;
		Play.press(Play.OK);
		assertEquals(!music, GameState.musicOn);
		// BACK leaves the music page with the cursor still on music, so one more DOWN reaches
		// help.
		Play.press(Play.BACK);
		Play.press(Play.DOWN); // entry 2: help
		Play.press(Play.OK);
		assertEquals(3, screen.subState);
		int page = GameController.textBox.getPageIndex();
		Play.press(Play.DOWN);
		assertEquals(page + 1, GameController.textBox.getPageIndex());
		Play.frame();
		Play.press(Play.BACK);
		Play.press(Play.UP);
		Play.press(Play.UP); // entry 0: continue
		Play.press(Play.OK);
		Play.waitStage(0);
	}

	@Test
	public void b_j23_okOpensStatusPanelWhoseSixTabsDrawAndSkillsUnlockByLevel() throws Exception
	{
		Play.press(Play.OK);
		Play.waitStage(2);
		// A frame is drawn before each move so that every tab is rendered at least once; five
		// RIGHT presses reach tab 5, the achievements.
		for (int tab = 1; tab <= 5; tab++)
		{
			Play.frame();
			Play.press(Play.RIGHT);
			assertEquals(tab, screen.tabIndex);
		}
		Play.frame(); // achievements
		assertTrue(GameScreen.itemList.entryCount() >= 3);
		Play.press(Play.LEFT);
		Play.press(Play.LEFT);
		Play.press(Play.LEFT);
		assertEquals(2, screen.tabIndex); // skills: slot 1's mark shows from level 3
		assertEquals(1, stat(GameController2.levelIndex));
		// This is the point 68, 60 inside a 176x220 area centred on the screen; on a 240x320
		// screen, x = (240 - 176) / 2 + 68 = 100 and y = (320 - 220) / 2 + 60 = 110.
		int x = (GameData.screenWidth - 176) / 2 + 68, y = (GameData.screenHeight - 220) / 2 + 60;
		assertFalse(Device.pixel(Play.frame(), x, y) == 0xFF404040);
		// Raising the level to 3 makes that pixel the grey of the mark, and the level is put back
		// to 1 afterwards.
		GameController2.stats[GameController2.levelIndex] = 3;
		assertEquals(0xFF404040, Device.pixel(Play.frame(), x, y));
		GameController2.stats[GameController2.levelIndex] = 1;
		Play.press(Play.BACK);
		Play.waitStage(0);
	}

	@Test
	public void c_bagPotionRestoresHpAndFullHpOrEnergyWarnsWithoutUsingOne() throws Exception
	{
		Play.press(Play.OK);
		Play.waitStage(2);
		Play.press(Play.RIGHT); // bag: small hp potion, then small energy potion
		Play.press(Play.OK);
		assertTrue(screen.showingWarn); // hp is full
		assertEquals(10, GameScreen.bag.totalOf(0));
		Play.press(Play.OK);
		// With hp 150 below the maximum, one potion leaves it 50 below, so this potion restores
		// 100 and its count drops from 10 to 9.
		GameController2.stats[GameController2.hpIndex] = stat(GameController2.maxHpIndex) - 150;
		Play.press(Play.OK);
		assertTrue(screen.showingDone);
		assertEquals(stat(GameController2.maxHpIndex) - 50, stat(GameController2.hpIndex));
		assertEquals(9, GameScreen.bag.totalOf(0));
		Play.press(Play.BACK);
		Play.press(Play.DOWN);
		// With energy full, using an energy potion (goods 4) only warns, and the count stays 10.
		GameController2.stats[GameController2.energyIndex] = stat(GameController2.maxEnergyIndex);
		Play.press(Play.OK);
		assertTrue(screen.showingWarn); // energy is full
		assertEquals(10, GameScreen.bag.totalOf(4));
		Play.press(Play.BACK);
		Play.press(Play.BACK);
		Play.waitStage(0);
	}

	@Test
	public void e_j24_starShowsTownMapWithTheHeroMarkerPansAndBackCloses() throws Exception
	{
		Play.press(STAR);
		Play.waitStage(8);
		// The marker is checked one pixel inside its offset from the map origin at 62, 110.
		final int x = 62 + screen.heroMarks[screen.heroIndex][0] + 1, y = 110 + screen.heroMarks[screen.heroIndex][1] + 1;
		Play.waitFor("the hero marker", 2000, new Callable<Boolean>() {
			public Boolean call() throws Exception { return Device.pixel(Play.frame(), x, y) == 0xFFFF0000; }
		});
		// RIGHT is held until the map has panned, however slow the frames are.
		Play.holdUntil(Play.RIGHT, "the map to pan", 10000, new Callable<Boolean>() {
			public Boolean call() { return screen.cameraX > 0; }
		});
		Play.press(Play.BACK);
		Play.waitStage(0);
	}

	/**
	 * The z prefix keeps this test last in name order, since it leaves the field for the title.
	 */
	@Test
	public void z_j22_pauseMenuQuitsToTheTitle() throws Exception
	{
		Play.press(Play.BACK);
		Play.waitStage(1);
		Play.press(Play.UP); // wraps to entry 3: quit
		Play.press(Play.OK);
		// Quit sets subState 4, and a second OK returns to the title, where GameController.state
		// is 2.
		assertEquals(4, screen.subState);
		Play.press(Play.OK);
		Play.waitFor("the title", 10000, new Callable<Boolean>() {
			public Boolean call() { return GameController.state == 2; }
		});
	}
}
