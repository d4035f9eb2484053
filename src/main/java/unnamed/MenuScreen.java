/*
 * Runs the title menu and its settings lists as a small state machine: state 0 is the main menu, 1
 * a three-entry settings menu, and 2 to 4 the choice lists for currentSlot, soundOn and
 * vibrationOn. Each list is drawn from GameData.lines starting at index scrollOffset, except state
 * 2, which draws GameData.languageNames. Keys move the selection with wrap-around, and FIRE acts
 * according to the state. update backs out one level and returns false once the main menu is left.
 * Choices go into GameData's fields, and saveOptions stores them as record 1 of blackdeal.dat.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen implements GameScreen {
    /**
     * Index of the last main-menu entry activated; showMainMenu selects it again.
     */
    private int action;
    private int state;
    private int selected;
    private int itemCount;
    private int listX;
    private int listY;
    /**
     * Lowest selectable row; 1 hides the main menu's first entry.
     */
    private int firstIndex;
    /**
     * Index where the current list starts in the text array: 0 for the main menu, 6 for the
     * settings menu, 9 for the two-entry choices.
     */
    private int scrollOffset;
    /**
     * True while no options record has been read; the first language choice then goes straight to
     * the main menu.
     */
    private boolean firstRun;
    private MainCanvas canvas;
    private boolean continueShown;
    /**
     * Settings-menu entry that was opened, selected again when its list closes.
     */
    private int savedSelection;

    public MenuScreen(MainCanvas canvas) {
        this.canvas = canvas;
        // Horizontal center; rows are drawn with anchor 17, HCENTER | TOP, so they center on this
        // x.
        this.listX = GameData.screenWidth >> 1;
        this.listY = 40;
    }

    /**
     * Reads the three option ints from record 1 and returns false. When the record is missing or
     * empty, it resets the options to 0, opens the language list and returns true. The result
     * stays in firstRun, which decides whether setContinueShown switches to the main menu.
     */
    public final boolean loadOptions() {
        if(this.firstRun = GameData.readRecord("blackdeal.dat", 1)) {
            // Same order saveOptions writes: slot, sound, vibration.
            int[] options = GameData.readIntArray();
            GameData.currentSlot = options[0];
            GameData.soundOn = options[1];
            GameData.vibrationOn = options[2];
            this.firstRun = false;
        } else {
            // no saved options: start with the language list
            GameData.currentSlot = 0;
            GameData.soundOn = 0;
            GameData.vibrationOn = 0;
            this.state = 2;
            this.scrollOffset = 0;
            this.itemCount = GameData.languageNames.length;
            this.selected = GameData.currentSlot;
            this.firstRun = true;
        }

        return this.firstRun;
    }

    /**
     * writeRecord uses setRecord, so record 1 must already exist.
     */
    public static void saveOptions() {
        GameData.beginRecordWrite();
        int[] options = new int[]{GameData.currentSlot, GameData.soundOn, GameData.vibrationOn};
        GameData.writeIntArray(options);
        GameData.writeRecord("blackdeal.dat", 1);
    }

    public final void setContinueShown(boolean shown) {
        this.continueShown = shown;
        // During the first run the language list stays up; otherwise the main menu is rebuilt so
        // firstIndex follows the new flag.
        if(!this.firstRun) {
            this.showMainMenu();
        }

    }

    public final void handleKey(int key) {
        this.handleKey2(key);
    }

    /**
     * Backs out one level: from a choice list to the settings menu, and from the settings menu to
     * the main menu. From the main menu it returns false.
     */
    public final boolean update() {
        boolean stay = true;
        switch(this.state) {
            case 0:
                stay = false;
                break;
            case 1:
                this.showMainMenu();
                break;
            case 2:
            case 3:
            case 4:
                this.returnToMenu();
                break;
            default:
                stay = false;
        }

        this.canvas.repaint();
        return stay;
    }

    public final void keyReleased(int key) {
    }

    private void activateSelected() {
        this.action = this.selected;
        switch(this.action) {
            case 0:
                this.canvas.resetGame(true);
                break;
            case 1:
                this.canvas.resetGame(false);
                break;
            case 2:
                // The settings menu shows all three of its entries, so firstIndex is reset from
                // the main menu's possible 1.
                this.firstIndex = 0;
                this.returnToMenu();
                this.canvas.repaint();
                break;
            case 3:
                this.canvas.switchScene(1);
                break;
            case 4:
                this.canvas.switchScene(2);
                break;
            case 5:
                this.canvas.exitApp();
        }

    }

    private void handleKey2(int key) {
        switch(key) {
            // Selection wraps between firstIndex and itemCount - 1; for example, UP at index 1
            // with firstIndex 1 and six items jumps to 5.
            case Canvas.UP:
                if(this.selected > this.firstIndex) {
                    --this.selected;
                } else {
                    this.selected = this.itemCount - 1;
                }
                break;
            case Canvas.DOWN:
                if(this.selected < this.itemCount - 1) {
                    ++this.selected;
                } else {
                    this.selected = this.firstIndex;
                }
                break;
            case Canvas.FIRE:
                switch(this.state) {
                    case 0:
                        this.activateSelected();
                        break;
                    case 1:
                        this.openSelection();
                        break;
                    case 2:
                        // Language choice: currentSlot takes the row index, and the canvas
                        // refreshes its commands before the list closes.
                        GameData.currentSlot = this.selected;
                        this.canvas.refreshCommands();
                        if(!this.firstRun) {
                            this.returnToMenu();
                        } else {
                            this.firstRun = false;
                            this.showMainMenu();
                        }
                        break;
                    case 3:
                        GameData.soundOn = this.selected;
                        this.returnToMenu();
                        break;
                    case 4:
                        GameData.vibrationOn = this.selected;
                        this.returnToMenu();
                    case 5:
                }

                this.canvas.repaint();
        }

        this.canvas.repaint();
    }

    /**
     * Main menu has six entries; without a saved game the first is hidden by starting at index 1,
     * and the last action is reselected but never below that start.
     */
    private void showMainMenu() {
        this.state = 0;
        this.itemCount = 6;
        this.scrollOffset = 0;
        this.firstIndex = this.continueShown?0:1;
        if(this.action < this.firstIndex) {
            this.action = this.firstIndex;
        }

        this.selected = this.action;
    }

    /**
     * Shows the settings menu's three entries with the entry last opened from it selected.
     */
    private void returnToMenu() {
        this.state = 1;
        this.scrollOffset = 6;
        this.itemCount = 3;
        this.selected = this.savedSelection;
    }

    /**
     * Each choice list opens with the current option value selected, so the stored value and the
     * row index are the same; for example, soundOn 1 selects the second row, entry 10 of the text
     * array.
     */
    private void openSelection() {
        this.savedSelection = this.selected;
        switch(this.savedSelection) {
            case 0:
                this.state = 2;
                this.scrollOffset = 0;
                this.itemCount = GameData.languageNames.length;
                this.selected = GameData.currentSlot;
                break;
            case 1:
                this.state = 3;
                this.scrollOffset = 9;
                this.itemCount = 2;
                this.selected = GameData.soundOn;
                break;
            case 2:
                this.state = 4;
                this.scrollOffset = 9;
                this.itemCount = 2;
                this.selected = GameData.vibrationOn;
                break;
            default:
                this.showMainMenu();
        }

        this.canvas.repaint();
    }

    /**
     * Draws rows firstIndex to itemCount - 1 from items[i + scrollOffset], 17 pixels apart
     * starting at listY, each twice with a one-pixel offset in two colors. The selected row is
     * then drawn again on top in a third color at row (selected - firstIndex); with firstIndex 1
     * and selected 3 it lands at listY + 1 + 34.
     */
    private void drawItems(Graphics g, String[] items) {
        int count = this.itemCount;
        int y = this.listY;

        int i;
        for(i = this.firstIndex; i < count; y += 17) {
            g.setColor(1005312);
            g.drawString(items[i + this.scrollOffset], this.listX, y, 17);
            g.setColor(14083795);
            g.drawString(items[i + this.scrollOffset], this.listX + 1, y + 1, 17);
            ++i;
        }

        g.setColor(16776960);
        g.drawString(items[this.selected + this.scrollOffset], this.listX + 1, 1 + this.listY + (this.selected - this.firstIndex) * 17, 17);
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        g.drawImage(ImageAssets.backgroundImage, 0, 0, 20);
        // Subtraction binds tighter than the shift, so the headline is centered horizontally at y
        // 6.
        g.drawImage(ImageAssets.headlineImage, GameData.screenWidth - ImageAssets.headlineImage.getWidth() >> 1, 6, 20);
        g.setFont(GameData.smallFont);
        if(this.state != 2) {
            this.drawItems(g, GameData.lines);
        } else {
            this.drawItems(g, GameData.languageNames);
        }

    }
}
