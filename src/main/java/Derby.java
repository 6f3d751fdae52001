/*
 * Runs the game as a MIDlet. startApp either quits at once when DisplayHolder.check returns
 * nonzero or builds the GameView, shows it and starts one loop thread. That thread loads the save
 * store, creates the font, then draws a frame on each pass according to the static phase while
 * running stays true. Clearing running through stop makes the loop release DisplayHolder and call
 * destroyApp, which closes any Bluetooth server or client and clears the shared static state.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Derby extends MIDlet implements Runnable {
  private static Display display  = null;
  private GameView canvas = null;
  private boolean running = false;
  private Thread thread  = null;
  public static SaveStore saveStore;
  public static boolean soundOn = false;
  public static boolean vibrateEnabled = false;
  public static byte phase;

  public Derby() {
    display = Display.getDisplay(this);
  }

  //--- Lifecycle ---

  protected void startApp() {
    int exitCode = 0;
    try {
      // A nonzero check result ends the app before any canvas or thread exists.
      if (DisplayHolder.check(this) != 0) {
        destroyApp(true);
        notifyDestroyed();
      }
      else if (!running) {
        canvas = new GameView(this);
        thread = new Thread(this);

        display.setCurrent(canvas);

        // Set before start so the loop's first test of running does not end the thread at once.
        running = true;
        thread.start();
      }
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  protected void pauseApp() { }

  protected void destroyApp(boolean force) {
    running = false;
    // Phase 4 matches no case in run's switch, so a pass that is still turning draws nothing.
    phase = 4;
    GameBase.serverStep = 0;
    GameBase.clientStep = 0;
    // The host closes both of BluetoothServer's streams before stopping its server; otherwise only
    // a client link is closed.
    if (GameBase.linkServer != null) {
      if (BluetoothServer.receiver != null) {
        BluetoothServer.receiver.close();
      }

      if (BluetoothServer.sender != null) {
        BluetoothServer.sender.close();
      }

      GameBase.linkServer.stop();
    }
    else if (GameBase.linkClient != null) {
      GameBase.linkClient.close();
    }

    GameBase.linkServer = null;
    GameBase.linkClient = null;
    display = null;
    if (canvas != null) {
      canvas.release();
    }

    canvas = null;
    saveStore = null;
    thread = null;
  }

  /**
   * Only clears the flag: the loop finishes its current frame, then tears the app down itself.
   */
  public void stop() {
    running = false;
  }

  //--- Loop ---

  public void run() {
    int exitCode = 0;
    saveStore = new SaveStore();
    saveStore.loadAll();
    GameBase.font = new FontRenderer(GameBase.graphics);

    while (running) {
      long frameStart = System.currentTimeMillis();
      // State machine
      switch (phase) {
        case 0:
          canvas.renderFrame();
          break;
        case 1:
          canvas.drawPaused();
          break;
      }

      try {
        // A frame lasts at least 40 ms, as on the phones the game was made for: much of the game
        // steps per frame, not per ms (the runners' turns, the bet race's intro zoom).
        Thread.sleep(Math.max(5L, 40L - (System.currentTimeMillis() - frameStart)));
      } catch (Exception ex) { }
    }

    try {
      if (exitCode == 0) {
        DisplayHolder.release();
      }
      destroyApp(true);
      notifyDestroyed();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public static void vibrate() {
    if (vibrateEnabled) {
      display.vibrate(50);
    }
  }
}
