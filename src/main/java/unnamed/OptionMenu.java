/*
 * Shows a two-item menu on a black screen and acts on the highlighted item. selection is 0 or 1;
 * UP and DOWN move it with wrap-around and repaint. FIRE starts a game on item 0 or goes back to
 * the menu on item 1, and other keys are ignored.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class OptionMenu implements GameScreen {

    private MainCanvas canvas;
    private int selection;

    public OptionMenu(MainCanvas canvas) {
        this.canvas = canvas;
    }

    public final void handleKey(int key) {
        switch (key) {
            case Canvas.DOWN:
                // Moving down from item 1 wraps to item 0, and moving up from item 0 wraps to item
                // 1.
                this.selection = this.selection < 1 ? this.selection + 1 : 0;
                this.canvas.repaint();
                return;
            default:
                return;
            case Canvas.UP:
                this.selection = this.selection > 0 ? this.selection - 1 : 1;
                this.canvas.repaint();
                return;
            case Canvas.FIRE:
                if (this.selection == 0) {
                    this.canvas.startGame();
                    return;
                }
                this.canvas.backToMenu();
                return;
        }
    }

    @Override
    public final void keyReleased(int key) {
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        g.setColor(14083795);
        g.setFont(GameData.smallFont);
        // Item 0 switches to the highlight colour before it is drawn; item 1 picks its colour
        // directly on the next line.
        if (this.selection == 0) {
            g.setColor(16776960);
        }

        g.drawString(GameData.lines[5], GameData.screenWidth >> 1, 60, 17);
        g.setColor(this.selection != 1 ? 14083795 : 16776960);
        g.drawString(GameData.lines[11], GameData.screenWidth >> 1, 78, 17);
    }

}
