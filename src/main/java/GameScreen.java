import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;

public abstract class GameScreen {
    public static Graphics graphics = null;
    public static Graphics3D graphics3D = null;
    public static Background background = new Background();
    public static int deltaTime = 0;
    public static long currentTime = 0L;
    private static long previousTime = 0L;
    public static TimerCache scene;
    public static CameraController camera;
    public static int lapCount = 0;
    public static int position = 0;
    public static int speed = 0;
    public static int gear = 0;
    public static int distance = 0;
    public static boolean paused;
    public static int playerIndex;
    static int[] laneOffsets = new int[4];
    public static int[] laneScores = new int[4];
    static int[] laneTimes = new int[4];
    static int raceStatus;
    static RaceController sessionState;
    public static RandomHolder random;
    public static int matchedIndex;
    public static int selection;
    static int menuIndex = 0;
    public byte[] keyBuffer = new byte[10];
    public static byte[] keyData = new byte[15];
    public static boolean loaded;
    static BluetoothServer serverTask;
    static BluetoothClient clientTask;
    static boolean firstFrame = true;
    static int connectionStatus;
    /**
     * Link results are shared here: 2 means connected and -1 means failed.
     */
    static int linkState;

    public abstract void onKey(int key);

    public abstract void onKeyReleased(int keyState);

    public abstract void update();

    public abstract void draw();

    public abstract void hide();

    /**
     * deltaTime is the milliseconds since the previous call; on the first call previousTime is 0,
     * so it holds the full clock value.
     */
    public static void updateTime() {
        previousTime = currentTime;
        deltaTime = (int)((currentTime = System.currentTimeMillis()) - previousTime);
    }
}
