/*
 * Runs a two-player horse race over a Bluetooth link: the server device simulates both horses, and
 * the client sends its keys and draws the server's snapshots. The constructor loads the track, HUD
 * images and models and picks the per-track waypoint data. holdKey is then the per-frame driver:
 * while the local race state is 0 it steps updateIntro's camera, handshake, countdown and gate
 * sequence; in state 1 it exchanges messages and moves, limits and ranks the horses; in states 2
 * and 3 it slows them and hands over to the results stage. pressKey handles pausing, option
 * toggles and the whip, update draws the 3D scene chosen by renderMode, and render draws the 2D
 * overlay.
 */
import javax.microedition.lcdui.Image;

public class RaceScreen4 extends GameBase {
    /**
     * Collision and steering helper built in the constructor from both horses and the local camera
     * rig; applyInput reads its turn divisors and checkCollisions its bounds tests.
     */
    private ArmController arms;
    private SceneNode trackScene;
    private GameModels models;
    /**
     * Slot 0 holds the hero model and slot 1 the rival, filled in the constructor after loadTrack;
     * the server drives slot 0 and the client slot 1.
     */
    private SceneNode[] horses = new SceneNode[2];
    /**
     * HUD images loaded in the constructor; reset drops most of them.
     */
    private Image timeStrip;
    private Image racingStrip;
    private Image energyPanel;
    private Image speedPanel;
    private Image speedFill;
    private Image whipPanel;
    private Image whipFill;
    private Image energyFill;
    private Image distanceFill;
    private Image backStrip;
    private Image emptyRect;
    private Image gameMapPix;
    private Image posImage1;
    private Image posImage2;
    private Image posStrip;
    /**
     * Drawn at the screen centre during the countdown and at the top right as the position badge
     * during the race.
     */
    private Image countdownImage;
    private int screenHeight;
    private int screenWidth;
    /**
     * Straight-line distance from the current segment's starting waypoint to the focus point,
     * recomputed by updateWaypointProgress.
     */
    private float segmentDistance;
    /**
     * Sum of segmentLengths for every segment already passed; travelledDistance adds
     * segmentDistance to it, and dividing by progressScale gives raceProgress.
     */
    private float completedDistance = 0.0F;
    private float travelledDistance = 0.0F;
    private int waypointIndex = 0;
    // Waypoint coordinates as x/z pairs
    private int[] waypoints;
    /**
     * Per-segment thresholds, one entry per waypoint pair; entry 0 is 0 and never serves as a
     * threshold because segmentIndex starts at 1.
     */
    private int[] segmentLengths;
    /**
     * Index into segmentLengths of the segment being run; callers stop calling
     * updateWaypointProgress once it reaches the array length.
     */
    private int segmentIndex = 1;
    /**
     * Point the camera looks at and the point measured against the waypoints; on the server it
     * follows the local camera rig, on the client slot 1's horse.
     */
    private float focusX;
    private float focusZ;
    /**
     * menuStart and menuEnd have two uses. On the pause list they bound the font string ids drawn
     * by drawPauseMenu, from menuStart up to but not including menuEnd, so 136 and 138 give two
     * rows. On the options page each holds 0 for on or 1 for off, for sound and vibration. Equal
     * values draw no rows.
     */
    private int menuStart = 147;
    private int menuEnd = 147;
    private byte phase;
    private int savedHeight;
    /**
     * Highlighted row, 0 or 1, on both the pause list and the options page.
     */
    private int selectedRow;
    private boolean paused;
    /**
     * Race clock in milliseconds, advanced by render rather than holdKey, and turned into whole
     * seconds for GameBase.raceSeconds.
     */
    private int raceTimeMs;
    private SceneNode[] cameraRigs;
    private PathWalker doorRacer;
    private SceneNode doorModel;
    /**
     * Current speed per slot in units per second; most paths keep it between 15 and 30, and
     * finished horses are braked toward 0.
     */
    private float[] speeds;
    /**
     * Seconds of speed decay left after a whip; pressKey sets it to 8, the race branch counts it
     * down by frameTime / 1000 each frame, and a new whip needs it at 0 or below.
     */
    private float boostTimer;
    /**
     * Whips are allowed while whipCount is at most 5, so starting from 1 the player gets five;
     * each also widens whipBarWidth by 6, from 12 pixels to 42 after the fifth.
     */
    private byte whipCount = 1;
    private int whipBarWidth = 12;
    private float stepDistance;
    /**
     * Running sum of expApprox values; each time it reaches energyStep, energy drops by 1 and
     * energyStep is taken off.
     */
    private int energyCounter;
    /**
     * Milliseconds since the last energy sample; holdKey and updateProgress both add frameTime to
     * it.
     */
    private double elapsedTime;
    private float totalDistance;
    private float lastX;
    private float lastZ;
    /**
     * Race completion, roughly 0 to 100, computed by updateWaypointProgress and drawn as the width
     * in pixels of the distance bar; the client sends its value to the server, which keeps it as
     * remoteProgress for checkFinish.
     */
    private int raceProgress = 0;
    /**
     * Energy from 100 down to 0, also the width in pixels of the energy bar; at 30 or below the
     * acceleration keys stop working and speed bleeds off.
     */
    private int energy = 100;
    private float distanceAccum;
    /**
     * Distance units per percent of raceProgress, set per track in loadTrack.
     */
    private float progressScale;
    /**
     * Amount energyCounter must reach to cost one energy point, set per track in loadTrack.
     */
    private float energyStep;
    private float averageSpeed;
    private boolean speedLocked;
    /**
     * 1 when the server's horse is nearer to doorModel than the client's, else 2; computed only on
     * the server and sent to the client in byte 62 of each snapshot.
     */
    private byte racePosition;
    private SceneNode startGate;
    private SceneNode finishLine;
    /**
     * Race state per slot: 0 for intro, pause and results (holdKey then runs updateIntro), 1 for
     * racing, 2 once both finish results are stored, and 3 for the single frame that switches to
     * the results stage.
     */
    private byte[] raceStates;
    /**
     * Intro and results step run by updateIntro and drawn by render while the local race state is
     * 0.
     */
    private int state = 1;
    /**
     * Camera distance behind each slot's rig; the intro zooms it, and the zoom keys in applyInput
     * keep it between 9 and 31.
     */
    private float[] cameraDistances;
    private float cameraOffsetX;
    private float[] cameraHeights;
    private float cameraOffsetZ;
    private float stateTimer;
    /**
     * Z of the start line, layerA[1], the same Z at which resetRace places both horses;
     * checkFinish counts a crossing once a horse is 1 unit past it in the track's running
     * direction.
     */
    private float finishLineZ;
    private boolean finishReached;
    private boolean whipActive;
    private SceneNode startGateBack;
    /**
     * Start X for the local horse, chosen by loadWaypoints and read by resetRace; being static, it
     * keeps its value across instances until the next load sets it.
     */
    private static float startX;
    private Image countdown3;
    private Image countdown2;
    private Image countdown1;
    private SceneNode trackModel;
    /**
     * localIndex and remoteIndex select this device's slot and the other device's slot in every
     * per-slot array.
     */
    private int localIndex;
    private int remoteIndex;
    private float rivalDirX;
    private float rivalDirZ;
    /**
     * Chooses what update draws: 0 for the intro scene with the start gate, 1 for the race, 2 for
     * the results stage.
     */
    private byte renderMode;
    /**
     * Start gate opening in degrees, grown in intro state 10 until it reaches at least 45 and
     * passed to startGate.renderFrames.
     */
    private int gateAngle;
    /**
     * 0 shows the pause list, 1 the sound and vibration options page.
     */
    private int pauseOption;
    /**
     * Set by checkFinish for slot 0 and slot 1 respectively when that slot finishes first; the
     * server then stops applying that slot's keys and brakes it.
     */
    private boolean localFinished;
    private boolean remoteFinished;
    /**
     * Client's raceProgress as last received by the server, read by checkFinish.
     */
    private int remoteProgress;

    /**
     * Builds the race for two linked devices. The server owns slot 0 and the client owns slot 1 in
     * horses, cameraRigs, speeds and the other per-slot arrays.
     */
    public RaceScreen4() {
        if (GameBase.isHost) {
            localIndex = 0;
            remoteIndex = 1;
        } else {
            localIndex = 1;
            remoteIndex = 0;
        }
        // Zero in finishOrder means no finisher yet, and checkFinish depends on this.
        GameBase.finishOrder = new int[2];
        GameBase.finishOrder[0] = 0;
        GameBase.finishOrder[1] = 0;
        completedDistance = 0.0F;
        segmentIndex = 1;
        segmentDistance = 0.0F;
        waypointIndex = 0;
        screenHeight = GraphicsUtil.screenHeight;
        screenWidth = GraphicsUtil.screenWidth;
        cameraOffsetX = 1.0F;
        cameraOffsetZ = 1.0F;
        cameraDistances = new float[2];
        cameraRigs = new SceneNode[2];
        // Both slots start at 15, the lowest speed that braking, collisions and energy loss allow.
        speeds = new float[]{15.0F, 15.0F};
        cameraHeights = new float[]{7.0F, 7.0F};
        raceStates = new byte[2];
        // The third input byte chooses the track, and model and image names number tracks from 1,
        // so track 0 loads /7s_Track1.m3g.
        GameBase.trackIndex = GameBase.inputBuffer[2];
        trackModel = new SceneNode(ModelLoader.loadWorldRoot("/7s_Track" + (GameBase.trackIndex + 1) + ".m3g"));
        models = new GameModels();
        // Tracks are set up before the players and the scene is built last; the constructor later
        // reads GameModels.scene, models.hero, models.rival and the barricades after these three
        // calls.
        models.setupTracks();
        models.initPlayersAt(0, 0);
        models.buildScene();
        cameraDistances[localIndex] = 10;
        cameraDistances[remoteIndex] = 10;
        // loadProgress rises in steps through construction, from 10 here to 73 at the end.
        GameBase.loadProgress = 10;
        // Any exception in this block skips the rest of it; the statements after the catch still
        // run.
        try {
            GameBase.background.setColor(2050947);
            // The two bottom strips are stretched to the screen width, at 10 and 30 pixels high.
            racingStrip = GraphicsUtil.resampleImage(Image.createImage("/Images/7s_Racing_Down.png"), screenWidth, 10);
            backStrip = GraphicsUtil.resampleImage(Image.createImage("/Images/7s_backStrip.png"), screenWidth, 30);
            timeStrip = Image.createImage("/Images/7s_Time.png");
            energyPanel = Image.createImage("/Images/7s_Energy_Distance.png");
            speedPanel = Image.createImage("/Images/7s_Speed.png");
            speedFill = Image.createImage("/Images/7s_Speedfill.png");
            whipPanel = Image.createImage("/Images/7s_whip.png");
            whipFill = Image.createImage("/Images/7s_whipfill.png");
            energyFill = Image.createImage("/Images/7s_energyFill.png");
            distanceFill = Image.createImage("/Images/7s_distanceFill.png");
            emptyRect = Image.createImage("/Images/7s_emptyRect.png");
            posImage1 = Image.createImage("/Images/7s_posImg1.png");
            posImage2 = Image.createImage("/Images/7s_posImg2.png");
            posStrip = Image.createImage("/Images/7s_posStrip.png");
            countdown3 = Image.createImage("/7s_3.png");
            countdown2 = Image.createImage("/7s_2.png");
            countdown1 = Image.createImage("/7s_1.png");
            // countdownImage starts as countdown3; the same field later carries the position badge
            // during the race.
            countdownImage = countdown3;
            trackScene = GameModels.scene;
            int track = GameBase.trackIndex;
            GameBase.loadProgress = 20;
            // The last child of the scene gets texture 8 plus the track index, so each track gets
            // its own image.
            ModelLoader.setTextureImage(trackScene.getChild(trackScene.children.length - 1, 0), 0, 8 + track);
            // Each track gets its own clear colour; an index outside 0 to 3 keeps the colour set
            // above.
            switch (track) {
                case 0:
                    GameBase.background.setColor(1787775);
                    break;
                case 1:
                    GameBase.background.setColor(3239907);
                    break;
                case 2:
                    GameBase.background.setColor(682679);
                    break;
                case 3:
                    GameBase.background.setColor(2170394);
                    break;
                default:
                    break;
            }
            GameBase.loadProgress = 30;
            // loadTrack runs before the rigs, arms and PathWalker are set up, because it sets the
            // projection and loads the layer data that PathWalker and finishLineZ read.
            loadTrack();
            horses[0] = models.hero;
            horses[1] = models.rival;
            // The local rig is loaded from its model, and the remote rig is built on the same
            // node.
            cameraRigs[localIndex] = new SceneNode(ModelLoader.loadWorldRoot("/7s_Door.m3g"));
            cameraRigs[remoteIndex] = new SceneNode(cameraRigs[localIndex].node);
            finishLine = new SceneNode(ModelLoader.loadWorldRoot("/Models/7s_FinishLine.m3g"));
            // The pointer model goes on this device's own horse: slot 0 on the server, slot 1 on
            // the client.
            if (GameBase.isHost) {
                horses[0].addChild(ModelLoader.loadWorldRoot("/Models/7s_Pointer.m3g"));
            } else {
                horses[1].addChild(ModelLoader.loadWorldRoot("/Models/7s_Pointer.m3g"));
            }
            arms = new ArmController(horses, cameraRigs[localIndex]);
            arms.setTrackLimits(GameBase.trackIndex);
            GameBase.loadProgress = 40;
            savedHeight = screenHeight;
            phase = 4;
            // doorModel is moved along ModelLoader.layerA by doorRacer, and updateProgress ranks
            // the horses by how close each is to it.
            doorModel = new SceneNode(cameraRigs[localIndex].node);
            doorRacer = new PathWalker(doorModel, ModelLoader.layerA, 10);
            GameBase.loadProgress = 50;
        } catch (Exception ex) {}
        startGate = GameModels.barricade;
        startGateBack = GameModels.barricade2;
        GameBase.loadProgress = 60;
        state = 4;
        // The camera offset is the rig's distance times elements 2 and 10 of its transform; the
        // whole class uses these two elements as the horizontal facing direction, so the camera
        // sits that far along it.
        cameraOffsetX = cameraDistances[localIndex] * cameraRigs[localIndex].getElement(2);
        cameraOffsetZ = cameraDistances[localIndex] * cameraRigs[localIndex].getElement(10);
        GameBase.loadProgress = 65;
        // Start-line Z used by checkFinish; resetRace places both horses at this same Z.
        finishLineZ = ModelLoader.layerA[1];
        GameBase.loadProgress = 73;
        GameBase.currentTime = System.currentTimeMillis();
    }

    /**
     * Sets the per-track camera far plane, waypoint file, progress and energy scales, minimap and
     * waypoint tables. An index outside 0 to 3 sets none of these and leaves mapPath null.
     */
    private void loadTrack() {
        String mapPath = null;
        switch (GameBase.trackIndex) {
            case 0:
                GameBase.camera.setProjection(60.0F, 0.1F, 1000.0F);
                loadWaypoints("/Data_Music/Gen_WayPoint1.txt");
                progressScale = 19.0F;
                energyStep = 100.0F;
                mapPath = "/Images/7s_GameMap1.png";
                // The waypoint x/z pairs follow the track, and the last pair repeats the first;
                // segmentLengths has one entry per pair. Here the lengths add to 1850, and 1850 /
                // 19 gives a raceProgress of 97 once the last segment is passed.
                waypoints = new int[]{325, 275, 326, 375, 150, 550, -25, 375, -25, -75, 150, -250, 326, -75, 325, 275};
                segmentLengths = new int[]{0, 110, 235, 235, 450, 235, 235, 350};
                break;
            case 1:
                GameBase.camera.setProjection(60.0F, 0.1F, 1300.0F);
                loadWaypoints("Data_Music/Gen_WayPoint2.txt");
                progressScale = 26.0F;
                energyStep = 130.0F;
                mapPath = "/Images/7s_GameMap2.png";
                waypointIndex = 0;
                segmentIndex = 1;
                waypoints = new int[]{-27, 175, -25, -375, 150, -550, 325, -375, 325, 375, 150, 550, -25, 375, -27, 175};
                // Here the lengths add to 2488, so passing the last segment gives 2488 / 26,
                // truncated to 95.
                segmentLengths = new int[]{0, 550, 247, 247, 750, 247, 247, 200};
                break;
            case 2:
                GameBase.camera.setProjection(60.0F, 0.1F, 1550.0F);
                loadWaypoints("/Data_Music/Gen_WayPoint3.txt");
                progressScale = 33.0F;
                energyStep = 150.0F;
                mapPath = "/Images/7s_GameMap3.png";
                segmentIndex = 1;
                waypointIndex = 0;
                waypoints = new int[]{367, -450, 375, 550, 225, 700, 75, 550, 75, -550, 225, -700, 375, -550, 367, -450};
                // These lengths add to 3772, so raceProgress reaches 3772 / 33 = 114 after the
                // last segment and can pass 100 before then.
                segmentLengths = new int[]{0, 1000, 393, 393, 1100, 393, 393, 100};
                break;
            case 3:
                GameBase.camera.setProjection(60.0F, 0.1F, 1950.0F);
                loadWaypoints("/Data_Music/Gen_WayPoint4.txt");
                mapPath = "/Images/7s_GameMap4.png";
                progressScale = 40.0F;
                energyStep = 200.0F;
                segmentIndex = 1;
                waypointIndex = 0;
                // This track has 11 pairs and 11 lengths, which add to 3946 and give 98 with a
                // scale of 40.
                waypoints = new int[]{372, 450, 375, 550, 263, 694, 95, 624, -454, -327, -462, -459, -364, -547, 186, -694,
                        315, -668, 375, -550, 372, 450};
                segmentLengths = new int[]{0, 100, 196, 196, 1100, 196, 196, 570, 196, 196, 1000};
                break;
            default:
                break;
        }
        // An unknown track leaves mapPath null, so createImage throws, the exception is caught and
        // gameMapPix stays unset.
        try {
            gameMapPix = Image.createImage(mapPath);
        } catch (Exception ex) {}
    }

    // Loads the path with a randomly chosen column layout and picks the start X from it
    private void loadWaypoints(String path) {
        // nextInt(5) returns 0 to 4, so any case below can be taken; each passes a different
        // column order to loadLayerData.
        int layout = GraphicsUtil.random.nextInt(5);
        // first is always 0, so startX comes from the first value of whichever layer the case
        // reads, moved by 5 units.
        int first = 0;
        switch (layout) {
            case 0:
                ModelLoader.loadLayerData(getClass().getResourceAsStream(path), 0, 1, 2, 0);
                // On track 1 every case subtracts 5; on the other tracks cases 0, 2 and 3 add 5
                // and cases 1 and 4 subtract it.
                if (GameBase.trackIndex == 1) {
                    startX = ModelLoader.layerD[first] - 5;
                    break;
                }
                startX = ModelLoader.layerD[first] + 5;
                break;
            case 1:
                ModelLoader.loadLayerData(getClass().getResourceAsStream(path), 1, 2, 3, 0);
                if (GameBase.trackIndex == 1) {
                    startX = ModelLoader.layerA[first] - 5;
                    break;
                }
                startX = ModelLoader.layerA[first] - 5;
                break;
            case 2:
                ModelLoader.loadLayerData(getClass().getResourceAsStream(path), 0, 1, 3, 0);
                if (GameBase.trackIndex == 1) {
                    startX = ModelLoader.layerB[first] - 5;
                    break;
                }
                startX = ModelLoader.layerB[first] + 5;
                break;
            case 3:
                ModelLoader.loadLayerData(getClass().getResourceAsStream(path), 0, 2, 3, 0);
                if (GameBase.trackIndex == 1) {
                    startX = ModelLoader.layerA[first] - 5;
                    break;
                }
                startX = ModelLoader.layerA[first] + 5;
                break;
            case 4:
                ModelLoader.loadLayerData(getClass().getResourceAsStream(path), 2, 3, 1, 0);
                if (GameBase.trackIndex == 1) {
                    startX = ModelLoader.layerD[first] - 5;
                    break;
                }
                startX = ModelLoader.layerD[first] - 5;
                break;
            default:
                break;
        }
    }

    /**
     * Handles one key press; only the negative codes and 53 are acted on. Under -7 the if chain is
     * ordered, so the first matching condition decides what the key does.
     */
    public void pressKey(int keyCode) {
        switch (keyCode) {
            // -7 moves through the results (7 to 15, then 16 for teardown), returns to intro state
            // 4 while below 5, pauses a running race, or picks a row on the pause list.
            case -7:
                if (raceStates[localIndex] == 7) {
                    renderMode = 2;
                    raceStates[localIndex] = 3;
                    break;
                }
                // From the finish summary in state 7, go to the standings in state 15 and keep the
                // results renderer.
                if (raceStates[localIndex] == 0 && state == 7) {
                    state = 15;
                    renderMode = 2;
                    break;
                }
                // Any intro state below 5 goes to 4, and the next updateIntro call then resets the
                // race and starts the camera zoom.
                if (raceStates[localIndex] == 0 && state < 5) {
                    state = 4;
                    break;
                }
                // From the standings, state 16 makes render tear down the race and open the
                // loading screen.
                if (state == 15) {
                    state = 16;
                    break;
                }
                // Pausing sets the race state to 0, so holdKey runs updateIntro with state 20. No
                // case matches 20, so this device's race stops. A client also sends message 16 to
                // the server.
                if (raceStates[localIndex] == 1 && !paused) {
                    selectedRow = 0;
                    menuStart = 136;
                    menuEnd = 138;
                    paused = true;
                    raceStates[localIndex] = 0;
                    state = 20;
                    if (!GameBase.isHost) {
                        sendMessage(new byte[]{16}, 16, 17);
                    }
                    break;
                }
                // Row 0 opens the options page, with toggles that mirror the current settings (0
                // means on). Row 1 quits through state 16, which render turns into teardown.
                if (paused && pauseOption == 0) {
                    switch (selectedRow) {
                        case 0:
                            selectedRow = 0;
                            if (Derby.soundOn) {
                                menuStart = 0;
                            } else {
                                menuStart = 1;
                            }
                            if (Derby.vibrateEnabled) {
                                menuEnd = 0;
                            } else {
                                menuEnd = 1;
                            }
                            pauseOption = 1;
                            break;
                        case 1:
                            raceStates[localIndex] = 0;
                            state = 16;
                            paused = false;
                            break;
                        default:
                            break;
                    }
                }
                break;
            // -6 leaves the pause list and resumes racing, or goes back from the options page to
            // the pause list with row 1 highlighted and the list range restored to 136 and 138.
            case -6:
                if (paused && (pauseOption == 0 || pauseOption == 2)) {
                    paused = false;
                    raceStates[localIndex] = 1;
                    pauseOption = 0;
                    break;
                }
                if (paused && pauseOption == 1) {
                    raceStates[localIndex] = 0;
                    pauseOption = 0;
                    selectedRow = 1;
                    menuStart = 136;
                    menuEnd = 138;
                }
                break;
            case -5:
            case 53:
                // The whip needs a whip left, no whip animation running, the race running and the
                // previous boost's decay finished. It adds 8 to speed with a cap of 30, so 25
                // becomes 30, not 33; the gain then decays over the 8 seconds of boostTimer.
                if (whipCount <= 5 && !whipActive && raceStates[localIndex] == 1 && boostTimer <= 0.0F) {
                    whipCount++;
                    whipBarWidth += 6;
                    boostTimer = 8.0F;
                    speeds[localIndex] += 8.0F;
                    if (speeds[localIndex] >= 30.0F) {
                        speeds[localIndex] = 30.0F;
                    }
                    whipActive = true;
                }
                break;
            case -4:
                // -4 and -3 flip the setting on the highlighted options row; with only the values
                // 0 and 1, stepping either way wraps to the other. Turning sound on restarts music
                // track 2, and turning vibration on calls Derby.vibrate once.
                if (paused && pauseOption == 1) {
                    if (selectedRow == 0) {
                        menuStart++;
                        if (menuStart > 1) {
                            menuStart = 0;
                        }
                        if (menuStart == 0) {
                            Derby.soundOn = true;
                            GraphicsUtil.musicPlayer.play(2, -1);
                            break;
                        }
                        Derby.soundOn = false;
                        GraphicsUtil.musicPlayer.stop();
                        break;
                    }
                    menuEnd++;
                    if (menuEnd > 1) {
                        menuEnd = 0;
                    }
                    if (menuEnd == 0) {
                        Derby.vibrateEnabled = true;
                        Derby.vibrate();
                        break;
                    }
                    Derby.vibrateEnabled = false;
                }
                break;
            case -3:
                if (paused && pauseOption == 1) {
                    if (selectedRow == 0) {
                        menuStart--;
                        if (menuStart < 0) {
                            menuStart = 1;
                        }
                        if (menuStart == 0) {
                            Derby.soundOn = true;
                            GraphicsUtil.musicPlayer.play(2, -1);
                            break;
                        }
                        Derby.soundOn = false;
                        GraphicsUtil.musicPlayer.stop();
                        break;
                    }
                    menuEnd--;
                    if (menuEnd < 0) {
                        menuEnd = 1;
                    }
                    if (menuEnd == 0) {
                        Derby.vibrateEnabled = true;
                        Derby.vibrate();
                        break;
                    }
                    Derby.vibrateEnabled = false;
                }
                break;
            case -2:
                // -2 and -1 move the highlight down and up, wrapping between rows 0 and 1; on the
                // options page both simply swap the row.
                if (paused && pauseOption == 0) {
                    selectedRow++;
                    if (selectedRow > 1) {
                        selectedRow = 0;
                    }
                    break;
                }
                if (paused && pauseOption == 1) {
                    selectedRow = selectedRow == 0 ? 1 : 0;
                }
                break;
            case -1:
                if (paused && pauseOption == 0) {
                    selectedRow--;
                    if (selectedRow < 0) {
                        selectedRow = 1;
                    }
                    break;
                }
                if (paused && pauseOption == 1) {
                    selectedRow = selectedRow == 0 ? 1 : 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Key releases have no effect here.
     */
    public void releaseKey(int keyCode) {
        switch (keyCode) {
            default:
                return;
        }
    }

    /**
     * Per-frame driver, given the current key bitmask. Race state 0 hands over to updateIntro; a
     * racing client exchanges messages and shows the server's snapshot; a racing server simulates
     * both horses; state 2 slows the horses until both places are stored; state 3 switches to the
     * results stage.
     */
    public void holdKey(int keys) {
        if (raceStates[localIndex] == 0) {
            updateIntro();
            return;
        }
        if (!GameBase.isHost && raceStates[localIndex] == 1) {
            // Client sends its keys and progress, then applies the server's state
            byte[] message = new byte[9];
            // Input message, 9 bytes: type 1, then the key bitmask in bytes 1 to 4 and
            // raceProgress in bytes 5 to 8.
            message[0] = 1;
            System.arraycopy(ByteCodec.intToBytes(keys), 0, message, 1, 4);
            System.arraycopy(ByteCodec.intToBytes(raceProgress), 0, message, 5, 4);
            BluetoothClient.sender.enqueue(message);
            // With no reply yet nothing changes this frame, and the next call sends another input
            // message.
            byte[] reply = BluetoothClient.receiver.takeData();
            if (reply == null) {
                return;
            }
            // Type 2 is the server's race snapshot in the layout written by sendState: 14 floats
            // from byte 1, the camera distance in bytes 57 to 60, the race state in byte 61 and
            // the position in byte 62.
            if (reply[0] == 2) {
                byte[] buffer = new byte[56];
                System.arraycopy(reply, 1, buffer, 0, 56);
                float[] values = ByteCodec.bytesToFloats(buffer);
                // Slot 1's facing is saved before the snapshot overwrites it.
                rivalDirX = horses[1].getElement(2);
                rivalDirZ = horses[1].getElement(10);
                for (int n = 0; n < 2; n++) {
                    // Each horse takes x, z and its two facing components from four consecutive
                    // floats.
                    horses[n].setMatrix(values[4 * n], values[4 * n + 1], values[4 * n + 2], values[4 * n + 3]);
                }
                cameraRigs[1].setMatrix(values[8], values[9], values[10], values[11]);
                speeds[1] = values[12];
                cameraHeights[1] = values[13];
                System.arraycopy(reply, 57, buffer, 0, 4);
                cameraDistances[1] = ByteCodec.bytesToInt(buffer);
                raceStates[1] = reply[61];
                racePosition = reply[62];
                // racePosition is the server's own place, so a server in first place means this
                // client is second and shows posImage2.
                if (racePosition == 1) {
                    countdownImage = posImage2;
                } else {
                    countdownImage = posImage1;
                }
                // The client's camera uses a fixed distance of 12 along its rig's facing rather
                // than the received camera distance.
                cameraOffsetX = 12.0F * cameraRigs[1].getElement(2);
                cameraOffsetZ = 12.0F * cameraRigs[1].getElement(10);
                focusX = horses[1].getX();
                focusZ = horses[1].getZ();
                if (segmentIndex < segmentLengths.length) {
                    updateWaypointProgress();
                }
                // The client measures progress and energy on its own horse, slot 1.
                updateProgress(1);
                horses[0].loop(3001, 3800);
                horses[1].loop(3001, 3800);
                GameBase.camera.setPosition(cameraRigs[1].getX() + cameraOffsetX, horses[1].getY() + cameraHeights[1],
                        cameraRigs[1].getZ() + cameraOffsetZ);
                GameBase.camera.lookAt(cameraRigs[1].getX() + 0.1F, 2.0F, cameraRigs[1].getZ() + 0.1F);
            } else if (reply[0] == 5) {
                raceStates[1] = reply[1];
                GameBase.finishOrder[0] = reply[2];
                GameBase.finishOrder[1] = reply[3];
                GameBase.finishedCount = reply[4];
            }
            return;
        }
        // Server branch; it tests slot 0, which is the server's slot.
        if (raceStates[0] == 1 && GameBase.isHost) {
            try {
                // The client's message brings its keys and progress. Both players' keys are
                // applied only on a frame when a client message is present, and any exception
                // while reading it is dropped.
                byte[] message = BluetoothServer.receiver.takeData();
                if (message != null) {
                    byte[] keyBytes = new byte[4];
                    System.arraycopy(message, 1, keyBytes, 0, 4);
                    int remoteKeys = ByteCodec.bytesToInt(keyBytes);
                    byte[] progressBytes = new byte[4];
                    System.arraycopy(message, 5, progressBytes, 0, 4);
                    remoteProgress = ByteCodec.bytesToInt(progressBytes);
                    // A horse that has finished first is no longer steered or accelerated.
                    if (!localFinished) {
                        applyInput(keys, localIndex);
                    }
                    if (!remoteFinished) {
                        applyInput(remoteKeys, remoteIndex);
                    }
                }
            } catch (Exception ex) {}
            // While the whip is active, the local horse's frame advances by frameTime from at
            // least 3800, and the whip ends once the frame passes 4500.
            int lastFrame = whipActive ? 4550 : 3800;
            if (whipActive) {
                horses[localIndex].frame += GameBase.frameTime;
                if (horses[localIndex].frame <= 3800) {
                    horses[localIndex].frame = 3800;
                } else if (horses[localIndex].frame > 4500) {
                    whipActive = false;
                }
            } else {
                horses[localIndex].loop(3001, lastFrame);
            }
            horses[0].loop(3001, lastFrame);
            horses[1].loop(3001, 3800);
            // Each rig is placed 5 units behind its horse along the horse's facing, at height 0.
            cameraRigs[0].setPosition(horses[0].getX() - 5.0F * horses[0].getElement(2), 0.0F,
                    horses[0].getZ() - 5.0F * horses[0].getElement(10));
            cameraRigs[1].setPosition(horses[1].getX() - 5.0F * horses[1].getElement(2), 0.0F,
                    horses[1].getZ() - 5.0F * horses[1].getElement(10));
            // doorRacer moves doorModel along its path each frame, and updateProgress ranks the
            // horses by their distance to it.
            doorRacer.update();
            focusX = cameraRigs[localIndex].getX();
            focusZ = cameraRigs[localIndex].getZ();
            // The server's camera follows the local rig, with slot 0's height and the shared
            // offset.
            GameBase.camera.setEyePosition(focusX + cameraOffsetX, horses[0].getY() + cameraHeights[0], focusZ + cameraOffsetZ);
            GameBase.camera.lookAt(focusX + 0.1F, horses[0].getY(), focusZ + 0.1F);
            // The braking of finished horses sits inside the two-pass loop, so a finished horse
            // loses 0.5 twice, 1 per frame; from 30 it stops after 30 frames.
            for (int n = 0; n < 2; n++) {
                if (localFinished) {
                    if (speeds[0] > 0.0F) {
                        speeds[0] -= 0.5F;
                    } else {
                        speeds[0] = 0.0F;
                    }
                }
                if (remoteFinished) {
                    if (speeds[1] > 0.0F) {
                        speeds[1] -= 0.5F;
                    } else {
                        speeds[1] = 0.0F;
                    }
                }
                // Distance this frame is speed times seconds; at speed 20 and a 50 ms frame the
                // horse moves 1 unit.
                stepDistance = speeds[n] * (GameBase.frameTime / 1000.0F);
                horses[n].moveForward(stepDistance);
            }
            // elapsedTime also gets frameTime inside updateProgress.
            elapsedTime += GameBase.frameTime;
            updateProgress(0);
            // With energy under 30, the local horse loses 0.002 per millisecond while above 15,
            // which is 0.1 per 50 ms frame. Otherwise, while boostTimer is not negative, it loses
            // 0.001 per millisecond, so a whip's +8 fades over the 8 seconds of boostTimer.
            if (energy >= 0.0F && energy < 30 && speeds[localIndex] > 15.0F) {
                speeds[localIndex] -= GameBase.frameTime * 0.002F;
            } else if (boostTimer >= 0.0F) {
                speeds[localIndex] -= GameBase.frameTime * 0.001F;
                boostTimer -= GameBase.frameTime * 0.001F;
            }
            // Running out of energy before 100 percent pins the local horse at speed 15 and sets
            // energy to 0.
            if (energy <= 1.0F && raceProgress < 100) {
                energy = 0;
                speeds[localIndex] = 15.0F;
                elapsedTime += GameBase.frameTime;
                updateProgress(0);
            }
            checkCollisions(0);
            checkCollisions(1);
            // Each slot's result is 5 times an input byte plus 30, so a byte of 3 gives 45; slot 0
            // uses inputBuffer[1] and slot 1 uses inputBuffer[0].
            checkFinish(0, GameBase.inputBuffer[1] * 5 + 30);
            checkFinish(1, GameBase.inputBuffer[0] * 5 + 30);
            if (segmentIndex < segmentLengths.length) {
                updateWaypointProgress();
            }
            // The snapshot goes out after all of this frame's movement, collision and finish
            // checks.
            sendState();
        } else if (raceStates[localIndex] == 2) {
            // A client in state 2 only waits for a type 3 message, which carries slot 1's next
            // race state in byte 1.
            if (!GameBase.isHost) {
                byte[] message = BluetoothClient.receiver.takeData();
                if (message == null) {
                    return;
                }
                if (message[0] == 3) {
                    raceStates[1] = message[1];
                }
                return;
            }
            // While the server is in state 2, sendState sends the type 5 results message every
            // frame.
            sendState();
            if (speeds[localIndex] > 0.0F) {
                speeds[localIndex] -= 0.5F;
                horses[0].loop(3001, 3800);
            } else {
                speeds[localIndex] = 0.0F;
            }
            // Once both places are stored, both slots go to state 3, and the client is told with
            // {3, 3}, which matches its type 3 check above.
            if (GameBase.finishedCount >= 2) {
                raceStates[localIndex] = 3;
                raceStates[remoteIndex] = 3;
                renderMode = 2;
                byte[] message = {3, 3};
                BluetoothServer.sender.queue(message);
            }
            // Both horses move by the local horse's braking speed.
            stepDistance = speeds[localIndex] * (GameBase.frameTime / 1000.0F);
            horses[0].moveForward(stepDistance);
            horses[1].moveForward(stepDistance);
            cameraRigs[0].setPosition(horses[localIndex].getX(), 0.0F, horses[localIndex].getZ());
            cameraRigs[1].setPosition(horses[remoteIndex].getX(), 0.0F, horses[remoteIndex].getZ());
        } else if (raceStates[localIndex] == 3) {
            // State 3 runs once: it moves the finish line, starts music track 3, enters stage
            // state 1 and sets four jockey textures from the first finisher's result.
            finishLine.setPosition(420.0F, -2.0F, 275.0F);
            finishLine.setChildEnabled(4, 0, false);
            GraphicsUtil.musicPlayer.play(3, -1);
            GameBase.stageScene.state = 1;
            GameBase.stageScene.enterState();
            // The texture index (finishOrder[0] - 30) / 5 undoes the 5v + 30 encoding from
            // checkFinish; for example, 45 gives 3.
            ModelLoader.setTextureImage(GameBase.stageScene.jockey.getChild(1, 1), 0, (GameBase.finishOrder[0] - 30) / 5);
            ModelLoader.setTextureImage(GameBase.stageScene.jockey.getChild(1, 1), 1, (GameBase.finishOrder[0] - 30) / 5);
            ModelLoader.setTextureImage(GameBase.stageScene.jockey.getChild(1, 1), 2, (GameBase.finishOrder[0] - 30) / 5);
            ModelLoader.setTextureImage(GameBase.stageScene.jockey.getChild(1, 1), 3, (GameBase.finishOrder[0] - 30) / 5);
            state = 7;
            // Dropping back to race state 0 hands holdKey over to updateIntro, which drives the
            // stage in states 7 and 15.
            raceStates[localIndex] = 0;
            raceStates[remoteIndex] = 0;
            renderMode = 2;
        }
    }

    /**
     * Sends the server's state, and does nothing without a linkServer. In race state 2 it sends
     * the type 5 results message; in state 1 it sends the 63-byte type 2 snapshot that the client
     * reads in holdKey.
     */
    void sendState() {
        if (GameBase.linkServer != null) {
            if (raceStates[0] == 2) {
                byte[] message = new byte[5];
                message[0] = 5;
                // Slot 1 is marked 3 here, and byte 1 tells the client the same.
                raceStates[1] = 3;
                message[1] = 3;
                message[2] = (byte) GameBase.finishOrder[0];
                message[3] = (byte) GameBase.finishOrder[1];
                message[4] = (byte) GameBase.finishedCount;
                BluetoothServer.sender.queue(message);
                return;
            }
            if (raceStates[0] == 1) {
                // Layout: type, 14 floats, camera distance, race state, position
                byte[] message = new byte[63];
                message[0] = 2;
                // Floats 0 to 7 hold both horses' x, z and facing; 8 to 11 the client rig's x, z
                // and facing; 12 and 13 the client's speed and camera height.
                float[] values = new float[14];
                for (int n = 0; n < 2; n++) {
                    values[n * 4] = horses[n].getX();
                    values[4 * n + 1] = horses[n].getZ();
                    values[4 * n + 2] = horses[n].getElement(2);
                    values[4 * n + 3] = horses[n].getElement(10);
                }
                values[8] = cameraRigs[remoteIndex].getX();
                values[9] = cameraRigs[remoteIndex].getZ();
                values[10] = cameraRigs[remoteIndex].getElement(2);
                values[11] = cameraRigs[remoteIndex].getElement(10);
                values[12] = speeds[remoteIndex];
                values[13] = cameraHeights[remoteIndex];
                System.arraycopy(ByteCodec.floatsToBytes(values), 0, message, 1, 56);
                // The camera distance is truncated to an int for bytes 57 to 60.
                System.arraycopy(ByteCodec.intToBytes((int) cameraDistances[remoteIndex]), 0, message, 57, 4);
                message[61] = raceStates[1];
                message[62] = racePosition;
                BluetoothServer.sender.queue(message);
            }
        }
    }

    /**
     * Steps the intro and results sequence, one step per call: 4 resets, 5 zooms out, 6 orbits, 11
     * syncs the two devices, 8 counts down, 9 zooms in, and 10 opens the gate and starts the race
     * in state 12. States 7 and 15 animate the results stage, and other values do nothing.
     */
    void updateIntro() {
        switch (state) {
            // Places both horses and the camera at the start, with the camera 12 units along the
            // local rig's facing and looking at the rig.
            case 4:
                renderMode = 0;
                resetRace();
                horses[0].frame = 1351;
                horses[1].frame = 1451;
                state = 5;
                // The zoom in state 5 starts from distance 8.
                cameraDistances[localIndex] = 8;
                stateTimer = 50.0F;
                cameraRigs[localIndex].setPosition(horses[localIndex].getX(), 9.0F, horses[localIndex].getZ());
                cameraOffsetX = 12.0F * cameraRigs[localIndex].getElement(2);
                cameraOffsetZ = 12.0F * cameraRigs[localIndex].getElement(10);
                focusX = cameraRigs[localIndex].getX();
                focusZ = cameraRigs[localIndex].getZ();
                GameBase.camera.setPosition(cameraRigs[localIndex].getX() + cameraOffsetX, 0.0F,
                        cameraRigs[localIndex].getZ() + cameraOffsetZ);
                GameBase.camera.lookAt(cameraRigs[localIndex].getX(), 0.0F, cameraRigs[localIndex].getZ());
                break;
            // Zooms out at 0.03 units per millisecond, so going from 8 to 30 takes about 733 ms;
            // the orbit then starts with stateTimer at 50.
            case 5:
                horses[0].loop(1351, 3000);
                horses[1].loop(1351, 3000);
                cameraOffsetX = cameraDistances[localIndex] * cameraRigs[localIndex].getElement(2);
                cameraOffsetZ = cameraDistances[localIndex] * cameraRigs[localIndex].getElement(10);
                // Track 1 runs the other way, so the Z of the offset is mirrored.
                if (GameBase.trackIndex == 1) {
                    cameraOffsetZ = -cameraOffsetZ;
                }
                GameBase.camera.setEyePosition(focusX + cameraOffsetX, horses[0].getY() + cameraHeights[localIndex],
                        focusZ + cameraOffsetZ);
                cameraDistances[localIndex] = cameraDistances[localIndex] + GameBase.frameTime * 0.03F;
                if (cameraDistances[localIndex] > 30) {
                    state = 6;
                    cameraDistances[localIndex] = 30;
                    stateTimer = 50.0F;
                }
                GameBase.camera.lookAt(focusX, 0.0F, focusZ);
                break;
            case 6:
                // Orbit the camera around the start
                stateTimer += GameBase.frameTime * 0.003F;
                if (GameBase.trackIndex == 1) {
                    GameBase.camera.setEyePosition(focusX - cameraDistances[localIndex] * (float) Math.sin(stateTimer), 10.0F,
                            focusZ - cameraDistances[localIndex] * (float) Math.cos(stateTimer));
                } else {
                    GameBase.camera.setEyePosition(focusX + cameraDistances[localIndex] * (float) Math.sin(stateTimer), 10.0F,
                            focusZ + cameraDistances[localIndex] * (float) Math.cos(stateTimer));
                }
                GameBase.camera.lookAt(focusX, 0.0F, focusZ);
                // stateTimer is the orbit angle in radians: starting at 50 and gaining 0.003 per
                // millisecond, it passes 53.3 after about 1100 ms, roughly 3.3 radians of orbit.
                if (stateTimer > 53.3F) {
                    state = 11;
                }
                break;
            // Results states: the stage scene updates itself while render draws its text.
            case 7:
            case 15:
                GameBase.stageScene.update();
                break;
            case 8:
                // Countdown of 2100 ms: countdown3 below 500 ms, countdown2 below 1000 ms, then
                // countdown1.
                if (stateTimer < 2100.0F) {
                    stateTimer += GameBase.frameTime;
                    horses[0].loop(1351, 3000);
                    horses[1].loop(1351, 3000);
                    countdownImage = stateTimer < 1000.0F ? stateTimer < 500.0F ? countdown3 : countdown2 : countdown1;
                    break;
                }
                state = 9;
                // Off track 1, both rigs turn 180 degrees about Y before the zoom in.
                if (GameBase.trackIndex != 1) {
                    cameraRigs[localIndex].rotate(180.0F, 0.0F, 1.0F, 0.0F);
                    cameraRigs[remoteIndex].rotate(180.0F, 0.0F, 1.0F, 0.0F);
                }
                break;
            case 9:
                // Zooms in at the same rate until the distance is 16 or less; from 30 that takes
                // about 467 ms.
                if (cameraDistances[localIndex] > 16) {
                    cameraDistances[localIndex] = cameraDistances[localIndex] - GameBase.frameTime * 0.03F;
                    cameraOffsetX = cameraDistances[localIndex] * cameraRigs[localIndex].getElement(2);
                    cameraOffsetZ = cameraDistances[localIndex] * cameraRigs[localIndex].getElement(10);
                    GameBase.camera.setPosition(focusX + cameraOffsetX, 10.0F, focusZ + cameraOffsetZ);
                    GameBase.camera.lookAt(focusX, 0.0F, focusZ);
                    break;
                }
                state = 10;
                break;
            case 10:
                // The gate angle is cast to int on each step; with 50 ms frames it gains 12.5,
                // truncated to 12, giving 0, 12, 24, 36 and 48 over four frames.
                if (gateAngle < 45) {
                    gateAngle = (int) (gateAngle + GameBase.frameTime * 0.25F);
                    break;
                }
                // Race start: both race states become 1, the race renderer takes over, progress
                // resets, camera distances are set per slot and music track 2 starts. The badge
                // shows first place on the server and second on the client until updateProgress
                // recomputes it.
                state = 12;
                stateTimer = 50.0F;
                raceStates[localIndex] = 1;
                raceStates[remoteIndex] = 1;
                renderMode = 1;
                cameraOffsetX = cameraDistances[localIndex] * cameraRigs[localIndex].getElement(2);
                cameraOffsetZ = cameraDistances[localIndex] * cameraRigs[localIndex].getElement(10);
                raceProgress = 0;
                horses[0].frame = 3001;
                horses[1].frame = 3051;
                cameraDistances[1] = 6;
                cameraDistances[0] = 10;
                horses[localIndex].setChildEnabled(3, horses[localIndex].children.length - 1, true);
                cameraRigs[localIndex].setPosition(horses[localIndex].getX(), horses[localIndex].getY(),
                        horses[localIndex].getZ());
                cameraRigs[remoteIndex].setPosition(horses[remoteIndex].getX(), horses[remoteIndex].getY(),
                        horses[remoteIndex].getZ());
                GraphicsUtil.musicPlayer.play(2, -1);
                if (GameBase.isHost) {
                    countdownImage = posImage1;
                    break;
                }
                countdownImage = posImage2;
                break;
            // Start handshake. The client sends a 2-byte message with 8 in byte 1 and starts its
            // countdown at once; the server stays in state 11 until it receives a message whose
            // byte 1 is 8, then starts its own.
            case 11:
                if (!GameBase.isHost) {
                    byte[] message = new byte[2];
                    message[1] = 8;
                    stateTimer = 0.0F;
                    state = 8;
                    raceProgress = screenWidth;
                    startGateBack.frame = 0;
                    countdownImage = countdown1;
                    BluetoothClient.sender.enqueue(message);
                    break;
                }
                byte[] received = BluetoothServer.receiver.takeData();
                if (received != null && received[1] == 8) {
                    stateTimer = 0.0F;
                    state = 8;
                    raceProgress = screenWidth;
                    startGateBack.frame = 0;
                    countdownImage = countdown1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the 3D scene for renderMode into GameBase.graphics. The first call clears the target
     * and only sets renderReady, so scene drawing begins with the next call.
     */
    public void update() {
        try {
            GameBase.graphics3D.bindTarget(GameBase.graphics);
            GameBase.graphics3D.clear(GameBase.background);
            if (GameBase.renderReady) {
                if (renderMode == 0) {
                    // Modes 0 and 1 draw the track the same way: track 3 with one render call, the
                    // others through renderFourWays with per-track arguments.
                    switch (GameBase.trackIndex) {
                        case 0:
                            trackModel.renderFourWays(150, 150);
                            break;
                        case 1:
                            trackModel.renderFourWays(150, 0);
                            break;
                        case 2:
                            trackModel.renderFourWays(225, 0);
                            break;
                        case 3:
                            trackModel.render();
                            break;
                        default:
                            break;
                    }
                    GameModels.tracks.render();
                    horses[0].renderAll(3001, 3800);
                    horses[1].renderAll(3001, 3800);
                    finishLine.render();
                    // Off track 1 the gate is drawn flipped, which matches the 180-degree turn in
                    // resetRace.
                    boolean flipped = GameBase.trackIndex != 1;
                    startGate.renderFrames(startGateBack.getX(), flipped, gateAngle);
                    GameModels.scene.renderChildren();
                    startGateBack.render();
                } else if (renderMode == 1) {
                    switch (GameBase.trackIndex) {
                        case 0:
                            trackModel.renderFourWays(150, 150);
                            break;
                        case 1:
                            trackModel.renderFourWays(150, 0);
                            break;
                        case 2:
                            trackModel.renderFourWays(225, 0);
                            break;
                        case 3:
                            trackModel.render();
                            break;
                        default:
                            break;
                    }
                    GameModels.tracks.render();
                    horses[0].renderAll(3001, 3800);
                    horses[1].renderAll(3001, 3800);
                    finishLine.render();
                    GameModels.scene.renderChildren();
                } else if (renderMode == 2) {
                    // The results mode animates the stage only while updateIntro is in a results
                    // state.
                    if (state == 7 || state == 15) {
                        GameBase.stageScene.animate();
                    }
                    GameModels.tracks.render();
                    finishLine.render();
                }
            } else {
                GameBase.renderReady = true;
            }
            GameBase.graphics3D.releaseTarget();
        } catch (Exception ex) {}
    }

    /**
     * Draws the 2D overlay: pause menus when paused, otherwise the HUD in race state 1, just the
     * clock in state 2, and intro or results text in state 0.
     */
    public void render() {
        if (paused) {
            GameBase.graphics.drawImage(GameBase.stageScene.upStrip, 0, 0, 0);
            GameBase.graphics.drawImage(GameBase.stageScene.downStrip, 0, screenHeight - GameBase.stageScene.downStrip.getHeight(), 0);
            GameBase.graphics.drawRegion(GameBase.stageScene.arrowsImage, 7, 0, 8, 17, 0, screenWidth >> 1,
                    screenHeight - GameBase.stageScene.arrowsImage.getHeight(), 0);
            switch (pauseOption) {
                case 0:
                    drawPauseMenu();
                    GameBase.font.drawString(19, 0, screenHeight - 17);
                    GameBase.font.drawString(17, screenWidth - GameBase.font.measure(17), screenHeight - 17);
                    break;
                case 1: {
                    // Options rows sit at top and top + 30, 30 pixels above the middle of the
                    // screen; the width of the highlight box comes from string id 7 or 8, the
                    // label of that row.
                    int top = (screenHeight >> 1) - 30;
                    GameBase.font.drawString(19, 0, screenHeight - 17);
                    GameBase.graphics.setColor(99, 38, 37);
                    GameBase.graphics.fillRect((screenWidth >> 1) - (GameBase.font.measure(13) >> 1), (screenHeight >> 3) + 3,
                            GameBase.font.measure(13) + 2, 15);
                    GameBase.font.drawString(13, (screenWidth >> 1) - (GameBase.font.measure(13) >> 1), screenHeight >> 3);
                    int highlightY;
                    if (selectedRow == 0) {
                        highlightY = top;
                    } else {
                        highlightY = top + 30;
                    }
                    GameBase.graphics.setColor(41, 15, 14);
                    GameBase.graphics.fillRoundRect((screenWidth >> 4) - 2, highlightY + 3, GameBase.font.measure(selectedRow + 7) + 3,
                            12, 10, 10);
                    GameBase.graphics.setColor(255, 230, 117);
                    GameBase.graphics.drawRoundRect((screenWidth >> 4) - 2, highlightY + 3, GameBase.font.measure(selectedRow + 7) + 3,
                            12, 10, 10);
                    GameBase.font.drawString(7, screenWidth >> 4, top);
                    GameBase.font.drawString(8, screenWidth >> 4, top + 30);
                    // Values use string ids 9 and 10, picked by the 0 or 1 held in menuStart and
                    // menuEnd.
                    GameBase.font.drawString(menuStart + 9, (screenWidth >> 1) + (screenWidth >> 2), top);
                    GameBase.font.drawString(menuEnd + 9, (screenWidth >> 1) + (screenWidth >> 2), top + 30);
                    GameBase.graphics.drawRegion(GameBase.stageScene.arrowsImage, 0, 5, 6, 8, 0,
                            (screenWidth >> 1) + (screenWidth >> 2) - 8, highlightY + 5, 0);
                    GameBase.graphics.drawRegion(GameBase.stageScene.arrowsImage, 15, 5, 6, 8, 0,
                            (screenWidth >> 1) + (screenWidth >> 2) + GameBase.font.measure(10) + 2, highlightY + 5, 0);
                    break;
                }
                default:
                    break;
            }
        } else if (raceStates[localIndex] == 1) {
            GameBase.graphics.drawImage(posStrip, screenWidth - (timeStrip.getWidth() + posStrip.getWidth()), 0, 0);
            GameBase.graphics.drawImage(countdownImage,
                    screenWidth - (timeStrip.getWidth() + posStrip.getWidth() - (screenWidth >> 5)), 5, 0);
            GameBase.graphics.drawImage(racingStrip, 0, screenHeight - 40, 0);
            GameBase.graphics.drawImage(backStrip, 0, screenHeight - backStrip.getHeight(), 0);
            GameBase.graphics.drawImage(energyPanel, 0, screenHeight - energyPanel.getHeight(), 0);
            GameBase.graphics.drawImage(emptyRect, energyPanel.getWidth(), screenHeight + (screenHeight >> 6) - energyPanel.getHeight(), 0);
            GameBase.graphics.drawImage(emptyRect, energyPanel.getWidth(),
                    screenHeight + (screenHeight >> 6) - (energyPanel.getHeight() >> 1), 0);
            // The distance bar is raceProgress pixels wide and is not drawn from 100 on; the
            // energy bar is energy pixels wide.
            if (raceProgress < 100) {
                GameBase.graphics.drawRegion(energyFill, 0, 0, raceProgress, 8, 0, energyPanel.getWidth(),
                        screenHeight + (screenHeight >> 6) - (energyPanel.getHeight() >> 1), 0);
            }
            GameBase.graphics.drawRegion(energyFill, 0, 0, energy, 8, 0, energyPanel.getWidth(),
                    screenHeight + (screenHeight >> 6) - energyPanel.getHeight(), 0);
            GameBase.graphics.drawImage(whipPanel, screenWidth - whipPanel.getWidth(), screenHeight - whipPanel.getHeight(), 0);
            GameBase.graphics.drawRegion(whipFill, 0, 0, whipBarWidth, 14, 0, screenWidth - whipPanel.getWidth(),
                    screenHeight - whipPanel.getHeight(), 0);
            GameBase.graphics.drawImage(speedPanel, screenWidth - speedPanel.getWidth(),
                    screenHeight - whipPanel.getHeight() - speedPanel.getHeight(), 0);
            // The speed fill is speed plus 20 pixels wide, so 35 to 50 pixels for speeds 15 to 30.
            GameBase.graphics.drawRegion(speedFill, 0, 0, (int) (speeds[localIndex] + 20.0F), 22, 0, screenWidth - speedPanel.getWidth(),
                    screenHeight - whipPanel.getHeight() - speedPanel.getHeight(), 0);
            // Minimap: a world point maps to pixel ((x + 1100) / 25 - 24, (z + 1550) / 25 - 32),
            // so (325, 275) lands at (33, 41). Slot 0 is drawn red and slot 1 black.
            GameBase.graphics.drawImage(gameMapPix, -22, -31, 0);
            GameBase.graphics.setColor(0, 0, 0);
            GameBase.graphics.fillRect((int) ((horses[1].getX() + 1100.0F) / 25.0F) - 24,
                    (int) ((horses[1].getZ() + 1550.0F) / 25.0F) - 32, 4, 4);
            GameBase.graphics.setColor(255, 0, 0);
            GameBase.graphics.fillRect((int) ((horses[0].getX() + 1100.0F) / 25.0F) - 24,
                    (int) ((horses[0].getZ() + 1550.0F) / 25.0F) - 32, 4, 4);
            // The clock advances here, once per render call, and is shown as minutes and seconds;
            // 125 seconds shows as 2 and 5.
            raceTimeMs += GameBase.frameTime;
            GameBase.raceSeconds = raceTimeMs / 1000;
            GameBase.graphics.drawImage(timeStrip, screenWidth - timeStrip.getWidth(), 0, 0);
            GameBase.font.drawTime(GameBase.raceSeconds / 60, GameBase.raceSeconds % 60, screenWidth - 8, 0);
            GameBase.graphics.setColor(93, 53, 51);
            GameBase.graphics.fillRect(-2, screenHeight - backStrip.getHeight() - racingStrip.getHeight() - 10, screenWidth + 2, 13);
            GameBase.graphics.setColor(255, 254, 187);
            GameBase.graphics.drawRect(-2, screenHeight - backStrip.getHeight() - racingStrip.getHeight() - 10, screenWidth + 2, 13);
            GameBase.font.drawTicker(153, GameBase.font.measure(153), screenHeight - backStrip.getHeight() - racingStrip.getHeight() - 12);
        } else if (raceStates[localIndex] == 2) {
            raceTimeMs += GameBase.frameTime;
            GameBase.raceSeconds = raceTimeMs / 1000;
            GameBase.graphics.drawImage(timeStrip, screenWidth - timeStrip.getWidth(), 0, 0);
            GameBase.font.drawTime(GameBase.raceSeconds / 60, GameBase.raceSeconds % 60, screenWidth - 8, 0);
        } else if (raceStates[localIndex] == 0) {
            switch (state) {
                // Intro states 1 to 4 show prompt string 132 in a box at the bottom right.
                case 1:
                case 2:
                case 3:
                case 4:
                    GameBase.graphics.setColor(41, 15, 14);
                    GameBase.graphics.fillRoundRect(screenWidth - GameBase.font.measure(132) - 3, screenHeight - 14,
                            GameBase.font.measure(132) + 10, 12, 12, 10);
                    GameBase.graphics.setColor(255, 230, 117);
                    GameBase.graphics.drawRoundRect(screenWidth - GameBase.font.measure(132) - 4, screenHeight - 14,
                            GameBase.font.measure(132) + 10, 12, 12, 10);
                    GameBase.font.drawString(132, screenWidth - GameBase.font.measure(132), screenHeight - 17);
                    break;
                // Finish summary: labels, the first finisher's result drawn as a string id, and a
                // track-dependent string id of 5 times the track index plus 65.
                case 7:
                    GameBase.graphics.drawImage(GameBase.stageScene.upStrip, 0, 0, 0);
                    GameBase.graphics.drawImage(GameBase.stageScene.downStrip, 0, screenHeight - 20, 0);
                    GameBase.graphics.setColor(255, 230, 120);
                    GameBase.graphics.drawRect(2, screenHeight - 65, screenWidth - 4, 45);
                    GameBase.graphics.setColor(99, 38, 37);
                    GameBase.graphics.fillRoundRect(2, screenHeight - 79, GameBase.font.measure(155) + 2, 12, 10, 10);
                    GameBase.graphics.setColor(255, 230, 117);
                    GameBase.graphics.drawRoundRect(2, screenHeight - 79, GameBase.font.measure(155) + 2, 12, 10, 10);
                    GameBase.font.drawString(155, 4, screenHeight - 82);
                    GameBase.font.drawString(124, 4, screenHeight - 60);
                    GameBase.font.drawString(60, 4, screenHeight - 40);
                    GameBase.font.drawString(GameBase.finishOrder[0], screenWidth - (GameBase.font.measure(GameBase.finishOrder[0]) + 8),
                            screenHeight - 60);
                    GameBase.font.drawString(GameBase.trackIndex * 5 + 65,
                            screenWidth - (GameBase.font.measure(GameBase.finishOrder[0]) + 8), screenHeight - 40);
                    GameBase.font.drawString(17, screenWidth - GameBase.font.measure(17), screenHeight - 17);
                    break;
                case 8:
                    if (countdownImage != null) {
                        GameBase.graphics.drawImage(countdownImage, screenWidth >> 1, screenHeight >> 1, 0);
                    }
                    break;
                case 11:
                    GameBase.font.drawString(160, (screenWidth >> 1) - (GameBase.font.measure(160) >> 1), screenHeight >> 1);
                    break;
                case 15:
                    GameBase.graphics.drawImage(GameBase.stageScene.upStrip, 0, 0, 0);
                    GameBase.graphics.drawImage(GameBase.stageScene.downStrip, 0, screenHeight - 20, 0);
                    GameBase.graphics.setColor(255, 230, 117);
                    GameBase.graphics.drawRect(2, screenHeight - 73, screenWidth - 4, 55);
                    GameBase.graphics.setColor(99, 38, 37);
                    GameBase.graphics.fillRect(4, screenHeight - 71, screenWidth - 6, 17);
                    GameBase.font.drawString(124, 4, screenHeight - 73);
                    GameBase.font.drawString(125, screenWidth >> 1, screenHeight - 73);
                    GameBase.font.drawString(17, screenWidth - GameBase.font.measure(17), screenHeight - 17);
                    // Standings rows for both places, 17 pixels apart: the value in finishOrder[n]
                    // as a string id and the place number n + 1.
                    for (int n = 0; n < 2; n++) {
                        GameBase.font.drawString(GameBase.finishOrder[n], 4, screenHeight - (73 - (n + 1) * 17));
                        GameBase.font.drawNumber(n + 1, (screenWidth >> 1) + (screenWidth >> 3), screenHeight - (73 - (n + 1) * 17));
                    }
                    GameBase.graphics.setColor(99, 38, 37);
                    GameBase.graphics.fillRoundRect(2, screenHeight - 86, GameBase.font.measure(156) + 2, 12, 10, 10);
                    GameBase.graphics.setColor(255, 230, 117);
                    GameBase.graphics.drawRoundRect(2, screenHeight - 86, GameBase.font.measure(156) + 2, 12, 10, 10);
                    GameBase.font.drawString(156, 4, screenHeight - 89);
                    break;
                case 16:
                    // Teardown runs once, because state 17 stops it repeating. A failure leaves
                    // state at 16, so the next render tries again.
                    try {
                        closeConnection();
                        reset();
                        GameBase.stageScene.reset(3);
                        System.gc();
                        GameView.initLoadingScreen();
                        GameView.loadingScreen.start();
                        GameView.setState(1);
                        state = 17;
                        break;
                    } catch (Exception ex) {
                        break;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Puts both horses, the local camera rig, the start gate and the finish line at the track's
     * start, and sets state 4. Each device places its own horse at startX and the other horse 5
     * units further along X, both at layerA[1], and turns them 180 degrees except on track 1.
     */
    public void resetRace() {
        GameBase.finishedCount = 0;
        doorRacer.reset(0, 0);
        horses[localIndex].identity();
        horses[localIndex].setPosition(startX, 0.0F, ModelLoader.layerA[1]);
        cameraRigs[localIndex].identity();
        cameraRigs[localIndex].setPosition(horses[localIndex].getX(), 0.0F, horses[localIndex].getZ());
        cameraOffsetX = cameraDistances[localIndex] * cameraRigs[localIndex].getElement(2);
        cameraOffsetZ = cameraDistances[localIndex] * cameraRigs[localIndex].getElement(10);
        // lastX and lastZ are set to the start, so the first distanceFromLast call measures from
        // there.
        lastX = horses[localIndex].getX();
        lastZ = horses[localIndex].getZ();
        cameraDistances[localIndex] = 11;
        if (GameBase.trackIndex != 1) {
            horses[localIndex].rotate(180.0F, 0.0F, 1.0F, 0.0F);
        }
        horses[remoteIndex].identity();
        horses[remoteIndex].setPosition(startX + 5.0F, 0.0F, ModelLoader.layerA[1]);
        if (GameBase.trackIndex != 1) {
            horses[remoteIndex].rotate(180.0F, 0.0F, 1.0F, 0.0F);
        }
        startGate.setPosition(325.0F, 0.0F, ModelLoader.layerA[1]);
        gateAngle = 0;
        state = 4;
        startGate.identity();
        startGateBack.identity();
        finishLine.identity();
        switch (GameBase.trackIndex) {
            case 0:
                startGate.setPosition(325.0F, 5.0F, 275.0F);
                startGate.rotate(180.0F, 0.0F, 1.0F, 0.0F);
                startGateBack.setPosition(325.0F, 5.0F, 275.0F);
                startGateBack.rotate(180.0F, 0.0F, 1.0F, 0.0F);
                break;
            case 1:
                startGate.setPosition(-25.0F, 5.0F, 175.0F);
                startGateBack.setPosition(-25.0F, 5.0F, 175.0F);
                finishLine.rotate(180.0F, 0.0F, 1.0F, 0.0F);
                break;
            case 2:
                startGate.setPosition(375.0F, 5.0F, -450.0F);
                startGate.rotate(180.0F, 0.0F, 1.0F, 0.0F);
                startGateBack.setPosition(375.0F, 5.0F, -450.0F);
                startGateBack.rotate(180.0F, 0.0F, 1.0F, 0.0F);
                break;
            case 3:
                startGate.setPosition(375.0F, 5.0F, 450.0F);
                startGate.rotate(180.0F, 0.0F, 1.0F, 0.0F);
                startGateBack.setPosition(375.0F, 5.0F, 450.0F);
                startGateBack.rotate(180.0F, 0.0F, 1.0F, 0.0F);
                break;
            default:
                break;
        }
        // The finish line sits at the start gate's final position.
        finishLine.setPosition(startGate.getX(), 0.0F, startGate.getZ());
    }

    /**
     * Drops references before the next screen loads. finishOrder becomes null, so nothing may read it
     * until a new race screen creates it again.
     */
    public void reset() {
        trackScene = null;
        finishLine = null;
        cameraRigs[localIndex] = null;
        doorRacer = null;
        doorModel = null;
        startGate = null;
        if (models != null) {
            models.clearModels();
        }
        models = null;
        timeStrip = null;
        racingStrip = null;
        energyPanel = null;
        speedPanel = null;
        speedFill = null;
        whipPanel = null;
        whipFill = null;
        energyFill = null;
        distanceFill = null;
        backStrip = null;
        emptyRect = null;
        gameMapPix = null;
        posImage1 = null;
        posImage2 = null;
        posStrip = null;
        GameBase.finishOrder = null;
    }

    // Series approximation of e^x with x derived from the average speed
    public int expApprox(float value) {
        float divisor = 1.0F;
        float result = 1.0F;
        float epsilon = 0.01F;
        // The exponent is 3.2 plus 0.0065 per unit of input, so inputs 0, 20 and 30 give e^3.2,
        // e^3.33 and e^3.395, which floor to 24, 27 and 29.
        float exponent = (float) (3.2F + value * 0.0065);
        // Each term is the previous one times x over the next integer, giving x, x^2/2, x^3/6 and
        // so on; the loop stops once a term's size falls to 0.01 or below.
        for (float term = exponent; Math.abs(term) > epsilon; term *= exponent / divisor) {
            result += term;
            divisor += 1.0F;
        }
        return (int) Math.floor(result);
    }

    /**
     * Returns the XZ distance from the last stored point and stores the new one, so successive
     * calls measure the path in steps; each device calls it only for its own horse.
     */
    public float distanceFromLast(float x, float z) {
        float distance = (float) Math.sqrt((x - this.lastX) * (x - this.lastX) + (z - this.lastZ) * (z - this.lastZ));
        this.lastX = x;
        this.lastZ = z;
        return distance;
    }

    /**
     * Draws string ids from menuStart up to menuEnd, one per row, with row r at h/2 - h/8 - h/32 +
     * r * h/16; on a 320-pixel-high screen the rows start at 110 and 130. The highlighted row gets
     * a filled, outlined box.
     */
    public void drawPauseMenu() {
        int item = this.menuStart;
        int row = 0;
        while (item < menuEnd) {
            if (selectedRow == row) {
                GameBase.graphics.setColor(93, 53, 51);
                GameBase.graphics.fillRect((screenWidth >> 1) - (GameBase.font.measure(item) >> 1) - 2,
                        (screenHeight >> 1) - (screenHeight >> 3) - (screenHeight >> 5) + row * (screenHeight >> 4) + 3,
                        GameBase.font.measure(item) + 1, 11);
                GameBase.graphics.setColor(255, 254, 187);
                GameBase.graphics.drawRect((screenWidth >> 1) - (GameBase.font.measure(item) >> 1) - 2,
                        (screenHeight >> 1) - (screenHeight >> 3) - (screenHeight >> 5) + row * (screenHeight >> 4) + 3,
                        GameBase.font.measure(item) + 2, 12);
                GameBase.font.drawString(item, (screenWidth >> 1) - (GameBase.font.measure(item) >> 1),
                        (screenHeight >> 1) - (screenHeight >> 3) - (screenHeight >> 5) + row * (screenHeight >> 4));
            } else {
                GameBase.font.drawString(item, (screenWidth >>> 1) - (GameBase.font.measure(item) >> 1),
                        (screenHeight >> 1) - (screenHeight >> 3) - (screenHeight >> 5) + row * (screenHeight >> 4));
            }
            item++;
            row++;
        }
    }

    /**
     * Adds the horse's latest step to the energy sample. Once 5 units have built up, it turns them
     * into a speed and charges energy; on the server it also recomputes the race position.
     */
    private void updateProgress(int index) {
        float step = distanceFromLast(horses[index].getX(), horses[index].getZ());
        distanceAccum += step;
        totalDistance += step;
        elapsedTime += GameBase.frameTime;
        if (distanceAccum >= 5.0F && raceProgress <= 100) {
            // Distance per millisecond times 1000 gives units per second, truncated and capped at
            // 30; for example, 5 units over 250 ms gives 20.
            averageSpeed = (float) (distanceAccum / elapsedTime);
            averageSpeed = (int) (averageSpeed * 1000.0F);
            if (averageSpeed > 30.0F) {
                averageSpeed = 30.0F;
            }
            elapsedTime = 0.0;
            distanceAccum = 0.0F;
            // Example with energyStep 100: four samples of 27 add up to 108, so energy drops by 1
            // and 8 carries over. Only one point can be taken per sample.
            energyCounter += expApprox(averageSpeed);
            if (energyCounter >= energyStep && energy >= 1) {
                energy--;
                energyCounter = (int) (energyCounter - energyStep);
            }
        }
        if (GameBase.isHost) {
            // The horse nearer to doorModel leads; a tie gives the server second place.
            if (distanceBetween(doorModel, horses[localIndex]) < distanceBetween(doorModel, horses[remoteIndex])) {
                racePosition = 1;
                countdownImage = posImage1;
            } else {
                racePosition = 2;
                countdownImage = posImage2;
            }
        }
    }

    /**
     * Straight-line distance in the XZ plane, ignoring height.
     */
    private float distanceBetween(SceneNode first, SceneNode second) {
        float x1 = first.getX();
        float z1 = first.getZ();
        float x2 = second.getX();
        float z2 = second.getZ();
        return (float) Math.sqrt((x1 - x2) * (x1 - x2) + (z1 - z2) * (z1 - z2));
    }

    private void updateWaypointProgress() {
        try {
            // This is the straight-line distance from the current segment's starting waypoint.
            // waypointIndex is 2 * (segmentIndex - 1) and points at that x/z pair.
            segmentDistance = (float) Math.sqrt((focusX - waypoints[waypointIndex]) * (focusX - waypoints[waypointIndex])
                    + (focusZ - waypoints[waypointIndex + 1]) * (focusZ - waypoints[waypointIndex + 1]));
            travelledDistance = completedDistance + segmentDistance;
            // A segment counts as passed once the focus point is farther from its start than the
            // segment's length; completedDistance then grows by that length and the next pair
            // becomes the start. On track 0, for example, going past 110 units from (325, 275)
            // moves the start to (326, 375), with completedDistance at 110. Callers check
            // segmentIndex against the array length first.
            if (segmentDistance > segmentLengths[segmentIndex] && segmentIndex < segmentLengths.length) {
                waypointIndex += 2;
                completedDistance += segmentLengths[segmentIndex];
                travelledDistance = completedDistance;
                segmentIndex++;
            }
            // For example, 1850 units travelled on track 0 gives 1850 / 19, truncated to 97. An
            // index out of range throws, is caught, and leaves raceProgress as it was.
            raceProgress = (int) (travelledDistance / progressScale);
        } catch (Exception ex) {}
    }

    /**
     * Applies one player's key bitmask. Bits 1 or 0x40 accelerate while energy is above 30 and the
     * player is racing; otherwise bits 2 or 0x1000 brake. Acceleration adds 1 per call up to 30,
     * braking takes off 0.5 down to 15, and GameBase.playerSpeed receives the result.
     */
    private void applyInput(int keys, int player) {
        if ((keys & 1) == 0 && (keys & 0x40) == 0 || energy <= 30 || raceStates[player] == 0) {
            if (((keys & 2) != 0 || (keys & 0x1000) != 0) && raceStates[player] != 0) {
                if (speeds[player] > 15.0F) {
                    speeds[player] -= 0.5F;
                } else {
                    speeds[player] = 15.0F;
                }
                GameBase.playerSpeed = (int) speeds[player];
            }
        } else {
            if (speeds[player] < 30.0F && !speedLocked) {
                speeds[player] += 1.0F;
            } else if (speeds[player] < 30.0F && speedLocked) {
                speeds[player] -= 0.5F;
            } else if (energy < 30 && speeds[player] > 15.0F) {
                speeds[player] -= 0.5F;
            }
            GameBase.playerSpeed = (int) speeds[player];
        }
        // Bits 4 or 0x100 turn left and bits 8 or 0x400 turn right, with left taking priority;
        // horse and rig turn together by frameTime over the arms' divisor.
        if ((keys & 4) == 0 && (keys & 0x100) == 0 || raceStates[player] == 0) {
            if (((keys & 8) != 0 || (keys & 0x400) != 0) && raceStates[player] != 0) {
                horses[player].turnRight(GameBase.frameTime / arms.rightTurnDivisor);
                cameraRigs[player].turnRight(GameBase.frameTime / arms.rightTurnDivisor);
            }
        } else {
            horses[player].turnLeft(GameBase.frameTime / arms.leftTurnDivisor);
            cameraRigs[player].turnLeft(GameBase.frameTime / arms.leftTurnDivisor);
        }
        // Camera height steps by 0.3 within roughly 3 to 30.3, bits 0x800 and 0x2000 turn the rig
        // alone by 4 units, and bits 0x80 and 0x20 change the camera distance by 1 within 9 to 31.
        if ((keys & 0x4000) != 0 && cameraHeights[player] > 3.0F) {
            cameraHeights[player] -= 0.3F;
        }
        if ((keys & 0x8000) != 0 && cameraHeights[player] <= 30.0F) {
            cameraHeights[player] += 0.3F;
        }
        if ((keys & 0x800) != 0) {
            cameraRigs[player].turnRight(4.0F);
        } else if ((keys & 0x2000) != 0) {
            cameraRigs[player].turnLeft(4.0F);
        }
        if ((keys & 0x80) != 0 && cameraDistances[player] <= 30) {
            cameraDistances[player]++;
        } else if ((keys & 0x20) != 0 && cameraDistances[player] >= 10) {
            cameraDistances[player]--;
        }
        // Only slot 0 stores its camera offset here; on the server, slot 0 is the local view.
        if (player == 0) {
            cameraOffsetX = cameraDistances[player] * cameraRigs[player].getElement(2);
            cameraOffsetZ = cameraDistances[player] * cameraRigs[player].getElement(10);
        }
    }

    /**
     * Track 3 keeps the horse inside an outline, while other tracks bound the horse and its rig
     * together. A horse-to-horse or barrier hit takes 0.7 off this slot's speed, not below 15, and
     * vibrates if enabled; the horse pair check runs for both slots every frame.
     */
    private void checkCollisions(int index) {
        boolean hitBarrier;
        if (GameBase.trackIndex == 3) {
            hitBarrier = arms.keepInOutline(horses[index]);
        } else {
            hitBarrier = arms.keepPairInBounds(horses[index], cameraRigs[index]);
        }
        if (arms.resolveCollision(horses[0], horses[1]) || hitBarrier) {
            speeds[index] -= 0.7F;
            if (speeds[index] <= 15.0F) {
                speeds[index] = 15.0F;
            }
            if (Derby.vibrateEnabled) {
                Derby.vibrate();
            }
        }
        // After a barrier hit, the shared camera offset is recomputed from this slot's rig.
        if (hitBarrier) {
            cameraOffsetX = cameraDistances[index] * cameraRigs[index].getElement(2);
            cameraOffsetZ = cameraDistances[index] * cameraRigs[index].getElement(10);
        }
    }

    /**
     * Records finishing places. Nothing happens until this device's raceProgress reaches 94 or the
     * client's passes 95.
     */
    private void checkFinish(int index, int result) {
        if (raceProgress >= 94 || remoteProgress > 95) {
            // Zero in finishOrder means "not yet set". Once both hold a value, both slots go to state
            // 2. This check runs before the crossing test, so the switch happens on the call after
            // the second result is stored.
            if (GameBase.finishOrder[0] != 0 && GameBase.finishOrder[1] != 0 && GameBase.finishedCount < 3) {
                raceStates[0] = 2;
                raceStates[1] = 2;
                finishReached = true;
            }
            boolean crossed;
            // Track 1 runs toward smaller Z, so there a crossing means dropping below the
            // start-line Z; on other tracks it means rising above it.
            if (GameBase.trackIndex == 1) {
                crossed = horses[index].getZ() < finishLineZ + 1.0F;
            } else {
                crossed = horses[index].getZ() > finishLineZ + 1.0F;
            }
            if (crossed) {
                // finishedCount decides the place. The first crossing fills finishOrder[0] and marks
                // that slot as finished.
                switch (GameBase.finishedCount) {
                    case 0:
                        GameBase.finishOrder[0] = result;
                        GameBase.finishedCount++;
                        if (index == 0) {
                            localFinished = true;
                        }
                        if (index == 1) {
                            remoteFinished = true;
                        }
                        break;
                    case 1:
                        GameBase.finishOrder[1] = result;
                        // A second result equal to the first is reset to 0, so finishedCount stays
                        // at 1 and later calls try the second place again.
                        if (GameBase.finishOrder[1] == GameBase.finishOrder[0]) {
                            GameBase.finishOrder[1] = 0;
                            break;
                        }
                        GameBase.finishedCount++;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Queues the message on this device's side of the link and stores nextState as the server or
     * client step.
     */
    public void sendMessage(byte[] message, int command, int nextState) {
        if (GameBase.isHost) {
            BluetoothServer.sender.queue(message);
            GameBase.serverStep = nextState;
        } else {
            BluetoothClient.sender.enqueue(message);
            GameBase.clientStep = nextState;
        }
    }

    /**
     * Tears down this device's side of the link and resets its step to 0; the server closes its
     * receiver and sender before stopping linkServer.
     */
    void closeConnection() {
        if (GameBase.isHost) {
            if (GameBase.linkServer != null) {
                GameBase.serverStep = 0;
                if (BluetoothServer.receiver != null) {
                    BluetoothServer.receiver.close();
                }
                if (BluetoothServer.sender != null) {
                    BluetoothServer.sender.close();
                }
                GameBase.linkServer.stop();
            }
        } else {
            GameBase.clientStep = 0;
            if (GameBase.linkClient != null) {
                GameBase.linkClient.close();
            }
        }
    }
}
