import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Two complete games in one JVM, linked over BlueCove's emulated Bluetooth: the host and the
 * client.
 *
 * <pre>
 * TwoGames.open();                 // emulator server, then both games from the start to the main menu
 * TwoGames.host / TwoGames.client  // the two Sides
 * side.press(-2, -5);              // keys pressed and released in turn, once the game takes keys
 * side.down(-1); side.up(-1);      // a key held down until released
 * side.get("GameBase", "serverStep")    // a static field of the side's class (by name), or
 * side.get(side.screen(), "state") //   an instance field of one of its objects (private too)
 * side.getInt(...), side.set("GraphicsUtil", "random", new Random(4))
 * side.screen(), side.screenName() // the current screen (GameView.getState()) and its class name
 * side.stop()                      // ends the MIDlet as the menu's exit does
 * TwoGames.until("what", () -> ..., millis)
 * TwoGames.close();                // ends both games
 * </pre>
 *
 * Each game runs in its own class loader over the test class path whose parent is the platform
 * loader, so every game, MicroEmulator and BlueCove class (and so every static) is its own: each
 * game is one emulated device. They start as the start command does (MicroEmulator's Headless
 * with --usesystemclassloader, which then loads Derby through that loader), with the record
 * store in memory. The emulator server runs in the test's own loader on a free port; it must see
 * exactly these two devices. bluecove.emulator.properties (test resources) shortens the inquiry.
 */
final class TwoGames {
  static Side host;
  static Side client;

  private TwoGames() { }

  static Side[] both() {
    return new Side[] {host, client};
  }

  static void open() throws Exception {
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    com.intel.bluetooth.rmi.Server.start(Integer.toString(port));
    System.setProperty("bluecove.stack", "emulator");
    System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
    System.setProperty("bluecove.emu.rmiRegistryPort", Integer.toString(port));
    host = new Side();
    client = new Side();
    host.startToMenu();
    client.startToMenu();
  }

  static void close() throws Exception {
    for (Side side : new Side[] {host, client}) {
      if (side != null) {
        side.stop();
      }
    }
  }

  static void until(String what, BooleanSupplier condition, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  /** One game: its own loader, statics and emulated Bluetooth device. */
  static final class Side {
    final ClassLoader loader;

    Side() throws Exception {
      List<URL> urls = new ArrayList<>();
      String path = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
      for (String entry : path.split(File.pathSeparator)) {
        urls.add(new File(entry).toURI().toURL());
      }
      loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
    }

    /** Starts the MIDlet as the start command does and waits for its canvas and first screen. */
    void start() throws Exception {
      Throwable[] failure = new Throwable[1];
      Thread starter = new Thread(() -> {
        try {
          Method main = loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class);
          main.invoke(null, (Object) new String[] {"--usesystemclassloader", "--rms", "memory", "Derby"});
        } catch (Throwable e) {
          failure[0] = e;
        }
      });
      // Threads the game starts (its loop, the Bluetooth threads) inherit this loader.
      starter.setContextClassLoader(loader);
      starter.start();
      starter.join(20000);
      if (failure[0] != null) {
        throw new AssertionError(failure[0]);
      }
      until("the canvas is shown", () -> get("GameView", "instance") != null && screen() != null, 10000);
    }

    /** From the start through the title (language 1 and sound on if asked) to the main menu. */
    void startToMenu() throws Exception {
      start();
      until("the title asks or goes on", () -> getInt(screen(), "state") == 1 || getInt(screen(), "state") >= 3, 10000);
      if (getInt(screen(), "state") == 1) {
        press(-5);
      }
      until("the sound menu", () -> !screenName().equals("TitleScreen") || getInt(screen(), "state") == 3, 10000);
      press(-5);
      until("the main menu", () -> screenName().equals("Settings") && getInt("Derby", "phase") == 0, 30000);
    }

    /** Ends the MIDlet as the menu's exit does, and waits for its loop thread to finish. */
    void stop() throws Exception {
      Object midlet = get("GameView", "midlet");
      if (midlet != null) {
        Thread loop = (Thread) get(midlet, "thread");
        midlet.getClass().getMethod("stop").invoke(midlet);
        until("the MIDlet is destroyed", () -> get("GameView", "midlet") == null, 10000);
        loop.join(10000);
      }
    }

    Object screen() {
      return get("GameView", "screen");
    }

    String screenName() {
      Object screen = screen();
      return screen == null ? "" : screen.getClass().getName();
    }

    /** Presses and releases each key in turn once the game takes keys (not while loading). */
    void press(int... keys) throws Exception {
      for (int key : keys) {
        down(key);
        Thread.sleep(60);
        up(key);
        Thread.sleep(60);
      }
    }

    void down(int key) throws Exception {
      until("the game takes keys", () -> (Boolean) get("GameView", "active") && getInt("Derby", "phase") == 0, 20000);
      key("keyPressed", key);
    }

    void up(int key) throws Exception {
      key("keyReleased", key);
    }

    private void key(String event, int key) throws Exception {
      Object view = get("GameView", "instance");
      view.getClass().getMethod(event, int.class).invoke(view, key);
    }

    /** A field: static when owner is a class name of this side, else of the owner object. */
    Object get(Object owner, String name) {
      try {
        return field(owner, name).get(owner instanceof String ? null : owner);
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    }

    int getInt(Object owner, String name) {
      return ((Number) get(owner, name)).intValue();
    }

    void set(Object owner, String name, Object value) {
      try {
        field(owner, name).set(owner instanceof String ? null : owner, value);
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    }

    private Field field(Object owner, String name) throws Exception {
      Class<?> type = owner instanceof String ? loader.loadClass((String) owner) : owner.getClass();
      while (true) {
        try {
          Field field = type.getDeclaredField(name);
          field.setAccessible(true);
          return field;
        } catch (NoSuchFieldException e) {
          type = type.getSuperclass();
          if (type == null) {
            throw e;
          }
        }
      }
    }
  }
}
