import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;

/**
 * Static state shared by every screen. Subclasses supply the key, update, render and reset hooks.
 */
public abstract class GameBase {
  public static Graphics graphics = null;
  public static Graphics3D graphics3D = null;
  public static Background background = new Background();
  public static int frameTime = 0;
  public static long currentTime = 0L;
  private static long previousTime = 0L;
  public static FontRenderer stage;
  public static CameraController screen;
  public static int slotQ = 0, slotR = 0, slotS = 0, slotT = 0, slotU = 0;
  public static boolean flagV;
  public static int countW, countX;
  static int[] valuesY;
  public static int[] valuesZ = new int[4];
  static int[] valuesA = new int[4];
  static int indexB;
  static TrackScene cameraC;
  public static RaceStats soundD;
  public static int valueE, valueF, valueG;
  static int valueH;
  public byte[] buffer = new byte[10];
  public static byte[] inputBuffer = new byte[15];
  public static boolean flagK;
  static BluetoothServer activeRenderer;
  static BluetoothClient activeConnection;
  static boolean enabledN = true;
  static int stepO, stepP;
  static boolean flagQ;

  public GameBase() {
    // This flag is static, so creating any instance resets it for all of them.
    flagQ = false;
  }

  public abstract void pressKey(int keyCode);
  public abstract void releaseKey(int keyCode);
  public abstract void holdKey(int keyCode);
  public abstract void update();
  public abstract void render();
  public abstract void reset();

  /**
   * Call once per frame. Calls at 1000 ms and 1033 ms give a frameTime of 33. On the first call
   * previousTime is 0, so the result is the whole clock value cast to int.
   */
  public void updateFrameTime() {
    previousTime = currentTime;
    currentTime = System.currentTimeMillis();
    frameTime = (int)(currentTime - previousTime);
  }
}
