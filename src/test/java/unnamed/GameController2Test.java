/*
 * Checks that while a platform drags the player, updatePlayer adds the platform offset to the step
 * already set for this tick: 5 + 3 = 8 and -2 + 1 = -1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.se.game.GameData;

public class GameController2Test
{
	@Test
	public void riderAddsThePlatformMoveToItsOwnStep() throws Exception
	{
		GameData.loadGame();
		GameController2.stats[GameController2.hpIndex] = 100; // no potion needed
		GameController2.stats[GameController2.energyIndex] = 50;
		GameData.map.setStep(0, 0, (byte) 5, (byte) -2); // this tick's step
		TileLogic.dragActive = true;
		TileLogic.offsetX = 3;
		TileLogic.offsetY = 1;

		GameController2.updatePlayer(0, 0);
		assertEquals(8, GameData.map.getStepX(0, 0));
		assertEquals(-1, GameData.map.getStepY(0, 0));
	}
}
