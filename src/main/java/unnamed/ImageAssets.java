/*
 * Holds the game's shared images, and fixed pixel tables into them, as static fields. The tables
 * give offsets or sizes of regions in the sprite sheets. GameEngine.paint clips to a small area
 * and draws cardSheet shifted by slotCoords or cardOffset, so only the chosen region shows. Two
 * methods load the images, and a field stays null when its load throws.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageAssets {
    
    public static final int[][] dealFrameOffsets = new int[][] {{110, 78}, {26, 102}, {61, 39}, {93, 101}, {108, 47}, {25, 80}};
    
    public static final int[][] dealFrameSizes = new int[][] {{46, 16}, {59, 44}, {45, 59}, {31, 43}, {35, 25}, {33, 12}};
    
    public static final int[] cardFaceOffset = new int[] {32, 38};
    
    public static final int[] cardOffset = new int[] {2, 0};
    
    public static final int[][] lowSuitRankOffsets = new int[][] {
        {61, 2}, {80, 2}, {90, 2}, {99, 2}, {109, 2}, {118, 2}, {127, 2}, {136, 2}, 
        {146, 2}, {124, 24}, {114, 24}, {125, 24}, {136, 24}, {145, 24}
    };
    
    public static final int[][] highSuitRankOffsets = new int[][] {
        {60, 13}, {80, 13}, {90, 13}, {99, 13}, {109, 13}, {118, 13}, {127, 13}, {136, 13}, 
        {146, 13}, {124, 35}, {114, 35}, {125, 35}, {136, 35}, {145, 35}
    };
    
    public static final int[][] suitIconOffsets = new int[][] {
        {72, 27}, {60, 27}, {93, 27}, {83, 27}
    };
    
    public static final int[][] slotCoords = new int[][] {
        {2, 105}, {2, 90}, {2, 75}
    };
    
    public static final int[][] upArrowFrames = new int[][] {
        {134, 127}, {147, 127}
    };
    
    public static final int[][] downArrowFrames = new int[][] {
        {134, 136}, {147, 136}
    };
    
    public static Image headlineImage;
    
    public static Image cardSheet;
    
    public static Image backgroundImage;
    
    public static void loadCardSheet()
    {
        try {
            // Loads the card sheet at most once; after a failed load the field is still null, so a
            // later call tries again.
            if (cardSheet == null)
                cardSheet = Image.createImage("/BlackDeal_1_t610.png");
        } catch (Exception e) {}
    }
    
    public static void loadTableImages()
    {
        try {
            // Unlike loadCardSheet, this reloads both images on every call; if the first load
            // throws, the second is not attempted.
            headlineImage = Image.createImage("/headline.png");
            backgroundImage = Image.createImage("/BlackDeal_3_enlarged.png");
        } catch (Exception e)
        {
        }
    }
}
