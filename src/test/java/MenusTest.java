/*
 * Checks the emulated phone's menus: the main menu's entries and its full progress bar after boot,
 * switching options with choice and soft keys, scrolling text screens, the local scores menu, and
 * the empty load slots.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class MenusTest extends Phone {
	@Test
	public void startEndsInTheMainMenu() throws Exception {
		assertEquals(Arrays.asList("New game", "Load game", "Scores", "Options", "Help", "About", "Exit"), Phone.labels());
		assertEquals(100, ((byte[])Phone.canvas.progressBar.data)[0]);
		assertNotNull(GMIDlet.images[0]);
	}

	@Test
	public void optionsSwitchOnAndOff() throws Exception {
		boolean sound = Phone.midlet.isOptionOn(1);
		Phone.choose("Options");
		// Sound starts as it was saved, so the expected label follows it; vibration starts on and
		// lights off.
		assertEquals(Arrays.asList("Sound", sound ? "< On >" : "< Off >", "Vibration", "< On >", "Lights", "< Off >"), Phone.labels());
		Phone.press(-5);
		assertEquals(!sound, Phone.midlet.isOptionOn(1));
		Phone.press(-3);
		assertEquals(sound, Phone.midlet.isOptionOn(1));
		// Two downs reach the lights choice, and right turns it on.
		Phone.press(-2, -2, -4);
		assertTrue(Phone.midlet.isOptionOn(8));
		// Left turns it off again, and the right soft key returns to the main menu.
		Phone.press(-3, -7);
		assertFalse(Phone.midlet.isOptionOn(8));
		assertSame(Phone.canvas.mainScreen, Phone.screen());
	}

	@Test
	public void textScreensScrollAndGoBack() throws Exception {
		Phone.choose("About");
		assertEquals("Version: 1.0.0", Phone.labels().get(2));
		Phone.press(-7);
		assertSame(Phone.canvas.mainScreen, Phone.screen());
		Phone.choose("Help");
		assertTrue(Phone.labels().get(1).startsWith("Reach the green exit"));
		Phone.press(-2);
		// A text screen has no cursor, so down scrolls it instead.
		assertTrue((Integer)Phone.get(Phone.screen(), "scroll") > 0);
		Phone.press(-7);
		Phone.choose("Scores");
		Phone.choose("Help");
		assertEquals("Fewer moves make a better score.", Phone.labels().get(0));
	}

	@Test
	public void gameMenuShowsLocalScoresAndInfo() throws Exception {
		Phone.choose("Scores");
		Menu gameMenu = Phone.screen();
		assertEquals(Arrays.asList("High scores", "Top list", "Save score", "Comment", "Name", "Info", "Help"), Phone.labels());
		// Save score is a plain line, type 1, which the cursor skips.
		assertEquals(1, ((MenuItem)gameMenu.items.elementAt(2)).type);
		Phone.choose("Info");
		Phone.press(-6);
		assertSame(gameMenu, Phone.screen());
		Phone.choose("High scores");
		assertEquals(Arrays.asList("No scores yet"), Phone.labels());
	}

	@Test
	public void loadWithoutSavedGamesOffersNoSlot() throws Exception {
		Phone.choose("Load game");
		Menu slots = Phone.screen();
		assertEquals(Arrays.asList("0: empty", "1: empty", "2: empty", "3: empty", "4: empty"), Phone.labels());
		Phone.press(-5);
		// Choosing an empty slot keeps the slot list, and with no selectable slot the cursor stays
		// at -1.
		assertSame(slots, Phone.screen());
		assertEquals(-1, slots.selectedIndex);
	}
}
