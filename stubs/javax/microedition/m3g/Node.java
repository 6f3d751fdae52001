/*
 * A plain stand-in for the JSR-184 (M3G) API, so the game runs without a 3D renderer. It holds
 * only the classes and members the game uses and draws nothing.
 */
package javax.microedition.m3g;

public abstract class Node extends Transformable {

    Group parent;
    boolean renderingEnabled = true;

    Node() {
    }

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    void copyInto(Node to) {
        super.copyInto(to);
        to.renderingEnabled = renderingEnabled;
    }
}
