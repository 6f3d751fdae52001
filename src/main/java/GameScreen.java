/*
 * Declares what every game screen implements (key press and release, update, draw and hide). It
 * also holds static state shared between screens: graphics contexts, camera, frame timing, race
 * results and link objects. updateTime is the shared frame clock: each call measures the time
 * since the previous call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;

public abstract class GameScreen {
    public static Graphics graphics = null;
    public static Graphics3D graphics3D = null;
    public static Background background = new Background();
    public static int frameTime = 0;
    public static long currentTime = 0L;
    private static long previousTime = 0L;
    public static TimerCache font;
    public static CameraController camera;
    public static int trackIndex = 0;
    public static int playerImage = 0;
    public static int rowOneColor = 0;
    public static int rowThreeColor = 0;
    public static int jockeyImage = 0;
    public static boolean betMode;
    public static int playerSpeed;
    static int[] finishOrder = new int[4];
    public static int[] rivalImages = new int[4];
    static int[] raceTimes = new int[4];
    static int raceSeconds;
    static RaceController stageScene;
    public static RandomHolder oddsBoard;
    public static int profileIndex;
    public static int loadProgress;
    static int finishedCount = 0;
    /**
     * The only instance field: each screen object gets its own 10-byte buffer, while inputBuffer
     * is one array shared by all.
     */
    public byte[] buffer = new byte[10];
    public static byte[] inputBuffer = new byte[15];
    public static boolean multiplayer;
    static BluetoothServer linkServer;
    static BluetoothClient linkClient;
    static boolean isHost = true;
    static int serverStep;
    static int clientStep;

    public abstract void onKey(int key);

    public abstract void onKeyReleased(int keyState);

    public abstract void update();

    public abstract void draw();

    public abstract void hide();

    /**
     * frameTime is the milliseconds since the previous call; on the first call previousTime is 0,
     * so it holds the full clock value.
     */
    public static void updateTime() {
        previousTime = currentTime;
        // e.g. a clock of 5000 followed by 5033 gives a frameTime of 33; the cast to int keeps
        // only the low 32 bits, which cuts down the full clock value on the first call.
        frameTime = (int)((currentTime = System.currentTimeMillis()) - previousTime);
    }
}
