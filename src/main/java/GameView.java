/*
 * Serves as the full-screen canvas that owns the current game screen and feeds it input and
 * frames. The constructor records screen size and graphics contexts in shared statics, builds the
 * camera, background and track scene, then shows the first screen through setState. Key presses go
 * to the screen and also set bits in keyState, and releases clear them. renderFrame passes the
 * frame time and keyState to the screen every frame before update and render. hideNotify stops the
 * music and moves Derby.phase to 1; the next key press restarts the saved track and returns to
 * phase 0, while release clears the shared state.
 */
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;

public final class GameView extends GameCanvas {
    public static Derby midlet;
    /**
     * Static, so there is one current screen for the whole game; setState replaces it.
     */
    private static GameBase screen;
    /**
     * Bits of held keys: 0 to 3 for codes -1 to -4, 4 to 13 for the digit keys '0' to '9', 14 for
     * '*' and 15 for '#'.
     */
    private int keyState = 0;
    /**
     * Kept so the static initLoadingScreen can hand this canvas to the loading screen; it holds
     * the last view constructed.
     */
    private static GameView instance = null;
    static LoadingScreen loadingScreen = null;
    public static boolean active = false;

    /**
     * Track that was playing when the canvas was hidden, replayed on resume.
     */
    private int pausedTrack;

    public GameView(Derby derby) {
        // false keeps keyPressed and keyReleased being called, which all input here depends on.
        super(false);
        instance = this;
        // Initializes the game view, 3D graphics and the first screen
        this.setFullScreenMode(true);
        active = true;
        int width = this.getWidth();
        int height = this.getHeight();
        GraphicsUtil.screenWidth = width;
        GraphicsUtil.screenHeight = height;
        midlet = derby;
        GameBase.graphics = this.getGraphics();
        GameBase.graphics3D = Graphics3D.getInstance();
        GameBase.camera = new CameraController();
        // The camera must exist before the first screen, since it may draw through
        // GameBase.camera.
        GameBase.camera.setProjection(53.0F, 0.1F, 50.0F);
        GameBase.background = new Background();
        GameBase.stageScene = new TrackScene();
        GameView.setState(0);
    }

    /**
     * Any index other than 0 to 5 leaves the current screen unchanged, e.g. setState(6) does
     * nothing.
     */
    public static synchronized void setState(int index) {
        // Switches the current game screen based on index
        switch(index) {
            case 0:
                // Loads the title screen
                screen = new TitleScreen();
                break;
            case 1:
                // Loads main menu screen
                screen = new Settings();
                break;
            case 2:
                // Loads the career race
                screen = new RaceScreen2();
                break;
            case 3:
                screen = new RaceScreen3();
                break;
            case 4:
                screen = new RaceScreen4();
                break;
            case 5:
                screen = new RaceScreen();
                break;
            default:
                break;
        }

    }

    public static GameBase getState() {
        return screen;
    }

    public final void keyPressed(int key) {
        // Handles key press events based on game state
        if (!active) {
        }
        else {
            // Phase 0 is normal play; in any other phase the press only resumes the game and the
            // screen does not see it.
            if (Derby.phase == 0) {
                // The screen gets every key first, including the codes below that set no bit.
                screen.pressKey(key);
                switch(key) {
                    case -22:
                    case -21:
                    case -7:
                    case -6:
                    case -5:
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
                    case 35:
                        this.keyState |= 1 << 15;
                        return;
                    case 42:
                        this.keyState |= 1 << 14;
                        return;
                    // Digit key codes 48 to 57 set bit code - 44, e.g. '5' (53) sets bit 9, value
                    // 512.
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
                    // '9' falls through into default, which also just returns.
                    default:
                        return;
                }
            }
            else {
                GraphicsUtil.musicPlayer.play(this.pausedTrack, -1);
                Derby.phase = 0;
                // The clock is reset so the next frameTime does not include the time spent paused.
                GameBase.currentTime = System.currentTimeMillis();
            }

        }
    }

    public final void keyReleased(int key) {
        // Handles key release events to update key state
        screen.releaseKey(key);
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
                // Each release clears its key's bit; -9 is every bit except 8.
                this.keyState &= -9;
                break;
            case -3:
                // Same pattern as above: -5 is every bit but 4, -3 every bit but 2, -2 every bit
                // but 1, matching the press bits for -3, -2 and -1.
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
                this.keyState &= ~(1 << 4);
                break;
            case 49:
                this.keyState &= ~(1 << 5);
                break;
            case 50:
                this.keyState &= ~(1 << 6);
                break;
            case 51:
                this.keyState &= ~(1 << 7);
                break;
            case 52:
                this.keyState &= ~(1 << 8);
                break;
            case 53:
                this.keyState &= ~(1 << 9);
                break;
            case 54:
                this.keyState &= ~(1 << 10);
                break;
            case 55:
                this.keyState &= ~(1 << 11);
                break;
            case 56:
                this.keyState &= ~(1 << 12);
                break;
            case 57:
                this.keyState &= ~(1 << 13);
        }

    }

    public final void sizeChanged(int width, int height) {
        // Handles changes in canvas size
        GameBase.graphics = this.getGraphics();
        GraphicsUtil.screenWidth = width;
        GraphicsUtil.screenHeight = height;
    }

    public final void hideNotify() {
        // Handles when the canvas is hidden, stops music
        active = true;
        // Only saved while playing or loading; a second hide during a pause keeps the track saved
        // earlier instead of overwriting it with 0.
        if (Derby.phase == 0 || Derby.phase == 2) {
            if (GraphicsUtil.musicPlayer != null) {
                this.pausedTrack = MusicPlayer.currentTrack;
                GraphicsUtil.musicPlayer.stop();
                MusicPlayer.currentTrack = 0;
            }
        }

        // Set to 1 whatever the previous phase, so the next key press is taken as a resume.
        Derby.phase = 1;
    }

    public final void renderFrame() {
        // Updates game screen and renders frame
        try {
            // The local copy means frame time and held keys go to the screen current at frame
            // start, while update and render use the field, which holdKey may already have
            // replaced.
            GameBase current = screen;
            current.updateFrameTime();
            current.holdKey(this.keyState);
            // A screen switch inside holdKey starts the loading screen (phase 2), which then
            // draws instead of the new screen.
            if (Derby.phase == 0) {
                screen.update();
            }
            // Checked again because update can itself move the phase away from 0.
            if (Derby.phase == 0) {
                screen.render();
            }
            // Flushed even when update and render were skipped; any exception in the frame, such
            // as a null screen after release, drops the frame silently.
            this.flushGraphics();
        } catch (Exception e) {
        }

    }

    /**
     * The pause frame, drawn while Derby.phase is 1 until a key resumes the game.
     */
    public final void drawPaused() {
        GameBase.graphics.setColor(0x000000);
        GameBase.graphics.fillRect(0, 0, GraphicsUtil.screenWidth, GraphicsUtil.screenHeight);
        // Without a font, only the black fill is shown.
        if (GameBase.font != null) {
            GameBase.font.drawString(17, 2, GraphicsUtil.screenHeight - 17);
        }
        this.flushGraphics();
    }

    /**
     * Leaves screen null, so later frames fail inside renderFrame's catch until a new view sets a
     * screen.
     */
    public void release() {
        // Cleans up resources and resets shared state
        midlet = null;
        if (loadingScreen != null) {
            loadingScreen.stop();
        }

        loadingScreen = null;
        screen.reset();
        screen = null;
        GraphicsUtil.musicPlayer.stop();
        GameBase.graphics = null;
        GameBase.graphics3D = null;
        GameBase.frameTime = 0;
        GameBase.currentTime = 0L;
        GameBase.font = null;
        GameBase.camera = null;
    }

    /**
     * Uses the last view constructed; before any GameView exists, instance is null.
     */
    public static void initLoadingScreen() {
        // Creates a new loading screen; the caller starts it
        loadingScreen = new LoadingScreen(instance);
    }
}
