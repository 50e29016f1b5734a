package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.se.base.EmuRunner;

@RunWith(EmuRunner.class)
public class StartTest
{
	@Test
	public void logoSoundQuestionLoadingThenPromptThenTitle() throws Exception
	{
		GameState title = Play.start(Play.OK);
		assertTrue(GameState.musicOn);
		assertEquals(4, Play.num(title, "state")); // blinking prompt
		Play.press(Play.FIRE);
		Play.waitField(title, "state", 5, 2000);
	}
}
