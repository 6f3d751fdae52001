/*
 * A plain stand-in for the JSR-184 (M3G) API, so the game runs without a 3D renderer. It holds
 * only the classes and members the game uses and draws nothing.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {

    private final Vector<Node> children = new Vector<Node>();

    public Group() {
    }

    /** As in JSR-184, a node may have one parent: adding one that has a parent throws. */
    public void addChild(Node child) {
        if (child.parent != null) {
            throw new IllegalArgumentException("node already has a parent");
        }
        children.addElement(child);
        child.parent = this;
    }

    /** Detaches child from this Group; a node that is not a child of this Group is ignored. */
    public void removeChild(Node child) {
        if (child != null && child.parent == this) {
            children.removeElement(child);
            child.parent = null;
        }
    }

    public Node getChild(int index) {
        return children.elementAt(index);
    }

    public int getChildCount() {
        return children.size();
    }

    Object3D copy() {
        Group g = new Group();
        copyChildren(g);
        return g;
    }

    void copyChildren(Group to) {
        copyInto(to);
        for (int i = 0; i < children.size(); i++) {
            to.addChild((Node) getChild(i).duplicate());
        }
    }
}
