import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;

public final class GameView extends GameCanvas {
    public static Derby app;
    private static GameScreen screen;
    private int keyState = 0;
    private static GameView instance = null;
    static TextRenderer activeGame = null;
    public static boolean running = false;

    private int lastKey;

    /**
     * Full-screen mode is set before the size is read, so screenWidth and screenHeight hold the
     * full-screen size.
     */
    public GameView(Derby derby) {
        super(false);
        instance = this;
        // Constructor: initializes the game view, 3D graphics and the first screen
        this.setFullScreenMode(true);
        running = true;
        int width = this.getWidth();
        int height = this.getHeight();
        GameConstants.screenWidth = width;
        GameConstants.screenHeight = height;
        app = derby;
        GameScreen.graphics = this.getGraphics();
        GameScreen.graphics3D = Graphics3D.getInstance();
        GameScreen.camera = new CameraController();
        // The camera must exist before TimerCache and the first screen, since they may draw
        // through GameScreen.camera.
        GameScreen.camera.applyPerspective(53.0F, 0.1F, 50.0F);
        GameScreen.scene = new TimerCache(GameScreen.graphics);
        GameScreen.background = new Background();
        GameScreen.sessionState = new RaceController();
        GameView.setScreen(0);
    }

    public static void setScreen(int index) {
        // Screen: switches the current game screen based on index
        switch(index) {
            case 0:
                // Case: loads race camera screen
                screen = new RaceCamera();
                break;
            case 1:
                // Case: loads main menu screen
                screen = new MenuCanvas();
                break;
            case 2:
                // Case: loads race scene screen
                screen = new RaceScene();
            // Case 2 falls through to default, which does nothing.
            default:
                break;
        }

    }

    public final void keyPressed(int key) {
        // Key: handles key press events based on game state
        if (!running) {
        }
        else {
            // Only game state 0 forwards keys; any other state resumes play on the next key press.
            if (Derby.gameState == 0) {
                screen.onKey(key);
                switch(key) {
                    case -22:
                    case -21:
                    case -7:
                    case -6:
                    case -5:
                        // Soft and select keys are passed to the screen but set no held-key bit.
                        return;
                    case -4:
                        this.keyState |= 8;
                        return;
                    case -3:
                        this.keyState |= 4;
                        return;
                    case -2:
                        this.keyState |= 2;
                        return;
                    case -1:
                        this.keyState |= 1;
                        return;
                    // Each key sets its own bit: arrow keys use bits 0 to 3, digits 0 to 9 use
                    // bits 4 to 13, star uses 14 and hash uses 15.
                    case 35:
                        this.keyState |= 1 << 15;
                        return;
                    case 42:
                        this.keyState |= 1 << 14;
                        return;
                    case 48:
                        this.keyState |= 1 << 4;
                        return;
                    case 49:
                        this.keyState |= 1 << 5;
                        return;
                    case 50:
                        this.keyState |= 1 << 6;
                        return;
                    case 51:
                        this.keyState |= 1 << 7;
                        return;
                    case 52:
                        this.keyState |= 1 << 8;
                        return;
                    case 53:
                        this.keyState |= 1 << 9;
                        return;
                    case 54:
                        this.keyState |= 1 << 10;
                        return;
                    case 55:
                        this.keyState |= 1 << 11;
                        return;
                    case 56:
                        this.keyState |= 1 << 12;
                        return;
                    case 57:
                        this.keyState |= 1 << 13;
                    default:
                        return;
                }
            }
            else {
                // Resumes the track remembered when the canvas was hidden; track 0 stays silent.
                GameConstants.musicPlayer.playTrack(this.lastKey, -1);
                Derby.gameState = 0;
                // The clock is reset so the next deltaTime does not include the time spent paused.
                GameScreen.currentTime = System.currentTimeMillis();
            }

        }
    }

    public final void keyReleased(int key) {
        // Key: handles key release events to update key state
        switch(key) {
            case -22:
            case -7:
                return;
            case -21:
            case -6:
                return;
            case -5:
            default:
                break;
            case -4:
                // Arrow, star and hash releases clear their bits; -9 is every bit except 8.
                this.keyState &= -9;
                break;
            case -3:
                this.keyState &= -5;
                break;
            case -2:
                this.keyState &= -3;
                break;
            case -1:
                this.keyState &= -2;
                break;
            case 35:
                this.keyState &= ~(1 << 15);
                break;
            case 42:
                this.keyState &= ~(1 << 14);
                break;
            case 48:
                // Digit releases flip their bit with XOR rather than clearing it, so a release
                // without a press sets the bit.
                this.keyState ^= 1 << 4;
                break;
            case 49:
                this.keyState ^= 1 << 5;
                break;
            case 50:
                this.keyState ^= 1 << 6;
                break;
            case 51:
                this.keyState ^= 1 << 7;
                break;
            case 52:
                this.keyState ^= 1 << 8;
                break;
            case 53:
                this.keyState ^= 1 << 9;
                break;
            case 54:
                this.keyState ^= 1 << 10;
                break;
            case 55:
                this.keyState ^= 1 << 11;
                break;
            case 56:
                this.keyState ^= 1 << 12;
                break;
            case 57:
                this.keyState ^= 1 << 13;
        }

    }

    public final void sizeChanged(int width, int height) {
        // Size: handles changes in canvas size
        GameScreen.graphics = this.getGraphics();
        GameConstants.screenWidth = width;
        GameConstants.screenHeight = height;
    }

    public final void hideNotify() {
        // Hide: handles when the canvas is hidden, stops music
        running = true;
        if (Derby.gameState == 0 || Derby.gameState == 2) {
            if (GameConstants.musicPlayer != null) {
                // Remembers the playing track so keyPressed can restart it on resume.
                this.lastKey = MusicPlayer.currentTrack;
                MusicPlayer.stopTrack();
                MusicPlayer.currentTrack = 0;
            }
        }

        // State 1 marks the game as paused until the next key press.
        Derby.gameState = 1;
    }

    public final void render() {
        // Render: updates game screen and renders frame
        try {
            GameScreen.updateTime();
            // Held-key bits are passed to the screen each frame before update and draw.
            screen.onKeyReleased(this.keyState);
            screen.update();
            screen.draw();
            this.flushGraphics();
        } catch (Exception e) {
        }

    }

    public static void destroy() {
        // Destroy: cleans up resources and resets shared state
        app = null;
        if (activeGame != null) {
            activeGame.stop();
        }

        activeGame = null;
        // Needs a current screen; screen is non-null once a GameView has been built.
        screen.hide();
        screen = null;
        GameScreen.graphics = null;
        GameScreen.graphics3D = null;
        GameScreen.deltaTime = 0;
        GameScreen.currentTime = 0L;
        GameScreen.scene = null;
        GameScreen.camera = null;
    }

    public static void startGame() {
        // Game: starts a new game instance
        activeGame = new TextRenderer(instance);
    }
}
