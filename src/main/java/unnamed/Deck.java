/*
 * Holds 52 distinct Card objects and an order array of decks * 52 indexes into them. shuffle fills
 * order with independent random picks, so one card can be drawn more than once before a reshuffle.
 * draw walks order and calls shuffle itself when 30 places remain. shuffle has to run once before
 * the first draw.
 */
package unnamed;

import java.util.Random;

public final class Deck {
    private Card[] cards;
    private int[] order;
    private Random rng;
    private int size;
    private int next;
    private int reshuffleAt;

    public Deck(int decks) {
        this.size = decks * 52;
        this.reshuffleAt = this.size - 30;
        this.cards = new Card[52];
        this.order = new int[this.size];
        this.rng = new Random();
        this.buildCards();
    }

    private void buildCards() {
        int index = 0;

        for(int suit = 0; suit < 4; ++suit) {
            for(int rank = 1; rank <= 10; ++rank) {
                this.cards[index++] = new Card(suit, rank, rank);
            }

            // Jack, queen and king carry 10 points for scoring and ranks 11 to 13 for their glyph.
            this.cards[index++] = new Card(suit, 10, 11);
            this.cards[index++] = new Card(suit, 10, 12);
            this.cards[index++] = new Card(suit, 10, 13);
        }

    }

    public final void shuffle() {
        for(int index = 0; index < this.size; ++index) {
            int pick;
            // nextInt() % 52 lies in -51 to 51 and negatives are flipped, so -7 gives index 7.
            pick = (pick = this.rng.nextInt() % 52) < 0 ? pick * -1 : pick;
            this.order[index] = pick;
        }

        this.next = 0;
    }

    public final Card draw() {
        Card card = this.cards[this.order[this.next]];
        ++this.next;
        if (this.next == this.reshuffleAt) {
            this.shuffle();
        }

        return card;
    }

    public final void release() {
        for(int index = 0; index < 52; ++index) {
            this.cards[index] = null;
        }

        this.cards = null;
        this.order = null;
        this.rng = null;
    }
}
