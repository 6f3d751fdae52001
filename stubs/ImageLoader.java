/*
 * A plain stand-in for the image hook of the same third-party SDK as DisplayHolder (it served a
 * billboard image). It has no image to give, so the game falls back to its own resource.
 */
import javax.microedition.lcdui.Image;

public class ImageLoader {

    public static Image loadImage(String name, int n) {
        return null;
    }
}
