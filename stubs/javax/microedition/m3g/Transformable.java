/*
 * A plain stand-in for the JSR-184 (M3G) API, so the game runs without a 3D renderer. It holds
 * only the classes and members the game uses and draws nothing.
 */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {

    float tx, ty, tz;
    final Transform transform = new Transform();

    Transformable() {
    }

    /** Keeps a copy of t; null means identity. */
    public void setTransform(Transform t) {
        if (t == null) {
            transform.setIdentity();
        } else {
            System.arraycopy(t.m, 0, transform.m, 0, 16);
        }
    }

    public void setTranslation(float tx, float ty, float tz) {
        this.tx = tx;
        this.ty = ty;
        this.tz = tz;
    }

    void copyInto(Transformable to) {
        to.tx = tx;
        to.ty = ty;
        to.tz = tz;
        System.arraycopy(transform.m, 0, to.transform.m, 0, 16);
    }
}
