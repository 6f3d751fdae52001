/*
 * A plain stand-in for the JSR-184 (M3G) API, so the game runs without a 3D renderer. It holds
 * only the classes and members the game uses and draws nothing.
 */
package javax.microedition.m3g;

public class World extends Group {

    public World() {
    }

    Object3D copy() {
        World w = new World();
        copyChildren(w);
        return w;
    }
}
