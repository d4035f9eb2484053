/*
 * Checks single rules of the blackjack game directly against its own classes and state, loaded
 * through the running emulator's class loader. Some tests call static helpers of the game, such as
 * the hand count, the chip split and the string split, by reflection. Others play stacked rounds
 * or write a saved game into the record store and restart, so that only the rule under test
 * decides the result. The emulator must be started first, because gameClass needs the running
 * MIDlet's class loader.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The rules that the jobs rest on, each through the game's own code as the emulator loads it. */
public class RulesTest {

	/** Adds cards of these ranks to a fresh hand with GameEngine's own count; the totals, then 1 if bust. */
	private static int[] count(int... ranks) throws Exception {
		// The two slots hold the best total and a second, lower total, which is 0 when no ace
		// counts as 11, as the asserts show.
		int[] hand = new int[2];
		boolean bust = false;
		for (int i = 0; i < ranks.length; i++) {
			Object card = gameClass("Card").getConstructor(int.class, int.class, int.class).newInstance(0, ranks[i], ranks[i]);
			// addCardValue updates the hand in place. Only the flag from the last card is kept,
			// which is enough because a bust hand takes no more cards.
			bust = (Boolean) callStatic("GameEngine", "addCardValue", hand, card);
		}
		return new int[] { hand[0], hand[1], bust ? 1 : 0 };
	}

	@Test
	public void handTotalsCountAnAceAsElevenUntilThatWouldBust() throws Exception {
		start();
		assertArrayEquals("soft 17", new int[] { 17, 7, 0 }, count(1, 6));
		assertArrayEquals("the soft total drops to hard 17", new int[] { 17, 0, 0 }, count(1, 6, 10));
		assertArrayEquals("two aces", new int[] { 12, 2, 0 }, count(1, 1));
		assertArrayEquals("an ace after 16 counts one", new int[] { 17, 0, 0 }, count(10, 6, 1));
		assertArrayEquals("bust", new int[] { 25, 0, 1 }, count(10, 5, 10));
	}

	@Test
	public void aBustHandLosesEvenWhenTheDealerBustsToo() {
		newGame();
		// The eights split. The first hand gets a 10 and hits a 9 to bust at 27, and the second
		// gets a 10 and stands at 18. The dealer's 16 draws a 10 and busts, yet the busted hand
		// still loses: 1000 - 10 + 10.
		deal(8, 10, 8, 6, 10, 10, 9, 10);
		button(3);
		button(0);
		button(1);
		assertEquals("the dealer drew to 26", 26, ((int[]) get(engine(), "dealerTotals"))[0]);
		assertArrayEquals(new int[] { 1, 0 }, status());
		assertEquals(1000, money());
	}

	@Test
	public void twoBlackjacksPush() {
		newGame();
		deal(1, 13, 12, 1);
		assertTrue((Boolean) get(table(), "finished"));
		assertEquals(2, status()[0]);
		assertEquals(1000, money());
	}

	@Test
	public void insuranceAgainstADealerBlackjack() {
		newGame();
		key(Canvas.UP);
		// The bet is 10, and the insurance of 5 pays 2:1, which is 15 back, against the dealer's
		// blackjack. That covers the lost 10 bet and the insurance cost.
		deal(10, 1, 7, 13);
		key(Canvas.UP);
		key(Canvas.FIRE);
		waitFor("the round's end", () -> (Boolean) get(table(), "finished"));
		assertEquals("the insurance wins 2:1 and makes up the bet", 1000, money());

		key(Canvas.FIRE);
		// Blackjack against blackjack with insurance: 1000 - 10 - 5, then 10 back for the push and
		// 15 for the insurance, gives 1010.
		deal(1, 1, 13, 13);
		key(Canvas.UP);
		key(Canvas.FIRE);
		waitFor("the round's end", () -> (Boolean) get(table(), "finished"));
		assertEquals(2, status()[0]);
		assertEquals("twice the bet and half come back", 1010, money());
	}

	@Test
	public void chipsAreHundredsQuartersAndFivesWithTheRestRoundedUp() {
		start();
		int[] chips = new int[3];
		// 137 is one 100, one 25 and 12 left over, which rounds up to three fives.
		callStatic("GameEngine", "toChips", 137, chips);
		assertArrayEquals(new int[] { 1, 1, 3 }, chips);
		callStatic("GameEngine", "toChips", 100, chips);
		assertArrayEquals(new int[] { 1, 0, 0 }, chips);
	}

	@Test
	public void theBetIsCappedAtTheBankrollAndWrapsAtItsEdges() {
		start();
		key(Canvas.FIRE);
		// A saved game with bankroll 37 and bet 35 shows that the top step is the bankroll itself,
		// even though it is not a multiple of 5.
		setRecord(2, new int[] { 1, 37, 35 });
		restart();
		key(Canvas.FIRE);
		waitFor("the bet picker", () -> sceneIs("ValuePicker"));
		key(Canvas.UP);
		assertEquals(37, bet());
		key(Canvas.UP);
		assertEquals(5, bet());
		key(Canvas.DOWN);
		assertEquals(37, bet());
		key(Canvas.DOWN);
		assertEquals(35, bet());
	}

	@Test
	public void anEqualScoreRanksBelowTheOlderOneAndTheTableIsReadBack() {
		start();
		key(Canvas.FIRE);
		Object hud = hud();
		// An equal score is placed below the one already there, and a higher score pushes both
		// down. The restart shows that the order and the names are read back from the store, with
		// empty seats at 0.
		call(hud, "insertScore", 1000);
		set(seat(0), "playerName", "OLD");
		call(hud, "insertScore", 1000);
		set(seat(1), "playerName", "NEW");
		call(hud, "insertScore", 2000);
		set(seat(0), "playerName", "TOP");

		restart();
		assertEquals("TOP", get(seat(0), "playerName"));
		assertEquals("OLD", get(seat(1), "playerName"));
		assertEquals(1000, get(seat(1), "score"));
		assertEquals("NEW", get(seat(2), "playerName"));
		assertEquals(0, get(seat(3), "score"));
	}

	@Test
	public void splitDropsATrailingSeparatorAndKeepsALeadingOne() {
		start();
		assertArrayEquals(new String[] { "a", "b" }, (String[]) callStatic("GameData", "split", "a,b,", ","));
		assertArrayEquals(new String[] { "", "a" }, (String[]) callStatic("GameData", "split", ",a", ","));
	}
}
