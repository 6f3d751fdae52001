/*
 * A plain stand-in for the JSR-184 (M3G) API, so the game runs without a 3D renderer. It holds
 * only the classes and members the game uses and draws nothing.
 */
package javax.microedition.m3g;

/** Holds only the appearance array; there is no geometry. */
public class Mesh extends Node {

    private final Appearance[] appearances;

    Mesh(Appearance[] appearances) {
        this.appearances = appearances;
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }

    Appearance[] copyAppearances() {
        Appearance[] a = new Appearance[appearances.length];
        System.arraycopy(appearances, 0, a, 0, a.length);
        return a;
    }

    Object3D copy() {
        Mesh m = new Mesh(copyAppearances());
        copyInto(m);
        return m;
    }
}
