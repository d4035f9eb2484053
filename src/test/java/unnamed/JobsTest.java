/*
 * Plays the blackjack MIDlet end to end through the Phone helper, one test per job. Each test
 * presses keys and fires commands, then reads the game's private fields by reflection to check
 * menus, bankroll, bets, hand status and saved records. Tests that need a certain outcome stack
 * the deck before dealing, so every total below follows from the listed ranks. start opens an
 * empty record store and restart keeps it, which the saving, continue and exit tests rely on.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** One test a job, played through the MIDlet as MicroEmulator runs it. */
public class JobsTest {

	/**
	 * The tests show state 2 as the language list, 0 as the main menu and 1 as the options list.
	 */
	private static int menuState() {
		return (Integer) get(scene(), "state");
	}

	private static String menuItem() {
		Object menu = scene();
		// The highlighted row plus the scroll offset gives the item's index in the whole list, so
		// a scrolled list still yields the right entry.
		int index = (Integer) get(menu, "selected") + (Integer) get(menu, "scrollOffset");
		// Only the language list reads fixed language names; every other list reads the localized
		// lines, so the label changes with the chosen language.
		return menuState() == 2 ? ((String[]) staticField("GameData", "languageNames"))[index] : line(index);
	}

	@Test
	public void firstStartShowsTheLanguagesThenTheMenuInTheChosenOne() {
		start();
		assertTrue(sceneIs("MenuScreen"));
		assertEquals(2, menuState());
		assertEquals("English", menuItem());
		assertEquals("[Select][Exit]", labels());
		key(Canvas.DOWN);
		assertEquals("Deutsch", menuItem());
		// Picking Deutsch, index 1, switches the main menu and its commands to German at once.
		key(Canvas.FIRE);
		assertEquals(0, menuState());
		assertEquals("Neues Spiel", menuItem());
		assertEquals("[Select][Zurück]", labels());
		// Drawing the screen makes any exception in the paint code fail the test.
		paint();
	}

	@Test
	public void optionsChangeLanguageSoundAndVibrationAndAreSavedInRecordOne() {
		start();
		key(Canvas.FIRE);
		// FIRE first picks English from the language list, then one step down reaches Options.
		keys(Canvas.DOWN, 1);
		assertEquals("Options", menuItem());
		key(Canvas.FIRE);
		assertEquals("Language", menuItem());
		key(Canvas.FIRE);
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		assertEquals(1, menuState());
		assertEquals("Sprache", menuItem());
		assertEquals("[Select][Zurück]", labels());
		// The sound and vibration entries each open a short list; the asserts pin which pick sets
		// each flag to 1 and which sets it to 0.
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		assertEquals("An", menuItem());
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		assertEquals(1, staticField("GameData", "soundOn"));
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		assertEquals(1, staticField("GameData", "vibrationOn"));
		key(Canvas.UP);
		key(Canvas.FIRE);
		assertEquals("Aus", menuItem());
		key(Canvas.UP);
		key(Canvas.FIRE);
		assertEquals(0, staticField("GameData", "soundOn"));
		command("Zurück");
		assertEquals(0, menuState());
		assertEquals("Optionen", menuItem());
		// Back on the main menu leaves the game, which saves the options.
		command("Zurück");
		// The saved values match language index 1, sound 0 and vibration 1 as set above.
		assertArrayEquals(new int[] { 1, 0, 1 }, record(1));
	}

	@Test
	public void newGameStartsWith1000AndTheBetStepsBy5AndWraps() {
		newGame();
		assertEquals(1000, money());
		assertEquals(5, bet());
		key(Canvas.UP);
		assertEquals(10, bet());
		// Going down from 10 passes 5 and wraps to the top step, which is 100 with a bankroll of
		// 1000; going up from 100 wraps back to 5.
		keys(Canvas.DOWN, 2);
		assertEquals(100, bet());
		key(Canvas.UP);
		assertEquals(5, bet());
		assertEquals("[Select][Back]", labels());
	}

	@Test
	public void aRoundIsDealtPlayedAndSettledAndTheNextOneBegins() {
		newGame();
		// Player 10+5, dealer 6 and 10 (16). Hitting draws the 4 for 19, and the dealer then draws
		// the 10 to 26 and busts. The 5 bet is taken at the deal and 10 comes back, so 995 becomes
		// 1005.
		deal(10, 6, 5, 10, 4, 10);
		assertEquals(995, money());
		assertFalse("the dealer's second card is covered", (Boolean) get(engine(), "roundOver"));
		button(0);
		assertEquals(19, ((int[][]) get(engine(), "handTotals"))[0][0]);
		button(1);
		assertEquals("the dealer drew to 26", 26, ((int[]) get(engine(), "dealerTotals"))[0]);
		assertEquals(0, status()[0]);
		assertEquals(1005, money());

		key(Canvas.FIRE);
		assertTrue(sceneIs("ValuePicker"));
		// Player 17 stands against the dealer's 19 and loses (status 1), so 1005 drops to 1000.
		deal(10, 10, 7, 9);
		assertFalse("the dealer's second card is covered again", (Boolean) get(engine(), "roundOver"));
		assertFalse("no double on 17", enabled(2));
		button(1);
		assertEquals(1, status()[0]);
		assertEquals(1000, money());

		key(Canvas.FIRE);
		// 18 against 18 is a push (status 2) and the bet is returned.
		deal(10, 10, 8, 8);
		button(1);
		assertEquals(2, status()[0]);
		assertEquals(1000, money());
		paint();
	}

	@Test
	public void blackjackPaysThreeToTwoAndADealerBlackjackTakesTheBet() {
		newGame();
		// Ace and king is a blackjack (status 3) against the dealer's 16. A 3:2 win on 5 is 7.5,
		// and the game pays 7.
		deal(1, 9, 13, 7);
		assertEquals(3, status()[0]);
		assertEquals("5 back and 7 won", 1007, money());
		key(Canvas.FIRE);
		// The dealer's king and ace end the round before the player acts, and the 5 is lost.
		deal(10, 13, 9, 1);
		assertTrue((Boolean) get(table(), "finished"));
		assertEquals(1, status()[0]);
		assertEquals(1002, money());
	}

	@Test
	public void insuranceIsOfferedOnADealerAceAndCostsHalfTheBet() {
		newGame();
		// UP raises the bet to 10. The dealer's ace brings up the insurance offer, and UP then
		// FIRE takes it for half the bet: 1000 - 10 - 5 = 985. The dealer then shows 20 without a
		// blackjack, so both the insurance and the hand are lost.
		key(Canvas.UP);
		deal(10, 1, 7, 9);
		assertTrue(sceneIs("OptionPopup"));
		key(Canvas.UP);
		key(Canvas.FIRE);
		waitForTurn();
		assertEquals(985, money());
		button(1);
		assertEquals(1, status()[0]);

		key(Canvas.FIRE);
		deal(10, 1, 7, 9);
		assertTrue(sceneIs("OptionPopup"));
		// FIRE alone declines the offer, so only the 10 bet leaves the 985.
		key(Canvas.FIRE);
		waitForTurn();
		assertTrue(sceneIs("GameScene"));
		assertEquals(975, money());
	}

	@Test
	public void doubleDoublesTheBetAndDrawsOneCard() {
		newGame();
		// Player 5+4 is 9 and doubles on the dealer's 17. The single draw of 10 makes 19 with
		// three cards, and the doubled 10 bet wins 20 back: 1010.
		deal(5, 10, 4, 7, 10);
		assertTrue(enabled(2));
		button(2);
		assertEquals(10, ((int[]) get(get(engine(), "player"), "values"))[0]);
		assertEquals(3, ((Vector[]) get(get(engine(), "player"), "queues"))[0].size());
		assertEquals(0, status()[0]);
		assertEquals(1010, money());
	}

	@Test
	public void aPairIsSplitAndBothHandsPlayAndSettle() {
		newGame();
		// The eights split, which takes a second bet of 5 (990). Each hand draws a 10 to reach 18,
		// both stand, and both beat the dealer's 17: 990 + 20.
		deal(8, 10, 8, 7, 10, 10);
		assertTrue(enabled(3));
		button(3);
		assertEquals(990, money());
		button(1);
		button(1);
		assertArrayEquals(new int[] { 0, 0 }, status());
		assertEquals(1010, money());
	}

	@Test
	public void theInGameMenuSavesOrEndsTheGame() {
		newGame();
		command("Back");
		assertTrue(sceneIs("OptionMenu"));
		key(Canvas.DOWN);
		// The second entry of the in-game menu saves the game and returns to the main menu.
		// Continue is then shown at index 0.
		key(Canvas.FIRE);
		assertTrue(sceneIs("MenuScreen"));
		assertEquals("Continue is shown", 0, get(scene(), "firstIndex"));
		// The record holds a saved-game flag, the bankroll and the bet.
		assertArrayEquals(new int[] { 1, 1000, 5 }, record(2));

		key(Canvas.UP);
		key(Canvas.FIRE);
		command("Back");
		key(Canvas.UP);
		// Continue, then Back and the first entry of the in-game menu, ends the game. The name
		// form opens, the score enters the table, and the record keeps only the bet.
		key(Canvas.FIRE);
		waitForForm(line(33));
		assertEquals(1000, get(seat(0), "score"));
		assertArrayEquals(new int[] { 0, 0, 5 }, record(2));
	}

	@Test
	public void continueBringsBackBankrollAndBetAlsoAfterARestart() {
		newGame();
		// Two steps up make a bet of 15. Player 19 beats dealer 17, which makes 1015. The game is
		// saved through the in-game menu and continued, and the same values are read again after a
		// restart that keeps the store.
		keys(Canvas.UP, 2);
		deal(10, 10, 9, 7);
		button(1);
		assertEquals(1015, money());
		key(Canvas.FIRE);
		command("Back");
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		key(Canvas.UP);
		key(Canvas.FIRE);
		waitFor("the bet picker", () -> sceneIs("ValuePicker"));
		assertEquals(1015, money());
		assertEquals(15, bet());

		restart();
		assertEquals(0, menuState());
		assertEquals("Continue", menuItem());
		key(Canvas.FIRE);
		waitFor("the bet picker", () -> sceneIs("ValuePicker"));
		assertEquals(1015, money());
		assertEquals(15, bet());
	}

	@Test
	public void anEmptyBankrollEndsTheGameAndFireReturnsToTheMenu() {
		start();
		key(Canvas.FIRE);
		// The FIRE picks a language first, so the record store exists before a saved game with
		// bankroll 5 and bet 5 is written into it.
		setRecord(2, new int[] { 1, 5, 5 });
		restart();
		key(Canvas.FIRE);
		waitFor("the bet picker", () -> sceneIs("ValuePicker"));
		deal(10, 10, 7, 9);
		button(1);
		assertEquals(0, money());
		// With the bankroll at 0, FIRE shows the game-over message on the game scene instead of
		// opening the bet picker, and a second FIRE leaves for the menu.
		key(Canvas.FIRE);
		assertTrue(sceneIs("GameScene"));
		assertTrue("the game-over message is shown", (Boolean) get(engine(), "gameOver"));
		paint();
		key(Canvas.FIRE);
		assertTrue(sceneIs("MenuScreen"));
	}

	@Test
	public void aNewHighScoreIsNamedAndShownAndTheTableCanBeReset() {
		newGame();
		endGameAs("ABC");
		assertSame(hud(), scene());
		assertEquals("ABC", get(seat(0), "playerName"));
		assertEquals(1000, get(seat(0), "score"));
		paint();
		// Reset asks for confirmation on a form: No keeps the entry and Yes clears it to 0.
		command("Reset");
		waitForForm(line(40));
		command("No");
		waitForCanvas();
		assertEquals(1000, get(seat(0), "score"));
		command("Reset");
		waitForForm(line(40));
		command("Yes");
		waitForCanvas();
		assertEquals(0, get(seat(0), "score"));
		key(Canvas.FIRE);
		assertTrue(sceneIs("MenuScreen"));
		assertEquals("the table's commands are gone", "[Select][Back]", labels());
	}

	@Test
	public void scoresAreSentToTheStandInOrTheSendIsCancelledOrFails() throws Exception {
		newGame();
		endGameAs("ABC");
		String url = new java.util.Scanner(new java.io.File("game.jad")).findWithinHorizon("UploadURL: (\\S+)", 0);
		String port = url.replaceAll(".*:(\\d+)/.*", "$1");

		// A listener that takes the request and never answers, so that the send can be cancelled.
		final java.net.ServerSocket silent = new java.net.ServerSocket(Integer.parseInt(port), 1, java.net.InetAddress.getLoopbackAddress());
		// The listener thread hands back the request body through this one-element array.
		final String[] body = new String[1];
		new Thread(() -> {
			try (java.net.Socket socket = silent.accept()) {
				java.io.DataInputStream in = new java.io.DataInputStream(socket.getInputStream());
				int length = 0;
				// Headers are read up to the blank line, keeping Content-Length so that exactly
				// the body is read.
				for (String header = in.readLine(); !header.isEmpty(); header = in.readLine()) {
					if (header.toLowerCase().startsWith("content-length:")) {
						length = Integer.parseInt(header.substring(15).trim());
					}
				}
				byte[] bytes = new byte[length];
				in.readFully(bytes);
				// The body is a single writeUTF string.
				body[0] = new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes)).readUTF();
				// This read blocks until the game closes the connection, so no reply is ever sent.
				in.read();
			} catch (Exception e) {
				// the game closed the connection
			}
		}).start();

		command("Submit");
		// The login form's items 1 and 2 are the user and password fields. Help opens a form, and
		// Back from it returns to the login form.
		waitForForm(line(30));
		((TextField) ((Form) current()).get(1)).setString("joe");
		((TextField) ((Form) current()).get(2)).setString("pw");
		command("Help");
		waitForForm(line(4));
		command("Back");
		waitForForm(line(30));
		command("OK");
		waitForForm(line(55));
		waitFor("the request", () -> body[0] != null);
		command("Cancel");
		waitForForm(line(57));
		command("OK");
		waitForCanvas();
		silent.close();

		// The body as the server receives it, ended by its key= checksum.
		String sent = body[0];
		// srl= followed by a NUL means the game has no serial yet.
		assertTrue(sent, sent.startsWith("v=11\fsrl=\0\f"));
		assertTrue(sent, sent.contains("\fng=1\fusr=joe\fpwd=pw\flang=en\fn0=ABC\fd0=-99\fl0=0\fs0=1000\fkey="));
		int key = sent.indexOf("key=");
		// The key is rebuilt from the sum of the char codes before key=. Each decimal digit d of
		// that sum becomes (d+8)%10 followed by d, with the total of those digits in front, padded
		// once below 100. For example, 57 gives 35 and 57, whose digits add up to 20, so the key
		// is 0203557.
		int total = 0;
		for (char c : sent.substring(0, key).toCharArray()) {
			total += c;
		}
		StringBuffer digits = new StringBuffer();
		int sum = 0;
		for (char c : String.valueOf(total).toCharArray()) {
			int digit = c - '0';
			digits.append((digit + 8) % 10).append(digit);
			sum += (digit + 8) % 10 + digit;
		}
		assertEquals((sum < 100 ? "0" : "") + sum + digits + "\f", sent.substring(key + 4));

		command("Submit");
		waitForForm(line(30));
		((TextField) ((Form) current()).get(2)).setString("pw");
		command("OK");
		waitForForm(line(48));
		command("OK");
		waitForCanvas();

		Process standIn = new ProcessBuilder("java", "stubs/HighScoreServer.java", port).redirectErrorStream(true).start();
		try {
			new java.io.BufferedReader(new java.io.InputStreamReader(standIn.getInputStream())).readLine();
			command("Submit");
			waitForForm(line(30));
			// The user name is kept from the earlier submit.
			assertEquals("joe", ((TextField) ((Form) current()).get(1)).getString());
			((TextField) ((Form) current()).get(1)).setString("j\u00f6e");
			((TextField) ((Form) current()).get(2)).setString("pw");
			command("OK");
			waitForForm(line(46));
			// The result form ends with the ranking line and position 1.
			assertTrue(formText(), formText().endsWith(line(47) + "|1"));
			assertEquals("S1", staticField("ServerRequest", "serial"));
			assertTrue("the reply is read as UTF-8", ((String) staticField("ServerRequest", "loginInfo")).contains(" j\u00f6e "));
			command("OK");
			waitForCanvas();
			// After a successful send the high-score screen drops the Submit command.
			assertEquals(1, get(hud(), "state"));
			assertFalse(labels().contains("Submit"));
		} finally {
			standIn.destroy();
		}
	}

	@Test
	public void helpIsShownAndBackReturnsToTheMenu() {
		start();
		key(Canvas.FIRE);
		// Three steps down from New Game reach Help.
		keys(Canvas.DOWN, 3);
		key(Canvas.FIRE);
		waitForForm(line(4));
		assertTrue(formText().contains("Get closer to 21 than the dealer"));
		command("Back");
		waitForCanvas();
		assertTrue(sceneIs("MenuScreen"));
		assertEquals("Help", menuItem());
	}

	@Test
	public void exitSavesOptionsGameAndTableForTheNextStart() {
		start();
		// English is picked, then Options, then the sound list, which turns sound on as in the
		// options test.
		key(Canvas.FIRE);
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		command("Back");
		keys(Canvas.UP, 1);
		key(Canvas.FIRE);
		waitFor("the bet picker", () -> sceneIs("ValuePicker"));
		endGameAs("ZZZ");
		// OK leaves the high-score screen, and FIRE starts a new game, where UP sets a bet of 10
		// before it is saved.
		command("OK");
		key(Canvas.FIRE);
		waitFor("the bet picker", () -> sceneIs("ValuePicker"));
		key(Canvas.UP);
		command("Back");
		key(Canvas.DOWN);
		key(Canvas.FIRE);
		keys(Canvas.DOWN, 4);
		assertEquals("Exit", menuItem());
		key(Canvas.FIRE);
		// The MIDlet has ended once the current MIDlet is no longer the game's class.
		waitFor("the MIDlet to end", () -> !midlet().getClass().getName().equals(MIDLET));

		// Options, the high-score table and the saved game all come back from the kept store.
		restart();
		assertEquals(0, menuState());
		assertEquals(1, staticField("GameData", "soundOn"));
		assertEquals("ZZZ", get(seat(0), "playerName"));
		assertEquals("Continue", menuItem());
		key(Canvas.FIRE);
		waitFor("the bet picker", () -> sceneIs("ValuePicker"));
		assertEquals(1000, money());
		assertEquals(10, bet());
	}
}
