/*
 * One entry of the score table: a name, a score kept in step with its six-wide padded text by set
 * and reset, and tie-break counts that start at -1. compareWith ranks the higher score first, then
 * more ties, then fewer losses. It returns 1 when this entry ranks above the other, 2 when below
 * and 0 when level.
 */
package unnamed;

public final class Seat {
    public int score;
    public String playerName;
    public int ties;
    public int losses;
    public String scoreText;

    public Seat() {
        this.ties = this.losses = -1;
        this.score = 0;
        this.playerName = " -";
        this.scoreText = padScore(this.score, 6);
    }

    public final void set(String name, int score) {
        this.playerName = name;
        this.score = score;
        this.scoreText = padScore(score, 6);
    }

    // Right-aligns the number in a field of the given width.
    private static String padScore(int value, int width) {
        StringBuffer buffer = new StringBuffer(width);
        String digits = Integer.toString(value);
        // For 350 and width 6, padding is 3 and the result is "   350". A number wider than the
        // field gets no padding.
        int padding = width - digits.length();

        for(int index = 0; index < padding; ++index) {
            buffer.append(" ");
        }

        buffer.append(digits);
        return buffer.toString();
    }

    public final void reset() {
        this.playerName = " -";
        this.score = 0;
        this.scoreText = padScore(this.score, 6);
    }

    public final int compareWith(Seat other) {
        if (this.score > other.score) {
            return 1;
        } else if (this.score < other.score) {
            return 2;
        } else if (this.ties > other.ties) {
            return 1;
        } else if (this.ties < other.ties) {
            return 2;
        } else if (this.losses < other.losses) {
            return 1;
        } else {
            return this.losses > other.losses ? 2 : 0;
        }
    }
}
