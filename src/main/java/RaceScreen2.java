/*
 * Runs one horse race from the intro to the results. The constructor loads the track, the HUD
 * images, the horses, three PathWalker rivals, a pace marker and an ArmController, and after that
 * a frame loop of holdKey, update and render drives everything. holdKey advances a state machine
 * keyed on raceState, with phase as a sub-state while raceState is 0: it moves the player from the
 * key state, the rivals along their paths, and the camera around a pivot node. update draws the 3D
 * scene chosen by renderMode plus the snapshot and finish overlays, and render draws the 2D HUD
 * and menus, while pressKey handles single key presses and switches states. Results pass through
 * GameBase statics (finishOrder, finishedCount, raceTimes, raceSeconds), a win pays out through
 * SaveStore, and after the closing teardown the object's fields are nulled and it must not be used
 * again.
 */
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Race/Jockey Game

public class RaceScreen2 extends GameBase {

    // Constants
    private static final int PHASE_INTRO_SIDE = 1;
    /**
     * The intro runs SIDE, WALK, DRIFT and then PARK. Only track 0 starts at SIDE; the constructor
     * and restartRace send every other start straight to PARK.
     */
    private static final int PHASE_INTRO_WALK = 2;
    private static final int PHASE_INTRO_DRIFT = 3;
    private static final int PHASE_INTRO_PARK = 4;
    /**
     * Values below 5 are the intro; pressKey lets the right soft key skip any phase below 5.
     */
    private static final int PHASE_RACE_IDLE = 5;
    private static final int PHASE_RACE_ORBIT = 6;
    /**
     * Phase values are not in running order. The pre-race chain goes 5, 6, 8, 9, 10, 11, while 7,
     * 15, 16 and 17 are the post-race screens, reached from raceState 3 and from the soft keys.
     */
    private static final int PHASE_COUNTDOWN = 8;
    private static final int PHASE_CAMERA_IN = 9;
    private static final int PHASE_GATE_OPEN = 10;
    private static final int PHASE_RACE_START = 11;
    /**
     * Set by the raceState 3 branch of holdKey. The right soft key moves on to PHASE_SCORE_SCREEN,
     * then to PHASE_TRACK_MENU, and from there either restartRace or PHASE_CLOSING follows.
     */
    private static final int PHASE_RESULTS_SUMMARY = 7;
    private static final int PHASE_SCORE_SCREEN = 15;
    private static final int PHASE_TRACK_MENU = 16;
    private static final int PHASE_CLOSING = 17;

    // Fields
    private ArmController raceRules;
    /**
     * Copied from GraphicsUtil in the constructor. Field initialisers run before that, so any
     * initialiser that reads this field sees 0.
     */
    private int screenHeight;
    private int screenWidth;
    private SceneNode sceneRoot;
    /**
     * Copied from cameraPivot at the start of every holdKey, before that frame moves the pivot.
     * Camera placement, updateWaypoints and checkFinish all read these values, so they lag the
     * pivot by one frame.
     */
    float playerX;
    float playerZ;
    private GameModels models;
    /**
     * Each walker drives one rival horse: A drives horses[1], B horses[2] and C horses[3].
     * updateStats rerolls their speed fields, and the coasting branch reads their finished flags
     * to decide when the race is over.
     */
    private PathWalker rivalA;
    private PathWalker rivalB;
    private PathWalker rivalC;
    /**
     * Index 0 is the player's horse and 1 to 3 are the rivals. Rendering, collisions, the minimap
     * markers and the ranking in updateStats all rely on this order.
     */
    private SceneNode[] horses = new SceneNode[4];
    /**
     * Meaning depends on the screen. It is the first pause-menu text id (135), the on/off value 0
     * or 1 in the options, and the base text id of the left column in the track menu (58).
     */
    private int soundValue = 147;
    /**
     * Paired with soundValue. It is the exclusive upper bound of the pause-menu ids (138), the
     * on/off value in the options, and the right-column text id in the track menu (63, then
     * menuChoice + 1 after a track change).
     */
    private int vibrateValue = 147;
    /**
     * Scroll offset for drawProfileOptions. Up and Down clamp it to 0..2 in the track menu, and
     * changing track sets it back to 0.
     */
    private int rowOffset = 0;
    /**
     * Highlighted row: 0..2 in the pause list (restart, options, quit) and 0..1 in the options
     * screen (sound, vibrate).
     */
    private int menuSelection;
    /**
     * While true, render draws only the pause overlay. Because pausing also sets raceState to 0,
     * holdKey runs updateIntro with phase 20, which does nothing.
     */
    private boolean menuOpen;
    private Image timeImage;
    private Image racingDownImage;
    private Image energyImage;
    private Image speedImage;
    private Image speedFillImage;
    private Image whipImage;
    private Image whipFillImage;
    private Image energyFillImage;
    private Image distanceFillImage;
    private Image backStripImage;
    private Image emptyRectImage;
    private Image gameMapImage;
    /**
     * Place badges for first to fourth. updateStats copies one of them into positionIndicatorImage
     * on every racing frame.
     */
    private Image positionImage1;
    private Image positionImage2;
    private Image positionImage3;
    private Image positionImage4;
    private Image positionStripImage;
    /**
     * Shared by the countdown, which shows the 3, 2 and 1 images, and by the race HUD, which shows
     * the place badge. Whichever code set it last decides what render draws.
     */
    private Image positionIndicatorImage;
    private int auxCounter;
    /**
     * Milliseconds spent racing and coasting. GameBase.raceSeconds is derived from it each frame
     * by integer division, so 2999 ms still shows 2 seconds.
     */
    private int raceTimeMs;
    /**
     * Built from the door model and used as the camera's reference point. Elements 2 and 10 of its
     * transform, multiplied by cameraDistance, give offsetX and offsetZ.
     */
    private SceneNode cameraPivot;
    /**
     * Moves paceMarker along a layer path. Every horse's ground distance to that marker is
     * compared in updateStats to work out the player's place, and the smallest distance ranks
     * first.
     */
    private PathWalker paceWalker;
    private SceneNode paceMarker;
    /**
     * Player speed in units per second; each frame moves the horse by speedValue * frameTime /
     * 1000. Most paths keep it between 15 and 30, while coasting after the finish lowers it to 0.
     */
    private float speedValue = 15.0F;
    /**
     * A whip sets this to 8. holdKey then drains it together with the speed at 0.001 per ms, so
     * the extra 8 units fade over about 8 seconds. When energy is below 30 and speed is above 15,
     * the faster 0.002 speed drain applies instead and this meter is left alone.
     */
    private float boostMeterValue;
    /**
     * Starts at 1, and a whip is allowed while it is 5 or less. That gives five whips per race (1
     * to 5, ending at 6) until restartRace or the pause restart sets it back.
     */
    private byte whipCount = 1;
    /**
     * Used as the pixel width of the whip fill region: 12 at the start, plus 6 per whip, so 42
     * after all five whips.
     */
    private int whipGauge = 12;
    /**
     * Collects computeSeriesSum results from updateStats. Each time it reaches fatigueLimit, one
     * point of energy is lost and the limit is subtracted, so any remainder carries over.
     */
    private int fatigue;
    /**
     * Time since the last speed sample, in ms. It is advanced both in holdKey and in updateStats,
     * and cleared whenever a sample is taken.
     */
    private double elapsedMillis;
    /**
     * Grows with every player move. resetRace and restartRace do not clear it, so once it passes
     * distancePerPercent, the rival speeds are rerolled on every racing frame until raceProgress
     * reaches 98.
     */
    private float rankDistance;
    /**
     * Previous player position used by distanceMoved. resetRace seeds it with the start position,
     * so the first step is not measured from the origin.
     */
    private float lastX;
    private float lastZ;
    /**
     * Percent of the course covered, totalDistance / distancePerPercent. It is also the pixel
     * width of the distance bar, and from 95 up it enables the finish-line test.
     */
    private int raceProgress = 0;
    /**
     * Energy from 0 to 100, also the pixel width of the energy bar. At 30 or less handleKeys
     * ignores accelerate, and at 1 or less (before 100 percent progress) speed is forced to 15.
     */
    private int energy = 100;
    private float distanceAccum;
    /**
     * Track units per percent of progress. Track 0 uses 19, and its segmentLengths add up to 1850,
     * so finishing the last segment gives 1850 / 19 = 97 percent.
     */
    private float distancePerPercent;
    /**
     * Fatigue needed per energy point; longer tracks use larger limits (100, 130, 150, 200), so
     * energy drains more slowly there.
     */
    private float fatigueLimit;
    private float speedSample;
    /**
     * True when the boundary check held the player in this frame. handleKeys then turns accelerate
     * into a 0.5 slowdown, and checkCollisions takes 0.4 off.
     */
    private boolean collidedFront;
    private boolean collidedWith1;
    private boolean collidedWith2;
    private boolean collidedWith3;
    /**
     * Player's place, 1 to 4, worked out in updateStats. It is set to 0 on restart.
     */
    private int placeRank;
    private SceneNode startGate;
    private SceneNode finishLine;
    /**
     * 0 = intro and menus, 1 = racing, 2 = coasting after the line, 3 = switch to the results menu
     * (lasts one holdKey), 4 = winner orbit, 5 = snapshot capture, 6 = anchor animation (advanced
     * in update), 7 = finish screen waiting for the right soft key.
     */
    private byte raceState = 0;
    /**
     * Sub-state read while raceState is 0. Pausing parks it at 20, which no case in updateIntro or
     * render handles, so nothing runs for it.
     */
    private int phase = PHASE_INTRO_SIDE;
    /**
     * Distance from the pivot to the camera. The intro dollies it from 8 to 30 and then back in to
     * 16, and handleKeys keeps it roughly between 9 and 31.
     */
    private float cameraDistance = 0;
    /**
     * Camera offset from the pivot. It is recomputed from cameraDistance and pivot elements 2 and
     * 10 whenever either changes, and holdKey adds it to playerX and playerZ when placing the
     * camera.
     */
    private float offsetX;
    /**
     * Camera lift above the horse. handleKeys moves it in 0.3 steps, lowering only while above 3
     * and raising only while at most 30.
     */
    private float cameraHeight = 0.0F;
    private float offsetZ;
    /**
     * Used in two ways. In PHASE_RACE_ORBIT it is an angle in radians fed to Math.sin and
     * Math.cos; in PHASE_COUNTDOWN it is a millisecond counter from 0 to 2100.
     */
    private float cameraAngle;
    /**
     * Z of the start/finish line, taken from the first z of layerA. Once progress is 95 or more,
     * the player must cross it: downward on track 1, upward elsewhere.
     */
    float finishZ;
    boolean finished;
    /**
     * True while the whip gallop animation plays. A further whip is blocked until the animation
     * frame passes 4500.
     */
    boolean boosting;
    boolean active = true;
    private SceneNode door;
    /**
     * X start position of the player, chosen by loadStartOffset as 5 units to one side of the
     * first entry of a loaded layer.
     */
    private float startOffset;
    private Image countdown3Image;
    private Image countdown2Image;
    private Image countdown1Image;
    /**
     * Screen-sized off-screen image. On the snapshot frame, 3D rendering is bound to its graphics
     * so the finished view can be cut out of it.
     */
    private Image backBufferImage;
    private Image lockImage;
    private Graphics backGraphics;
    private SceneNode trackModel;
    /**
     * Captured when the player wins; the finish screen draws its day, month and year.
     */
    private Calendar finishTime;
    /**
     * Field initialisers run before the constructor body, so screenHeight is still 0 here. Leaving
     * the score screen sets this to screenHeight so the profile panel slides up from the bottom.
     */
    private int profileY = screenHeight;
    private Image profileImage;
    /**
     * Text id of the selected track's title: 62, 67, 72 or 77. The track index is (menuChoice -
     * 62) / 5, so 72 means track index 2.
     */
    private int menuChoice;
    private Random rng = GraphicsUtil.random;
    private Image anchorImage;
    /**
     * Corner offset of the anchor sprites, growing 2 px per frame from 0. restartRace sets it back
     * to 0, while resetRace leaves it as it is.
     */
    private int anchorX;
    private int anchorY;
    /**
     * 0 and 2 are drawn and handled as the pause list, and 1 as the sound/vibrate options.
     */
    private int menuMode;
    /**
     * Straight-line distance from the current segment's start waypoint to the player.
     */
    private float segmentDistance;
    /**
     * Sum of the segmentLengths entries already passed. Progress is this plus segmentDistance.
     */
    private float cumulativeDistance = 0.0F;
    private float totalDistance = 0.0F;
    /**
     * Index of the current segment's start x in waypoints, with its z at the next index. It
     * advances by 2 per segment.
     */
    private int waypointIndex = 0;
    /**
     * Flattened x,z pairs of the course corners. The last pair equals the first, so the course
     * closes on itself.
     */
    private int[] waypoints;
    /**
     * Listed length of each segment; entry 0 is an unused 0 because segmentIndex starts at 1.
     * Track 0 has 8 entries, so 7 segments.
     */
    private int[] segmentLengths;
    private int segmentIndex = 1;
    /**
     * Centre half of the back buffer, cut out on the snapshot frame. It is shown on the anchor and
     * finish screens.
     */
    private Image snapshotImage;
    /**
     * When true, the next update renders 3D into the back buffer instead of the screen. It is
     * cleared once the snapshot is cut.
     */
    private boolean snapshotReady;
    /**
     * Chooses what update draws: 0 is the full scene with the gate, 1 the race scene, 2 the
     * results stage plus track, 3 the track-menu stage. The finish screen sets 4, which draws no
     * 3D.
     */
    private byte renderMode;
    /**
     * Gate opening in whole degrees, from 0 to at least 45. startGate.renderFrames receives it
     * every frame of renderMode 0.
     */
    private int gateAngle;
    /**
     * Degrees of the win orbit. State 4 adds 3 per frame until 235, and coasting adds 2 per frame
     * up to 360.
     */
    private float orbitProgress;
    /**
     * Milliseconds spent holding at the end of an intro phase. Each phase waits 100 ms before
     * switching.
     */
    private int holdTimer;
    /**
     * Exclusive bound passed to rng.nextInt for rival speed rolls. It is chosen at 1..5 per race.
     */
    private int randomRange;
    /**
     * Progress value for the current intro shot. Each phase has its own start, end and rate.
     */
    private float introProgress;
    /**
     * One-shot flags: pendingPulseStart is consumed by the first racing frame, the menu flag by
     * the menu phases, and the race flag by PHASE_RACE_IDLE or PHASE_CLOSING. Each calls
     * DisplayHolder once and clears itself.
     */
    private boolean pendingPulseStart = false;
    private boolean pendingPulseStopMenu = false;
    private boolean pendingPulseStopRace = false;
    /**
     * Text id per finishing slot, filled by computeRanking and read by the finish, results and
     * score screens.
     */
    private int[] rankTexts;

    // Constructor
    public RaceScreen2() {
        // Screen size must be known before the back buffer and the resampled HUD strips are made
        // below.
        screenHeight = GraphicsUtil.screenHeight;
        screenWidth = GraphicsUtil.screenWidth;

        // One slot per finishing place, indexed by finishedCount; reset sets it back to null.
        GameBase.finishOrder = new int[4];

        // Sized to the full screen, so the snapshot taken at (w/4, h/4) with size (w/2, h/2)
        // always fits inside it.
        backBufferImage = Image.createImage(screenWidth, screenHeight);
        backGraphics = backBufferImage.getGraphics();

        // Load the track model
        trackModel = new SceneNode(ModelLoader.loadWorldRoot("/7s_Track" + (GameBase.trackIndex + 1) + ".m3g"));

        // loadProgress rises in steps through the constructor (12, 20, 30 up to 73) as each load
        // stage completes.
        GameBase.loadProgress = 12;

        // setupTracks and buildScene must run before the images block, because sceneRoot and the
        // hero and rival nodes come from these models.
        models = new GameModels();
        models.setupTracks();
        GameBase.loadProgress = 20;

        models.initPlayers();
        models.buildScene();

        // Start radius for the intro camera. Track 0's side shot ignores it and places the camera
        // 20 units to the side instead.
        cameraDistance = 10;
        cameraHeight = 0.0F;
        GameBase.loadProgress = 30;

        // Load all images
        try {
            // Set the background color
            GameBase.background.setColor(0x1F4B83);

            // Both strips are stretched to the screen width, at heights 10 and 30. render stacks
            // them at the bottom of the HUD.
            racingDownImage = GraphicsUtil.resampleImage(Image.createImage("/Images/7s_Racing_Down.png"), screenWidth, 10);
            backStripImage = GraphicsUtil.resampleImage(Image.createImage("/Images/7s_backStrip.png"), screenWidth, 30);

            GameBase.loadProgress = 35;
            timeImage = Image.createImage("/Images/7s_Time.png");
            energyImage = Image.createImage("/Images/7s_Energy_Distance.png");
            speedImage = Image.createImage("/Images/7s_Speed.png");
            speedFillImage = Image.createImage("/Images/7s_Speedfill.png");
            whipImage = Image.createImage("/Images/7s_whip.png");

            GameBase.loadProgress = 40;
            whipFillImage = Image.createImage("/Images/7s_whipfill.png");
            energyFillImage = Image.createImage("/Images/7s_energyFill.png");
            distanceFillImage = Image.createImage("/Images/7s_distanceFill.png");
            emptyRectImage = Image.createImage("/Images/7s_emptyRect.png");
            positionImage1 = Image.createImage("/Images/7s_posImg1.png");
            positionImage2 = Image.createImage("/Images/7s_posImg2.png");
            positionImage3 = Image.createImage("/Images/7s_posImg3.png");
            positionImage4 = Image.createImage("/Images/7s_posImg4.png");
            positionStripImage = Image.createImage("/Images/7s_posStrip.png");
            GameBase.loadProgress = 45;
            countdown3Image = Image.createImage("/7s_3.png");
            countdown2Image = Image.createImage("/7s_2.png");
            countdown1Image = Image.createImage("/7s_1.png");
            profileImage = Image.createImage("/7s_Profile.png");
            anchorImage = Image.createImage("/7s_Anchor.png");
            lockImage = Image.createImage("/7s_Lock.png");
            // Holds the countdown's first image until the countdown or updateStats replaces it.
            positionIndicatorImage = countdown3Image;  // Default indicator image
            // Has to be assigned before applyRandomTint, which reads the last child of this scene.
            sceneRoot = GameModels.scene;
            GameBase.loadProgress = 50;

            applyRandomTint();
            // loadTrack fills the layer arrays that the PathWalkers below are built on, so it must
            // come first.
            loadTrack();  // Load the initial track data (waypoints, map, etc.)

            // Set up horses and other elements
            horses[0] = models.hero;   // Player horse
            horses[1] = models.rival;  // Rival horse 1
            horses[2] = models.rival2; // Rival horse 2
            horses[3] = models.rival3; // Rival horse 3
            // The pivot is a separate node loaded from the door model, so turning it moves the
            // camera without turning any horse.
            cameraPivot = new SceneNode(ModelLoader.loadWorldRoot("/7s_Door.m3g"));
            finishLine = new SceneNode(ModelLoader.loadWorldRoot("/Models/7s_FinishLine.m3g"));
            // The third argument differs per walker (1, 2, 3, and 10 for the pace walker), and
            // each walker gets its own layer path.
            rivalA = new PathWalker(horses[1], ModelLoader.layerA, 1);
            rivalB = new PathWalker(horses[2], ModelLoader.layerB, 2);
            rivalC = new PathWalker(horses[3], ModelLoader.layerD, 3);

            // Add special effects (Pointer and Particles)
            horses[0].addChild(ModelLoader.loadWorldRoot("/Models/7s_Pointer.m3g"));
            horses[0].addChild(ModelLoader.loadWorldRoot("/Models/7s_Particles.m3g"));

            // Needs the horses and the pivot already built. setTrackLimits then loads the bounds
            // used by keepPlayerInBounds for this track.
            raceRules = new ArmController(horses, cameraPivot);
            raceRules.setTrackLimits(GameBase.trackIndex);
            GameBase.loadProgress = 55;

            // Set up the marker that runs along the track, used for ranking
            paceMarker = new SceneNode(cameraPivot.node);
            // The pace walker is created on layerD here, and restartRace later rebinds it to
            // layerA.
            paceWalker = new PathWalker(paceMarker, ModelLoader.layerD, 10);
        } catch (Exception ex) {
        }

        // The gate and its door come from the shared models. resetRace puts them back at each
        // track's start.
        startGate = GameModels.barricade;
        door = GameModels.barricade2;
        GameBase.loadProgress = 60;

        // Only track 0 places the horses for the side-walk intro. Other tracks start at
        // PHASE_INTRO_PARK, whose resetRace puts the horses at the start.
        if (GameBase.trackIndex == 0) {
            // Horses start in a row at x 60, 13 units apart in z: rival 1 at -7, player at -20,
            // then -33 and -46.
            horses[1].setPosition(60.0F, 0.0F, -7.0F);
            horses[0].setPosition(60.0F, 0.0F, -20.0F);
            horses[2].setPosition(60.0F, 0.0F, -33.0F);
            horses[3].setPosition(60.0F, 0.0F, -46.0F);
            raceState = 0;

            horses[0].frame = 0;
            horses[1].frame = 0;
            horses[2].frame = 0;
            horses[3].frame = 0;

            // Gate position and rotation
            startGate.setPosition(325.0F, 5.0F, 275.0F);
            // The 180-degree turn about Y makes the gate face the other way. Track 1, the mirrored
            // course, skips it in resetRace.
            startGate.rotate(180.0F, 0.0F, 1.0F, 0.0F);
            door.setPosition(325.0F, 5.0F, 275.0F);
            door.rotate(180.0F, 0.0F, 1.0F, 0.0F);

            // Place the camera pivot above the player horse
            cameraPivot.setPosition(horses[0].getX(), horses[0].getY() + 8.0F, horses[0].getZ());
            // Places the camera 20 units to the side of the pivot at height 7, looking slightly
            // downward, for the first intro shot.
            GameBase.camera.setPosition(cameraPivot.getX() + 20.0F, 7.0F, cameraPivot.getZ());
            GameBase.camera.lookAt(cameraPivot.getX(), -5.0F, cameraPivot.getZ());
        } else {
            // Without the side walk, the first holdKey runs PHASE_INTRO_PARK, which calls
            // resetRace and starts the dolly.
            phase = PHASE_INTRO_PARK;
            offsetX = cameraDistance * cameraPivot.getElement(2);
            offsetZ = cameraDistance * cameraPivot.getElement(10);
        }
        GameBase.loadProgress = 65;

        // nextInt() % 5 lies in -4..4, so the result is 1..5. The +1 keeps it a positive bound for
        // nextInt(randomRange) in updateStats; with 1 the rival speeds are fixed.
        randomRange = Math.abs(rng.nextInt() % 5) + 1;
        // Matches the z that resetRace gives the player's horse, so the finish line is the start
        // line.
        finishZ = ModelLoader.layerA[1];

        GameBase.loadProgress = 73;

        // Timing starts here, after all loading is done.
        GameBase.currentTime = System.currentTimeMillis();
    }

    /*
     * Apply a random texture and matching background colour
     */
    private void applyRandomTint() {
        // The random pick decides both the texture slot (8 to 11) and the background clear colour,
        // so the two always match.
        int tintIndex = GraphicsUtil.random.nextInt(4); // Random tint index from 0 to 3
        // Sets texture 8 + tintIndex on child 0 of the scene's last child.
        ModelLoader.setTextureImage(sceneRoot.getChild(sceneRoot.children.length - 1, 0), 0, 8 + tintIndex);

        switch (tintIndex) {
            case 0:
                GameBase.background.setColor(0x1B477F);
                break;
            case 1:
                GameBase.background.setColor(0x316FE3);
                break;
            case 2:
                GameBase.background.setColor(0x0A6AB7);
                break;
            case 3:
                GameBase.background.setColor(0x211E1A);
                break;
            default:
                break;
        }
    }

    /*
     * Load the current track
     */
    private void loadTrack() {
        // For a trackIndex outside 0..3 the path stays null, the image load below fails into the
        // empty catch, and gameMapImage keeps its old value.
        String gameMapImagePath = null;

        switch (GameBase.trackIndex) {
            case 0:
                // The far clip plane grows with each course (1000 to 1950), so the larger tracks
                // stay fully visible.
                GameBase.camera.setProjection(60.0F, 0.1F, 1000.0F);
                loadStartOffset("/Data_Music/Gen_WayPoint1.txt");
                distancePerPercent = 19.0F;
                fatigueLimit = 100.0F;
                gameMapImagePath = "/Images/7s_GameMap1.png";
                // Eight corners, seven segments. The first segment goes from (325, 275) to (326,
                // 375), a straight-line span of about 100 that is listed as 110.
                waypoints = new int[]{325, 275, 326, 375, 150, 550, -25, 375, -25, -75, 150, -250, 326, -75, 325, 275};
                segmentLengths = new int[]{0, 110, 235, 235, 450, 235, 235, 350};
                break;

            // Track 1 is the mirrored course. Its start offset flips side, its gate and horse are
            // not turned 180 degrees, the intro camera offset is negated, and the finish is
            // crossed in the opposite z direction.
            case 1:
                GameBase.camera.setProjection(60.0F, 0.1F, 1300.0F);
                loadStartOffset("Data_Music/Gen_WayPoint2.txt");
                distancePerPercent = 26.0F;
                fatigueLimit = 130.0F;
                gameMapImagePath = "/Images/7s_GameMap2.png";
                waypointIndex = 0;
                segmentIndex = 1;
                waypointIndex = 0;
                segmentIndex = 1;
                waypoints = new int[]{-27, 175, -25, -375, 150, -550, 325, -375, 325, 375, 150, 550, -25, 375, -27, 175};
                segmentLengths = new int[]{0, 550, 247, 247, 750, 247, 247, 200};
                break;

            case 2:
                GameBase.camera.setProjection(60.0F, 0.1F, 1550.0F);
                loadStartOffset("/Data_Music/Gen_WayPoint3.txt");
                distancePerPercent = 33.0F;
                fatigueLimit = 150.0F;
                gameMapImagePath = "/Images/7s_GameMap3.png";
                segmentIndex = 1;
                waypointIndex = 0;
                waypoints = new int[]{367, -450, 375, 550, 225, 700, 75, 550, 75, -550, 225, -700, 375, -550, 367, -450};
                segmentLengths = new int[]{0, 1000, 393, 393, 1100, 393, 393, 100};
                break;

            case 3:
                GameBase.camera.setProjection(60.0F, 0.1F, 1950.0F);
                loadStartOffset("/Data_Music/Gen_WayPoint4.txt");
                gameMapImagePath = "/Images/7s_GameMap4.png";
                distancePerPercent = 40.0F;
                fatigueLimit = 200.0F;
                segmentIndex = 1;
                waypointIndex = 0;
                // Track 3 has eleven corners and ten segments. checkCollisions keeps it within its
                // own outline rather than the setTrackLimits bounds.
                waypoints = new int[]{372, 450, 375, 550, 263, 694, 95, 624, -454, -327, -462, -459, -364, -547, 186, -694,
                        315, -668, 375, -550, 372, 450};
                segmentLengths = new int[]{0, 100, 196, 196, 1100, 196, 196, 570, 196, 196, 1000};
                break;

            default:
                break;
        }

        try {
            // Load the game map image
            gameMapImage = Image.createImage(gameMapImagePath);
        } catch (Exception ex) {
        }
    }

    /**
     * Chooses one of five lane layouts at random. Each case passes a different set of four numbers
     * to loadLayerData and then places the player 5 units from the first entry of one loaded
     * layer.
     */
    private void loadStartOffset(String path) {
        // Load the waypoint data with a random lane assignment and pick the player's start offset
        int randomIndex = rng.nextInt(5);
        // nextInt(5) returns 0 to 4, and each value has its own case.
        switch (randomIndex) {
            case 0:
                ModelLoader.loadLayerData(getClass().getResourceAsStream(path), 0, 1, 2, 0);
                if (GameBase.trackIndex == 1) {
                    // On track 1 the sign of the 5-unit offset is the reverse of the other tracks
                    // in every case, matching the mirrored layout.
                    startOffset = ModelLoader.layerD[0] - 5;
                    break;
                }
                startOffset = ModelLoader.layerD[0] + 5;
                break;
            case 1:
                ModelLoader.loadLayerData(getClass().getResourceAsStream(path), 1, 2, 3, 0);
                if (GameBase.trackIndex == 1) {
                    startOffset = ModelLoader.layerA[0] + 5;
                    break;
                }
                startOffset = ModelLoader.layerA[0] - 5;
                break;
            case 2:
                ModelLoader.loadLayerData(getClass().getResourceAsStream(path), 0, 1, 3, 0);
                if (GameBase.trackIndex == 1) {
                    startOffset = ModelLoader.layerB[0] - 5;
                    break;
                }
                startOffset = ModelLoader.layerB[0] + 5;
                break;
            case 3:
                ModelLoader.loadLayerData(getClass().getResourceAsStream(path), 0, 2, 3, 0);
                if (GameBase.trackIndex == 1) {
                    startOffset = ModelLoader.layerA[0] - 5;
                    break;
                }
                startOffset = ModelLoader.layerA[0] + 5;
                break;
            case 4:
                ModelLoader.loadLayerData(getClass().getResourceAsStream(path), 2, 3, 1, 0);
                if (GameBase.trackIndex == 1) {
                    startOffset = ModelLoader.layerD[0] + 5;
                    break;
                }
                startOffset = ModelLoader.layerD[0] - 5;
                break;
            default:
                break;
        }
    }

    /**
     * Handle key pressed events.
     */
    public void pressKey(int keyCode) {
        // The first matching block wins and breaks. Open menus are checked before the race and
        // menu phases, so the same key can mean different things on different screens.
        switch (keyCode) {

            case -2:   // Down

                // The pause list wraps: Down from row 2 goes back to row 0.
                if (menuOpen && menuMode == 0) {
                    menuSelection++;
                    if (menuSelection > 2) {
                        menuSelection = 0;
                    }
                    break;
                }

                // The options screen has only two rows, so Up and Down both just swap them.
                if (menuOpen && menuMode == 1) {
                    // Switch between sound and vibrate rows
                    menuSelection = menuSelection == 0 ? 1 : 0;
                    break;
                }

                // The track menu scrolls without wrapping; rowOffset stays between 0 and 2.
                if (raceState == 0 && phase == PHASE_TRACK_MENU) {
                    rowOffset++;
                    if (rowOffset > 2) {
                        rowOffset = 2;
                    }
                }
                break;

            case -1:   // Up

                if (menuOpen && menuMode == 0) {
                    menuSelection--;
                    if (menuSelection < 0) {
                        menuSelection = 2;
                    }
                    break;
                }

                if (menuOpen && menuMode == 1) {
                    // Switch between sound and vibrate rows
                    menuSelection = menuSelection == 0 ? 1 : 0;
                    break;
                }

                if (raceState == 0 && phase == PHASE_TRACK_MENU) {
                    rowOffset--;
                    if (rowOffset < 0) {
                        rowOffset = 0;
                    }
                }
                break;

            case -6:   // Left soft key
                // Resuming sets raceState 1 directly, so the next holdKey races again. phase stays
                // at 20, which only matters while raceState is 0.
                if (menuOpen && (menuMode == 0 || menuMode == 2)) {
                    // Resume race
                    menuOpen = false;
                    raceState = 1;
                    menuMode = 0;
                    break;
                }

                // Going back restores the pause-list text bounds 135 and 138 and highlights row 1,
                // the options entry.
                if (menuOpen && menuMode == 1) {
                    // Back from the options to the pause menu
                    raceState = 0;
                    menuMode = 0;
                    menuSelection = 1;
                    soundValue = 135;
                    vibrateValue = 138;
                    break;
                }

                // Leaving the track menu goes through PHASE_CLOSING, whose teardown runs in
                // render.
                if (phase == PHASE_TRACK_MENU) {
                    phase = PHASE_CLOSING;
                }
                break;

            case -7: // Right soft key
                // The finish screen goes straight to the results menu; raceState 3 switches stages
                // in the next holdKey.
                if (raceState == 7) {
                    renderMode = 2;
                    raceState = 3;
                    break;
                }

                // Leaving the results summary stops the music and shows the score table.
                if (raceState == 0 && phase == PHASE_RESULTS_SUMMARY) {
                    phase = PHASE_SCORE_SCREEN;
                    renderMode = 2;
                    GraphicsUtil.musicPlayer.stop();
                    MusicPlayer.currentTrack = 0;
                    break;
                }

                if (raceState == 0 && phase < PHASE_RACE_IDLE) {
                    phase = PHASE_INTRO_PARK;
                    break;
                }

                if (phase == PHASE_TRACK_MENU) {
                    // trackIndex is set even for a locked track. Only the unlock check below
                    // decides whether the race restarts.
                    GameBase.trackIndex = (menuChoice - 62) / 5;

                    int trackNumber = GameBase.trackIndex + 1;
                    // levels counts the unlocked tracks, so with levels 2 only track numbers 1 and
                    // 2 (indices 0 and 1) can start.
                    if (trackNumber <= SaveStore.levels[GameBase.profileIndex]) {
                        GameBase.stageScene.state = 7;
                        GameView.initLoadingScreen();
                        GameView.loadingScreen.start();
                        restartRace();
                    }
                    break;
                }

                // Opens the track menu on the first track. Stage state 3 matches the 3 +
                // (menuChoice - 62) / 5 formula that Left and Right use.
                if (phase == PHASE_SCORE_SCREEN) {
                    pendingPulseStopMenu = true;
                    phase = PHASE_TRACK_MENU;
                    renderMode = 3;
                    menuChoice = 62;
                    soundValue = 58;
                    vibrateValue = 63;
                    profileY = screenHeight;
                    try {
                        GameBase.stageScene.state = 3;
                        GameBase.stageScene.enterState();
                        break;
                    } catch (Exception ex) {
                        break;
                    }
                }

                // Pausing: 135 and 138 bound the three menu text ids (135..137) drawn by
                // drawMenuOptions. Phase 20 matches no case in updateIntro or render.
                if (raceState == 1 && !menuOpen) {
                    // Pause the game
                    menuSelection = 0;
                    soundValue = 135;
                    vibrateValue = 138;
                    menuOpen = true;
                    raceState = 0;
                    phase = 20;
                    break;
                }

                if (menuOpen && menuMode == 0) {
                    switch (menuSelection) {
                        case 0:
                            // Restart the race
                            pendingPulseStopRace = true;
                            // The pulse-stop flag is consumed by PHASE_RACE_IDLE, and the
                            // pulse-start flag by the first racing frame.
                            pendingPulseStart = true;
                            GraphicsUtil.musicPlayer.stop();
                            whipCount = 1;
                            whipGauge = 12;
                            raceTimeMs = 0;
                            renderMode = 0;
                            // resetRace sets phase to PHASE_INTRO_PARK, but the assignment below
                            // overrides it. The restart therefore skips PARK's frame setup and
                            // goes straight to the dolly, starting from distance 10.
                            resetRace();
                            menuOpen = false;
                            raceState = 0;
                            phase = PHASE_RACE_IDLE;
                            cameraDistance = 10;
                            cameraHeight = 9.0F;
                            cameraAngle = 50.0F;
                            energy = 100;
                            raceProgress = 0;
                            speedValue = 15.0F;
                            boostMeterValue = 0.0F;
                            collidedFront = false;
                            collidedWith1 = false;
                            collidedWith2 = false;
                            collidedWith3 = false;
                            placeRank = 0;
                            break;

                        case 1:
                            // Open the sound/vibrate options
                            menuSelection = 0;
                            // In the options screen 0 means on and 1 means off; render draws them
                            // as text 9 and 10.
                            if (Derby.soundOn) {
                                soundValue = 0;
                            } else {
                                soundValue = 1;
                            }
                            if (Derby.vibrateEnabled) {
                                vibrateValue = 0;
                            } else {
                                vibrateValue = 1;
                            }
                            menuMode = 1;
                            break;

                        case 2:
                            // Quitting goes through PHASE_CLOSING, whose teardown runs in
                            // render.
                            raceState = 0;
                            phase = PHASE_CLOSING;
                            menuOpen = false;
                            pendingPulseStopRace = true;
                            break;

                        default:
                            break;
                    }
                }
                break;

            case -5:   // Fire
            case 53:   // Key 5
                // A whip needs the race running, no gallop animation playing, and whips remaining.
                // Example: speed 25 becomes 33, then is capped at 30.
                if (whipCount <= 5 && !boosting && raceState == 1) {
                    whipCount++;

                    // The gauge grows by 6 per whip, widening the fill drawn in the HUD.
                    whipGauge += 6;
                    boostMeterValue = 8.0F;
                    speedValue += 8.0F;
                    if (speedValue >= 30.0F) {
                        speedValue = 30.0F;
                    }
                    boosting = true;
                }
                break;

            case -4:   // Right
                if (raceState == 0 && phase == PHASE_TRACK_MENU) {
                    // Next track
                    menuChoice += 5;
                    // Wraps 62 → 67 → 72 → 77 → 62. vibrateValue becomes that track's first info
                    // text id, and stageScene.state runs 3..6.
                    if (menuChoice > 77) {
                        menuChoice = 62;
                    }
                    // The right column of drawProfileOptions starts at the id right after the
                    // track title; for menuChoice 67 it shows 68 and 69.
                    vibrateValue = menuChoice + 1;
                    rowOffset = 0;
                    // Maps 62, 67, 72 and 77 to stage states 3, 4, 5 and 6, then enters that
                    // state.
                    GameBase.stageScene.state = 3 + (menuChoice - 62) / 5;
                    GameBase.stageScene.enterState();
                    break;
                }

                if (raceState == 0 && menuOpen && menuMode == 1) {
                    if (menuSelection == 0) {
                        // With only two values, Right and Left both just flip between 0 and 1. 0
                        // turns sound on and plays music track 2, the same call used when the gate
                        // opens.
                        soundValue++;
                        if (soundValue > 1) {
                            soundValue = 0;
                        }
                        if (soundValue == 0) {
                            Derby.soundOn = true;
                            GraphicsUtil.musicPlayer.play(2, -1);
                            break;
                        }
                        Derby.soundOn = false;
                        GraphicsUtil.musicPlayer.stop();
                        break;
                    }
                    vibrateValue++;
                    if (vibrateValue > 1) {
                        vibrateValue = 0;
                    }
                    if (vibrateValue == 0) {
                        Derby.vibrateEnabled = true;
                        // Turning vibration on vibrates once straight away.
                        Derby.vibrate();
                        break;
                    }
                    Derby.vibrateEnabled = false;
                }
                break;

            case -3:   // Left
                if (raceState == 0 && phase == PHASE_TRACK_MENU) {
                    // Previous track
                    menuChoice -= 5;
                    if (menuChoice < 62) {
                        menuChoice = 77;
                    }
                    vibrateValue = menuChoice + 1;
                    rowOffset = 0;
                    GameBase.stageScene.state = 3 + (menuChoice - 62) / 5;
                    GameBase.stageScene.enterState();
                    break;
                }

                if (raceState == 0 && menuOpen && menuMode == 1) {
                    if (menuSelection == 0) {
                        soundValue--;
                        if (soundValue < 0) {
                            soundValue = 1;
                        }
                        if (soundValue == 0) {
                            Derby.soundOn = true;
                            GraphicsUtil.musicPlayer.play(2, -1);
                            break;
                        }
                        Derby.soundOn = false;
                        GraphicsUtil.musicPlayer.stop();
                        break;
                    }
                    vibrateValue--;
                    if (vibrateValue < 0) {
                        vibrateValue = 1;
                    }
                    if (vibrateValue == 0) {
                        Derby.vibrateEnabled = true;
                        Derby.vibrate();
                        break;
                    }
                    Derby.vibrateEnabled = false;
                }
                break;

            default:
                break;
        }
    }

    public void releaseKey(int keyCode) {
    }

    /**
     * Main update method (called each frame)
     */
    public void holdKey(int keyState) {
        // Read before this frame moves the pivot, so the camera and the waypoint checks use the
        // pivot's previous position.
        playerX = cameraPivot.getX();
        playerZ = cameraPivot.getZ();

        if (raceState == 1) {
            // In-game racing logic

            if (pendingPulseStart) {
                try {
                    DisplayHolder.pulse(0, 0, 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                pendingPulseStart = false;
            }

            // Keys run before the move, so a speed change applies in the same frame.
            handleKeys(keyState);

            int endFrame = boosting ? 4550 : 3800;

            // The gallop advances by frameTime, and its first frame jumps to 3800. It ends about
            // 700 ms later, when the frame passes 4500, and whips are allowed again.
            if (boosting) {
                horses[0].frame += GameBase.frameTime;
                if (horses[0].frame <= 3800) {
                    horses[0].frame = 3800;
                } else if (horses[0].frame > 4500) {
                    boosting = false;
                }
            } else {
                horses[0].loop(3001, endFrame);
            }

            // Keeps the pivot 5 units behind the horse along the horse's transform elements 2 and
            // 10, so turning the horse swings the camera with it.
            cameraPivot.setPosition(horses[0].getX() - 5.0F * horses[0].getElement(2), 0.0F, horses[0].getZ() - 5.0F * horses[0].getElement(10));

            paceWalker.update();
            rivalA.update();
            rivalB.update();
            rivalC.update();

            // Update camera position and target based on player movement
            GameBase.camera.setPosition(playerX + offsetX, horses[0].getY() + cameraHeight, playerZ + offsetZ);
            GameBase.camera.lookAt(playerX, 0.0F, playerZ);

            raceTimeMs += GameBase.frameTime;
            GameBase.raceSeconds = raceTimeMs / 1000;

            // Frame-rate independent: at speed 15 and a 40 ms frame, the horse moves 0.6 units.
            float step = speedValue * (GameBase.frameTime / 1000.0F);
            horses[0].moveForward(step);

            elapsedMillis += GameBase.frameTime;

            // Runs after the move, so distanceMoved sees this frame's step.
            updateStats();

            // Low energy above speed 15 costs 0.002 per ms, about 2 speed per second. Otherwise,
            // while the whip meter is not below zero, speed and meter fall together at 0.001 per
            // ms.
            if (energy >= 0.0F && energy < 30 && speedValue > 15.0F) {
                speedValue -= GameBase.frameTime * 0.002F;
            } else if (boostMeterValue >= 0.0F) {
                speedValue -= GameBase.frameTime * 0.001F;
                boostMeterValue -= GameBase.frameTime * 0.001F;
            }

            // Exhausted energy pins the speed to 15 until 100 percent progress.
            if (energy <= 1.0F && raceProgress < 100) {
                energy = 0;
                speedValue = 15.0F;
            }

            // Handle track collisions and finish line
            checkCollisions();
            checkFinish();

            // After the last segment progress stops changing. This guard also keeps
            // segmentLengths[segmentIndex] in range inside updateWaypoints.
            if (segmentIndex < segmentLengths.length) {
                // Progress along the track
                updateWaypoints();
            }
        }

        // Menus and intro
        else if (raceState == 0) {
            updateIntro();

        } else if (raceState == 4) {
            // Turn the camera around the winner
            cameraPivot.rotate(3.0F, 0.0F, 1.0F, 0.0F);

            // Each 3-degree pivot turn changes elements 2 and 10, so the offset is recomputed
            // before the camera is placed.
            offsetX = cameraDistance * cameraPivot.getElement(2);
            offsetZ = cameraDistance * cameraPivot.getElement(10);

            GameBase.camera.setPosition(playerX + offsetX, horses[0].getY() + 10.0F, playerZ + offsetZ);
            GameBase.camera.lookAt(playerX, 0.0F, playerZ);

            // Orbits 3° per frame for about 79 frames (235 / 3). snapshotReady then makes the next
            // update draw the scene into the back buffer for capture.
            if ((orbitProgress += 3.0F) >= 235.0F) {
                raceState = 5;
                snapshotReady = true;
            }
        } else if (raceState == 5) {
            offsetX = cameraDistance * cameraPivot.getElement(2);
            offsetZ = cameraDistance * cameraPivot.getElement(10);

            GameBase.camera.setPosition(playerX + offsetX, horses[0].getY() + 10.0F, playerZ + offsetZ);
            GameBase.camera.lookAt(playerX, 0.0F, playerZ);

            // State 5 lasts a single holdKey. The capture in update keys on state 5, so it has to
            // be visible to an update call in between.
            raceState = 6;
        } else if (raceState == 2) {
            // Slow down after the finish line

            if (speedValue > 0.0F) {
                // Slows by 0.3 per frame whatever the frame time, so from speed 15 the horse stops
                // after about 50 frames.
                speedValue -= 0.3F;
                horses[0].loop(3001, 3800);

                // finishOrder[0] == 4 means the player came first. Only then does the camera keep
                // orbiting at 3° per frame, with orbitProgress capped at 360.
                if (GameBase.finishOrder[0] == 4) {
                    cameraPivot.rotate(3.0F, 0.0F, 1.0F, 0.0F);

                    offsetX = cameraDistance * cameraPivot.getElement(2);
                    offsetZ = cameraDistance * cameraPivot.getElement(10);

                    GameBase.camera.setPosition(playerX + offsetX, horses[0].getY() + 10.0F, playerZ + offsetZ);
                    GameBase.camera.lookAt(playerX, 0.0F, playerZ);

                    if (orbitProgress < 360.0F) {
                        orbitProgress += 2.0F;
                    }
                } else {
                    // After a loss the camera stays where it is and only turns to follow the
                    // horse.
                    GameBase.camera.lookAt(playerX, 0.0F, playerZ);
                }
            } else {
                speedValue = 0.0F;
                // Once stopped, speed is pinned to 0 and the idle loop plays.
                horses[0].loop(1351, 3000);  // Idle animation once stopped
            }

            // Coasting ends once four finishes are counted or every walker reports finished. A
            // player win (finishOrder[0] == 4) goes through the finish screen (7); otherwise play goes
            // straight to the results menu (3).
            if (GameBase.finishedCount >= 4 || finished && rivalA.finished && rivalB.finished && rivalC.finished) {

                // Both the finish screen and the results menu read rankTexts, so it is built
                // before either is chosen.
                computeRanking();

                // Set the finish line position and hide part of it
                finishLine.setPosition(420.0F, -2.0F, 275.0F);
                // Hides child 4 of the finish line; resetRace turns it back on.
                finishLine.setChildEnabled(4, 0, false);

                if (GameBase.finishOrder[0] == 4) {
                    raceState = 7;
                    renderMode = 4;
                    // Set only on a win, and the finish screen reads it.
                    finishTime = Calendar.getInstance();
                } else {
                    raceState = 3;
                }
            }

            // Movement still runs on the frame the state changes.
            float moveDist = speedValue * (GameBase.frameTime / 1000.0F);
            horses[0].moveForward(moveDist);

            // While coasting, the pivot sits on the horse itself instead of 5 units behind it.
            cameraPivot.setPosition(horses[0].getX(), 0.0F, horses[0].getZ());

            // The rivals keep running so they can reach the line and complete the end condition
            // above.
            paceWalker.update();
            rivalA.update();
            rivalB.update();
            rivalC.update();

            raceTimeMs += GameBase.frameTime;
            GameBase.raceSeconds = raceTimeMs / 1000;
        } else if (raceState == 3) {
            // Show the result screen
            GameBase.stageScene.state = 1;
            GameBase.stageScene.enterState();
            phase = PHASE_RESULTS_SUMMARY;
            raceState = 0;
            renderMode = 2;
            // Music track 3 loops on the results screens and is stopped when moving on to the
            // score table.
            GraphicsUtil.musicPlayer.play(3, -1);

            // Assign textures to the jockey based on the race result
            if (GameBase.finishOrder[0] != 4) {
                // A loss colours the results jockey with rivalImages at index finishOrder[0]. A win
                // uses the player's own textures and pays the prize.
                ModelLoader.setTextureImage(GameBase.stageScene.jockey.getChild(1, 1), 0, GameBase.rivalImages[GameBase.finishOrder[0]]);
                // All four texture slots get the same rival image, chosen by finishOrder[0], the
                // winner's entry.
                ModelLoader.setTextureImage(GameBase.stageScene.jockey.getChild(1, 1), 1, GameBase.rivalImages[GameBase.finishOrder[0]]);
                ModelLoader.setTextureImage(GameBase.stageScene.jockey.getChild(1, 1), 2, GameBase.rivalImages[GameBase.finishOrder[0]]);
                ModelLoader.setTextureImage(GameBase.stageScene.jockey.getChild(1, 1), 3, GameBase.rivalImages[GameBase.finishOrder[0]]);
            } else {
                // A win restores the player's own four textures (jockeyImage, rowOneColor,
                // playerImage, rowThreeColor) in slots 0 to 3.
                ModelLoader.setTextureImage(GameBase.stageScene.jockey.getChild(1, 1), 2, GameBase.playerImage);
                ModelLoader.setTextureImage(GameBase.stageScene.jockey.getChild(1, 1), 1, GameBase.rowOneColor);
                ModelLoader.setTextureImage(GameBase.stageScene.jockey.getChild(1, 1), 3, GameBase.rowThreeColor);
                ModelLoader.setTextureImage(GameBase.stageScene.jockey.getChild(1, 1), 0, GameBase.jockeyImage);

                // Prize calculation based on the selected track
                awardPrize();
            }
        }
    }

    /**
     * Game intro and menu handler
     */
    void updateIntro() {
        switch (phase) {
            case PHASE_INTRO_SIDE: {
                // introProgress rises 0.07 per ms from 0, so the side walk lasts about 2860 ms
                // before the 100 ms hold.
                if (introProgress > 200.0F) {
                    holdTimer += GameBase.frameTime;
                    if (holdTimer >= 100) {
                        introProgress = -45.0F;
                        phase = PHASE_INTRO_WALK;
                        holdTimer = 0;
                        cameraHeight = 0.0F;
                        // Turning the pivot -45 degrees sets up the walk shot, which swings the
                        // camera from there.
                        cameraPivot.rotate(-45.0F, 0.0F, 1.0F, 0.0F);
                    }
                    return;
                }

                // Walk speed of 10 units per second (frameTime / 100) for all four horses, using
                // the walk loop frames 0 to 1350.
                float moveStep = GameBase.frameTime / 100.0F;

                for (int i = 0; i < 4; i++) {
                    horses[i].moveForward(moveStep);
                    horses[i].loop(0, 1350);
                }

                cameraPivot.setPosition(horses[0].getX(), horses[0].getY() + 8.0F, horses[0].getZ());

                // playerX is the pivot position read at the start of holdKey, one frame behind the
                // pivot set above.
                GameBase.camera.setPosition(playerX + 20.0F, 7.0F, playerZ);
                GameBase.camera.lookAt(playerX, -5.0F, playerZ);

                introProgress += GameBase.frameTime * 0.07F;
                break;
            }

            case PHASE_INTRO_WALK: {
                // introProgress runs from -45 to 135 at 0.07 per ms while the pivot turns by the
                // same 0.07 per ms, so the walk shot swings the camera through about 180 degrees
                // in roughly 2570 ms.
                if (introProgress > 135.0F) {
                    holdTimer += GameBase.frameTime;
                    if (holdTimer >= 100) {
                        introProgress = 0.0F;
                        phase = PHASE_INTRO_DRIFT;
                        // Regroups the horses 10 units apart for the drift shot, undoing the
                        // distance walked.
                        horses[1].setPosition(60.0F, 0.0F, -10.0F);
                        horses[0].setPosition(60.0F, 0.0F, -20.0F);
                        horses[2].setPosition(60.0F, 0.0F, -30.0F);
                        horses[3].setPosition(60.0F, 0.0F, -40.0F);
                        holdTimer = 0;
                    }
                    return;
                }

                float moveStep = GameBase.frameTime / 100.0F;

                for (int i = 0; i < 4; i++) {
                    horses[i].moveForward(moveStep);
                    horses[i].loop(0, 1350);
                }

                cameraPivot.setPosition(horses[0].getX(), horses[0].getY() + 8.0F, horses[0].getZ());
                cameraPivot.rotate(GameBase.frameTime * 0.07F, 0.0F, 1.0F, 0.0F);

                GameBase.camera.setPosition(playerX + cameraDistance * cameraPivot.getElement(2), 7.0F + cameraHeight, playerZ + cameraDistance * cameraPivot.getElement(10));
                GameBase.camera.lookAt(playerX, 0.0F, playerZ);

                introProgress += GameBase.frameTime * 0.07F;
                cameraHeight += GameBase.frameTime * 0.001F;
                break;
            }

            case PHASE_INTRO_DRIFT: {
                // Runs 0 to 100 at 0.03 per ms, about 3330 ms. The camera moves from 80 units
                // behind to 20 ahead in z and rises from 0 to 10.
                if (introProgress > 100.0F) {
                    holdTimer += GameBase.frameTime;
                    if (holdTimer >= 100) {
                        introProgress = 0.0F;
                        phase = PHASE_INTRO_PARK;
                        holdTimer = 0;
                    }
                    return;
                }

                // The horses walk a little slower here, at frameTime / 120.
                float moveStep = GameBase.frameTime / 120.0F;

                for (int i = 0; i < 4; i++) {
                    horses[i].moveForward(moveStep);
                    horses[i].loop(0, 1350);
                }

                cameraPivot.setPosition(horses[0].getX(), horses[0].getY() + 8.0F, horses[0].getZ());

                GameBase.camera.setPosition(playerX - 7.0F, 0.1F * introProgress, playerZ - 80.0F + introProgress);
                GameBase.camera.lookAt(playerX, 1.0F, playerZ);
                introProgress += GameBase.frameTime * 0.03F;
                break;
            }

            case PHASE_INTRO_PARK:
                // Puts every horse and walker at the start and resets progress. resetRace sets
                // phase to PARK itself, and the assignment below moves on from it.
                resetRace();
                // Gives each horse a different start frame inside the 1351 to 3000 idle loop used
                // next.
                horses[0].frame = 1351;
                horses[1].frame = 1451;
                horses[2].frame = 1301;
                horses[3].frame = 1371;
                phase = PHASE_RACE_IDLE;
                // The dolly below grows from 8 to 30 at 0.03 per ms, about 730 ms.
                cameraDistance = 8;
                cameraAngle = 50.0F;
                break;

            case PHASE_RACE_IDLE:
                if (pendingPulseStopRace) {
                    try {
                        DisplayHolder.stopPulse(100, 0, 1);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    pendingPulseStopRace = false;
                }

                for (int i = 0; i < 4; i++) {
                    horses[i].loop(1351, 3000);
                }

                offsetX = cameraDistance * cameraPivot.getElement(2);
                offsetZ = cameraDistance * cameraPivot.getElement(10);

                // On the mirrored track 1 the z offset is negated, so the camera stays on the same
                // side of the horses.
                if (GameBase.trackIndex == 1) {
                    offsetZ = -offsetZ;
                }

                // The camera height is the pivot height set by resetRace (9) above the player's
                // horse.
                GameBase.camera.setPosition(playerX + offsetX, horses[0].getY() + cameraHeight, playerZ + offsetZ);

                // Dollies out by 0.03 per ms; past 30 the orbit phase begins.
                cameraDistance = cameraDistance + GameBase.frameTime * 0.03F;
                if (cameraDistance > 30) {
                    phase = PHASE_RACE_ORBIT;
                    cameraDistance = 30;
                    cameraAngle = 50.0F;
                }

                GameBase.camera.lookAt(playerX, 0.0F, playerZ);
                break;

            case PHASE_RACE_ORBIT:
                // Orbit the camera around the starting horses
                cameraAngle += GameBase.frameTime * 0.003F;
                if (GameBase.trackIndex == 1) {
                    GameBase.camera.setPosition(playerX - cameraDistance * (float) Math.sin(cameraAngle), 10.0F, playerZ - cameraDistance * (float) Math.cos(cameraAngle));
                } else {
                    GameBase.camera.setPosition(playerX + cameraDistance * (float) Math.sin(cameraAngle), 10.0F, playerZ + cameraDistance * (float) Math.cos(cameraAngle));
                }
                GameBase.camera.lookAt(playerX, 0.0F, playerZ);

                if (cameraAngle > 53.3F) {
                    // cameraAngle is reset to 0 because the countdown reuses it as its millisecond
                    // counter.
                    cameraAngle = 0.0F;
                    phase = PHASE_COUNTDOWN;
                    door.frame = 0;
                    positionIndicatorImage = countdown1Image;
                }
                break;

            case PHASE_RESULTS_SUMMARY:
            case PHASE_SCORE_SCREEN:
            case PHASE_TRACK_MENU:

                // Reached on the results, score and track screens; the pending stop from the
                // score-screen key is sent here once.
                if (pendingPulseStopMenu) {
                    try {
                        DisplayHolder.stopPulse(100, 0, 1);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    pendingPulseStopMenu = false;
                }

                // The stage scene animates only while one of these three phases is active.
                GameBase.stageScene.update();
                break;

            case PHASE_COUNTDOWN:
                // The counter runs to 2100 ms: image 3 until 500, image 2 until 1000, then image
                // 1.
                if (cameraAngle < 2100.0F) {
                    cameraAngle += GameBase.frameTime;

                    for (int i = 0; i < 4; i++) {
                        horses[i].loop(1351, 3000);
                    }

                    positionIndicatorImage = cameraAngle < 1000.0F ? (cameraAngle < 500.0F ? countdown3Image : countdown2Image) : countdown1Image;
                    break;
                }
                phase = PHASE_CAMERA_IN;
                // Non-mirrored tracks turn the pivot half round before the camera moves in.
                if (GameBase.trackIndex != 1) {
                    cameraPivot.rotate(180.0F, 0.0F, 1.0F, 0.0F);
                }
                break;

            case PHASE_CAMERA_IN:
                // Moves the camera in from 30 to 16 at 0.03 per ms, about 470 ms.
                if (cameraDistance > 16) {
                    // Moves in from 30 to 16 by 0.03 per ms.
                    cameraDistance = cameraDistance - GameBase.frameTime * 0.03F;

                    offsetX = cameraDistance * cameraPivot.getElement(2);
                    offsetZ = cameraDistance * cameraPivot.getElement(10);

                    GameBase.camera.setEyePosition(playerX + offsetX, 10.0F, playerZ + offsetZ);
                    GameBase.camera.lookAt(playerX, 0.0F, playerZ);
                    break;
                }
                phase = PHASE_GATE_OPEN;
                break;

            case PHASE_GATE_OPEN:
                // Open the starting gate, then start the race
                if (gateAngle < 45) {
                    // The cast truncates, so each frame adds floor(frameTime / 4) degrees. A 40 ms
                    // frame adds 10, and the gate passes 45 after five frames.
                    gateAngle = (int) (gateAngle + GameBase.frameTime * 0.25F);
                    break;
                }
                phase = PHASE_RACE_START;
                cameraAngle = 50.0F;
                // Racing starts here: raceState 1 hands control to the racing branch of holdKey,
                // and renderMode 1 drops the gate from rendering.
                raceState = 1;
                renderMode = 1;

                offsetX = cameraDistance * cameraPivot.getElement(2);
                offsetZ = cameraDistance * cameraPivot.getElement(10);

                // Each horse starts at a different frame inside the gallop loop, from 3001 up.
                horses[0].frame = 3001;
                horses[1].frame = 3051;
                horses[2].frame = 3101;
                horses[3].frame = 3075;

                // Turns back on the horse's children from index 3 to the last one, which resetRace
                // turned off.
                horses[0].setChildEnabled(3, horses[0].children.length - 1, true);

                if (Derby.soundOn) {
                    GraphicsUtil.musicPlayer.play(2, -1);
                }
                break;

            default:
                break;
        }
    }

    public void update() {
        try {

            // On the snapshot frame the screen shows the back buffer's earlier contents while this
            // frame's 3D scene goes into the back buffer.
            if (snapshotReady) {
                GameBase.graphics.drawImage(backBufferImage, 0, 0, 0);
                GameBase.graphics3D.bindTarget(backGraphics);
            } else {
                GameBase.graphics3D.bindTarget(GameBase.graphics);
            }

            // The clear uses the background colour set by applyRandomTint.
            GameBase.graphics3D.clear(GameBase.background);

            // Render the 3D scene
            if (GameBase.renderReady) {
                if (renderMode == 0) {

                    // Track 3 renders its model once; the other tracks use renderFourWays with
                    // their own pair of arguments.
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

                    for (int i = 0; i < 4; i++) {
                        horses[i].renderAll(3001, 3800);
                    }
                    finishLine.render();

                    // The flag passed to the gate is false only on the mirrored track 1.
                    boolean gateTurned = GameBase.trackIndex != 1;

                    startGate.renderFrames(door.getX(), gateTurned, gateAngle);
                    GameModels.scene.renderChildren();
                    door.render();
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

                    for (int i = 0; i < 4; i++) {
                        horses[i].renderAll(3001, 3800);
                    }
                    finishLine.render();
                    GameModels.scene.renderChildren();
                } else if (renderMode == 2) {
                    // Results and score phases animate the stage scene before the track and finish
                    // line are drawn.
                    if (phase == PHASE_RESULTS_SUMMARY || phase == PHASE_SCORE_SCREEN) {
                        GameBase.stageScene.animate();
                    }

                    GameModels.tracks.render();
                    finishLine.render();
                } else if (renderMode == 3 && phase == PHASE_TRACK_MENU) {
                    GameBase.stageScene.animate();
                }
            } else {
                GameBase.renderReady = true;
            }
            GameBase.graphics3D.releaseTarget();

        } catch (Exception ex) {
        }

        // Capture the centre of the back buffer as the finish snapshot
        if (raceState == 5 && snapshotImage == null) {
            try {
                // Cuts the centre half of the back buffer: on a 240 by 320 screen that is 120 by
                // 160 pixels starting at (60, 80).
                snapshotImage = Image.createImage(backBufferImage, screenWidth >> 2, screenHeight >> 2, screenWidth >> 1, screenHeight >> 1, 0);
            } catch (Exception ex) {
            }
            // Turning the flag off returns 3D rendering to the screen from the next update.
            snapshotReady = false;
        }

        // Anchor animation around the snapshot
        if (raceState == 6) {
            // Anchor state runs after the 3D pass, so the anchors and snapshot are drawn over the
            // scene.
            GameBase.graphics.setColor(0xFF0000);

            // The anchors move 2 px per frame toward the snapshot's top-left corner at (w/4, h/4);
            // on a 320 px high screen that takes 40 frames. The state advances here in update, not
            // in holdKey, and restoring speed 15 lets the horse coast on in state 2.
            if (anchorX < screenWidth >> 2) {
                anchorX += 2;
            }

            if (anchorY < screenHeight >> 2) {
                anchorY += 2;
            } else {
                raceState = 2;
                speedValue = 15.0F;
            }

            // Draw the anchors at each corner of the snapshot
            GameBase.graphics.drawImage(anchorImage, anchorX - 15, anchorY - 15, 0);
            // Three copies are mirrored or rotated and placed at the other corners by reflecting
            // anchorX and anchorY across the screen.
            GameBase.graphics.drawRegion(anchorImage, 0, 0, anchorImage.getWidth(), anchorImage.getHeight(), Sprite.TRANS_MIRROR, screenWidth - anchorX - 15, anchorY - 15, 0);
            GameBase.graphics.drawRegion(anchorImage, 0, 0, anchorImage.getWidth(), anchorImage.getHeight(), Sprite.TRANS_ROT270, anchorX - 15, screenHeight - anchorY - 15, 0);
            GameBase.graphics.drawRegion(anchorImage, 0, 0, anchorImage.getWidth(), anchorImage.getHeight(), Sprite.TRANS_ROT180, screenWidth - anchorX - 15, screenHeight - anchorY - 15, 0);

            // The snapshot is drawn at the same centre position it was cut from.
            GameBase.graphics.drawImage(snapshotImage, screenWidth >> 2, screenHeight >> 2, 0);

            GameBase.graphics.setColor(99, 38, 37);
            // Dark box behind text 163, 1 pixel wider than the text, centred near the top.
            GameBase.graphics.fillRect((screenWidth >> 1) - (GameBase.font.measure(163) >> 1) - 1, (screenHeight >> 3) + 2, GameBase.font.measure(163) + 1, 15);
            GameBase.font.drawString(163, (screenWidth >> 1) - (GameBase.font.measure(163) >> 1), screenHeight >> 3);
        }

        // Finish screen
        else if (raceState == 7) {
            GameBase.graphics.setColor(0);
            // The finish screen paints over the whole screen in black before drawing text and the
            // snapshot.
            GameBase.graphics.fillRect(0, 0, screenWidth, screenHeight);

            int day = finishTime.get(Calendar.DAY_OF_MONTH);
            // Calendar months count from 0, hence the + 1.
            int month = finishTime.get(Calendar.MONTH) + 1;
            int year = finishTime.get(Calendar.YEAR);
            GameBase.font.drawDate(day, month, year, screenWidth - 5, screenHeight >> 3);

            GameBase.font.drawString(150, (screenWidth >> 1) - (GameBase.font.measure(150) >> 1), screenHeight >> 5);
            GameBase.font.drawString(rankTexts[0], 1, screenHeight - (screenHeight >> 3));

            // This screen is shown only after a win, when finishOrder[0] is 4, so the x position
            // comes from the width of text 45 plus 3.
            GameBase.font.drawString(151, GameBase.font.measure((GameBase.finishOrder[0] - 1) * 5 + 30) + 3, screenHeight - (screenHeight >> 3));
            GameBase.font.drawString(17, screenWidth - GameBase.font.measure(17), screenHeight - 13);

            GameBase.graphics.drawImage(snapshotImage, screenWidth >> 2, screenHeight >> 2, 0);
        }
    }

    public void render() {
        // Draw menu
        if (menuOpen) {

            GameBase.graphics.drawImage(GameBase.stageScene.upStrip, 0, 0, 0);
            GameBase.graphics.drawImage(GameBase.stageScene.downStrip, 0, screenHeight - GameBase.stageScene.downStrip.getHeight(), 0);
            // Draws an 8 by 17 pixel part of the arrows image at the screen's horizontal centre.
            GameBase.graphics.drawRegion(GameBase.stageScene.arrowsImage, 7, 0, 8, 17, 0, screenWidth >> 1, screenHeight - GameBase.stageScene.arrowsImage.getHeight(), 0);

            switch (menuMode) {
                // Pause menu
                case 0:
                case 2:

                    drawMenuOptions();

                    GameBase.font.drawString(19, 0, screenHeight - 17);
                    GameBase.font.drawString(17, screenWidth - GameBase.font.measure(17), screenHeight - 17);
                    break;

                // Sound and vibrate options
                case 1: {

                    // The two option rows sit 30 pixels apart, starting 30 above the middle of the
                    // screen.
                    int rowTop = (screenHeight >> 1) - 30;

                    GameBase.font.drawString(19, 0, screenHeight - 17);

                    GameBase.graphics.setColor(99, 38, 37);
                    GameBase.graphics.fillRect((screenWidth >> 1) - (GameBase.font.measure(13) >> 1), (screenHeight >> 3) + 3, GameBase.font.measure(13) + 2, 15);
                    GameBase.font.drawString(13, (screenWidth >> 1) - (GameBase.font.measure(13) >> 1), screenHeight >> 3);

                    int highlightY;

                    if (menuSelection == 0) {
                        highlightY = rowTop;
                    } else {
                        highlightY = rowTop + 30;
                    }

                    GameBase.graphics.setColor(41, 15, 14);
                    // The highlight box is sized to label 7 or 8, whichever row is selected.
                    GameBase.graphics.fillRoundRect((screenWidth >> 4) - 2, highlightY + 3, GameBase.font.measure(menuSelection + 7) + 3, 12, 10, 10);
                    GameBase.graphics.setColor(255, 230, 117);
                    GameBase.graphics.drawRoundRect((screenWidth >> 4) - 2, highlightY + 3, GameBase.font.measure(menuSelection + 7) + 3, 12, 10, 10);

                    GameBase.font.drawString(7, screenWidth >> 4, rowTop);
                    GameBase.font.drawString(8, screenWidth >> 4, rowTop + 30);

                    // A value of 0 draws text 9 and a value of 1 draws text 10.
                    GameBase.font.drawString(soundValue + 9, (screenWidth >> 1) + (screenWidth >> 2), rowTop);
                    GameBase.font.drawString(vibrateValue + 9, (screenWidth >> 1) + (screenWidth >> 2), rowTop + 30);

                    GameBase.graphics.drawRegion(GameBase.stageScene.arrowsImage, 0, 5, 6, 8, 0, (screenWidth >> 1) + (screenWidth >> 2) - 8, highlightY + 5, 0);
                    // The right arrow sits after the width of text 10, so it does not move when
                    // the value text changes.
                    GameBase.graphics.drawRegion(GameBase.stageScene.arrowsImage, 15, 5, 6, 8, 0, (screenWidth >> 1) + (screenWidth >> 2) + GameBase.font.measure(10) + 2, highlightY + 5,
                            0);
                    break;
                }

                default:
                    break;
            }
        } else if (raceState == 1) {

            // Draw the position strip
            GameBase.graphics.drawImage(positionStripImage, screenWidth - (timeImage.getWidth() + positionStripImage.getWidth()), 0, 0);

            // Draw the position image
            GameBase.graphics.drawImage(positionIndicatorImage, screenWidth - (timeImage.getWidth() + positionStripImage.getWidth() - (screenWidth >> 5)), 5, 0);

            // Draw RacingDown image
            GameBase.graphics.drawImage(racingDownImage, 0, screenHeight - 40, 0);

            // Draw BackStrip image
            GameBase.graphics.drawImage(backStripImage, 0, screenHeight - backStripImage.getHeight(), 0);

            // Draw energyDistance image
            GameBase.graphics.drawImage(energyImage, 0, screenHeight - energyImage.getHeight(), 0);

            // Draw empty rectangles for the two bars
            GameBase.graphics.drawImage(emptyRectImage, energyImage.getWidth(), screenHeight + (screenHeight >> 6) - energyImage.getHeight(), 0);
            // The second empty rectangle is half the energy image's height lower, under the
            // distance fill drawn next.
            GameBase.graphics.drawImage(emptyRectImage, energyImage.getWidth(), screenHeight + (screenHeight >> 6) - (energyImage.getHeight() >> 1), 0);

            // Draw the distance bar (filled up to the race progress)
            GameBase.graphics.drawRegion(energyFillImage, 0, 0, raceProgress, 8, 0, energyImage.getWidth(), screenHeight + (screenHeight >> 6) - (energyImage.getHeight() >> 1), 0);

            // Draw the energy bar
            GameBase.graphics.drawRegion(energyFillImage, 0, 0, energy, 8, 0, energyImage.getWidth(), screenHeight + (screenHeight >> 6) - energyImage.getHeight(), 0);

            // Draw the whip and whip fill
            GameBase.graphics.drawImage(whipImage, screenWidth - whipImage.getWidth(), screenHeight - whipImage.getHeight(), 0);

            // The whip fill's width is whipGauge: 12 at the start and 42 after five whips.
            GameBase.graphics.drawRegion(whipFillImage, 0, 0, whipGauge, 14, 0, screenWidth - whipImage.getWidth(), screenHeight - whipImage.getHeight(), 0);

            // Draw the speed image above the whip
            GameBase.graphics.drawImage(speedImage, screenWidth - speedImage.getWidth(), screenHeight - whipImage.getHeight() - speedImage.getHeight(), 0);

            // Draw the fill for the speed (scaled by current speedValue)
            GameBase.graphics.drawRegion(speedFillImage, 0, 0, (int) (speedValue + 20.0F), 22, 0, screenWidth - speedImage.getWidth(),
                    screenHeight - whipImage.getHeight() - speedImage.getHeight(), 0);

            // Draw the game map image
            GameBase.graphics.drawImage(gameMapImage, -22, -31, 0);

            // Draw game map markers (positions for rivals and player)
            GameBase.graphics.setColor(0, 0, 0);
            // Maps world x,z to minimap pixels: x 325 gives 1425 / 25 - 24 = 33, and z 275 gives
            // 1825 / 25 - 32 = 41.
            GameBase.graphics.fillRect((int) ((horses[1].getX() + 1100.0F) / 25.0F) - 24, (int) ((horses[1].getZ() + 1550.0F) / 25.0F) - 32, 4, 4);
            GameBase.graphics.setColor(255, 0, 0);
            GameBase.graphics.fillRect((int) ((horses[2].getX() + 1100.0F) / 25.0F) - 24, (int) ((horses[2].getZ() + 1550.0F) / 25.0F) - 32, 4, 4);
            GameBase.graphics.setColor(0, 0, 255);
            GameBase.graphics.fillRect((int) ((horses[3].getX() + 1100.0F) / 25.0F) - 24, (int) ((horses[3].getZ() + 1550.0F) / 25.0F) - 32, 4, 4);
            GameBase.graphics.setColor(255, 0, 0);
            // The player is drawn last, so the player's marker stays on top where it overlaps
            // another.
            GameBase.graphics.fillRect((int) ((horses[0].getX() + 1100.0F) / 25.0F) - 24, (int) ((horses[0].getZ() + 1550.0F) / 25.0F) - 32, 4, 4);

            // Draw the time image
            GameBase.graphics.drawImage(timeImage, screenWidth - timeImage.getWidth(), 0, 0);
            // raceSeconds is whole seconds, so 125 is passed as minutes 2 and seconds 5.
            GameBase.font.drawTime(GameBase.raceSeconds / 60, GameBase.raceSeconds % 60, screenWidth - 8, 0);

            // Draw the message bar above the HUD strip
            GameBase.graphics.setColor(93, 53, 51);
            // The message bar sits just above the two bottom HUD strips, 13 pixels tall.
            GameBase.graphics.fillRect(-2, screenHeight - backStripImage.getHeight() - racingDownImage.getHeight() - 10, screenWidth + 2, 13);
            GameBase.graphics.setColor(255, 254, 187);
            GameBase.graphics.drawRect(-2, screenHeight - backStripImage.getHeight() - racingDownImage.getHeight() - 10, screenWidth + 2, 13);
            GameBase.font.drawTicker(153, GameBase.font.measure(153), screenHeight - backStripImage.getHeight() - racingDownImage.getHeight() - 12);

        } else if (raceState == 0) {
            switch (phase) {
                case PHASE_INTRO_SIDE:
                case PHASE_INTRO_WALK:
                case PHASE_INTRO_DRIFT:
                case PHASE_INTRO_PARK:
                    GameBase.graphics.setColor(41, 15, 14);
                    // During any intro phase a boxed hint (text 132) is drawn at the bottom right,
                    // matching the right-soft-key skip in pressKey.
                    GameBase.graphics.fillRoundRect(screenWidth - GameBase.font.measure(132) - 3, screenHeight - 14, GameBase.font.measure(132) + 10, 12, 12, 10);
                    GameBase.graphics.setColor(255, 230, 117);
                    GameBase.graphics.drawRoundRect(screenWidth - GameBase.font.measure(132) - 4, screenHeight - 14, GameBase.font.measure(132) + 10, 12, 12, 10);
                    GameBase.font.drawString(132, screenWidth - GameBase.font.measure(132), screenHeight - 17);
                    break;

                case PHASE_RESULTS_SUMMARY:  // Race finish menu
                    // Results summary: rank, time and a per-track line on the left, with their
                    // values on the right.
                    GameBase.graphics.drawImage(GameBase.stageScene.upStrip, 0, 0, 0);
                    GameBase.graphics.drawImage(GameBase.stageScene.downStrip, 0, screenHeight - 20, 0);

                    GameBase.graphics.setColor(255, 230, 120);
                    GameBase.graphics.drawRect(2, screenHeight - 102, screenWidth - 4, 65);

                    GameBase.graphics.setColor(41, 15, 14);
                    GameBase.graphics.fillRoundRect(2, screenHeight - 116, GameBase.font.measure(155) + 2, 12, 10, 10);
                    GameBase.graphics.setColor(255, 230, 117);
                    GameBase.graphics.drawRoundRect(2, screenHeight - 116, GameBase.font.measure(155) + 2, 12, 10, 10);
                    GameBase.font.drawString(155, 4, screenHeight - 119);

                    GameBase.font.drawString(124, 4, screenHeight - 100);
                    GameBase.font.drawString(126, 4, screenHeight - 80);
                    GameBase.font.drawString(60, 4, screenHeight - 60);

                    // rankTexts[0] is the text for the winner's slot and raceTimes[0] the winner's
                    // time in seconds.
                    GameBase.font.drawString(rankTexts[0], screenWidth - (GameBase.font.measure(rankTexts[0]) + 8), screenHeight - 100);
                    GameBase.font.drawTime(GameBase.raceTimes[0] / 60, GameBase.raceTimes[0] % 60, screenWidth - 2, screenHeight - 80);
                    // Uses the per-track text blocks of five from menuChoice: track 0 gives text
                    // 65 and track 3 gives 80.
                    GameBase.font.drawString(GameBase.trackIndex * 5 + 65, screenWidth - (GameBase.font.measure(rankTexts[0]) + 8), screenHeight - 60);

                    // Draw continue
                    GameBase.font.drawString(17, screenWidth - GameBase.font.measure(17), screenHeight - 17);
                    break;

                case PHASE_COUNTDOWN:
                    // Set from render during the countdown; the first racing holdKey calls
                    // DisplayHolder.pulse once and clears it.
                    pendingPulseStart = true;
                    // Set to true on every countdown render, but consumed only once, on the first
                    // racing frame.
                    if (positionIndicatorImage != null) {
                        GameBase.graphics.drawImage(positionIndicatorImage, (screenWidth >> 1) - (positionIndicatorImage.getWidth() >> 1), (screenHeight >> 1) - (positionIndicatorImage.getHeight() >> 1), 0);
                    }
                    break;

                case PHASE_SCORE_SCREEN:
                    // Results table
                    GameBase.graphics.drawImage(GameBase.stageScene.upStrip, 0, 0, 0);
                    GameBase.graphics.drawImage(GameBase.stageScene.downStrip, 0, screenHeight - 20, 0);

                    GameBase.graphics.setColor(99, 38, 37);
                    GameBase.graphics.fillRoundRect(2, screenHeight - 128, GameBase.font.measure(156) + 2, 12, 12, 10);
                    GameBase.graphics.setColor(255, 230, 117);
                    GameBase.graphics.drawRoundRect(2, screenHeight - 128, GameBase.font.measure(156) + 2, 12, 12, 10);
                    GameBase.font.drawString(156, 4, screenHeight - 131);

                    GameBase.graphics.setColor(255, 230, 117);
                    GameBase.graphics.drawRect(2, screenHeight - 113, screenWidth - 4, 85);

                    GameBase.graphics.setColor(99, 38, 37);
                    GameBase.graphics.fillRect(4, screenHeight - 111, screenWidth - 6, 17);

                    GameBase.font.drawString(124, 4, screenHeight - 113);
                    GameBase.font.drawString(125, screenWidth - 12 - GameBase.font.measure(126) - GameBase.font.measure(125), screenHeight - 113);
                    GameBase.font.drawString(126, screenWidth - 4 - GameBase.font.measure(126), screenHeight - 113);

                    // Draw continue
                    GameBase.font.drawString(17, screenWidth - GameBase.font.measure(17), screenHeight - 17);

                    for (int i = 0; i < 4; i++) {
                        // Row i is drawn 17 * (i + 1) pixels below the header line at screenHeight
                        // - 113, with its place number and time.
                        GameBase.font.drawString(rankTexts[i], 4, screenHeight - (113 - (i + 1) * 17));
                        GameBase.font.drawNumber(i + 1, (screenWidth >> 1) + (screenWidth >> 3), screenHeight - (113 - (i + 1) * 17));
                        GameBase.font.drawTime(GameBase.raceTimes[i] / 60, GameBase.raceTimes[i] % 60, screenWidth - (screenWidth >> 4), screenHeight - (113 - (i + 1) * 17));
                    }
                    break;

                case PHASE_TRACK_MENU: {
                    // Track selection

                    GameBase.graphics.drawImage(GameBase.stageScene.upStrip, 0, 0, 0);
                    GameBase.graphics.drawImage(GameBase.stageScene.downStrip, 0, screenHeight - 20, 0);

                    // Draw menu title
                    GameBase.font.drawString(56, (screenWidth >> 1) - (GameBase.font.measure(56) >> 1), screenHeight >> 3);

                    // Draw continue
                    GameBase.font.drawString(17, screenWidth - GameBase.font.measure(17), screenHeight - 17);

                    // Slide the profile panel in, then draw it
                    if (profileY >= screenHeight - 56) {
                        profileY -= 10;
                    } else {
                        GameBase.graphics.drawImage(profileImage, 0, profileY - 20, 0);
                        GameBase.graphics.setColor(41, 15, 14);
                        GameBase.graphics.fillRoundRect(24, profileY - 17 + 3, GameBase.font.measure(menuChoice) + 2, 12, 10, 10);
                        GameBase.graphics.setColor(255, 230, 117);
                        GameBase.graphics.drawRoundRect(24, profileY - 17 + 3, GameBase.font.measure(menuChoice) + 2, 12, 10, 10);
                        GameBase.font.drawString(menuChoice, 26, profileY - 17);
                    }

                    drawProfileOptions();

                    // Draw back
                    GameBase.font.drawString(134, 2, screenHeight - 17);

                    // Draw arrows
                    GameBase.graphics.drawImage(GameBase.stageScene.arrowsImage, (screenWidth >> 1) - (GameBase.stageScene.arrowsImage.getWidth() >> 1), screenHeight - GameBase.stageScene.arrowsImage.getHeight(), 0);

                    // Show the lock on tracks that are not unlocked yet
                    int trackNumber = (menuChoice - 62) / 5 + 1;
                    if (trackNumber > SaveStore.levels[GameBase.profileIndex]) {
                        GameBase.graphics.drawImage(lockImage, (screenWidth >> 1) - (lockImage.getWidth() >> 1), screenHeight >> 1, 0);
                    }
                    break;
                }

                case PHASE_CLOSING:
                    // Teardown order: stop sound and pulse, release this screen's resources, then
                    // reset the menu scene and restart the world before switching state. Because
                    // this runs in render, it happens on the first render after phase 17 is set.
                    GraphicsUtil.musicPlayer.stop();
                    MusicPlayer.currentTrack = 0;

                    if (pendingPulseStopRace) {
                        try {
                            DisplayHolder.stopPulse(100, 0, 1);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        pendingPulseStopRace = false;
                    }

                    // After reset most fields are null, so this screen must not be updated or
                    // rendered again.
                    reset();
                    GameBase.stageScene.reset(3);
                    System.gc();
                    GameView.initLoadingScreen();
                    GameView.loadingScreen.start();
                    // Switches the game to state 1 after the loading screen is started.
                    GameView.setState(1);
                    break;

                default:
                    break;
            }
        }
    }

    /*
     * Reset the race to its starting position
     */
    public void resetRace() {
        // Walkers are reset before the horse transforms change, so everyone starts together.
        paceWalker.reset(0, 0);
        rivalA.reset(0, 8);
        rivalB.reset(9, 17);
        rivalC.reset(18, 27);
        // Turns off the player horse's children from index 3 to the last one; the gate opening
        // turns them back on.
        horses[0].setChildEnabled(3, horses[0].children.length - 1, false);
        // The transform is reset first because rotate accumulates. Non-mirrored tracks then face
        // the horse 180 degrees round.
        horses[0].identity();
        if (GameBase.trackIndex != 1) {
            horses[0].rotate(180.0F, 0.0F, 1.0F, 0.0F);
        }
        // The start z is layerA's first z, the same value finishZ is set to below.
        horses[0].setPosition(startOffset, 0.0F, ModelLoader.layerA[1]);
        cameraPivot.identity();
        cameraPivot.setPosition(horses[0].getX(), 0.0F, horses[0].getZ());
        lastX = horses[0].getX();
        lastZ = horses[0].getZ();
        cameraDistance = 10;
        cameraHeight = 9.0F;
        // Only the counter is cleared here; finishOrder entries are overwritten as new finishers
        // are counted.
        GameBase.finishedCount = 0;
        offsetX = cameraDistance * cameraPivot.getElement(2);
        offsetZ = cameraDistance * cameraPivot.getElement(10);
        // Callers in the intro and menus may replace this phase straight after.
        phase = PHASE_INTRO_PARK;
        finished = false;
        segmentDistance = 0.0F;
        cumulativeDistance = 0.0F;
        totalDistance = 0.0F;
        waypointIndex = 0;
        segmentIndex = 1;
        energy = 100;
        raceProgress = 0;
        totalDistance = 0.0F;
        GameBase.raceSeconds = 0;
        orbitProgress = 0.0F;
        finishZ = ModelLoader.layerA[1];
        boosting = false;
        // The gate, door and finish line are reset to identity before being placed, so repeated
        // races do not stack rotations.
        startGate.identity();
        door.identity();
        finishLine.identity();
        gateAngle = 0;
        switch (GameBase.trackIndex) {
            case 0:
                startGate.setPosition(325.0F, 5.0F, 275.0F);
                startGate.rotate(180.0F, 0.0F, 1.0F, 0.0F);
                door.setPosition(325.0F, 5.0F, 275.0F);
                door.rotate(180.0F, 0.0F, 1.0F, 0.0F);
                break;
            case 1:
                startGate.setPosition(-25.0F, 5.0F, 175.0F);
                door.setPosition(-25.0F, 5.0F, 175.0F);
                finishLine.rotate(180.0F, 0.0F, 1.0F, 0.0F);
                break;
            case 2:
                startGate.setPosition(375.0F, 5.0F, -450.0F);
                startGate.rotate(180.0F, 0.0F, 1.0F, 0.0F);
                door.setPosition(375.0F, 5.0F, -450.0F);
                door.rotate(180.0F, 0.0F, 1.0F, 0.0F);
                break;
            case 3:
                startGate.setPosition(375.0F, 5.0F, 450.0F);
                startGate.rotate(180.0F, 0.0F, 1.0F, 0.0F);
                door.setPosition(375.0F, 5.0F, 450.0F);
                door.rotate(180.0F, 0.0F, 1.0F, 0.0F);
                break;
            default:
                break;
        }
        finishLine.setChildEnabled(4, 0, true);
        // The finish line sits at the gate's x and z. Child 4 is hidden after the race in holdKey
        // and shown again here.
        finishLine.setPosition(startGate.getX(), 0.0F, startGate.getZ());
    }

    /*
     * Release the resources
     */
    public void reset() {
        // Drops references so the memory can be reclaimed. finishOrder becomes null here, and only
        // the constructor creates it again.
        sceneRoot = null;
        finishLine = null;
        snapshotImage = null;

        rivalA = null;
        rivalB = null;
        rivalC = null;

        cameraPivot = null;
        paceWalker = null;
        paceMarker = null;

        startGate = null;

        horses[0] = null;
        horses[1] = null;
        horses[2] = null;
        horses[3] = null;
        GameBase.finishOrder = null;

        // clearModels releases the shared model data before the reference is dropped.
        models.clearModels();
        models = null;

        backGraphics = null;
        backBufferImage = null;

        timeImage = null;
        racingDownImage = null;
        energyImage = null;
        speedImage = null;
        speedFillImage = null;
        whipImage = null;
        whipFillImage = null;
        energyFillImage = null;
        distanceFillImage = null;
        backStripImage = null;
        emptyRectImage = null;
        gameMapImage = null;

        positionImage1 = null;
        positionImage2 = null;
        positionImage3 = null;
        positionImage4 = null;
        positionStripImage = null;
    }

    /*
     * Sum of the exponential series for a speed-dependent exponent
     */
    public int computeSeriesSum(float speed) {

        // Adds the power series of e^x (1 + x + x²/2! + …), stopping once a term falls to 0.01 or
        // below, then floors the sum. x = 3.2 + 0.0065 · speed. For the speeds updateStats passes
        // (0..30) the result is 24 at speed 0 (e^3.2 ≈ 24.5), 27 at speed 15 and 29 at speed 30
        // (e^3.395 ≈ 29.8). Every term is positive for these inputs, so the loop ends.
        float k = 1.0F;
        // sum starts at the first series term 1, and term holds x^k / k! for the current k.
        float sum = 1.0F;
        float epsilon = 0.01F;
        float exponent = (float) (3.2F + speed * 0.0065);
        float term = exponent;

        while (Math.abs(term) > epsilon) {
            sum += term;
            k += 1.0F;
            // Multiplying by x / k turns x^(k-1) / (k-1)! into x^k / k!.
            term *= exponent / k;
        }

        // The floor keeps the result a whole number, which updateStats adds to fatigue.
        return (int) Math.floor(sum);
    }

    /*
     * Real Distance Moved
     */
    public float distanceMoved(float currentX, float currentZ) {
        // Also moves lastX and lastZ to the new point, so it must be called exactly once per frame
        // for the distances to add up.
        float distance = (float) Math.sqrt((currentX - lastX) * (currentX - lastX) + (currentZ - lastZ) * (currentZ - lastZ));
        lastX = currentX;
        lastZ = currentZ;
        return distance;
    }

    /*
     * Draw Menu Options
     */
    public void drawMenuOptions() {

        // Draws one row per text id from soundValue up to vibrateValue - 1; with 135 and 138 that
        // is three rows.
        int option = soundValue;
        int row = 0;

        while (option < vibrateValue) {
            // The selected row gets a filled dark box with a light outline behind its text.
            if (menuSelection == row) {

                GameBase.graphics.setColor(41, 15, 14);
                GameBase.graphics.fillRect((screenWidth >> 1) - (GameBase.font.measure(option) >> 1) - 2, (screenHeight >> 1) - (screenHeight >> 3) - (screenHeight >> 5) + row * (screenHeight >> 4) + 3,
                        GameBase.font.measure(option) + 1, 11);
                GameBase.graphics.setColor(255, 230, 117);
                GameBase.graphics.drawRect((screenWidth >> 1) - (GameBase.font.measure(option) >> 1) - 2, (screenHeight >> 1) - (screenHeight >> 3) - (screenHeight >> 5) + row * (screenHeight >> 4) + 3,
                        GameBase.font.measure(option) + 2, 12);

                // Rows start h/2 - h/8 - h/32 and are h/16 apart: on a 320 pixel screen, at 110,
                // 130 and 150.
                GameBase.font.drawString(option, (screenWidth >> 1) - (GameBase.font.measure(option) >> 1), (screenHeight >> 1) - (screenHeight >> 3) - (screenHeight >> 5) + row * (screenHeight >> 4));
            } else {
                GameBase.font.drawString(option, (screenWidth >>> 1) - (GameBase.font.measure(option) >> 1), (screenHeight >> 1) - (screenHeight >> 3) - (screenHeight >> 5) + row * (screenHeight >> 4));
            }
            option++;
            row++;
        }
    }

    /**
     * Update game stats, energy and the player's place
     */
    private void updateStats() {

        // The player's moved distance feeds both the speed sample and the rival reroll counter.
        float deltaDist = distanceMoved(horses[0].getX(), horses[0].getZ());
        distanceAccum += deltaDist;

        rankDistance += deltaDist;
        elapsedMillis += GameBase.frameTime;

        // Rival speeds are rerolled as 28 plus 0 to randomRange - 1 (27 plus that for rival C).
        // With randomRange 1 they stay at 28, 28 and 27.
        if (raceProgress < 98 && rankDistance > distancePerPercent) {
            if (!rivalA.finished) {
                rivalA.speed = 28 + rng.nextInt(randomRange);
            }
            if (!rivalB.finished) {
                rivalB.speed = 28 + rng.nextInt(randomRange);
            }
            if (!rivalC.finished) {
                rivalC.speed = 27 + rng.nextInt(randomRange);
            }
        }

        // A sample is taken each time at least 5 units have been covered, while progress is 100 or
        // less.
        if (distanceAccum >= 5.0F && raceProgress <= 100) {

            // Divides distance by elapsedMillis, scales by 1000 and truncates to a whole number;
            // for example, 5 units over 250 ms gives 20. elapsedMillis is also advanced in holdKey,
            // so it grows twice per racing frame.
            speedSample = (float) (distanceAccum / elapsedMillis);

            // Truncation leaves a whole number, and the cap keeps it in the 0 to 30 range
            // computeSeriesSum expects.
            speedSample = (int) (speedSample * 1000.0F);

            if (speedSample > 30.0F) {
                speedSample = 30.0F;
            }

            elapsedMillis = 0.0;
            distanceAccum = 0.0F;

            // At speed 30 each sample adds 29. With track 0's limit of 100, energy drops about
            // every fourth sample.
            fatigue += computeSeriesSum(speedSample);
            if (fatigue >= fatigueLimit && energy > 0) {
                energy--;
                // Subtracting the limit, rather than zeroing, carries the remainder over; 113
                // becomes 13.
                fatigue = (int) (fatigue - fatigueLimit);
            }
        }

        // Distances are measured on the ground plane only, from the pace marker to each horse.
        float playerDistance = distanceBetween(paceMarker, horses[0]);
        float rival1Distance = distanceBetween(paceMarker, horses[1]);
        float rival2Distance = distanceBetween(paceMarker, horses[2]);
        float rival3Distance = distanceBetween(paceMarker, horses[3]);

        // First place means closer than all three rivals, second closer than any two, fourth
        // closer than none, and third otherwise. A tie counts as not closer.
        if (playerDistance < rival1Distance && playerDistance < rival2Distance && playerDistance < rival3Distance) {
            placeRank = 1;
            positionIndicatorImage = positionImage1;
        } else if (playerDistance < rival1Distance && playerDistance < rival2Distance || playerDistance < rival2Distance && playerDistance < rival3Distance || playerDistance < rival1Distance && playerDistance < rival3Distance) {
            placeRank = 2;
            positionIndicatorImage = positionImage2;
        } else if (!(playerDistance < rival1Distance) && !(playerDistance < rival2Distance) && !(playerDistance < rival3Distance)) {
            placeRank = 4;
            positionIndicatorImage = positionImage4;
        } else {
            placeRank = 3;
            positionIndicatorImage = positionImage3;
        }
    }

    /**
     * Distance between two nodes on the ground plane (X and Z only).
     */
    private float distanceBetween(SceneNode from, SceneNode to) {
        float fromX = from.getX();
        float fromZ = from.getZ();
        float toX = to.getX();
        float toZ = to.getZ();
        return (float) Math.sqrt((fromX - toX) * (fromX - toX) + (fromZ - toZ) * (fromZ - toZ));
    }

    /**
     * Resets the game state to start a new race on the selected track.
     * It reloads the track, resets the race values, repositions the horses
     * and reinitializes the camera and game state values.
     */
    private void restartRace() {
        try {
            // Reloading rerolls the lane layout, the start offset, the projection and the waypoint
            // tables for the new trackIndex.
            loadTrack();

            finished = false;
            snapshotImage = null;
            // The stage scene is reset to 3 before memory is collected and the models are rebuilt.
            GameBase.stageScene.reset(3);

            System.gc();

            GameBase.loadProgress = 10;
            renderMode = 0;
            // The models are rebuilt before applyRandomTint, which retextures the scene's last
            // child.
            models.setupTracks();
            models.buildScene();
            anchorX = 0;
            anchorY = 0;
            GameBase.loadProgress = 20;
            GameBase.raceSeconds = 0;
            placeRank = 0;

            applyRandomTint();

            cameraHeight = 9.0F;
            distanceAccum = 0.0F;
            segmentIndex = 1;
            waypointIndex = 0;
            raceProgress = 0;
            energy = 100;
            fatigue = 0;
            auxCounter = 0;
            GameBase.raceSeconds = 0;
            raceTimeMs = 0;
            elapsedMillis = 0.0;
            speedValue = 15.0F;
            segmentDistance = 0.0F;
            cumulativeDistance = 0.0F;
            totalDistance = 0.0F;

            collidedWith3 = false;
            collidedWith2 = false;
            collidedWith1 = false;
            collidedFront = false;

            placeRank = 0;

            GameBase.loadProgress = 30;
            GameBase.loadProgress = 40;

            GameBase.finishedCount = 0;
            // All finish slots and times are cleared, so the next race's screens never show old
            // entries.
            for (int i = 0; i < 4; i++) {
                GameBase.finishOrder[i] = 0;
                GameBase.raceTimes[i] = 0;
            }

            finishZ = ModelLoader.layerA[1];
            whipCount = 1;
            whipGauge = 12;
            boosting = false;

            // The walkers are rebound to the new layer arrays loaded by loadTrack above; the pace
            // marker follows layerA.
            paceWalker.setPath(ModelLoader.layerA);
            rivalA.setPath(ModelLoader.layerA);
            rivalB.setPath(ModelLoader.layerB);
            rivalC.setPath(ModelLoader.layerD);

            GameBase.loadProgress = 50;
            // The bounds for the new track are loaded before racing can reach checkCollisions.
            raceRules.setTrackLimits(GameBase.trackIndex);

            GameBase.loadProgress = 60;

            // A new rival speed spread is rolled for this race, 1 to 5.
            randomRange = Math.abs(rng.nextInt() % 5) + 1;

            // Only the track model is loaded again; the horses, walkers and pivot are reused.
            trackModel = new SceneNode(ModelLoader.loadWorldRoot("/7s_Track" + (GameBase.trackIndex + 1) + ".m3g"));   // Load the track model for the selected track

            if (GameBase.trackIndex == 0) {
                // Rows are 10 units apart here, but PHASE_INTRO_PARK next calls resetRace, which
                // moves the player to the start.
                horses[1].setPosition(60.0F, 0.0F, -10.0F);
                horses[0].setPosition(60.0F, 0.0F, -20.0F);
                horses[2].setPosition(60.0F, 0.0F, -30.0F);
                horses[3].setPosition(60.0F, 0.0F, -40.0F);

                raceState = 0;

                horses[0].frame = 0;
                horses[1].frame = 0;
                horses[2].frame = 0;
                horses[3].frame = 0;

                phase = PHASE_INTRO_PARK;
            } else {
                // Both branches start at PHASE_INTRO_PARK, so a restarted race skips the walking
                // intro.
                phase = PHASE_INTRO_PARK;
                raceState = 0;

                offsetX = cameraDistance * cameraPivot.getElement(2);
                offsetZ = cameraDistance * cameraPivot.getElement(10);
            }

            GameBase.loadProgress = 73;                    // Final progress step before race starts
            GameBase.currentTime = System.currentTimeMillis();
        } catch (Exception ignored) {
        }
    }

    /**
     * Updates the race progress based on the player's position along the track segments.
     */
    private void updateWaypoints() {
        try {
            // Measures from the current segment's start corner. On track 0, at (326, 380) this is
            // about 105, still under segment 1's 110.
            segmentDistance = (float) Math.sqrt((playerX - waypoints[waypointIndex]) * (playerX - waypoints[waypointIndex]) + (playerZ - waypoints[waypointIndex + 1]) * (playerZ - waypoints[waypointIndex + 1]));
            totalDistance = cumulativeDistance + segmentDistance;
            // When the distance passes the listed length, the next corner becomes the reference
            // and the listed length is added to the running total.
            if (segmentDistance > segmentLengths[segmentIndex] && segmentIndex < segmentLengths.length) {
                waypointIndex += 2;
                cumulativeDistance += segmentLengths[segmentIndex];
                totalDistance = cumulativeDistance;
                segmentIndex++;
            }
            // Truncated percent: 1850 units on track 0 give 1850 / 19 = 97.
            raceProgress = (int) (totalDistance / distancePerPercent);
        } catch (Exception waypointError) {
        }
    }

    /*
     * Keypad Actions
     */
    private void handleKeys(int key) {
        // Accelerate is bit 1 or 0x40 and is ignored at energy 30 or less; brake is bit 2 or
        // 0x1000. Braking lowers speed by 0.5 per frame down to 15.
        if ((key & 1) == 0 && (key & 0x40) == 0 || energy <= 30 || raceState == 0) {
            if (((key & 2) != 0 || (key & 0x1000) != 0) && raceState != 0) {
                // Speed down
                if (speedValue > 15.0F) {
                    speedValue -= 0.5F;
                } else {
                    speedValue = 15.0F;
                }
                GameBase.playerSpeed = (int) speedValue;
            }
        } else {
            // Speed up
            if (speedValue < 30.0F && !collidedFront) {
                // Each accelerate frame adds 1; a frame can end slightly above 30, for example
                // 29.5 becomes 30.5.
                speedValue += 1.0F;
            } else if (speedValue < 30.0F && collidedFront) {
                speedValue -= 0.5F;
            } else if (energy < 30 && speedValue > 15.0F) {
                speedValue -= 0.5F;
            }
            // The rounded-down speed is published to GameBase after every accelerate frame.
            GameBase.playerSpeed = (int) speedValue;
        }

        // Left (bit 4 or 0x100) takes priority over right (bit 8 or 0x400). Both turn the horse
        // and the pivot by the same frameTime divided by the track's divisor.
        if ((key & 4) == 0 && (key & 0x100) == 0 || raceState == 0) {
            if (((key & 8) != 0 || (key & 0x400) != 0) && raceState != 0) {
                // Turn right
                horses[0].turnRight(GameBase.frameTime / raceRules.rightTurnDivisor);
                cameraPivot.turnRight(GameBase.frameTime / raceRules.rightTurnDivisor);

                // The pivot turned, so its elements changed and the offset must be recomputed.
                offsetX = cameraDistance * cameraPivot.getElement(2);
                offsetZ = cameraDistance * cameraPivot.getElement(10);
            }
        } else {
            // Turn left
            horses[0].turnLeft(GameBase.frameTime / raceRules.leftTurnDivisor);
            cameraPivot.turnLeft(GameBase.frameTime / raceRules.leftTurnDivisor);

            offsetX = cameraDistance * cameraPivot.getElement(2);
            offsetZ = cameraDistance * cameraPivot.getElement(10);
        }

        // Bits 0x4000 and 0x8000 move the camera down and up by 0.3 per frame within about 3 to
        // 30.3.
        if ((key & 0x4000) != 0 && cameraHeight > 3.0F) {
            // Camera down
            cameraHeight -= 0.3F;
        }

        if ((key & 0x8000) != 0 && cameraHeight <= 30.0F) {
            // Camera up
            cameraHeight += 0.3F;
        }

        // Bits 0x800 and 0x2000 orbit the camera 4 degrees per frame without turning the horse.
        if ((key & 0x800) != 0) {
            // Rotate camera right
            cameraPivot.turnRight(4.0F);

            offsetX = cameraDistance * cameraPivot.getElement(2);
            offsetZ = cameraDistance * cameraPivot.getElement(10);
        }

        if ((key & 0x2000) != 0) {
            // Rotate camera left
            cameraPivot.turnLeft(4.0F);

            offsetX = cameraDistance * cameraPivot.getElement(2);
            offsetZ = cameraDistance * cameraPivot.getElement(10);
        }

        // Farther (0x80) takes priority over nearer (0x20), moving 1 unit per frame within about 9
        // to 31.
        if ((key & 0x80) != 0 && cameraDistance <= 30) {
            // Camera farther
            cameraDistance++;

            offsetX = cameraDistance * cameraPivot.getElement(2);
            offsetZ = cameraDistance * cameraPivot.getElement(10);
        } else if ((key & 0x20) != 0 && cameraDistance >= 10) {
            // Camera nearer
            cameraDistance--;

            offsetX = cameraDistance * cameraPivot.getElement(2);
            offsetZ = cameraDistance * cameraPivot.getElement(10);
        }
    }

    /***
     * Check collisions with the track and the rivals. Update positions
     */
    private void checkCollisions() {
        // Track 3 uses keepPlayerInOutline/keepInOutline, which hold its fixed shape, and the others use
        // keepPlayerInBounds/keepInBounds, which hold the setTrackLimits limits. Only the player's checks
        // feed the slowdown; rival pairs are resolved but their results are not used.
        if (GameBase.trackIndex == 3) {
            collidedFront = raceRules.keepPlayerInOutline();
            raceRules.keepInOutline(horses[1]);
            raceRules.keepInOutline(horses[2]);
            raceRules.keepInOutline(horses[3]);
        } else {
            collidedFront = raceRules.keepPlayerInBounds();
            raceRules.keepInBounds(horses[1]);
            raceRules.keepInBounds(horses[2]);
            raceRules.keepInBounds(horses[3]);
        }

        collidedWith1 = raceRules.resolveCollision(horses[0], horses[1]);
        collidedWith2 = raceRules.resolveCollision(horses[0], horses[2]);
        collidedWith3 = raceRules.resolveCollision(horses[0], horses[3]);

        raceRules.resolveCollision(horses[1], horses[2]);
        raceRules.resolveCollision(horses[1], horses[3]);
        raceRules.resolveCollision(horses[2], horses[3]);

        // Any collision slows the player down
        if (collidedFront || collidedWith1 || collidedWith2 || collidedWith3) {
            // Each colliding frame costs 0.4 speed, down to 15, and vibrates if vibration is
            // enabled.
            speedValue -= 0.4F;
            if (speedValue <= 15.0F) {
                speedValue = 15.0F;
            }

            if (Derby.vibrateEnabled) {
                Derby.vibrate();
            }
        }

        // Update camera offset values
        offsetX = cameraDistance * cameraPivot.getElement(2);
        offsetZ = cameraDistance * cameraPivot.getElement(10);
    }

    /**
     * Check if player has crossed finish line
     */
    private void checkFinish() {
        // The line test runs only from 95 percent progress, so crossing the start z at the
        // beginning does not count.
        if (raceProgress >= 95) {
            boolean onFinish;

            if (GameBase.trackIndex == 1) {
                // Track 1 runs the other way, so finishing means z falls below finishZ + 1 instead
                // of rising above it.
                onFinish = playerZ < finishZ + 1.0F && !finished;
            } else {
                onFinish = playerZ > finishZ + 1.0F && !finished;
            }

            if (!onFinish) {
                return;
            }

            finished = true;
            // finishOrder is indexed by finishing order, and the player's entry is always 4. holdKey,
            // computeRanking and awardPrize all test for that value. The finished flag keeps this
            // block to one run per race.
            GameBase.finishOrder[GameBase.finishedCount] = 4;
            // Time in whole seconds, stored in the same slot as the finishing order.
            GameBase.raceTimes[GameBase.finishedCount] = GameBase.raceSeconds;
            GameBase.finishedCount++;

            GraphicsUtil.musicPlayer.stop();

            // finishedCount is 1 here only when no earlier finisher was recorded, so the player
            // won and the orbit follows.
            if (GameBase.finishedCount == 1) {
                // Trigger win camera animation
                raceState = 4;
                cameraDistance = 20;

                // Reset transform and apply offset
                cameraPivot.identity();
                if (GameBase.trackIndex != 1) {
                    // Non-mirrored tracks turn the reset pivot 180 degrees.
                    cameraPivot.rotate(180.0F, 0.0F, 1.0F, 0.0F);
                }

                // Puts the pivot 5 units behind the horse along transform elements 2 and 10, the
                // same as in the racing branch of holdKey.
                cameraPivot.setPosition(horses[0].getX() - 5.0F * horses[0].getElement(2), 0.0F, horses[0].getZ() - 5.0F * horses[0].getElement(10));

                // Calculate camera offset
                offsetX = cameraDistance * cameraPivot.getElement(2);
                offsetZ = cameraDistance * cameraPivot.getElement(10);

                // Set camera position and target
                GameBase.camera.setPosition(playerX + offsetX, horses[0].getY() + 10.0F, playerZ + offsetZ);
                GameBase.camera.lookAt(playerX, 0.0F, playerZ);
            } else {
                // End race
                raceState = 2;
                // After a loss the camera keeps its current offset and only rises to 10 above the
                // horse.
                GameBase.camera.setPosition(playerX + offsetX, horses[0].getY() + 10.0F, playerZ + offsetZ);
                GameBase.camera.lookAt(playerX, 0.0F, playerZ);
            }
        }
    }

    /*
     * Award the prize money and unlock the next track
     */
    void awardPrize() {

        // Prize per track: 800, 1500, 2000 or 3000.
        switch (GameBase.trackIndex) {
            case 0:
                SaveStore.money[GameBase.profileIndex] = SaveStore.money[GameBase.profileIndex] + 800;
                break;
            case 1:
                SaveStore.money[GameBase.profileIndex] += 1500;
                break;
            case 2:
                SaveStore.money[GameBase.profileIndex] += 2000;
                break;
            case 3:
                SaveStore.money[GameBase.profileIndex] += 3000;
                break;
            default:
                break;
        }

        // Money is capped at 999999.
        if (SaveStore.money[GameBase.profileIndex] >= 999999) {
            SaveStore.money[GameBase.profileIndex] = 999999;
        }

        // Saves the profile and reloads everything, so the stored values match what was just
        // written.
        Derby.saveStore.saveEntry(GameBase.profileIndex);
        Derby.saveStore.loadAll();

        // Only winning the highest unlocked track opens the next one: with levels 2, winning track
        // index 1 raises it to 3.
        if (GameBase.trackIndex == SaveStore.levels[GameBase.profileIndex] - 1) {
            // Unlock new track by increasing level
            SaveStore.levels[GameBase.profileIndex]++;
        }
        // levels never goes above 4, the number of tracks.
        if (SaveStore.levels[GameBase.profileIndex] > 4) {
            SaveStore.levels[GameBase.profileIndex] = 4;
        }

        // Saved a second time to store the unlock.
        Derby.saveStore.saveEntry(GameBase.profileIndex);
        Derby.saveStore.loadAll();
    }

    /*
     * Draw the profile option rows
     */
    private void drawProfileOptions() {
        // Two rows, 17 pixels apart, by two columns: the left column from soundValue (58) and the
        // right from vibrateValue, both shifted by rowOffset. For menuChoice 67 at offset 0 the
        // right column shows 68 and 69.
        GameBase.graphics.drawRect(5, profileY, screenWidth - 10, 34);
        GameBase.font.drawString(soundValue + rowOffset, 10, profileY);
        GameBase.font.drawString(soundValue + rowOffset + 1, 10, profileY + 17);
        GameBase.font.drawString(vibrateValue + rowOffset, (screenWidth >> 1) + 20, profileY);
        GameBase.font.drawString(vibrateValue + rowOffset + 1, (screenWidth >> 1) + 20, profileY + 17);
    }

    /*
     *  Compute race ranking texts based on results
     */
    private void computeRanking() {
        // rankTexts[i] is the text id for the horse that finished i-th, (result - 1) * 5 + 30, so
        // results 1..4 map to 30, 35, 40, 45. The player's slot (result 4) is then relabelled with
        // the player's own horse text, and the rival slot that carried that text takes 45 instead.
        // Example: finishOrder {2, 4, 1, 3} with jockeyImage 2 start as {35, 45, 30, 40} and end as
        // {35, 40, 30, 45}.
        rankTexts = new int[4];
        int playerText = 0;
        int playerIndex = 0;

        for (int i = 0; i < 4; i++) {
            // A slot still holding 0 maps to text 25.
            rankTexts[i] = (GameBase.finishOrder[i] - 1) * 5 + 30;
        }

        for (int i = 0; i < 4; i++) {
            if (GameBase.finishOrder[i] == 4) {
                playerText = rankTexts[i];
                playerIndex = i;
                // A player slot is replaced with the player's own text, based on
                // GameBase.jockeyImage.
                rankTexts[i] = GameBase.jockeyImage * 5 + 30;
            }
        }

        for (int i = 0; i < 4; i++) {
            // Swapping keeps the texts unique: the rival slot whose computed text equals the
            // player's own text gets the player slot's old text.
            if (i != playerIndex && rankTexts[i] == GameBase.jockeyImage * 5 + 30) {
                rankTexts[i] = playerText;
            }
        }
    }

}
