/*
 * A plain stand-in for the JSR-184 (M3G) API, so the game runs without a 3D renderer. It holds
 * only the classes and members the game uses and draws nothing.
 */
package javax.microedition.m3g;

/** The game only tests for this type; the placeholder files never make one. */
public class SkinnedMesh extends Mesh {

    SkinnedMesh(Appearance[] appearances) {
        super(appearances);
    }
}
