/*
 * Holds an M3G camera and a row-major 4x4 matrix for its pose, and sends both to
 * GameBase.graphics3D whenever the projection, position or aim changes. Position lives in entries
 * 3, 7 and 11 and orientation in the upper-left 3x3, so each setter changes only its own part and
 * keeps the rest.
 */
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

public class CameraController {

    private Camera camera;
    private Camera secondCamera = null;
    private Transform transform = null;
    private float[] matrix = null;

    public CameraController() {
        camera = new Camera();
        transform = new Transform();
        matrix = new float[16];
        matrix[15] = matrix[10] = matrix[5] = matrix[0] = 1;
    }

    public final void setProjection(float fovY, float nearPlane, float farPlane) {
        // The width is cast to float before dividing, so a 240 by 320 screen gives an aspect of
        // 0.75 rather than 0.
        camera.setPerspective(fovY, (float) GraphicsUtil.screenWidth / GraphicsUtil.screenHeight, nearPlane, farPlane);
        applyCamera();
    }

    public final void setFieldOfView(float fovY) {
        float[] params = new float[4];
        // getProjection fills in fovy, aspect, near and far for a perspective camera, so only the
        // field of view changes.
        camera.getProjection(params);
        camera.setPerspective(fovY, params[1], params[2], params[3]);
        applyCamera();
    }

    public void setPosition(float x, float y, float z) {
        matrix[3] = x;
        matrix[7] = y;
        matrix[11] = z;
        transform.set(matrix);
        GameBase.graphics3D.setCamera(this.camera, this.transform);
    }

    public final void applyCamera() {
        transform.set(matrix);
        GameBase.graphics3D.setCamera(camera, transform);
    }

    /**
     * Only the rotation is reset, and the translation stays; the camera is not sent, so the change
     * appears at the next applyCamera or setter call.
     */
    public final void resetMatrix() {
        matrix[0] = 1;
        matrix[5] = 1;
        matrix[10] = 1;
        matrix[1] = 0;
        matrix[2] = 0;
        matrix[4] = 0;
        matrix[6] = 0;
        matrix[8] = 0;
        matrix[9] = 0;
        transform.set(matrix);
    }

    public void setEyePosition(float eyeX, float eyeY, float eyeZ) {
        matrix[3] = eyeX;
        matrix[7] = eyeY;
        matrix[11] = eyeZ;
        transform.set(matrix);
        GameBase.graphics3D.setCamera(camera, transform);
    }

    // Rotates the camera to face the target, keeping its current position
    public void lookAt(float targetX, float targetY, float targetZ) {
        float[] vector = new float[3];
        vector[0] = targetX - matrix[3];
        // The + 3.0F aims the camera 3 units above the target's y.
        vector[1] = targetY - matrix[7] + 3.0F;
        vector[2] = targetZ - matrix[11];

        float length = (float) Math.sqrt(vector[0] * vector[0] + vector[1] * vector[1] + vector[2] * vector[2]);
        float invLength = 1.0f / length;
        vector[0] *= invLength;
        vector[1] *= invLength;
        vector[2] *= invLength;

        // The right and up columns are scaled by 1 / horizontal length to keep them unit length.
        float invHorizontal = 1.0f / (float) Math.sqrt(vector[0] * vector[0] + vector[2] * vector[2]);
        matrix[1] = (0.0f * vector[2] - vector[0] * vector[1]) * invHorizontal;
        matrix[5] = (vector[0] * vector[0] - (-vector[2]) * vector[2]) * invHorizontal;
        matrix[9] = (-vector[2] * vector[1] - 0.0f * vector[0]) * invHorizontal;

        matrix[0] = -vector[2] * invHorizontal;
        matrix[4] = 0.0f;
        matrix[8] = vector[0] * invHorizontal;

        // The camera looks down its own -Z, so the third column is the negated direction; a target
        // straight along -Z, with direction (0, 0, -1), gives right (1, 0, 0), up (0, 1, 0) and an
        // identity rotation.
        matrix[2] = -vector[0];
        matrix[6] = -vector[1];
        matrix[10] = -vector[2];

        transform.set(matrix);
        GameBase.graphics3D.setCamera(camera, transform);
    }
}
