/*
 * Drives the title menu of one shared running game through key presses and checks the fields that
 * each press changes. The static title is started once by the first setup, and every setup then
 * waits until its state reads 5 again. Because tests run in name order, j10 runs before j2, and
 * z_j3 runs last since it leaves the title for the field. j3 adds a save record and deletes it
 * before j4, so j4 and z_j3 both run with no save.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import com.se.base.EmuRunner;

/** Title menu jobs J2-J8 and J10, on one running game; each test starts and ends on the title. */
@RunWith(EmuRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest
{
	/**
	 * Shared by every test and set on the first setup only, so the game is not restarted between
	 * tests.
	 */
	private static GameState title;

	@Before
	public void onTitle() throws Exception
	{
		if (title == null)
		{
			title = Play.start(Play.OK);
			Play.press(Play.FIRE);
		}
		// A test that leaves a screen with BACK relies on this wait to see the title's state
		// settle back to 5.
		Play.waitField(title, "state", 5, 2000);
	}

	/** Moves the title cursor to an entry and selects it. */
	private static void choose(int entry) throws Exception
	{
		// Only RIGHT is pressed, so the cursor wraps through the seven entries; an entry outside
		// 0..6 would make this loop forever.
		while (Play.num(title, "titleIndex") != entry)
		{
			Play.press(Play.RIGHT);
		}
		Play.press(Play.OK);
	}

	@Test
	public void j2_leftAndRightCycleSevenEntriesWrapping() throws Exception
	{
		assertEquals(0, Play.num(title, "titleIndex"));
		Play.press(Play.LEFT);
		// LEFT from 0 gives 6, which shows that the list wraps and has seven entries.
		assertEquals(6, Play.num(title, "titleIndex"));
		Play.press(Play.RIGHT);
		Play.press(Play.RIGHT);
		assertEquals(1, Play.num(title, "titleIndex"));
		// Puts the index back to 0 after 6, 0, 1.
		Play.press(Play.LEFT);
	}

	@Test
	public void j3_newGameOverASaveAsksFirstAndBackReturns() throws Exception
	{
		// An 87-byte blank record in store XXG is enough for the game to count a save as present.
		RecordStore rs = RecordStore.openRecordStore("XXG", true);
		rs.addRecord(new byte[87], 0, 87);
		rs.closeRecordStore();
		choose(0);
		assertEquals(12, Play.num(title, "state"));
		Play.press(Play.BACK);
		assertEquals(2, GameController.state);
		// Deleting the store keeps the later no-save tests valid.
		RecordStore.deleteRecordStore("XXG");
	}

	@Test
	public void j4_continueWithoutASaveShowsTheNotice() throws Exception
	{
		choose(1);
		assertEquals(10, Play.num(title, "state"));
		assertEquals(2, GameController.state);
		Play.press(Play.BACK);
	}

	@Test
	public void j5_portalAsksAndBackReturns() throws Exception
	{
		choose(2);
		assertEquals(9, Play.num(title, "state"));
		Play.press(Play.BACK);
		assertTrue(GameCanvas.running);
	}

	@Test
	public void j6_optionsToggleTheMenuMusic() throws Exception
	{
		choose(3);
		assertEquals(6, Play.num(title, "state"));
		boolean before = GameState.musicOn;
		Play.press(Play.OK);
		assertEquals(!before, GameState.musicOn);
		Play.press(Play.OK);
		assertEquals(before, GameState.musicOn);
		Play.press(Play.BACK);
	}

	@Test
	public void j7_helpPagesWithCounterAndWraps() throws Exception
	{
		choose(4);
		assertEquals(7, Play.num(title, "state"));
		int pages = GameController.textBox.getPageCount();
		assertTrue(pages > 1);
		assertEquals(1, GameController.textBox.getPageIndex());
		Play.press(Play.DOWN);
		assertEquals(2, GameController.textBox.getPageIndex());
		Play.press(Play.UP);
		Play.press(Play.UP);
		// Page indexes start at 1, so UP from 2 gives 1 and a second UP wraps to the last page.
		assertEquals(pages, GameController.textBox.getPageIndex());
		Play.press(Play.BACK);
	}

	@Test
	public void j8_aboutShowsTheAboutText() throws Exception
	{
		choose(5);
		assertEquals(8, Play.num(title, "state"));
		assertTrue(GameLauncher.infoStrings[0].startsWith("A\u00a0side-scrolling"));
		Play.press(Play.BACK);
	}

	@Test
	public void j10_suspendShowsTheWaitingScreenAndFireCarriesOn() throws Exception
	{
		Play.canvas().hideNotify();
		assertEquals(0, GameController.state);
		Play.canvas().showNotify();
		Play.press(Play.LEFT);
		assertEquals(0, GameController.state);
		Play.press(Play.FIRE);
		assertEquals(2, GameController.state);
	}

	@Test
	public void z_j3_newGameWithoutASaveStartsTheField() throws Exception
	{
		choose(0);
		// This test name sorts last, so XXG has already been deleted and no confirmation step is
		// shown.
		assertEquals(1, GameController.state);
		assertFalse(GameState.continueGame);
		Play.waitFor("the field", 20000, new Callable<Boolean>() {
			public Boolean call() { return GameController.state == 3 && GameScreen.hero != null; }
		});
	}
}
