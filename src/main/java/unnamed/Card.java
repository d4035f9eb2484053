/*
 * Draws one card by cutting regions out of ImageAssets.cardSheet. Each step sets a clip rectangle
 * and draws the whole sheet shifted by a table offset, so only the wanted region lands inside the
 * clip. draw paints the 24 by 34 face. Suits 0 and 1, or 2 and 3, then add suit icons in the
 * top-left and bottom-right 8 by 8 corners and rank glyphs from their own offset table; any other
 * suit leaves a plain face. The Graphics clip is left at the last glyph's rectangle, so callers
 * reset it before drawing anything else.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Card {
    private int suit;
    /**
     * points is the scoring value and rank picks the glyph. Deck gives picture cards 10 points
     * with ranks 11 to 13.
     */
    public int points;
    public int rank;

    public Card(int suit, int points, int rank) {
        this.suit = suit;
        this.points = points;
        this.rank = rank;
    }

    public final void draw(Graphics graphics, int x, int y) {
        graphics.setClip(x, y, 24, 34);
        graphics.drawImage(ImageAssets.cardSheet, x - ImageAssets.cardFaceOffset[0], y - ImageAssets.cardFaceOffset[1], 20);
        switch(this.suit) {
            case 0:
            case 1:
                this.drawLowSuitCard(graphics, x, y);
                return;
            case 2:
            case 3:
                this.drawHighSuitCard(graphics, x, y);
                return;
            default:
                return;
        }
    }

    private void drawLowSuitCard(Graphics graphics, int x, int y) {
        graphics.setClip(x + 2, y + 2, 8, 8);
        graphics.drawImage(ImageAssets.cardSheet, x + 2 - ImageAssets.suitIconOffsets[this.suit][0], y + 2 - ImageAssets.suitIconOffsets[this.suit][1], 20);
        graphics.setClip(x + 13, y + 23, 8, 8);
        graphics.drawImage(ImageAssets.cardSheet, x + 13 - ImageAssets.suitIconOffsets[this.suit][0], y + 23 - ImageAssets.suitIconOffsets[this.suit][1], 20);
        this.drawRankMarks(graphics, x, y, ImageAssets.lowSuitRankOffsets);
    }

    private void drawHighSuitCard(Graphics graphics, int x, int y) {
        graphics.setClip(x + 2, y + 2, 8, 8);
        graphics.drawImage(ImageAssets.cardSheet, x + 2 - ImageAssets.suitIconOffsets[this.suit][0], y + 2 - ImageAssets.suitIconOffsets[this.suit][1], 20);
        graphics.setClip(x + 13, y + 23, 8, 8);
        graphics.drawImage(ImageAssets.cardSheet, x + 13 - ImageAssets.suitIconOffsets[this.suit][0], y + 23 - ImageAssets.suitIconOffsets[this.suit][1], 20);
        this.drawRankMarks(graphics, x, y, ImageAssets.highSuitRankOffsets);
    }

    // A rank of 10 is drawn as two glyphs, with entry 13 as the leading digit.
    private void drawRankMarks(Graphics graphics, int x, int y, int[][] glyphOffsets) {
        int lowerX = 0;
        int lowerShift = 0;
        int clipX;
        int clipY;
        int markX;
        int markY;
        // For a card at x = 0, a 10 puts its two top glyphs at x 12 and 16 and its bottom pair at
        // x 0 and 4. Other ranks use x 15 on top and x 3 at the bottom. Every glyph is 6 by 8.
        if (this.rank == 10) {
            clipX = x + 15 - 3;
            clipY = y + 3;
            graphics.setClip(clipX, clipY, 6, 8);
            graphics.drawImage(ImageAssets.cardSheet, clipX - glyphOffsets[13][0], clipY - glyphOffsets[13][1], 20);
            markX = x + 15 - 3 + 4;
            markY = y + 3;
            graphics.setClip(markX, markY, 6, 8);
            graphics.drawImage(ImageAssets.cardSheet, markX - glyphOffsets[this.rank - 1][0], markY - glyphOffsets[this.rank - 1][1], 20);
            markX = x + 3 - 3;
            markY = y + 23;
            graphics.setClip(markX, markY, 6, 8);
            graphics.drawImage(ImageAssets.cardSheet, markX - glyphOffsets[13][0], markY - glyphOffsets[13][1], 20);
            lowerX = 3 - 3 + x;
            lowerShift = 4;
        } else {
            clipX = x + 15;
            clipY = y + 3;
            graphics.setClip(clipX, clipY, 6, 8);
            // Glyph index is rank - 1, so the table needs entries 0 to 12 plus entry 13. Picture
            // cards use ranks 11 to 13.
            graphics.drawImage(ImageAssets.cardSheet, clipX - glyphOffsets[this.rank - 1][0], clipY - glyphOffsets[this.rank - 1][1], 20);
            lowerX = x + 0;
            lowerShift = 3;
        }

        // The bottom rank glyph is drawn on both paths, placed right of the leading glyph when the
        // rank is 10.
        int bottomX = lowerX + lowerShift;
        clipY = y + 23;
        graphics.setClip(bottomX, clipY, 6, 8);
        graphics.drawImage(ImageAssets.cardSheet, bottomX - glyphOffsets[this.rank - 1][0], clipY - glyphOffsets[this.rank - 1][1], 20);
    }
}
