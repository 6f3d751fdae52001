/*
 * Shared static helpers and state: a random source, screen size fields, a music player, a
 * nearest-neighbour image scaler and a random ordering of 1..n.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Texture2D;

public class GraphicsUtil {

    public static Random random =new Random();
    public static int screenWidth;
    public static int screenHeight;

    private static Node[] sceneNodes = null;
    private static Texture2D[] textures = null;

    // nearest-neighbour scaling that steps through the source with integer steps plus remainders
    public static Image resampleImage(Image sourceImg, int targetWidth, int targetHeight) {
        int[] srcBuffer = new int[sourceImg.getHeight() * sourceImg.getWidth()];
        sourceImg.getRGB(srcBuffer, 0, sourceImg.getWidth(), 0, 0, sourceImg.getWidth(), sourceImg.getHeight());
        int[] destBuffer = new int[targetWidth * targetHeight];
        // Added after each output row, whose column steps have already moved srcPos by exactly one
        // source width; e.g. 100 rows scaled to 40 gives a skip of one further width, and the
        // remainder 20 adds another row every second line, so 5 source rows per 2 output rows.
        int rowSkip = sourceImg.getHeight() / targetHeight * sourceImg.getWidth() - sourceImg.getWidth();
        int yRemainder = sourceImg.getHeight() % targetHeight;
        // Columns step by xStep plus one whenever xAccum reaches targetWidth; e.g. 10 columns to 4
        // gives xStep 2 and remainder 2, reading source columns 0, 2, 5 and 7.
        int xStep = sourceImg.getWidth() / targetWidth;
        int xRemainder = sourceImg.getWidth() % targetWidth;
        int destPos = 0;
        int srcPos = 0;
        int yAccum = 0;
        for (int row = targetHeight; row > 0; row--) {
            int xAccum = 0;
            for (int col = targetWidth; col > 0; col--) {
                destBuffer[destPos++] = srcBuffer[srcPos];
                srcPos += xStep;
                xAccum += xRemainder;
                if (xAccum >= targetWidth) {
                    xAccum -= targetWidth;
                    srcPos++;
                }
            }
            srcPos += rowSkip;
            yAccum += yRemainder;
            if (yAccum >= targetHeight) {
                yAccum -= targetHeight;
                srcPos += sourceImg.getWidth();
            }
        }
        return Image.createRGBImage(destBuffer, targetWidth, targetHeight, true);
    }

    /**
     * Fills the slots with 1..rawCount in random order, redrawing any value already placed;
     * rawCount 0 makes nextInt throw.
     */
    public static int[] shuffledIndices(int rawCount) {
        int count = 0;
        int[] shuffled = new int[rawCount];
        boolean[] usedFlags = new boolean[rawCount];
        do {
            int i = random.nextInt(rawCount);
            // on a duplicate, draw again and rescan from the start
            for (int j = 0; j < count; j++) {
                if (shuffled[j] == i + 1) {
                    // -1 becomes 0 after j++, so the new draw is checked against every placed
                    // value again.
                    j = -1;
                    i = random.nextInt(rawCount);
                }
            }
            shuffled[count] = i + 1;
            usedFlags[count] = true;
        } while (++count < rawCount);
        return shuffled;
    }

    public static MusicPlayer musicPlayer = new MusicPlayer();

}
