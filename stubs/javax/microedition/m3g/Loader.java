/*
 * A plain stand-in for the JSR-184 (M3G) API, so the game runs without a 3D renderer. It holds
 * only the classes and members the game uses and draws nothing.
 */
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a placeholder .m3g resource, which holds no geometry, only the node layout the game walks,
 * written in this text notation (whitespace is ignored):
 *
 * <pre>
 *   file := W( list )        the one World that load returns
 *   node := G( list )        a Group with these children, in order
 *         | M                a Mesh with one Appearance
 *         | M n              a Mesh with n Appearances (n = 1..9)
 *   list := empty | node { , node }
 * </pre>
 *
 * Every Appearance holds a Texture2D (with no image) in texture unit 0.
 * Example: {@code W(G(M,M4),M)} is a World whose child 0 is a Group holding a one-appearance Mesh
 * and a four-appearance Mesh, and whose child 1 is a Mesh.
 */
public class Loader {

    private Loader() {
    }

    /**
     * Loads the resource at name (a path such as "/Models/x.m3g") and returns an array holding the
     * World it describes. Throws IOException when the resource is absent or not in the notation.
     */
    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("resource not found: " + name);
        }
        StringBuffer text = new StringBuffer();
        try {
            int c;
            while ((c = in.read()) != -1) {
                if (c > ' ') {
                    text.append((char) c);
                }
            }
        } finally {
            in.close();
        }
        Parser p = new Parser(text.toString(), name);
        World world = new World();
        p.expect('W');
        p.children(world);
        if (p.pos != p.s.length()) {
            throw p.error();
        }
        return new Object3D[] { world };
    }

    private static final class Parser {
        final String s;
        final String name;
        int pos;

        Parser(String s, String name) {
            this.s = s;
            this.name = name;
        }

        /** Reads "( list )" and adds each node to group. */
        void children(Group group) throws IOException {
            expect('(');
            if (peek() != ')') {
                group.addChild(node());
                while (peek() == ',') {
                    pos++;
                    group.addChild(node());
                }
            }
            expect(')');
        }

        Node node() throws IOException {
            char c = peek();
            pos++;
            if (c == 'G') {
                Group g = new Group();
                children(g);
                return g;
            }
            if (c == 'M') {
                int n = 1;
                if (peek() >= '1' && peek() <= '9') {
                    n = peek() - '0';
                    pos++;
                }
                Appearance[] appearances = new Appearance[n];
                for (int i = 0; i < n; i++) {
                    appearances[i] = new Appearance();
                    appearances[i].setTexture(0, new Texture2D(null));
                }
                return new Mesh(appearances);
            }
            pos--;
            throw error();
        }

        char peek() {
            return pos < s.length() ? s.charAt(pos) : '\0';
        }

        void expect(char c) throws IOException {
            if (peek() != c) {
                throw error();
            }
            pos++;
        }

        IOException error() {
            return new IOException("bad placeholder layout in " + name + " at non-blank character " + pos);
        }
    }
}
