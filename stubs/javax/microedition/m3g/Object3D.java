/*
 * A plain stand-in for the JSR-184 (M3G) API, so the game runs without a 3D renderer. It holds
 * only the classes and members the game uses and draws nothing.
 */
package javax.microedition.m3g;

public abstract class Object3D {

    Object3D() {
    }

    /** There are no animation tracks, so nothing changes; the result is always valid. */
    public int animate(int time) {
        return Integer.MAX_VALUE;
    }

    /**
     * Copies this object. A Node copy has no parent, a Group copy holds copies of the children
     * and a Mesh copy has its own appearance array that refers to the same Appearances.
     */
    public Object3D duplicate() {
        return copy();
    }

    /** Only Group, World and Mesh are ever duplicated by the game. */
    Object3D copy() {
        throw new UnsupportedOperationException("duplicate of " + getClass().getName());
    }
}
