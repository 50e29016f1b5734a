/*
 * Drives the title menu with fire, two rights and OK to reach state 9, then checks that one more
 * OK ends the game thread within five seconds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.se.base.EmuRunner;

@RunWith(EmuRunner.class)
public class PortalTest
{
	@Test
	public void j5_portalOkOpensTheUrlAndQuits() throws Exception
	{
		GameState title = Play.start(Play.OK);
		Play.press(Play.FIRE);
		Play.press(Play.RIGHT);
		Play.press(Play.RIGHT);
		Play.press(Play.OK);
		assertEquals(9, Play.num(title, "state"));
		Play.canvas().keyPressed(Play.OK);
		// The canvas keeps its game thread in a private field, so the test reads it reflectively
		// in order to join it.
		Thread game = (Thread) Play.get(Play.canvas(), "gameThread");
		game.join(5000);
		assertFalse(game.isAlive());
	}
}
