/*
 * Wraps an M3G Node, or an array of Nodes, together with a row-major 4x4 float matrix that places
 * it in the world. Movement methods edit that matrix directly. Turning methods load it into one
 * static Transform, post-multiply a rotation and read it back. Every drawing method copies the
 * matrix into that same Transform and passes it to GameBase.graphics3D.render. The frame counter
 * is the time handed to Node.animate: advance, loop or a direct write moves it. Methods using node
 * or children need a constructor that fills that field, since the others leave it null.
 */
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;

public class SceneNode 
{
    /**
     * Scratch Transform shared by every instance. Each method loads it from its own matrix, or
     * resets it, before use, so nothing in it carries over between calls.
     */
    protected static Transform transform;
    
    /**
     * Row-major 4x4 matrix in the layout Transform.set(float[]) reads. Translation sits at 3, 7
     * and 11, and the first and third rotation columns (0, 4, 8 and 2, 6, 10) give the node's
     * local X and Z axes in world space.
     */
    protected float[] matrix;
    protected Node node;
    protected Node[] children;
    private byte flags;
    /**
     * World time handed to Node.animate. Only advance and animate apply it to the node.
     */
    int frame;
    
    static 
    {
        SceneNode.transform = new Transform();
    }
    
    public SceneNode(final Node node) {
        this.matrix = new float[16];
        this.children = null;
        this.flags = 0;
        this.frame = 0;
        this.node = node;
        // Java zero-fills the new array, so setting the four diagonal entries yields the identity
        // matrix.
        this.matrix[0] = 1.0f;
        this.matrix[5] = 1.0f;
        this.matrix[10] = 1.0f;
        this.matrix[15] = 1.0f;
    }
    
    public SceneNode(final int count) {
        this.matrix = new float[16];
        this.node = null;
        this.flags = 0;
        this.frame = 0;
        // The slots start null; addChild grows the array past them rather than filling them.
        this.children = new Node[count];
        this.matrix[0] = 1.0f;
        this.matrix[5] = 1.0f;
        this.matrix[10] = 1.0f;
        this.matrix[15] = 1.0f;
    }
    
    public SceneNode(final Node[] children) {
    	// Runs the no-argument constructor for the identity matrix, then keeps the caller's array
    	// itself.
    	this();
        this.children = children;
    }
    
    public SceneNode() {
        this.matrix = new float[16];
        this.node = null;
        this.children = null;
        this.flags = 0;
        this.frame = 0;
        this.matrix[0] = 1.0f;
        this.matrix[5] = 1.0f;
        this.matrix[10] = 1.0f;
        this.matrix[15] = 1.0f;
    }
    
    public void render() {
        try {
	    	// Any exception from setting or drawing is swallowed, and the call then draws nothing
	    	// further.
	    	SceneNode.transform.set(this.matrix);
            GameBase.graphics3D.render(this.node, SceneNode.transform);
        } catch (Exception e) {
		}
	    
    }
    
    public void advance(final int time) {
    	// frame accumulates, so the pose is taken at the running total; for example, frame 3000
    	// plus a time of 50 poses the node at 3050.
    	this.frame += time;
        this.node.animate(this.frame);
    }
    
    public void animate() {
    	this.node.animate(this.frame);
    }
    
    /**
     * Only moves the clock; nothing is posed until advance or animate. Passing end wraps to start.
     */
    public void loop(final int start, final int end) {
        // Example: start 0, end 1000, frame 990 and a step of 50 give 1040, which passes end and
        // drops to 0.
        this.frame += GameBase.frameTime + GameBase.playerSpeed;
        if (this.frame > end) {
            this.frame = start;
        }
    }
    
    public void renderAll(final int n, final int n2) {
        // Every child is drawn with this node's single matrix, and each is first posed at this
        // node's frame.
        SceneNode.transform.set(this.matrix);
        for (int t = 0; t < this.children.length; ++t) {
        	this.children[t].animate(this.frame);
            GameBase.graphics3D.render(this.children[t], SceneNode.transform);
        }
    }
    
    public void renderChildren() {
        // Works like renderAll but without posing, so children keep whatever pose they last had.
        // Nothing catches here, so a null children array throws.
        SceneNode.transform.set(this.matrix);
        for (int i = 0, l = this.children.length; i < l; ++i) {
            GameBase.graphics3D.render(this.children[i], SceneNode.transform);
        }
    }
    
    public void rotate(final float angle, final float x, final float y, final float z) {
        SceneNode.transform.set(this.matrix);
        // postRotate multiplies on the right, so the turn is about the node's own axis and leaves
        // the translation entries 3, 7 and 11 unchanged.
        SceneNode.transform.postRotate(angle, x, y, z);
        SceneNode.transform.get(this.matrix);
    }
    
    public void setPosition(final float x, final float y, final float z) {
        // Writes only the translation entries; the rotation stays.
        this.matrix[3] = x;
        this.matrix[7] = y;
        this.matrix[11] = z;
    }
    
    public void translate(final float x, final float y, final float z) {
        this.matrix[3] += x;
        this.matrix[7] += y;
        this.matrix[11] += z;
    }
    
    public float getX() {
        return this.matrix[3];
    }
    
    public float getY() {
        return this.matrix[7];
    }
    
    public float getZ() {
        return this.matrix[11];
    }
    
    public float getElement(final int index) {
        // index runs 0 to 15 in row-major order; any other value throws
        // ArrayIndexOutOfBoundsException.
        return this.matrix[index];
    }
    
    public void identity() {
        // Resets the 3x3 rotation and the Z translation but keeps the X and Y translation (3 and
        // 7) and the bottom row, so the node keeps its X and Y position.
        this.matrix[0] = 1.0f;
        this.matrix[5] = 1.0f;
        this.matrix[10] = 1.0f;
        this.matrix[1] = 0.0f;
        this.matrix[2] = 0.0f;
        this.matrix[4] = 0.0f;
        this.matrix[6] = 0.0f;
        this.matrix[8] = 0.0f;
        this.matrix[9] = 0.0f;
        this.matrix[11] = 0.0f;
    }
    
    public final void moveForward(final float distance) {
        // Steps against the local Z axis projected on the ground. With no turn, element 2 is 0 and
        // element 10 is 1, so moveForward(5) lowers Z by 5 and leaves X alone.
        this.matrix[3] -= this.matrix[2] * distance;
        this.matrix[11] -= this.matrix[10] * distance;
    }
    
    public final void strafe(final float distance) {
        // Steps against the local X axis on the ground plane; with no turn, strafe(2) lowers X by
        // 2.
        this.matrix[3] -= this.matrix[0] * distance;
        this.matrix[11] -= this.matrix[8] * distance;
    }
    
    public final void moveBackward(final float distance) {
        // Uses the local X axis with the opposite sign to strafe, so with no turn it raises X by
        // distance.
        this.matrix[3] += this.matrix[0] * distance;
        this.matrix[11] += this.matrix[8] * distance;
    }
    
    public final void turnRight(final float angle) {
        SceneNode.transform.set(this.matrix);
        SceneNode.transform.postRotate(angle, 0.0f, 1.0f, 0.0f);
        SceneNode.transform.get(this.matrix);
    }
    
    public final void turnLeft(final float angle) {
        SceneNode.transform.set(this.matrix);
        // Rotating about -Y by angle equals rotating about +Y by -angle, so this undoes turnRight
        // with the same angle.
        SceneNode.transform.postRotate(angle, 0.0f, -1.0f, 0.0f);
        SceneNode.transform.get(this.matrix);
    }
    
    /**
     * mode picks the target: 0 a Group child, 1 the node as a Mesh, 2 the node itself, 3 an entry
     * of children, 4 a Mesh child. A wrong type throws ClassCastException; any other mode does
     * nothing.
     */
    public void setChildEnabled(final int mode, final int index, final boolean renderingEnable) {
        if (mode == 0) {
            ((Group)((Group)this.node).getChild(index)).setRenderingEnable(renderingEnable);
        }
        else if (mode == 1) {
            ((Mesh)this.node).setRenderingEnable(renderingEnable);
        }
        else if (mode == 2) {
            this.node.setRenderingEnable(renderingEnable);
        }
        else if (mode == 3) {
            this.children[index].setRenderingEnable(renderingEnable);
        }
        else if (mode == 4) {
            ((Mesh)((Group)this.node).getChild(index)).setRenderingEnable(renderingEnable);
        }
    }
    
    public void addChild(final Node node) {
        // Grows the array by one and copies it, so each call costs the current length; children
        // must already be non-null.
        final Node[] children = new Node[this.children.length + 1];
        System.arraycopy(this.children, 0, children, 0, this.children.length);
        children[this.children.length] = node;
        this.children = children;
    }
    
    public Node getChild(final int index, final int type) {
        switch (type) {
            case 0: {
                // Type 0 reads this node's own array. Type 1 reads the wrapped Group and needs
                // that child to be a Mesh, or it throws ClassCastException.
                return this.children[index];
            }
            case 1: {
                return (Mesh)((Group)this.node).getChild(index);
            }
            default: {
                return null;
            }
        }
    }
    
    public void clearChildren() {
        for (int i = 0, l = this.children.length; i < l; ++i) {
            // Nulls each slot but keeps the length, so a later addChild appends after the empty
            // slots.
            this.children[i] = null;
        }
    }
    
    public void setChildren(final Node[] children) {
        // Only the diagonal is reset, so after a rotate the off-diagonal rotation terms and the
        // translation keep their values.
        this.flags = 0;
        this.matrix[0] = 1.0f;
        this.matrix[5] = 1.0f;
        this.matrix[10] = 1.0f;
        this.matrix[15] = 1.0f;
        this.children = children;
    }
    
    /**
     * Child 0 turns angle degrees about Y and child 1 turns -angle. setTranslation fills a separate
     * part applied after the turn. Six copies are drawn 5 units apart from startX, toward +X if
     * positiveX and -X otherwise, leaving matrix[3] at startX + 25 or startX - 25.
     */
    public void renderFrames(final float startX, final boolean positiveX, final int angle) {
    	// The shared Transform is reset before each child, so the second child's turn does not
    	// build on the first.
    	transform.setIdentity();
        transform.postRotate(angle, 0.0F, 1.0F, 0.0F);
        ((Transformable)((Group)node).getChild(0)).setTransform(transform);
        ((Transformable)((Group)node).getChild(0)).setTranslation(10.089F, 0.0F, -4.759F);
        transform.setIdentity();
        transform.postRotate(-angle, 0.0F, 1.0F, 0.0F);
        ((Transformable)((Group)node).getChild(1)).setTransform(transform);
        ((Transformable)((Group)node).getChild(1)).setTranslation(14.672F, 0.0F, -4.759F);
        // Only matrix[3] changes between draws. set is repeated before each render so that every
        // draw uses the new X.
        if(positiveX) {
            matrix[3] = startX;
            transform.set(matrix);
            GameBase.graphics3D.render(node, transform);
            matrix[3] = startX + 5.0F;
            transform.set(matrix);
            GameBase.graphics3D.render(node, transform);
            matrix[3] = startX + 10F;
            transform.set(matrix);
            GameBase.graphics3D.render(node, transform);
            matrix[3] = startX + 15F;
            transform.set(matrix);
            GameBase.graphics3D.render(node, transform);
            matrix[3] = startX + 20F;
            transform.set(matrix);
            GameBase.graphics3D.render(node, transform);
            matrix[3] = startX + 25F;
            transform.set(matrix);
            GameBase.graphics3D.render(node, transform);
        } else {
            matrix[3] = startX;
            transform.set(matrix);
            GameBase.graphics3D.render(node, transform);
            matrix[3] = startX - 5F;
            transform.set(matrix);
            GameBase.graphics3D.render(node, transform);
            matrix[3] = startX - 10F;
            transform.set(matrix);
            GameBase.graphics3D.render(node, transform);
            matrix[3] = startX - 15F;
            transform.set(matrix);
            GameBase.graphics3D.render(node, transform);
            matrix[3] = startX - 20F;
            transform.set(matrix);
            GameBase.graphics3D.render(node, transform);
            matrix[3] = startX - 25F;
            transform.set(matrix);
            GameBase.graphics3D.render(node, transform);
        }
    }

    void setMatrix(float x, float z, float s, float c) {
        // Builds a turn about Y from its sine s and cosine c, plus a ground position. For example,
        // s 1 and c 0 give a 90-degree turn, after which moveForward(d) lowers X by d and leaves
        // Z. Entries 1, 4, 6, 9 and the Y translation are not touched.
        matrix[3] = x;
        matrix[11] = z;
        matrix[8] = -s;
        matrix[2] = s;
        matrix[10] = c;
        matrix[0] = c;
    }
    
	void renderFourWays(final int x,final int z) {
		// renders the node four times at (x, z), mirrored across the X and Z axes
	    matrix[10] = 1.0F;
	    // Only entries 0 and 10 are rewritten, so off-diagonal terms from an earlier turn stay in
	    // every draw.
	    matrix[0] = 1.0F;
	    matrix[3] = x;
	    matrix[11] = z;		
		transform.set(matrix);
		GameBase.graphics3D.render(node, transform);

	    matrix[10] = 1.0F;
	    matrix[0] = -1.0F;
	    matrix[3] = x;
	    matrix[11] = z;
		transform.set(matrix);
		GameBase.graphics3D.render(node, transform);
	    
	    matrix[0] = 1.0F;
	    matrix[10] = -1.0F;
	    matrix[3] = x;
	    matrix[11] = z;
		transform.set(matrix);
		GameBase.graphics3D.render(node, transform);

	    // Negating both X and Z equals a half-turn about Y. The matrix keeps these -1 entries and
	    // the (x, z) position after the call.
	    matrix[0] = -1.0F;
	    matrix[10] = -1.0F;
	    matrix[3] = x;
	    matrix[11] = z;
		transform.set(matrix);
		GameBase.graphics3D.render(node, transform);
	    
	}


}
