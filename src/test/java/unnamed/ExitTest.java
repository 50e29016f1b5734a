/*
 * Plays the exit path under EmuRunner. The title menu is moved to state 11, and a back press puts
 * the logo screen in exit mode 1. A further back press must end the game thread and clear
 * GameCanvas.running.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.se.base.EmuRunner;

@RunWith(EmuRunner.class)
public class ExitTest
{
	@Test
	public void j9_exitConfirmsThenMoreGamesThenTheMidletEnds() throws Exception
	{
		GameState title = Play.start(Play.BACK);
		Play.press(Play.FIRE);
		Play.press(Play.LEFT);
		Play.press(Play.OK);
		assertEquals(11, Play.num(title, "state"));
		Play.press(Play.BACK);
		assertEquals(1, LogoScreen.exitMode);
		Play.canvas().keyPressed(Play.BACK);
		final Thread game = (Thread) Play.get(Play.canvas(), "gameThread");
		game.join(5000);
		assertFalse(game.isAlive());
		assertFalse(GameCanvas.running);
	}
}
