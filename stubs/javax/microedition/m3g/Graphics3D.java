/*
 * A plain stand-in for the JSR-184 (M3G) API, so the game runs without a 3D renderer. It holds
 * only the classes and members the game uses and draws nothing.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/**
 * One shared instance. Nothing is rendered: clear fills the clip area of the bound lcdui Graphics
 * with the Background colour, and render does nothing. bindTarget may be called again while a
 * target is bound (the game can leave one bound when a frame throws); the new target replaces
 * the old one.
 */
public class Graphics3D {

    private static Graphics3D instance;

    private Graphics target;
    private Camera camera;
    private final Transform cameraTransform = new Transform();

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    /** target must be a javax.microedition.lcdui.Graphics. */
    public void bindTarget(Object target) {
        this.target = (Graphics) target;
    }

    public void releaseTarget() {
        target = null;
    }

    /** A null background clears to black, as JSR-184 clears to 0x00000000. */
    public void clear(Background background) {
        if (target == null) {
            throw new IllegalStateException("no target bound");
        }
        int color = target.getColor();
        target.setColor(background == null ? 0 : background.getColor() & 0xFFFFFF);
        target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
        target.setColor(color);
    }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        if (transform == null) {
            cameraTransform.setIdentity();
        } else {
            System.arraycopy(transform.m, 0, cameraTransform.m, 0, 16);
        }
    }

    public void render(Node node, Transform transform) {
    }
}
