/*
 * Plays rounds on the emulated phone: walk turns L, R, U, D letters into key codes, and view and
 * state read private fields by reflection. The tests cover walls, hazards, the pause menu,
 * winning, saving and loading a game, losing and replaying with fresh lives, and how the local top
 * five orders scores.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameTest extends Phone {
	// round 0 starts at column 1, row 1 of 12 columns; these walk each round to its exit
	static final String ROUND_0 = "RRRRDDDDDRRRRR", ROUND_1 = "RRRRRRUURRRUU", TO_HAZARD = "DDRRDDR";

	static void walk(String path) {
		for (char c : path.toCharArray()) {
			// A letter's index in "LRUD" picks its code: L -3, R -4, U -1, D -2.
			Phone.press(new int[] { -3, -4, -1, -2 }["LRUD".indexOf(c)]);
		}
	}

	static int view(String field) throws Exception {
		return (Integer)Phone.get(Phone.get(Phone.canvas, "gameView"), field);
	}

	static int state() throws Exception {
		return (Integer)Phone.get(Phone.canvas, "state");
	}

	@Test
	public void playerMovesStopsAtWallsAndLosesALifeOnAHazard() throws Exception {
		Phone.choose("New game");
		assertEquals(1, state());
		walk("RRRRR");
		// Five rights from the start at 13 would reach 18, so a wall stops the fifth step at 17.
		assertEquals(17, view("position"));
		Phone.press(Canvas.KEY_NUM8);
		// One row down adds 12 columns: 17 + 12 = 29.
		assertEquals(29, view("position"));
		Phone.press(Canvas.KEY_NUM2, Canvas.KEY_NUM4, Canvas.KEY_NUM6);
		assertEquals(17, view("position"));
		walk("LLLL" + TO_HAZARD);
		// The hazard sends the player back to the start at 13 and costs one of three lives.
		assertEquals(13, view("position"));
		assertEquals(2, view("lives"));
	}

	@Test
	public void pauseMenuResumesRestartsAndCloses() throws Exception {
		Phone.choose("New game");
		walk("RR");
		Phone.press(-6);
		assertSame(Phone.canvas.menuScreen, Phone.screen());
		assertEquals(Arrays.asList("Restart", "Options", "Help", "Close game"), Phone.labels());
		Phone.press(-7);
		assertEquals(1, state());
		// Closing the pause menu resumes where play stopped: 13 + 2 = 15.
		assertEquals(15, view("position"));
		Phone.canvas.hideNotify();
		assertSame(Phone.canvas.menuScreen, Phone.screen());
		Phone.press(-7);
		Phone.press(-6);
		Phone.choose("Restart");
		// Restart puts the player back on the start tile.
		assertEquals(13, view("position"));
		Phone.press(-6);
		Phone.choose("Close game");
		assertSame(Phone.canvas.mainScreen, Phone.screen());
	}

	@Test
	public void wonRoundIsSavedLoadedAndTheLastEntersTheTopFive() throws Exception {
		Phone.choose("New game");
		walk(ROUND_0);
		Menu result = Phone.screen();
		// ROUND_0 is 14 moves with no hazard, so the score is 14 with all lives left.
		assertEquals(Arrays.asList("Round won", "Score: 14", "Lives: 3"), Phone.labels());
		assertEquals("Continue", result.actionCommand.label());
		Phone.press(-7);
		Phone.press(-5);
		assertSame(result, Phone.screen());
		Phone.press(-7);
		Phone.canvas.saveProgress();
		Phone.choose("Load game");
		assertEquals("0: l1 14", Phone.labels().get(0));
		Phone.press(-5);
		assertEquals(1, state());
		walk(ROUND_1);
		for (Object row : Phone.screen().items) {
			// In the score list after the last round, only the row for 27 (14 + 13 moves) keeps
			// the default white.
			assertEquals(((MenuItem)row).label().endsWith(" 27"), ((MenuItem)row).color == 0xffffff);
		}
		Phone.press(-6);
		assertEquals(Arrays.asList("Round won", "Score: 27", "Lives: 3"), Phone.labels());
	}

	@Test
	public void lostRoundIsScoredAndPlayedAgainWithItsLives() throws Exception {
		Phone.choose("New game");
		walk(TO_HAZARD + TO_HAZARD + TO_HAZARD);
		// Three hazard walks of 7 moves give 21; the first screen is either the name entry or a
		// list row ending in 21.
		assertTrue(Phone.labels().contains("Your score") || Phone.labels().get(0).endsWith(" 21"));
		Phone.press(-6);
		assertEquals(Arrays.asList("Round lost", "Score: 21", "Lives: 0"), Phone.labels());
		Phone.press(-6);
		assertEquals(1, state());
		// A lost round is replayed with 3 fresh lives.
		assertEquals(3, view("lives"));
	}

	@Test
	public void insertScoreKeepsTheLowestFiveInOrder() throws Exception {
		HiScoreCanvas canvas = Phone.canvas;
		long[] scores = (long[])Phone.get(canvas, "scores");
		Arrays.fill(scores, 0);
		// Lower is better: 90 goes in behind 30 and 50 at rank 2, and with five kept, 99, worse
		// than all of them, returns -1.
		assertEquals(0, canvas.insertScore(50));
		assertEquals(0, canvas.insertScore(30));
		assertEquals(2, canvas.insertScore(90));
		assertEquals(1, canvas.insertScore(40));
		assertEquals(4, canvas.insertScore(95));
		assertEquals(-1, canvas.insertScore(99));
		assertEquals(3, canvas.insertScore(60));
		assertArrayEquals(new long[] { 30, 40, 50, 60, 90 }, scores);
		assertEquals(-1, canvas.insertScore(0));
	}
}
