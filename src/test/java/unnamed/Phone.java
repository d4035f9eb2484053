package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless mode, as the emulator loads it, and
 * drives it by keys and commands. The game's objects are reached by reflection.
 */
public final class Phone {

	public static final String MIDLET = "com.sonyericsson.app.game.blackdeal.BlackDealMidlet";

	/** Starts the MIDlet in a new emulator with an empty record store. */
	public static void start() {
		// The emulator destroys a running MIDlet only after the new record store is in place, so the
		// previous test's MIDlet is ended first, while its own store still receives what it saves.
		if (MIDletBridge.getCurrentMIDlet() != null) {
			MIDletBridge.notifyDestroyed();
		}
		// "--rms memory" keeps the record store in memory, so each start begins with none.
		// game.jad supplies the application properties.
		Headless.main(new String[] { "--quiet", "--rms", "memory", "--propertiesjad", "game.jad", MIDLET });
		waitFor("the MIDlet's canvas", () -> MIDletBridge.getMIDletAccess() != null && current() != null);
	}

	/** Starts the MIDlet again in the same emulator, so the record store is kept. */
	public static void restart() {
		try {
			// Common keeps its instance in a private field, so it is reached by reflection.
			// Calling initMIDlet again keeps the emulator and its record store.
			Field field = Class.forName("org.microemu.app.Common").getDeclaredField("instance");
			field.setAccessible(true);
			Object common = field.get(null);
			common.getClass().getMethod("initMIDlet", boolean.class).invoke(common, true);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		waitFor("the MIDlet's canvas", () -> current() != null);
	}

	/** Starts the MIDlet, picks English from the language list and starts a new game. */
	public static void newGame() {
		start();
		key(Canvas.FIRE);
		key(Canvas.FIRE);
		waitFor("the bet picker", () -> sceneIs("ValuePicker"));
	}

	public static Object table() {
		return get(engine(), "tableScreen");
	}

	/** Deals a round with these cards (player, dealer, player, dealer, then the draws). */
	public static void deal(int... ranks) {
		stack(ranks);
		key(Canvas.FIRE);
		waitForTurn();
	}

	/** Waits until the player is asked (the buttons or the insurance offer) or the round is over. */
	public static void waitForTurn() {
		// An action of 0 together with the hint showing means the buttons wait for the player.
		waitFor("the player's turn or the round's end", () -> sceneIs("OptionPopup") || (Boolean) get(table(), "finished")
				|| (Integer) get(table(), "action") == 0 && (Boolean) get(table(), "showHint"));
	}

	/** Moves to one of the table's buttons from the first and presses it: 0 hit, 1 stand, 2 double, 3 split. */
	public static void button(int index) {
		if (index == 1) {
			key(Canvas.DOWN);
		} else if (index > 1) {
			// Right lands on double while it is enabled, and split lies one step below it; when
			// double is disabled, Right lands on split directly.
			boolean passDouble = index == 3 && enabled(2);
			key(Canvas.RIGHT);
			if (passDouble) {
				key(Canvas.DOWN);
			}
		}
		key(Canvas.FIRE);
		waitForTurn();
	}

	public static boolean enabled(int button) {
		return ((boolean[]) get(table(), "enabled"))[button];
	}

	public static int[] status() {
		return (int[]) get(engine(), "handStatus");
	}

	public static int bet() {
		return (Integer) get(get(engine(), "betScreen"), "value");
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Displayable current() {
		return display().getCurrent();
	}

	public static Object midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	public static Object canvas() {
		return get(midlet(), "canvas");
	}

	public static Object engine() {
		return get(canvas(), "controller");
	}

	public static Object scene() {
		return get(canvas(), "scene");
	}

	public static boolean sceneIs(String simpleName) {
		Object scene = scene();
		return scene != null && scene.getClass().getSimpleName().equals(simpleName);
	}

	/** Presses and releases a key given as a game action, then waits until the game has handled it. */
	public static void key(int gameAction) {
		// The game reads game actions, so the action is turned into this device's key code first.
		int code = ((Canvas) canvas()).getKeyCode(gameAction);
		display().keyPressed(code);
		display().keyReleased(code);
		final CountDownLatch done = new CountDownLatch(1);
		// callSerially runs after the key events queued before it, so the latch opens once they
		// are handled. After 5 seconds the test goes on anyway.
		display().getDisplay().callSerially(done::countDown);
		try {
			done.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public static void keys(int gameAction, int times) {
		for (int i = 0; i < times; i++) {
			key(gameAction);
		}
	}

	/** Fires the command with this label on the current screen. */
	public static void command(String label) {
		Displayable screen = current();
		// getCommands is declared on Displayable. call searches only the declared methods of the
		// type it is given, so Displayable is passed, not the screen's class.
		Vector commands = (Vector) call(screen, Displayable.class, "getCommands");
		for (int i = 0; i < commands.size(); i++) {
			Command command = (Command) commands.elementAt(i);
			if (command.getLabel().equals(label)) {
				display().commandAction(command, screen);
				return;
			}
		}
		fail("no command " + label + " on " + screen + ", only " + labels());
	}

	public static String labels() {
		Vector commands = (Vector) call(current(), Displayable.class, "getCommands");
		StringBuffer labels = new StringBuffer();
		for (int i = 0; i < commands.size(); i++) {
			labels.append('[').append(((Command) commands.elementAt(i)).getLabel()).append(']');
		}
		return labels.toString();
	}

	/** Waits until the form with this title is shown. */
	public static void waitForForm(final String title) {
		// While the current screen is not a form, the cast throws, and waitFor counts that as not
		// yet.
		waitFor("the form " + title, () -> title.equals(((Form) current()).getTitle()));
	}

	/** Waits until the game's canvas is shown again. */
	public static void waitForCanvas() {
		waitFor("the canvas", () -> current() == canvas());
	}

	/** The title and texts of the current form. */
	public static String formText() {
		Form form = (Form) current();
		StringBuffer text = new StringBuffer(String.valueOf(form.getTitle()));
		for (int i = 0; i < form.size(); i++) {
			if (form.get(i) instanceof StringItem) {
				text.append('|').append(((StringItem) form.get(i)).getText());
			}
		}
		return text.toString();
	}

	public static String line(int index) {
		return ((String[]) staticField("GameData", "lines"))[index];
	}

	/** Paints the canvas into an image, so that a test sees what a player would. */
	public static Image paint() {
		Canvas canvas = (Canvas) canvas();
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		display().paint(image.getGraphics());
		return image;
	}

	/** Makes the next cards drawn from the shoe these ranks (1 ace to 13 king), in this order. */
	public static void stack(int... ranks) {
		Object deck = get(engine(), "deck");
		int[] order = (int[]) get(deck, "order");
		int next = (Integer) get(deck, "next");
		for (int i = 0; i < ranks.length; i++) {
			// Ranks 1 to 13 are stored as 0 to 12, from the next undealt place onward.
			order[next + i] = ranks[i] - 1;
		}
	}

	public static int money() {
		return (Integer) call(engine(), "getMoney");
	}

	public static int[] record(int id) {
		try {
			RecordStore store = RecordStore.openRecordStore("blackdeal.dat", false);
			byte[] data = store.getRecord(id);
			store.closeRecordStore();
			java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
			// A record is an int count followed by that many ints.
			int[] values = new int[in.readInt()];
			for (int i = 0; i < values.length; i++) {
				values[i] = in.readInt();
			}
			return values;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Writes a record as GameData.writeIntArray does. */
	public static void setRecord(int id, int[] values) {
		try {
			java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
			java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
			out.writeInt(values.length);
			for (int i = 0; i < values.length; i++) {
				out.writeInt(values[i]);
			}
			RecordStore store = RecordStore.openRecordStore("blackdeal.dat", false);
			store.setRecord(id, bytes.toByteArray(), 0, bytes.size());
			store.closeRecordStore();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Ends the game from the bet picker's menu and enters the name its score gets in the table. */
	public static void endGameAs(String name) {
		command("Back");
		// The end-game item comes first in the in-game menu.
		if ((Integer) get(scene(), "selection") != 0) {
			key(Canvas.UP);
		}
		key(Canvas.FIRE);
		waitForForm(line(33));
		((javax.microedition.lcdui.TextField) ((Form) current()).get(2)).setString(name);
		command(line(38));
		waitForCanvas();
	}

	public static Object hud() {
		return get(canvas(), "hud");
	}

	public static Object seat(int index) {
		return ((Vector) get(hud(), "seats")).elementAt(index);
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void waitFor(String what, Condition condition) {
		// Polls every 20 ms for up to 10 seconds. An exception from the condition counts as not
		// yet.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			try {
				if (condition.holds()) {
					return;
				}
			} catch (Exception e) {
				// not there yet
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static Object get(Object object, String name) {
		try {
			Field field = object.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(object);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void set(Object object, String name, Object value) {
		try {
			Field field = object.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(object, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A static field of a game class, as the running MIDlet's class loader holds it. */
	public static Object staticField(String className, String name) {
		try {
			Field field = gameClass(className).getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static Class gameClass(String className) throws ClassNotFoundException {
		// The class is loaded through the MIDlet's own loader. The same name loaded by another
		// loader would be a separate class with its own static fields.
		return Class.forName("unnamed." + className, true, midlet().getClass().getClassLoader());
	}

	public static Object call(Object object, String name, Object... args) {
		return call(object, object.getClass(), name, args);
	}

	public static Object callStatic(String className, String name, Object... args) {
		try {
			return call(null, gameClass(className), name, args);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	private static Object call(Object object, Class type, String name, Object... args) {
		try {
			for (Method method : type.getDeclaredMethods()) {
				// The first method with this name and this number of arguments is used, so
				// overloads with equal counts are not told apart.
				if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
					method.setAccessible(true);
					return method.invoke(object, args);
				}
			}
			throw new NoSuchMethodException(name);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
