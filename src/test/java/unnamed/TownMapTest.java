/*
 * Starts a new game, presses '*' until the stage reaches 8, then scrolls the camera down by 20 and
 * checks that a road pixel is drawn higher on the screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.se.base.Device;
import com.se.base.EmuRunner;

@RunWith(EmuRunner.class)
public class TownMapTest
{
	@Test
	public void mapScrolledDownDrawsItsRoadsHigher() throws Exception
	{
		Play.newGame();
		Play.waitFor("town map", 20000, new Callable<Boolean>() {
			public Boolean call() throws Exception
			{
				Play.press(42); // '*', taken once the scene has settled
				return GameScreen.currentStage == 8;
			}
		});
		GameScreen screen = ((GameController) Play.get(Play.canvas(), "controller")).gameScreen;
		screen.cameraY = 20;

		// the first road of the stage 1-6 map, {16, 41, 24, 16}, now at y 131..146
		Image img = Play.frame();
		// y 138 falls inside the shifted span 131..146, so the pixel must have the road colour.
		assertEquals(0x3F4FBE, Device.pixel(img, 90, 138) & 0xFFFFFF);
	}
}
