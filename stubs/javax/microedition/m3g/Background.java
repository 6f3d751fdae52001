/*
 * A plain stand-in for the JSR-184 (M3G) API, so the game runs without a 3D renderer. It holds
 * only the classes and members the game uses and draws nothing.
 */
package javax.microedition.m3g;

public class Background extends Object3D {

    private int color; // 0xAARRGGBB; JSR-184 default 0x00000000

    public Background() {
    }

    public void setColor(int argb) {
        color = argb;
    }

    int getColor() {
        return color;
    }
}
