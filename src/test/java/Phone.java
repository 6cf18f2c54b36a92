/*
 * Keeps the booted phone in static fields: one GMIDlet and its canvas, found by polling the
 * emulator until the main menu is current. Helpers read and write private fields by reflection,
 * press and release keys directly on the canvas, list the current menu's labels, choose items by
 * label, and fill a field's text box by calling its command listener. Each test class boots with
 * cleared record stores.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;

// boots the game's MIDlet in MicroEmulator's headless host, presses its keys and reads the screen it shows;
// a test class that extends it starts each test in the main menu of one booted phone
public class Phone {
	@BeforeClass
	public static void start() throws Exception {
		boot("target/game.jad");
	}

	@Before
	public void mainMenu() {
		canvas.setScreen(canvas.mainScreen);
	}

	public static GMIDlet midlet;
	public static HiScoreCanvas canvas;

	// a phone with no saved game
	public static HiScoreCanvas boot(String jad) throws Exception {
		// Deletes this suite's file record stores so no options, scores or saves carry over.
		File[] stores = new File(Config.getConfigPath(), "suite-null").listFiles();
		for (int i = 0; stores != null && i < stores.length; i++) {
			stores[i].delete();
		}
		return restart(jad);
	}

	public static HiScoreCanvas restart(String jad) throws Exception {
		// Clearing the current MIDlet and canvas makes the wait below see only the newly started
		// ones.
		MIDletBridge.setCurrentMIDlet(null);
		canvas = null;
		Headless.main(new String[] { "--device", "phone/device.xml", "--appclassloader", "system", "--rms", "file",
				"--propertiesjad", jad, "GMIDlet" });
		await(() -> {
			if (MIDletBridge.getCurrentMIDlet() instanceof GMIDlet) {
				midlet = (GMIDlet)MIDletBridge.getCurrentMIDlet();
				canvas = (HiScoreCanvas)get(midlet, "canvas");
			}
			// Ready once the canvas has built its main menu and shows it.
			return canvas != null && canvas.mainScreen != null && screen() == canvas.mainScreen;
		});
		return canvas;
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void await(Condition condition) throws Exception {
		// Polls every 20 ms and fails the test after 15 seconds.
		for (long end = System.currentTimeMillis() + 15000; !condition.holds(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
		}
	}

	static Field field(Object o, String name) throws Exception {
		// Finds only fields declared by the object's own class, not inherited ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	public static Object get(Object o, String name) throws Exception {
		return field(o, name).get(o);
	}

	public static void set(Object o, String name, Object value) throws Exception {
		field(o, name).set(o, value);
	}

	public static Menu screen() throws Exception {
		return (Menu)get(canvas, "currentScreen");
	}

	public static void press(int... keys) {
		for (int k : keys) {
			// Each key is released right after its press, so no key stays held in the game loop.
			canvas.keyPressed(k);
			canvas.keyReleased(k);
		}
	}

	public static List<String> labels() throws Exception {
		List<String> labels = new ArrayList<>();
		for (Object item : screen().items) {
			// Wrapped paragraphs are joined back into one label with spaces.
			labels.add(((MenuItem)item).type == 2 ? String.join(" ", ((MenuItem)item).lines) : ((MenuItem)item).label());
		}
		return labels;
	}

	// moves the cursor down to the item with this label and selects it
	public static void choose(String label) throws Exception {
		// Ten ups reach the first selectable item, then up to twenty downs look for the label
		// before it is selected.
		for (int i = 0; i < 10; i++) {
			press(-1);
		}
		for (int i = 0; i < 20 && !((MenuItem)screen().items.elementAt(screen().selectedIndex)).label().equals(label); i++) {
			press(-2);
		}
		press(-5);
	}

	// types into the phone's text box that a field opened, and confirms it
	public static void type(String text) throws Exception {
		await(() -> Display.getDisplay(midlet).getCurrent() instanceof TextBox);
		TextBox box = (TextBox)Display.getDisplay(midlet).getCurrent();
		box.setString(text);
		// Reads the listener from the emulator's Displayable by reflection and calls it with a
		// null command, as a confirm would.
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		listener.setAccessible(true);
		((javax.microedition.lcdui.CommandListener)listener.invoke(box)).commandAction((Command)null, box);
		// Waits until the listener has switched the display away from the box.
		await(() -> Display.getDisplay(midlet).getCurrent() != box);
	}
}
