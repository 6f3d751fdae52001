import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Runs the game in MicroEmulator's headless device, as its start command does, and plays it
 * through GameView's key events. The record store is kept in files under a fresh home folder, so
 * it outlives a restart within one test JVM.
 */
final class Game {
  private Game() { }

  /** Starts the MIDlet, ending a running one first; the record store is kept. */
  static void start() throws Exception {
    stop();
    if (!System.getProperty("user.home").contains("derby-test")) {
      File home = File.createTempFile("derby-test", "");
      home.delete();
      home.mkdirs();
      System.setProperty("user.home", home.getPath());
    }
    // A new process would start with these statics at their defaults.
    Derby.phase = 0;
    SaveStore.language = 0;
    Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "Derby"});
    until("the canvas is shown", () -> canvas() != null && GameView.getState() != null, 10000);
  }

  /**
   * Ends the running MIDlet the way the menu's exit does, and waits for its loop thread, whose
   * notifyDestroyed would otherwise end the next MIDlet started.
   */
  static void stop() throws Exception {
    if (GameView.midlet != null) {
      Thread loop = (Thread) get(GameView.midlet, "thread");
      GameView.midlet.stop();
      until("the MIDlet is destroyed", () -> GameView.midlet == null, 10000);
      loop.join(10000);
    }
  }

  static void wipeSaves() throws Exception {
    stop();
    try {
      RecordStore.deleteRecordStore("7s_Derby_3D");
    } catch (Exception e) {
      // none saved yet
    }
  }

  static GameView canvas() {
    try {
      return (GameView) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    } catch (Exception e) {
      return null;
    }
  }

  static GameBase screen() {
    return GameView.getState();
  }

  /** Presses and releases each key in turn once the game takes keys (not while loading). */
  static void press(int... keys) throws Exception {
    for (int key : keys) {
      until("the game takes keys", () -> GameView.active && Derby.phase == 0, 20000);
      GameView view = canvas();
      view.keyPressed(key);
      Thread.sleep(60);
      view.keyReleased(key);
      Thread.sleep(60);
    }
  }

  /** Holds a key for the given time, as a player keeping it down. */
  static void hold(int key, long millis) throws Exception {
    GameView view = canvas();
    view.keyPressed(key);
    Thread.sleep(millis);
    view.keyReleased(key);
  }

  static void until(String what, BooleanSupplier condition, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  /** A private field of an object (or of a class, for statics). */
  static Object get(Object owner, String name) {
    try {
      Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner instanceof Class ? null : owner);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  static int getInt(Object owner, String name) {
    return ((Number) get(owner, name)).intValue();
  }

  /** From the start through the title (choosing language 1 and sound on if asked) to the menu. */
  static void startToMenu() throws Exception {
    start();
    until("the title asks or goes on", () -> getInt(screen(), "state") == 1 || getInt(screen(), "state") >= 3, 10000);
    if (getInt(screen(), "state") == 1) {
      press(-5);
    }
    until("the sound menu", () -> !(screen() instanceof TitleScreen) || getInt(screen(), "state") == 3, 10000);
    press(-5);
    until("the main menu", () -> screen() instanceof Settings && Derby.phase == 0, 30000);
  }

  /** The record's bytes in the game's record store. */
  static byte[] record(int id) throws Exception {
    RecordStore store = RecordStore.openRecordStore("7s_Derby_3D", false);
    try {
      return store.getRecord(id);
    } finally {
      store.closeRecordStore();
    }
  }
}
