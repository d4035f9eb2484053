/*
 * Lets the player choose an amount in steps of five with UP and DOWN, capped at maxValue, and
 * passes it to the engine's dealOpeningCards on FIRE. Each press steps once and marks its arrow as
 * held; the key release clears the mark. paint shows a label, the chosen amount, the remainder
 * maxValue - value, and the two arrows cut from the card sheet.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ValuePicker implements GameScreen {
    private GameEngine engine;
    private Canvas canvas;
    public int value;
    private String valueText;
    private int maxValue;
    private int mode;
    private boolean active;
    private int labelX;
    private int labelY;
    private int valueX;
    private int sliderX;
    private int sliderTopY;
    private int sliderBottomY;

    public ValuePicker(GameEngine engine, Canvas canvas) {
        this.engine = engine;
        this.canvas = canvas;
        this.labelX = GameData.screenWidth - 42;
        this.labelY = GameData.screenHeight - 27;
        this.sliderTopY = this.labelY + 4;
        this.sliderBottomY = this.sliderTopY + 8;
        this.value = 5;
    }

    public final void setMaxValue(int max) {
        this.updateValue(max);
    }

    /**
     * Lowers value to the new maximum when it exceeds it but never raises it; value 50 with max 30
     * becomes 30.
     */
    private void updateValue(int max) {
        if(this.value > max) {
            this.value = max;
        }

        this.maxValue = max;
        this.valueText = Integer.toString(this.value);
    }

    public final void handleKey(int key) {
        // 1, 6 and 8 are the values of Canvas.UP, Canvas.DOWN and Canvas.FIRE.
        switch(key) {
            case 1:
            case 6:
                this.mode = key;
                this.active = true;
                this.stepValue();
                break;
            case 8:
                this.engine.dealOpeningCards(this.value);
        }

    }

    public final void keyReleased(int key) {
        if(key == 1 || key == 6) {
            this.active = false;
            this.canvas.repaint();
        }

    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        g.drawImage(ImageAssets.backgroundImage, 0, 0, 20);
        g.setFont(GameData.smallFont);
        g.setColor(16776960);
        g.drawString(GameData.lines[15], 32, this.labelY, 17);
        this.valueX = 82;
        g.drawString(this.valueText, this.valueX, this.labelY, 20);
        g.drawString(Integer.toString(this.maxValue - this.value), this.labelX, this.labelY, 17);
        this.sliderX = 70;
        g.setClip(this.sliderX, this.sliderTopY, 9, 5);
        // The 9x5 clip exposes one frame of cardSheet: the sheet is shifted so the frame's origin
        // lands on the arrow position. Frame 0 is drawn always, and frame 1 over it while the key
        // is held.
        g.drawImage(ImageAssets.cardSheet, this.sliderX - ImageAssets.upArrowFrames[0][0], this.sliderTopY - ImageAssets.upArrowFrames[0][1], 20);
        g.setClip(this.sliderX, this.sliderBottomY, 9, 5);
        g.drawImage(ImageAssets.cardSheet, this.sliderX - ImageAssets.downArrowFrames[0][0], this.sliderBottomY - ImageAssets.downArrowFrames[0][1], 20);
        if(this.active) {
            // highlight the arrow of the key being held
            switch(this.mode) {
                case 1:
                    g.setClip(this.sliderX, this.sliderTopY, 9, 5);
                    g.drawImage(ImageAssets.cardSheet, this.sliderX - ImageAssets.upArrowFrames[1][0], this.sliderTopY - ImageAssets.upArrowFrames[1][1], 20);
                    break;
                case 6:
                    g.setClip(this.sliderX, this.sliderBottomY, 9, 5);
                    g.drawImage(ImageAssets.cardSheet, this.sliderX - ImageAssets.downArrowFrames[1][0], this.sliderBottomY - ImageAssets.downArrowFrames[1][1], 20);
            }
        }

    }

    /**
     * UP adds 5, clamps to maxValue and wraps from maxValue to 5, with 100 as a ceiling: with max
     * 37, 35 goes to 37 and 37 goes to 5. DOWN at an uneven maximum first drops to the multiple of
     * five below it, so 37 goes to 35. Below 5 it wraps to 100 capped by the maximum, so with max
     * 37, 5 goes to 37.
     */
    private void stepValue() {
        switch(this.mode) {
            case 1:
                this.value = this.value == this.maxValue?5:this.value + 5;
                if(this.value > this.maxValue) {
                    this.value = this.maxValue;
                } else if(this.value > 100) {
                    this.value = 5;
                }
                break;
            case 6:
                this.value -= this.value == this.maxValue?(this.value % 5 != 0?this.value % 5:5):5;
                if(this.value < 5) {
                    this.value = 100;
                    if(this.value > this.maxValue) {
                        this.value = this.maxValue;
                    }
                }
                break;
            default:
                return;
        }

        this.valueText = Integer.toString(this.value);
        this.canvas.repaint();
    }
}
