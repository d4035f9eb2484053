package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Interface implemented by the game's screens.
 * Allows the game to delegate painting and key input to the active screen.
 */
public interface GameScreen {
    /**
     * OptionPopup compares this against Canvas game actions such as UP, DOWN and FIRE.
     */
    void handleKey(int keyCode);

    void keyReleased(int key);

    void paint(Graphics graphics);
}
