/*
 * A plain stand-in for the JSR-184 (M3G) API, so the game runs without a 3D renderer. It holds
 * only the classes and members the game uses and draws nothing.
 */
package javax.microedition.m3g;

/** Keeps the format and the lcdui Image it was made from; a null image is accepted. */
public class Image2D extends Object3D {

    public static final int RGB = 99;

    private final int format;
    private final Object image;

    public Image2D(int format, Object image) {
        this.format = format;
        this.image = image;
    }
}
