/*
 * Tracks one player's two card hands, the bet on each, and the remaining balance. The bet methods
 * move money between `total` and the bets. `reset` clears the hands for a new round, and `release`
 * drops the arrays, after which any call fails.
 */
package unnamed;

import java.util.Vector;

/**
 * Maintains the player's card slots during a game.
 * Placing bets, receiving cards, splitting hands, doubling down.
 * Holds the slot values and the total for a single player.
 */
public final class PlayerSlots {
    /**
     * Balance left after bets. Nothing here stops it from going negative.
     */
    public int total;
    private Vector[] queues;
    private int[] values;
    private boolean done;

    public PlayerSlots(int balance) {
        total = balance;
        queues = new Vector[2];
        // Each hand starts with capacity 5 and grows by 2.
        queues[0] = new Vector(5, 2);
        queues[1] = new Vector(5, 2);
        values = new int[2];
    }

    public final void add(int slotIndex, Card card) {
        queues[slotIndex].addElement(card);
    }

    public final void deduct(int amount) {
        total -= amount;
    }

    public final void refund(int amount) {
        total += amount;
    }

    public final void reset() {
        queues[0].removeAllElements();
        queues[1].removeAllElements();
        values[0] = 0;
        values[1] = 0;
        done = false;
    }

    public final void assign(int slotIndex, int value) {
        values[slotIndex] = value;
        // Charges the bet to the balance. For example, with total 100, assign(0, 10) leaves 90.
        total -= value;
    }

    public final int getValue(int slotIndex) {
        return values[slotIndex];
    }

    public final void doubleValue(int slotIndex) {
        // Charges the existing bet once more, then doubles it. With bet 10 and total 90, this
        // gives bet 20 and total 80.
        total -= values[slotIndex];
        values[slotIndex] <<= 1;
    }

    public final Card peekFirst(int slotIndex) {
        return queues[slotIndex].size() > 0 ? (Card) queues[slotIndex].elementAt(0) : null;
    }

    public final Card peekLast(int slotIndex) {
        // Returns null if the hand holds fewer than two cards, even when it holds one.
        return queues[slotIndex].size() >= 2 ? (Card) queues[slotIndex].elementAt(queues[slotIndex].size() - 1) : null;
    }

    public final int cardCount(int slotIndex) {
        return queues[slotIndex].size();
    }

    /**
     * Runs once per round until reset. Hand 0 needs at least two cards, or removeElementAt throws.
     */
    public final void removeSecond() {
        if (!done) {
            // The removed card is dropped and is not added to hand 1.
            queues[0].removeElementAt(1);
            // Hand 1 gets the same bet as hand 0, and that bet is charged again.
            assign(1, values[0]);
            done = true;
        }
    }

    public final void release() {
        queues[0] = null;
        queues[1] = null;
        queues = null;
        values = null;
    }
}
