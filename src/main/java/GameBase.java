/*
 * Base class for the game's screens, each of which supplies key handlers and update, render and
 * reset. Its static fields are shared by every screen: drawing contexts, font and camera, the
 * chosen track and images, bet settings, race results, and the Bluetooth server or client with
 * their step counters. updateFrameTime measures the milliseconds between its calls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;

public abstract class GameBase {
  public static Graphics graphics = null;
  public static Graphics3D graphics3D = null;
  public static Background background = new Background();
  public static int frameTime = 0;
  public static long currentTime = 0L;
  private static long previousTime = 0L;
  public static FontRenderer font;
  public static CameraController camera;
  public static int trackIndex = 0, playerImage = 0, rowOneColor = 0, rowThreeColor = 0, jockeyImage = 0;
  public static boolean betMode;
  public static int stakeAmount, playerSpeed;
  static int[] finishOrder;
  public static int[] rivalImages = new int[4];
  static int[] raceTimes = new int[4];
  static int raceSeconds;
  static TrackScene stageScene;
  public static RaceStats oddsBoard;
  public static int profileIndex, betType, loadProgress;
  static int finishedCount;
  public byte[] buffer = new byte[10];
  public static byte[] inputBuffer = new byte[15];
  public static boolean multiplayer;
  static BluetoothServer linkServer;
  static BluetoothClient linkClient;
  static boolean isHost = true;
  /**
   * Derby.destroyApp resets both of these to 0.
   */
  static int serverStep, clientStep;
  static boolean renderReady;

  public GameBase() {
    // renderReady is static, so constructing any screen clears it for all of them.
    renderReady = false;
  }

  public abstract void pressKey(int keyCode);
  public abstract void releaseKey(int keyCode);
  public abstract void holdKey(int keyCode);
  public abstract void update();
  public abstract void render();
  public abstract void reset();

  /**
   * Example: calls at clock times 1000 and 1040 leave frameTime at 40; on the first call
   * previousTime is still 0.
   */
  public void updateFrameTime() {
    previousTime = currentTime;
    currentTime = System.currentTimeMillis();
    frameTime = (int)(currentTime - previousTime);
  }
}
