/*
 * Draws a two-choice popup over the game screen and reports the choice to the game. The first
 * option passes true to GameEngine.onInsuranceChoice and the second passes false.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Small popup drawn over the game.
 * Offers two selectable options.
 */
public final class OptionPopup implements GameScreen {
    private Canvas canvas;
    private GameEngine game;
    /**
     * Always 0 or 1, the index of the highlighted option.
     */
    private int selection;
    private int boxWidth = 85;

    public OptionPopup(GameEngine game, Canvas canvas) {
        this.game = game;
        this.canvas = canvas;
    }

    public final void resetSelection() {
        // Highlights the second option by default.
        selection = 1;
    }

    public final void handleKey(int key) {
        switch (key) {
            case Canvas.UP:
                // Moving up from 0 wraps to 1.
                selection = selection > 0 ? selection - 1 : 1;
                canvas.repaint();
                return;
            case Canvas.DOWN:
                selection = selection < 1 ? selection + 1 : 0;
                canvas.repaint();
                return;
            case Canvas.FIRE:
                // Selection is left unchanged, so the next showing keeps it unless resetSelection
                // is called.
                game.onInsuranceChoice(selection == 0);
                return;
            default:
        }
    }

    public final void keyReleased(int key) {
    }

    public final void paint(Graphics g) {
        int i = 0;
        game.paint(g);
        g.setColor(0);
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        // The box is as wide as the heading line plus 10 pixels, but never narrower than 100.
        boxWidth = GameData.smallFont.stringWidth(GameData.lines[12]) + 10;
        boxWidth = boxWidth < 100 ? 100 : boxWidth;
        g.fillRect(42, 30, boxWidth, 60);
        i = 32;
        g.setColor(14083795);
        g.setFont(GameData.smallFont);

        int centerX = 42 + (boxWidth >> 1);
        for (int cc = 0; cc < 3; cc++) {
            g.drawString(GameData.lines[12 + cc], centerX, i, 17);
            i += 17;
        }

        g.setColor(16776960);
        // Redraws the chosen option on top of its plain copy. For example, selection 0 redraws
        // lines[13] at y 49.
        g.drawString(GameData.lines[selection + 1 + 12], centerX, 32 + (selection + 1) * 17, 17);
    }
}
