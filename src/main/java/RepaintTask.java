/*
 * On each timer tick, asks DisplayHolder's display, cast to Canvas, to repaint; any exception is
 * dropped.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

public final class RepaintTask extends TimerTask {
    public final void run() {
        try {
            ((Canvas)DisplayHolder.getDisplay()).repaint();
        } catch (Exception ex) {
        }
    }
}
