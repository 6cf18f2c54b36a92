/*
 * Checks that options and local high scores outlast an exit: it turns lights on, enters a score of
 * 42, exits and restarts the phone, then reads both back.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class RestartTest {
	@Test
	public void exitKeepsOptionsAndHighScores() throws Exception {
		Phone.boot("target/game.jad");
		Phone.choose("Options");
		Phone.press(-2, -2, -4, -7);
		assertTrue(Phone.midlet.isOptionOn(8));
		Phone.canvas.insertScore(42);
		Phone.choose("Exit");
		Phone.restart("target/game.jad");
		assertTrue(Phone.midlet.isOptionOn(8));
		Phone.choose("Scores");
		Phone.choose("High scores");
		assertEquals(Arrays.asList("1:  42"), Phone.labels());
	}
}
