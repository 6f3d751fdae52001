/*
 * A plain stand-in for the JSR-184 (M3G) API, so the game runs without a 3D renderer. It holds
 * only the classes and members the game uses and draws nothing.
 */
package javax.microedition.m3g;

public class Camera extends Node {

    public static final int GENERIC = 48;
    public static final int PERSPECTIVE = 50;

    private int projection = GENERIC;
    private final float[] params = new float[4];

    public Camera() {
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        projection = PERSPECTIVE;
        params[0] = fovy;
        params[1] = aspectRatio;
        params[2] = near;
        params[3] = far;
    }

    /**
     * For a perspective camera, fills params with fovy, aspect ratio, near and far as last set;
     * a camera never given a perspective leaves params untouched and returns GENERIC.
     */
    public int getProjection(float[] params) {
        if (projection == PERSPECTIVE) {
            System.arraycopy(this.params, 0, params, 0, 4);
        }
        return projection;
    }
}
