/*
 * Runs the boot from the sound question through loading to the title's prompt, and separately
 * draws the loading spinner into a 240 × 320 off-screen image to check how far it reaches.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.se.base.EmuRunner;
import com.se.base.Painter;

@RunWith(EmuRunner.class)
public class StartTest
{
	@Test
	public void logoSoundQuestionLoadingThenPromptThenTitle() throws Exception
	{
		Play.waitFor("sound question", 15000, new Callable<Boolean>() {
			public Boolean call() { return GameState.menuController != null && GameState.menuController.ready; }
		});
		// OK answers the sound question, and the title later expects music to be on.
		Play.canvas().keyPressed(Play.OK);
		// the answer takes the key: the game's first frame does not get it again
		Play.waitField(Play.canvas(), "keyPending", 125, 1000);
		// The key is released only once the canvas shows keyPending at 125, so the answer alone
		// consumes the press.
		Play.canvas().keyReleased(Play.OK);
		Play.waitFor("title", 30000, new Callable<Boolean>() {
			public Boolean call() { return GameController.state == 2; }
		});
		GameState title = Play.title();
		Play.waitField(title, "state", 4, 10000);
		assertTrue(GameState.musicOn);
		assertEquals(4, Play.num(title, "state")); // blinking prompt
		Play.press(Play.FIRE);
		Play.waitField(title, "state", 5, 2000);
	}

	@Test
	public void loadingSpinnerSpansItsBox() throws Exception
	{
		Image img = Image.createImage(240, 320);
		Painter p = new Painter();
		p.bind(img.getGraphics(), 240, 320);
		p.fillWithColor(0);
		// The box runs from (10, 10) to (230, 310). The scan looks for the opaque pixel 0xFF787800
		// in columns 10 to 19, just inside its left edge.
		SinTable.drawSpinner(p, 10, 10, 230, 310, 0, 0, 0x78, 0x78);
		int[] column = new int[320];
		boolean reached = false;
		// The loop stops at the first column holding a matching pixel.
		for (int x = 10; x < 20 && !reached; x++)
		{
			img.getRGB(column, 0, 1, x, 0, 1, 320);
			for (int y = 0; y < 320; y++)
			{
				reached |= column[y] == 0xFF787800;
			}
		}
		assertTrue(reached); // the spokes reach the box's left edge
	}
}
