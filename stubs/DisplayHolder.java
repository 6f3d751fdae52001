/*
 * A plain stand-in for the hooks of a third-party SDK that the game was built with: a start-up
 * check, a display accessor and race start/end events. It remembers the MIDlet and does nothing
 * else.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DisplayHolder {

    private static MIDlet midlet;

    /** Remembers m; 0 lets the game start. */
    public static int check(MIDlet m) {
        midlet = m;
        return 0;
    }

    public static void release() {
    }

    /** The Displayable now shown for the remembered MIDlet. */
    public static Object getDisplay() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Race start event. */
    public static void pulse(int a, int b, int c) {
    }

    /** Race start event. */
    public static void resetEffect(int a, int b, int c) {
    }

    /** Race end event. */
    public static void stopPulse(int a, int b, int c) {
    }

    /** Race end event. */
    public static void playEffect(int a, int b, int c) {
    }
}
