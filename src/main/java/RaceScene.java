/*
 * Runs one race against three rival models, from the opening camera flyover to the results and the
 * hand-off to the next game screen. The constructor loads every model and HUD image and picks a
 * random texture and colour variant. It also fills per-track waypoint tables and calls
 * loadWaypoints for the start lane. onKeyReleased advances the scene by frameTime from a key-state
 * bitmask, branching on gameState and, inside state 0, on sceneStep. update renders the 3D view
 * for the current screenMode and draws the finish overlays, and draw paints the HUD and menus over
 * it. onKey handles single presses for menus, the whip boost and options, and resetRace restores
 * the start grid.
 */
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceScene extends GameScreen {
	/**
	 * Index of the current target waypoint's x value in waypoints; it moves in steps of 2 because
	 * entries are x,z pairs. The field is static, so resetRace sets it back to 0.
	 */
	private static int waypointIndex;

	/**
	 * Player start x, set by loadWaypoints as the first x of one path plus or minus 5, and applied
	 * by resetRace.
	 */
	private static float startOffsetX;

	private int screenWidth, screenHeight;

	private ModelSet models;

	private Model3D track;

	private Model3D finishLine, backgroundModel;

	private Indicator indicatorA, indicatorB, indicatorC;

	/**
	 * Slot 0 is the player and slots 1 to 3 are the rivals; every loop here assumes exactly four
	 * entries.
	 */
	private Model3D[] cars;

	/**
	 * Flattened x,z pairs. The last pair repeats the first so the circuit closes, and the pair
	 * count equals segmentLengths.length on every track.
	 */
	private int[] waypoints;

	/**
	 * Distance from the current waypoint at which progress moves to the next segment. Entry 0 is
	 * never read as a threshold because segmentIndex starts at 1.
	 */
	private int[] segmentLengths;

	/**
	 * Race clock in milliseconds; raceSeconds is derived from it by integer division by 1000.
	 */
	private int elapsedMillis;

	/**
	 * Milliseconds gathered since the last average-speed sample; it is cleared when a sample is
	 * taken.
	 */
	private double elapsedAccum;

	/**
	 * Camera pivot. While racing it sits 5 units behind the player, and its matrix entries 2 and
	 * 10 scaled by cameraDistance give the horizontal camera offset.
	 */
	private Model3D door;

	private Indicator doorIndicator;

	/**
	 * Shares door's root node and is moved by doorIndicator along path3; the rank image compares
	 * each car's distance to this model.
	 */
	private Model3D doorCopy;

	/**
	 * Player speed in units per second. Most branches keep it between 15 and 30, and it falls to 0
	 * only while coasting after the finish.
	 */
	private float speed2;

	/**
	 * Set to 8 by a whip. While it is not negative, speed and timer both drain at 0.001 per
	 * millisecond.
	 */
	private float boostTimer;

	/**
	 * Starts at 1 and goes up per whip, which is allowed while it is 5 or less, so a race gets
	 * five whips.
	 */
	private byte whipCount;

	/**
	 * Whip bar width in pixels: 12 at the start and 6 more per whip, reaching 42 after all five.
	 */
	private int whipLevel;

	/**
	 * Accumulates floored exponential steps from each speed sample; every time it reaches
	 * lapLength it wraps and energy drops by 1.
	 */
	private int distanceAlongTrack;

	/**
	 * Total distance the player has driven. Once it exceeds checkpointLength, the rivals' target
	 * speeds start being re-rolled.
	 */
	private float segmentDist;

	/**
	 * Player position in the previous frame, used to measure this frame's step in the XZ plane.
	 */
	private float lastX, lastZ;

	/**
	 * Distance since the last average-speed sample; a sample is taken once it reaches 5.
	 */
	private float travelSinceCheck;

	/**
	 * checkpointLength divides totalDistance into progressPercent and also gates rival speed
	 * changes. lapLength is the wrap threshold for distanceAlongTrack. avgSpeed is the last
	 * sampled speed, capped at 30.
	 */
	private float checkpointLength, lapLength, avgSpeed;

	private CollisionChecker collider;

	private Image timeImage, topBarImage, energyImage;

	private Image speedImage, speedFillImage;

	private Image whipImage, whipFillImage;

	private Image energyFillImage, backStripImage;

	private Image emptyRectImage, mapImage;

	private Image posImage1, posImage2, posImage3, posImage4;

	private Image countdown1Image, countdown2Image, countdown3Image;

	private Image rankImage;

	private Image posStripImage;

	/**
	 * Contact flags for the current frame: walls for the player, then the player against each
	 * rival. nitroActive marks a running whip animation and blocks another whip.
	 */
	private boolean hitDoor, hitA, hitB, hitC, nitroActive;

	/**
	 * Shared ModelSet nodes placed at the track's start line by resetRace; update renders them
	 * only in screenMode 0.
	 */
	private Model3D cameraNode, viewNode;

	/**
	 * Door position captured at the top of each step, before anything moves; the camera looks at
	 * this point.
	 */
	private float cameraX, cameraZ;

	/**
	 * heightOffset is the camera height above the player. offsetX and offsetZ are the horizontal
	 * camera displacement, recomputed after every change to door or cameraDistance.
	 */
	private float heightOffset, offsetX, offsetZ;

	private int cameraDistance;

	/**
	 * 0 covers cutscenes, menus and stage screens; 1 is racing, 2 coasting after a finish and 3
	 * the switch to the stage scene. 4 is the victory orbit, 5 the snapshot, 6 the anchor
	 * animation and 7 the dated result card.
	 */
	private byte gameState;

	/**
	 * Sub-step while gameState is 0. Values 1 to 10 run the intro, 7, 15 and 16 run stage screens,
	 * 17 leaves, and 20 parks the scene behind the pause menu.
	 */
	private int sceneStep;

	/**
	 * Offscreen screen-sized image. The 3D view is bound to it while snapshotPending is set so one
	 * frame can be cropped into snapshotImage.
	 */
	private Image backBuffer;

	private Graphics backGraphics;

	private boolean inMenu;

	/**
	 * menuIndex2 is the highlighted row, counted from 0. drawMenuList draws text ids from
	 * menuFirst up to but not including menuLast. menuRow is a row index kept between 0 and 2 on
	 * stage step 16.
	 */
	private int menuIndex2, menuFirst, menuLast, menuRow;

	/**
	 * totalDistance divided by checkpointLength and truncated. On track 0, 950 units gives 950 /
	 * 19 = 50; the finish test starts at 95.
	 */
	private int progressPercent;

	/**
	 * Starts at 100 and is drawn as the bar width in pixels. It loses 1 per lap wrap of
	 * distanceAlongTrack, and at 1 or less it is pinned to 0 during the race.
	 */
	private int energy;

	/**
	 * Text ids per finish lane, filled when the race ends and read by the result screens.
	 */
	private int[] rankings;

	/**
	 * Progress counter for intro steps 1 to 3; each step has its own start and end values.
	 */
	private float stepTimer;

	/**
	 * Reused by several steps: orbit angle in radians in step 6, millisecond countdown clock in
	 * step 8, and reset to 50 elsewhere.
	 */
	private float stepAngle;

	/**
	 * startZ is the z of the first path1 point and is the line the player must cross to finish.
	 * flagTimer counts the victory orbit up to 235, and to 360 while coasting.
	 */
	private float startZ, flagTimer;

	private boolean finished;

	/**
	 * Corner ornament image; anchorX and anchorY move from 0 toward a quarter of the screen in
	 * state 6.
	 */
	private Image anchorImage;

	private int anchorX, anchorY;

	private Image snapshotImage;

	private boolean snapshotPending;

	/**
	 * Chooses what update renders. 0 draws the full scene with the gate, 1 the race scene and 2
	 * the stage with scenery. 3 draws the stage only at step 16; 4 matches no branch, so only the
	 * clear runs.
	 */
	private byte screenMode;

	/**
	 * 0 is the pause list and 1 the sound and vibration list; 2 is handled like 0 for drawing and
	 * closing.
	 */
	private int menuMode;

	/**
	 * Cycles through 62, 67, 72 and 77 in steps of 5, wrapping at both ends; it maps to
	 * stageScene.transform 3 to 6.
	 */
	private int optionValue;

	private Random random2;

	private Calendar clock;

	/**
	 * waypointDist is the distance from the camera target to the current waypoint; distanceBase is
	 * the sum of the segment lengths already passed.
	 */
	private float waypointDist, distanceBase;

	private float totalDistance;

	private int segmentIndex;

	/**
	 * introTicks counts the last intro step and is passed to the gate render. timerTicks times the
	 * 100 ms pause between intro steps.
	 */
	private int introTicks, timerTicks;

	/**
	 * Construction reports progress by raising loadProgress from 4 to 73. If anything in the large
	 * try block throws, the rest of that block is skipped and the fields it had not reached stay
	 * null.
	 */
	public RaceScene() {
		speed2 = 15.0F;
		whipCount = 1;
		whipLevel = 12;
		distanceAlongTrack = 0;
		boostTimer = 0.0F;
		lastX = 0.0F;
		lastZ = 0.0F;
		progressPercent = 0;
		energy = 100;
		cars = new Model3D[4];
		gameState = 0;
		sceneStep = 1;
		cameraDistance = 0;
		heightOffset = 0.0F;
		waypointDist = 0.0F;
		distanceBase = 0.0F;
		totalDistance = 0.0F;
		segmentIndex = 1;
		random2 = GameConstants.random;
		menuFirst = 147;
		menuLast = 147;
		menuRow = 0;
		screenHeight = GameConstants.screenHeight;
		screenWidth = GameConstants.screenWidth;
		// The back buffer matches the screen so a full frame can be captured before the finish
		// snapshot is cropped from it.
		backBuffer = Image.createImage(screenWidth, screenHeight);
		backGraphics = backBuffer.getGraphics();
		// The track file number is trackIndex + 1, so trackIndex 2 loads "/7s_Track3.m3g".
		backgroundModel = new Model3D(ModelLoader.load("/7s_Track" + (super.trackIndex + 1) + ".m3g"));
		loadProgress = 4;
		models = new ModelSet();
		// The static prepare runs before the instance load, and loadShared after it.
		ModelSet.prepare();
		loadProgress = 8;
		models.load();
		ModelSet.loadShared();
		cameraDistance = 10;
		heightOffset = 0.0F;
		loadProgress = 12;
		try {
			background.setColor(2050947);
			topBarImage = GameConstants.scaleImage(Image.createImage("/Images/7s_Racing_Down.png"), screenWidth, 10);
			backStripImage = GameConstants.scaleImage(Image.createImage("/Images/7s_backStrip.png"), screenWidth, 30);
			loadProgress = 14;
			timeImage = Image.createImage("/Images/7s_Time.png");
			energyImage = Image.createImage("/Images/7s_Energy_Distance.png");
			speedImage = Image.createImage("/Images/7s_Speed.png");
			speedFillImage = Image.createImage("/Images/7s_Speedfill.png");
			whipImage = Image.createImage("/Images/7s_whip.png");
			loadProgress = 16;
			whipFillImage = Image.createImage("/Images/7s_whipfill.png");
			energyFillImage = Image.createImage("/Images/7s_energyFill.png");
			Image.createImage("/Images/7s_distanceFill.png");
			emptyRectImage = Image.createImage("/Images/7s_emptyRect.png");
			posImage1 = Image.createImage("/Images/7s_posImg1.png");
			posImage2 = Image.createImage("/Images/7s_posImg2.png");
			posImage3 = Image.createImage("/Images/7s_posImg3.png");
			posImage4 = Image.createImage("/Images/7s_posImg4.png");
			posStripImage = Image.createImage("/Images/7s_posStrip.png");
			loadProgress = 20;
			countdown3Image = Image.createImage("/7s_3.png");
			countdown2Image = Image.createImage("/7s_2.png");
			countdown1Image = Image.createImage("/7s_1.png");
			Image.createImage("/7s_Profile.png");
			anchorImage = Image.createImage("/7s_Anchor.png");
			Image.createImage("/7s_Lock.png");
			// The rank image starts as the "3" countdown picture until racing sets a position
			// image.
			rankImage = countdown3Image;
			track = ModelSet.track;
			loadProgress = 24;
			// One random draw picks both the texture on the track's last part and the background
			// colour; variant 2 uses texture index 10 and the third colour.
			int colorVariant = GameConstants.random.nextInt(4);
			ModelLoader.setTexture(track.getPart(track.numVertices.length - 1, 0), 0, (colorVariant + 8));
			switch (colorVariant) {
				case 0:
					background.setColor(1787775);
					break;
				case 1:
					background.setColor(3239907);
					break;
				case 2:
					background.setColor(682679);
					break;
				case 3:
					background.setColor(2170394);
					break;
			}
			loadProgress = 30;
			// Each case sets the camera far plane, which grows with the track's size. It also
			// loads that track's waypoints and sets checkpointLength, lapLength, the minimap path
			// and the two progress tables.
			RaceScene race1_1 = this;
			String mapPath = null;
			switch (super.trackIndex) {
				case 0:
					camera.setPerspective(60.0F, 0.1F, 1000.0F);
					race1_1.loadWaypoints("/Data_Music/Gen_WayPoint1.txt");
					race1_1.checkpointLength = 19.0F;
					race1_1.lapLength = 100.0F;
					mapPath = "/Images/7s_GameMap1.png";
					race1_1.waypoints = new int[] {325, 275, 326, 375, 150, 550, -25, 375, -25, -75, 150, -250, 326, -75,
							325, 275};
					race1_1.segmentLengths = new int[] {0, 110, 235, 235, 450, 235, 235, 350};
					break;
				case 1:
					camera.setPerspective(60.0F, 0.1F, 1300.0F);
					race1_1.loadWaypoints("Data_Music/Gen_WayPoint2.txt");
					race1_1.checkpointLength = 26.0F;
					race1_1.lapLength = 130.0F;
					mapPath = "/Images/7s_GameMap2.png";
					waypointIndex = 0;
					race1_1.segmentIndex = 1;
					waypointIndex = 0;
					race1_1.segmentIndex = 1;
					race1_1.waypoints = new int[] {-27, 175, -25, -375, 150, -550, 325, -375, 325, 375, 150, 550, -25,
							375, -27, 175};
					race1_1.segmentLengths = new int[] {0, 550, 247, 247, 750, 247, 247, 200};
					break;
				case 2:
					camera.setPerspective(60.0F, 0.1F, 1550.0F);
					race1_1.loadWaypoints("/Data_Music/Gen_WayPoint3.txt");
					race1_1.checkpointLength = 33.0F;
					race1_1.lapLength = 150.0F;
					mapPath = "/Images/7s_GameMap3.png";
					race1_1.segmentIndex = 1;
					waypointIndex = 0;
					race1_1.waypoints = new int[] {367, -450, 375, 550, 225, 700, 75, 550, 75, -550, 225, -700, 375, -550,
							367, -450};
					race1_1.segmentLengths = new int[] {0, 1000, 393, 393, 1100, 393, 393, 100};
					break;
				case 3:
					camera.setPerspective(60.0F, 0.1F, 1950.0F);
					race1_1.loadWaypoints("/Data_Music/Gen_WayPoint4.txt");
					mapPath = "/Images/7s_GameMap4.png";
					race1_1.checkpointLength = 40.0F;
					race1_1.lapLength = 200.0F;
					race1_1.segmentIndex = 1;
					waypointIndex = 0;
					race1_1.waypoints = new int[] {372, 450, 375, 550, 263, 694, 95, 624, -454, -327, -462, -459, -364,
							-547, 186, -694, 315, -668, 375, -550, 372, 450};
					race1_1.segmentLengths = new int[] {0, 100, 196, 196, 1100, 196, 196, 570, 196, 196, 1000};
			}
			try {
				// If the map image cannot be created, mapImage stays null.
				race1_1.mapImage = Image.createImage(mapPath);
			} catch (Exception exc) {}
			cars[0] = models.player;
			cars[1] = models.rival1;
			cars[2] = models.rival2;
			cars[3] = models.rival3;
			door = new Model3D(ModelLoader.load("/7s_Door.m3g"));
			finishLine = new Model3D(ModelLoader.load("/Models/7s_FinishLine.m3g"));
			// Each rival gets an Indicator bound to its own ModelLoader path and a distinct
			// number.
			indicatorA = new Indicator(cars[1], ModelLoader.path1, 1);
			indicatorB = new Indicator(cars[2], ModelLoader.path2, 2);
			indicatorC = new Indicator(cars[3], ModelLoader.path3, 3);
			cars[0].attach(ModelLoader.load("/Models/7s_Pointer.m3g"));
			cars[0].attach(ModelLoader.load("/Models/7s_Particles.m3g"));
			// The collision checker receives all four cars and the door, then learns the track so
			// it can pick that track's bounds.
			collider = new CollisionChecker(cars, door);
			collider.setTrack(super.trackIndex);
			loadProgress = 40;
			// The copy shares door.root and is driven along path3 by its own Indicator, giving a
			// moving reference point for ranking.
			doorCopy = new Model3D(door.root);
			doorIndicator = new Indicator(doorCopy, ModelLoader.path3, 10);
			loadProgress = 50;
		} catch (Exception exc) {}
		cameraNode = ModelSet.cameraNode;
		viewNode = ModelSet.viewNode;
		loadProgress = 60;
		// Only track 0 lines the cars up 13 units apart at x = 60 and plays the intro from step 1.
		// Every other track starts at step 4, which skips the flyover.
		if (trackIndex == 0) {
			cars[1].setPosition((float) (120 / 2), 0.0F, -7.0F);
			cars[0].setPosition((float) (120 / 2), 0.0F, -20.0F);
			cars[2].setPosition((float) (120 / 2), 0.0F, -33.0F);
			cars[3].setPosition((float) (120 / 2), 0.0F, -46.0F);
			gameState = 0;
			cars[0].animTime = 0;
			cars[1].animTime = 0;
			cars[2].animTime = 0;
			cars[3].animTime = 0;
			cameraNode.setPosition(325.0F, 5.0F, 275.0F);
			cameraNode.rotate(180.0F, 0.0F, 1.0F, 0.0F);
			viewNode.setPosition(325.0F, 5.0F, 275.0F);
			viewNode.rotate(180.0F, 0.0F, 1.0F, 0.0F);
		} else {
			sceneStep = 4;
			// The offsets come from the door's transform before resetRace has placed it, and step
			// 5 recomputes them.
			offsetX = cameraDistance * door.getMatrixValue(2);
			offsetZ = cameraDistance * door.getMatrixValue(10);
		}
		loadProgress = 65;
		startZ = ModelLoader.path1[1];
		loadProgress = 73;
		currentTime = System.currentTimeMillis();
	}

	private void loadWaypoints(String waypointPath) {
		InputStream inStream;
		// Five equally likely layouts choose how readWaypoints fills the paths and which path's
		// first x, plus or minus 5, becomes the player's start. The offset is read only after
		// readWaypoints has run.
		int layout = random2.nextInt(5);
		switch (layout) {
			case 0:
				inStream = getClass().getResourceAsStream(waypointPath);
				ModelLoader.readWaypoints(inStream, 0, 1, 2, 0);
				// For layout 0 on track 1, and for layout 4 on other tracks, control falls through
				// to the shared final line, which uses path3[0] - 5.
				if (super.trackIndex != 1) {
					startOffsetX = ModelLoader.path3[0] + 5.0F;
					return;
				}
				break;
			case 1:
				inStream = getClass().getResourceAsStream(waypointPath);
				ModelLoader.readWaypoints(inStream, 1, 2, 3, 0);
				if (super.trackIndex == 1) {
					startOffsetX = ModelLoader.path1[0] + 5.0F;
				} else {
					startOffsetX = ModelLoader.path1[0] - 5.0F;
				}
				return;
			case 2:
				inStream = getClass().getResourceAsStream(waypointPath);
				ModelLoader.readWaypoints(inStream, 0, 1, 3, 0);
				if (super.trackIndex == 1) {
					startOffsetX = ModelLoader.path2[0] - 5.0F;
				} else {
					startOffsetX = ModelLoader.path2[0] + 5.0F;
				}
				return;
			case 3:
				inStream = getClass().getResourceAsStream(waypointPath);
				ModelLoader.readWaypoints(inStream, 0, 2, 3, 0);
				if (super.trackIndex == 1) {
					startOffsetX = ModelLoader.path1[0] - 5.0F;
				} else {
					startOffsetX = ModelLoader.path1[0] + 5.0F;
				}
				return;
			case 4:
				inStream = getClass().getResourceAsStream(waypointPath);
				ModelLoader.readWaypoints(inStream, 2, 3, 1, 0);
				if (super.trackIndex == 1) {
					startOffsetX = ModelLoader.path3[0] + 5.0F;
					return;
				}
				break;
			default:
				return;
		}
		startOffsetX = ModelLoader.path3[0] - 5.0F;
	}

	/**
	 * Each key code runs the first matching branch in its chain, so the order of the tests decides
	 * which state owns the key.
	 */
	public final void onKey(int keyCode) {
		switch (keyCode) {
			case -7:
				// On the dated result card, this key leaves for state 3. That state switches the
				// screen to the stage scene at step 7.
				if (gameState == 7) {
					screenMode = 2;
					gameState = 3;
				} else if ((gameState == 0) && (sceneStep == 7)) {
					sceneStep = 15;
					screenMode = 2;
					MusicPlayer.stopTrack();
					MusicPlayer.currentTrack = 0;
				} else if ((gameState == 0) && (sceneStep < 5)) {
					sceneStep = 4;
				} else if (sceneStep == 15) {
					sceneStep = 17;
				} else if ((gameState == 1) && (!inMenu)) {
					menuIndex2 = 0;
					menuFirst = 135;
					menuLast = 138;
					inMenu = true;
					gameState = 0;
					sceneStep = 20;
				} else if ((inMenu) && (menuMode == 0)) {
					switch (menuIndex2) {
						// Restart repeats the race-start values by hand and goes straight to step
						// 5, skipping the reset in step 4. It still calls resetRace first, which
						// puts the cars back on the grid.
						case 0:
							whipCount = 1;
							whipLevel = 12;
							elapsedMillis = 0;
							screenMode = 0;
							resetRace();
							inMenu = false;
							gameState = 0;
							sceneStep = 5;
							cameraDistance = 10;
							heightOffset = 9.0F;
							stepAngle = 50.0F;
							energy = 100;
							progressPercent = 0;
							speed2 = 15.0F;
							boostTimer = 0.0F;
							hitDoor = false;
							hitA = false;
							hitB = false;
							hitC = false;
							break;
						case 1:
							menuIndex2 = 0;
							menuFirst = 7;
							menuLast = 9;
							menuMode = 1;
							break;
						case 2:
							gameState = 0;
							sceneStep = 17;
							inMenu = false;
					}
				} else if ((gameState != 1) && (inMenu) && (menuMode == 1)) {
					// In the options list, row 1 turns vibration off and any other row turns sound
					// off and stops the music.
					if (menuIndex2 == 1) {
						Derby.vibrateEnabled = false;
					} else {
						Derby.soundEnabled = false;
						MusicPlayer.stopTrack();
						MusicPlayer.currentTrack = 0;
					}
				}
				break;
			case -6:
				if ((inMenu) && ((menuMode == 0) || (menuMode == 2))) {
					inMenu = false;
					gameState = 1;
					menuMode = 0;
				} else if ((inMenu) && (menuMode == 1)) {
					if (menuIndex2 == 1) {
						Derby.vibrateEnabled = true;
						Derby.vibrate();
					} else if (menuIndex2 == 0) {
						Derby.soundEnabled = true;
						GameConstants.music.play(2, -1);
					}
				} else if (sceneStep == 16) {
					sceneStep = 17;
				}
				break;
			case -5:
			case 53:
				// A whip needs racing state, no running boost and whips left. For example, speed
				// 25 becomes 33, is clamped to 30, and boostTimer is set to 8.
				if ((whipCount <= 5) && (!nitroActive) && (gameState == 1)) {
					whipCount++;
					whipLevel += 6;
					boostTimer = 8.0F;
					speed2 += 8.0F;
					if (speed2 >= 30.0F) {
						speed2 = 30.0F;
					}
					nitroActive = true;
				} else if ((inMenu) && (menuMode == 1)) {
					inMenu = false;
					gameState = 1;
					menuMode = 0;
				}
				break;
			case -4:
				// On stage step 16 this key steps optionValue by 5 with wrap-around, so 77 becomes
				// 82 and wraps to 62. The stage transform follows as 3 + (value - 62) / 5, so 67
				// gives 4.
				if ((gameState == 0) && (sceneStep == 16)) {
					optionValue += 5;
					if (optionValue > 77) {
						optionValue = 62;
					}
					menuLast = (optionValue + 1);
					menuRow = 0;
					stageScene.transform = (3 + (optionValue - 62) / 5);
					stageScene.refresh();
				}
				break;
			case -3:
				if ((gameState == 0) && (sceneStep == 16)) {
					optionValue -= 5;
					if (optionValue < 62) {
						optionValue = 77;
					}
					menuLast = (optionValue + 1);
					menuRow = 0;
					stageScene.transform = (3 + (optionValue - 62) / 5);
					stageScene.refresh();
				}
				break;
			case -2:
				// In the pause list, selection wraps over rows 0 to 2; the options list has two
				// rows, so the key flips between them.
				if ((inMenu) && (menuMode == 0)) {
					menuIndex2++;
					if (menuIndex2 > 2) {
						menuIndex2 = 0;
					}
				} else if ((inMenu) && (menuMode == 1)) {
					menuIndex2 = (menuIndex2 == 0 ? 1 : 0);
				} else if ((gameState == 0) && (sceneStep == 16)) {
					menuRow++;
					if (menuRow > 2) {
						menuRow = 2;
					}
				}
				break;
			case -1:
				if ((inMenu) && (menuMode == 0)) {
					menuIndex2--;
					if (menuIndex2 < 0) {
						menuIndex2 = 2;
					}
				} else if ((inMenu) && (menuMode == 1)) {
					menuIndex2 = (menuIndex2 == 0 ? 1 : 0);
				} else if ((gameState == 0) && (sceneStep == 16)) {
					menuRow--;
					if (menuRow < 0) {
						menuRow = 0;
					}
				}
				break;
		}
	}

	public final void onKeyReleased(int keyState) {
		// The camera target is taken before this frame's movement, so the camera trails the pivot
		// by one frame.
		cameraX = door.getX();
		cameraZ = door.getZ();
		if (gameState == 1) {
			RaceScene race0 = this;
			// Accelerating is allowed only while energy is above 30. At the 30 cap, speed rises
			// by 1 per key event without contact and falls by 0.5 with it.
			if ((((keyState & 0x1) != 0) || ((keyState & 0x40) != 0)) && (race0.energy > 30) && (race0.gameState != 0)) {
				if ((race0.speed2 < 30.0F) && (!race0.hitDoor)) {
					race0.speed2 += 1.0F;
				} else if ((race0.speed2 < 30.0F) && (race0.hitDoor)) {
					race0.speed2 -= 0.5F;
				} else if ((race0.energy < 30) && (race0.speed2 > 15.0F)) {
					race0.speed2 -= 0.5F;
				}
				// The shared player speed is the truncated float, so 17.5 is published as 17.
				playerSpeed = ((int) race0.speed2);
			} else if ((((keyState & 0x2) != 0) || ((keyState & 0x1000) != 0)) && (race0.gameState != 0)) {
				if (race0.speed2 > 15.0F) {
					race0.speed2 -= 0.5F;
				} else {
					race0.speed2 = 15.0F;
				}
				playerSpeed = ((int) race0.speed2);
			}
			// Steering turns the player and the door by the same amount, so the camera stays
			// behind the car. The angle is frameTime divided by the collider's divisor for that
			// direction.
			if (((keyState & 0x4) != 0) || ((keyState & 0x100) != 0)) {
				if (race0.gameState != 0) {
					race0.cars[0].turnLeft(frameTime / race0.collider.leftTurnDivisor);
					race0.door.turnLeft(frameTime / race0.collider.leftTurnDivisor);
					race0.offsetX = (race0.cameraDistance * race0.door.getMatrixValue(2));
					race0.offsetZ = (race0.cameraDistance * race0.door.getMatrixValue(10));
				}
			} else if (((keyState & 0x8) != 0) || ((keyState & 0x400) != 0)) {
				if (race0.gameState != 0) {
					race0.cars[0].turnRight(frameTime / race0.collider.rightTurnDivisor);
					race0.door.turnRight(frameTime / race0.collider.rightTurnDivisor);
					race0.offsetX = (race0.cameraDistance * race0.door.getMatrixValue(2));
					race0.offsetZ = (race0.cameraDistance * race0.door.getMatrixValue(10));
				}
			}
			// Camera height moves in steps of 0.3 and stays within about 3 to 30.3.
			if (((keyState & 0x4000) != 0) && (race0.heightOffset > 3.0F)) {
				race0.heightOffset -= 0.3F;
			}
			if (((keyState & 0x8000) != 0) && (race0.heightOffset <= 30.0F)) {
				race0.heightOffset += 0.3F;
			}
			// These bits turn only the door by 4 degrees, so the camera swings around the player
			// without steering it.
			if ((keyState & 0x800) != 0) {
				race0.door.turnRight(4.0F);
				race0.offsetX = (race0.cameraDistance * race0.door.getMatrixValue(2));
				race0.offsetZ = (race0.cameraDistance * race0.door.getMatrixValue(10));
			} else if ((keyState & 0x2000) != 0) {
				race0.door.turnLeft(4.0F);
				race0.offsetX = (race0.cameraDistance * race0.door.getMatrixValue(2));
				race0.offsetZ = (race0.cameraDistance * race0.door.getMatrixValue(10));
			}
			// The distance can rise while it is 30 or less and fall while it is 10 or more, giving
			// a range of 9 to 31.
			if (((keyState & 0x80) != 0) && (race0.cameraDistance <= 30)) {
				race0.cameraDistance += 1;
				race0.offsetX = (race0.cameraDistance * race0.door.getMatrixValue(2));
				race0.offsetZ = (race0.cameraDistance * race0.door.getMatrixValue(10));
			} else if (((keyState & 0x20) != 0) && (race0.cameraDistance >= 10)) {
				race0.cameraDistance -= 1;
				race0.offsetX = (race0.cameraDistance * race0.door.getMatrixValue(2));
				race0.offsetZ = (race0.cameraDistance * race0.door.getMatrixValue(10));
			}
			int loopEnd = nitroActive ? 4550 : 3800;
			// While a boost runs, the animation time is held at 3800 or above and the boost ends
			// once it passes 4500. Otherwise the normal loop plays frames 3001 to 3800.
			if (nitroActive) {
				cars[0].animTime += frameTime;
				if (cars[0].animTime <= 3800) {
					cars[0].animTime = 3800;
				} else if (cars[0].animTime > 4500) {
					nitroActive = false;
				}
			} else {
				cars[0].animate(3001, loopEnd);
			}
			// The door sits 5 units behind the player, along the direction given by its matrix
			// entries 2 and 10, at ground level.
			door.setPosition(cars[0].getX() - 5.0F * cars[0].getMatrixValue(2), 0.0F,
					cars[0].getZ() - 5.0F * cars[0].getMatrixValue(10));
			// Updating the indicators advances doorCopy and the three rivals along their paths for
			// this frame.
			doorIndicator.update();
			indicatorA.update();
			indicatorB.update();
			indicatorC.update();
			camera.setPosition((cameraX + offsetX), cars[0].getY() + heightOffset, (cameraZ + offsetZ));
			camera.lookAt(cameraX, 0.0F, cameraZ);
			elapsedMillis += frameTime;
			raceSeconds = (elapsedMillis / 1000);
			// Distance this frame is speed times seconds, so speed 20 over a 50 ms frame moves the
			// player 1 unit.
			float moveStep = speed2 * (frameTime / 1000.0F);
			cars[0].moveForward(moveStep);
			elapsedAccum += frameTime;
			// Step length is measured only in the XZ plane from the stored previous position.
			float pX = cars[0].getX(),
					pZ = cars[0].getZ(),
					stepDist = (float) Math.sqrt((pX - lastX) * (pX - lastX) + (pZ - lastZ) * (pZ - lastZ));
			lastX = pX;
			lastZ = pZ;
			travelSinceCheck += stepDist;
			segmentDist += stepDist;
			// elapsedAccum gets frameTime added twice per frame, here and a few lines above. The
			// average speed derived from it is therefore half the raw rate.
			elapsedAccum += frameTime;
			// The else-if chain re-rolls one rival per frame, the first not yet finished. A gets
			// 27 to 32, B 28 to 32 and C 27 to 30.
			if ((progressPercent < 98) && (segmentDist > checkpointLength)) {
				if (!indicatorA.finished) {
					indicatorA.targetSpeed = (27 + random2.nextInt(6));
				} else if (!indicatorB.finished) {
					indicatorB.targetSpeed = (28 + random2.nextInt(5));
				} else if (!indicatorC.finished) {
					indicatorC.targetSpeed = (27 + random2.nextInt(4));
				}
			}
			if ((travelSinceCheck >= 5.0F) && (progressPercent <= 100)) {
				// Units per millisecond times 1000, truncated to an integer and capped at 30. For
				// example, 5 units over an accumulated 400 gives 12.
				avgSpeed = ((float) (travelSinceCheck / elapsedAccum));
				avgSpeed = ((int) (avgSpeed * 1000.0F));
				if (avgSpeed > 30.0F) {
					avgSpeed = 30.0F;
				}
				elapsedAccum = 0.0D;
				travelSinceCheck = 0.0F;
				// e^exponent summed as a power series
				float expSum = 1.0F;
				// The exponent runs from 3.2 at avgSpeed 0 to 3.395 at 30. Each sample therefore
				// adds about floor(24.5) = 24 up to floor(29.8) = 29. The series stops once a term
				// is 0.01 or less.
				float exponent = (float) (3.2F + avgSpeed * 0.0065D);
				float seriesTerm = exponent;
				float n = 1.0F;
				while (Math.abs(seriesTerm) > 0.01F) {
					expSum += seriesTerm;
					n += 1.0F;
					seriesTerm *= exponent / n;
				}
				distanceAlongTrack += (int) Math.floor(expSum);
				// With lapLength 100 on track 0, about four samples make one wrap and cost one
				// energy point.
				if (distanceAlongTrack >= lapLength) {
					energy -= 1;
					distanceAlongTrack = ((int) (distanceAlongTrack - lapLength));
				}
			}
			// A smaller distance to doorCopy counts as ahead, and ties count as behind. Beating
			// all three gives image 1 and beating exactly two gives image 2. Beating one gives
			// image 3, and none gives image 4.
			float playerDist = distance(doorCopy, cars[0]),
					rivalDistA = distance(doorCopy, cars[1]),
					rivalDistB = distance(doorCopy, cars[2]);
			float rivalDistC = distance(doorCopy, cars[3]);
			if ((playerDist < rivalDistA) && (playerDist < rivalDistB) && (playerDist < rivalDistC)) {
				rankImage = posImage1;
			} else if (((playerDist < rivalDistA) && (playerDist < rivalDistB)) || ((playerDist < rivalDistB) && (playerDist < rivalDistC)) || ((playerDist < rivalDistA) && (playerDist < rivalDistC))) {
				rankImage = posImage2;
			} else if ((playerDist < rivalDistA) || (playerDist < rivalDistB) || (playerDist < rivalDistC)) {
				rankImage = posImage3;
			} else {
				rankImage = posImage4;
			}
			// Once energy drops below 30, speed bleeds off at 0.002 per millisecond for as long
			// as it stays above 15. Otherwise a running boostTimer drains speed and the timer
			// together at 0.001 per millisecond.
			if ((energy >= 0.0F) && (energy < 30) && (speed2 > 15.0F)) {
				speed2 -= frameTime * 0.002F;
			} else if (boostTimer >= 0.0F) {
				speed2 -= frameTime * 0.001F;
				boostTimer -= frameTime * 0.001F;
			}
			// When energy falls to 1 or less before progress reaches 100, it is pinned to 0 and
			// speed is reset to the base value of 15.
			if ((energy <= 1.0F) && (progressPercent < 100)) {
				energy = 0;
				speed2 = 15.0F;
			}
			RaceScene race7_1 = this;
			// Track 3 uses the checker's alternate wall tests. Each rival is kept inside the
			// bounds, and only the player's wall contact is stored.
			if (trackIndex == 3) {
				race7_1.hitDoor = race7_1.collider.checkWallsAlt();
				race7_1.collider.constrainAlt(race7_1.cars[1]);
				race7_1.collider.constrainAlt(race7_1.cars[2]);
				race7_1.collider.constrainAlt(race7_1.cars[3]);
			} else {
				race7_1.hitDoor = race7_1.collider.checkWalls();
				race7_1.collider.constrain(race7_1.cars[1]);
				race7_1.collider.constrain(race7_1.cars[2]);
				race7_1.collider.constrain(race7_1.cars[3]);
			}
			// The player's contacts with each rival are kept. Rival-against-rival pairs are
			// resolved too, but their results are not used.
			race7_1.hitA = race7_1.collider.collide(race7_1.cars[0], race7_1.cars[1]);
			race7_1.hitB = race7_1.collider.collide(race7_1.cars[0], race7_1.cars[2]);
			race7_1.hitC = race7_1.collider.collide(race7_1.cars[0], race7_1.cars[3]);
			race7_1.collider.collide(race7_1.cars[1], race7_1.cars[2]);
			race7_1.collider.collide(race7_1.cars[1], race7_1.cars[3]);
			race7_1.collider.collide(race7_1.cars[2], race7_1.cars[3]);
			// Any contact costs 0.4 speed, never going below 15, and vibrates when that is
			// enabled.
			if ((race7_1.hitDoor) || (race7_1.hitA) || (race7_1.hitB) || (race7_1.hitC)) {
				race7_1.speed2 -= 0.4F;
				if (race7_1.speed2 <= 15.0F) {
					race7_1.speed2 = 15.0F;
				}
				if (Derby.vibrateEnabled) {
					Derby.vibrate();
				}
			}
			race7_1.offsetX = (race7_1.cameraDistance * race7_1.door.getMatrixValue(2));
			race7_1.offsetZ = (race7_1.cameraDistance * race7_1.door.getMatrixValue(10));
			RaceScene race8 = this;
			// The finish is tested only from 95 percent progress. Track 1 is run toward lower z,
			// so crossing means going below startZ + 1; elsewhere it means going above.
			if (progressPercent >= 95) {
				boolean passed = false;
				if (trackIndex == 1) {
					if ((race8.cameraZ < race8.startZ + 1.0F) && (!race8.finished)) {
						passed = true;
					}
				} else if ((race8.cameraZ > race8.startZ + 1.0F) && (!race8.finished)) {
					passed = true;
				}
				if (passed) {
					race8.finished = true;
					// The player is always recorded as value 4 in finishOrder at the next free
					// slot, along with the whole-second race time.
					finishOrder[finishedCount] = 4;
					raceTimes[finishedCount] = raceSeconds;
					// finishedCount counts finishers. A value of 1 means the player finished first,
					// which starts the orbiting victory camera in state 4. Later finishes go
					// straight to the coast-down state 2.
					finishedCount += 1;
					MusicPlayer.stopTrack();
					if (finishedCount == 1) {
						race8.gameState = 4;
						race8.cameraDistance = 20;
						// For the orbit, the door is reset and turned 180 degrees except on track
						// 1, then placed behind the player. The camera starts 20 units out and 10
						// above.
						race8.door.resetTransform();
						if (trackIndex != 1) {
							race8.door.rotate(180.0F, 0.0F, 1.0F, 0.0F);
						}
						race8.door.setPosition(race8.cars[0].getX() - 5.0F * race8.cars[0].getMatrixValue(2), 0.0F,
								race8.cars[0].getZ() - 5.0F * race8.cars[0].getMatrixValue(10));
						race8.offsetX = (race8.cameraDistance * race8.door.getMatrixValue(2));
						race8.offsetZ = (race8.cameraDistance * race8.door.getMatrixValue(10));
						camera.setPosition((race8.cameraX + race8.offsetX), race8.cars[0].getY() + 10.0F,
								(race8.cameraZ + race8.offsetZ));
						camera.lookAt(race8.cameraX, 0.0F, race8.cameraZ);
					} else {
						race8.gameState = 2;
						camera.setPosition((race8.cameraX + race8.offsetX), race8.cars[0].getY() + 10.0F,
								(race8.cameraZ + race8.offsetZ));
						camera.lookAt(race8.cameraX, 0.0F, race8.cameraZ);
					}
				}
			}
			// Segments are tracked by the distance from the camera target to the current waypoint
			// pair. On track 0, moving more than 110 from (325, 275) advances to (326, 375) with
			// distanceBase 110 and segmentIndex 2.
			if (segmentIndex < segmentLengths.length) {
				RaceScene race9 = this;
				try {
					race9.waypointDist = ((float) Math
							.sqrt((race9.cameraX - race9.waypoints[waypointIndex])
									* (race9.cameraX - race9.waypoints[waypointIndex])
									+ (race9.cameraZ - race9.waypoints[(waypointIndex + 1)])
											* (race9.cameraZ - race9.waypoints[waypointIndex + 1])));
					race9.totalDistance = (race9.distanceBase + race9.waypointDist);
					if ((race9.waypointDist > race9.segmentLengths[race9.segmentIndex])
							&& (race9.segmentIndex < race9.segmentLengths.length)) {
						waypointIndex += 2;
						race9.distanceBase += race9.segmentLengths[race9.segmentIndex];
						race9.totalDistance = race9.distanceBase;
						race9.segmentIndex += 1;
					}
					race9.progressPercent = ((int) (race9.totalDistance / race9.checkpointLength));
				} catch (Exception exc) {}
			}
		} else if (gameState == 0) {
			RaceScene race = this;
			switch (sceneStep) {
				// Intro step 1 walks all four cars forward at frameTime / 100 with the door 8
				// above the player and a side camera 20 units along x. stepTimer grows 0.07 per
				// millisecond, so 200 takes about 2.9 seconds.
				case 1:
					if (race.stepTimer <= 200.0F) {
						float moveStep = frameTime / 100.0F;
						for (int i = 0; i < 4; i++) {
							race.cars[i].moveForward(moveStep);
							race.cars[i].animate(0, 1350);
						}
						race.door.setPosition(race.cars[0].getX(), race.cars[0].getY() + 8.0F, race.cars[0].getZ());
						camera.setPosition(race.cameraX + 20.0F, 7.0F, race.cameraZ);
						camera.lookAt(race.cameraX, -5.0F, race.cameraZ);
						race.stepTimer += frameTime * 0.07F;
					} else {
						race.timerTicks += frameTime;
						// Each intro step waits at least 100 ms of timerTicks before switching.
						// This step turns the door -45 degrees to start the orbit.
						if (race.timerTicks >= 100) {
							race.stepTimer = -45.0F;
							race.sceneStep = 2;
							race.timerTicks = 0;
							race.heightOffset = 0.0F;
							race.door.rotate(-45.0F, 0.0F, 1.0F, 0.0F);
						}
					}
					break;
				// Step 2 turns the door frameTime * 0.07 degrees while stepTimer goes from -45 to
				// 135. That is a 180 degree camera sweep around the player lasting about 2.6
				// seconds.
				case 2:
					if (race.stepTimer <= 135.0F) {
						float moveStep = frameTime / 100.0F;
						RaceScene raceTmp = this;
						for (int i = 0; i < 4; i++) {
							raceTmp.cars[i].moveForward(moveStep);
							raceTmp.cars[i].animate(0, 1350);
						}
						raceTmp.door.setPosition(raceTmp.cars[0].getX(), raceTmp.cars[0].getY() + 8.0F,
								raceTmp.cars[0].getZ());
						raceTmp.door.rotate(frameTime * 0.07F, 0.0F, 1.0F, 0.0F);
						camera.setPosition(
								raceTmp.cameraX + raceTmp.cameraDistance * raceTmp.door.getMatrixValue(2),
								7.0F + raceTmp.heightOffset,
								raceTmp.cameraZ + raceTmp.cameraDistance * raceTmp.door.getMatrixValue(10));
						camera.lookAt(raceTmp.cameraX, 0.0F, raceTmp.cameraZ);
						raceTmp.stepTimer += frameTime * 0.07F;
						raceTmp.heightOffset += frameTime * 0.001F;
					} else {
						race.timerTicks += frameTime;
						if (race.timerTicks >= 100) {
							race.stepTimer = 0.0F;
							race.sceneStep = 3;
							// Before the low pass the cars are regrouped 10 units apart at x = 60.
							race.cars[1].setPosition((float) (120 / 2), 0.0F, -10.0F);
							race.cars[0].setPosition((float) (120 / 2), 0.0F, -20.0F);
							race.cars[2].setPosition((float) (120 / 2), 0.0F, -30.0F);
							race.cars[3].setPosition((float) (120 / 2), 0.0F, -40.0F);
							race.timerTicks = 0;
						}
					}
					break;
				// Step 3 flies the camera low along z, from 80 behind the target to 20 past it,
				// rising to height 10. At 0.03 per millisecond this takes about 3.3 seconds.
				case 3:
					if (race.stepTimer <= 100.0F) {
						float moveStep = frameTime / 120.0F;
						RaceScene raceTmp = this;
						for (int i = 0; i < 4; i++) {
							raceTmp.cars[i].moveForward(moveStep);
							raceTmp.cars[i].animate(0, 1350);
						}
						raceTmp.door.setPosition(raceTmp.cars[0].getX(), raceTmp.cars[0].getY() + 8.0F,
								raceTmp.cars[0].getZ());
						camera.setPosition(
								raceTmp.cameraX - 7.0F,
								0.1F * raceTmp.stepTimer,
								raceTmp.cameraZ - 80.0F + raceTmp.stepTimer);
						camera.lookAt(raceTmp.cameraX, 1.0F, raceTmp.cameraZ);
						raceTmp.stepTimer += frameTime * 0.03F;
					} else {
						race.timerTicks += frameTime;
						if (race.timerTicks >= 100) {
							race.stepTimer = 0.0F;
							race.sceneStep = 4;
							race.timerTicks = 0;
						}
					}
					break;
				case 4:
					// The cars get different animation start times so their idle loops are not in
					// step.
					race.resetRace();
					race.cars[0].animTime = 1351;
					race.cars[1].animTime = 1451;
					race.cars[2].animTime = 1301;
					race.cars[3].animTime = 1371;
					race.sceneStep = 5;
					race.cameraDistance = 8;
					race.stepAngle = 50.0F;
					break;
				// Step 5 pulls the camera back from the player; track 1 mirrors the z offset. The
				// step ends once the distance passes 30, which is clamped.
				case 5: {
					RaceScene raceTmp = this;
					for (int i = 0; i < 4; i++) {
						raceTmp.cars[i].animate(1351, 3000);
					}
					raceTmp.offsetX = (raceTmp.cameraDistance * raceTmp.door.getMatrixValue(2));
					raceTmp.offsetZ = (raceTmp.cameraDistance * raceTmp.door.getMatrixValue(10));
					if (trackIndex == 1) {
						raceTmp.offsetZ = -raceTmp.offsetZ;
					}
					camera.setPosition((raceTmp.cameraX + raceTmp.offsetX),
							raceTmp.cars[0].getY() + raceTmp.heightOffset,
							(raceTmp.cameraZ + raceTmp.offsetZ));
					raceTmp.cameraDistance = ((int) (raceTmp.cameraDistance + frameTime * 0.03F));
					if (raceTmp.cameraDistance > 30) {
						raceTmp.sceneStep = 6;
						raceTmp.cameraDistance = 30;
						raceTmp.stepAngle = 50.0F;
					}
					camera.lookAt(raceTmp.cameraX, 0.0F, raceTmp.cameraZ);
					break;
				}
				case 6: {
					RaceScene raceTmp = this;
					// stepAngle is in radians here. It grows from 50 to 53.3, about 3.3 radians or
					// 189 degrees, at 0.003 per millisecond, which takes about 1.1 seconds.
					raceTmp.stepAngle += frameTime * 0.003F;
					if (trackIndex == 1) {
						camera.setPosition(
								raceTmp.cameraX
										- raceTmp.cameraDistance * (float) Math.sin(raceTmp.stepAngle),
								10.0F,
								raceTmp.cameraZ
										- raceTmp.cameraDistance * (float) Math.cos(raceTmp.stepAngle));
					} else {
						camera.setPosition(
								raceTmp.cameraX
										+ raceTmp.cameraDistance * (float) Math.sin(raceTmp.stepAngle),
								10.0F,
								raceTmp.cameraZ
										+ raceTmp.cameraDistance * (float) Math.cos(raceTmp.stepAngle));
					}
					camera.lookAt(raceTmp.cameraX, 0.0F, raceTmp.cameraZ);
					if (raceTmp.stepAngle > 53.3F) {
						raceTmp.stepAngle = 0.0F;
						raceTmp.sceneStep = 8;
						raceTmp.viewNode.animTime = 0;
						raceTmp.rankImage = raceTmp.countdown1Image;
					}
					break;
				}
				case 8:
					// stepAngle now counts milliseconds. Below 500 the "3" image shows, below 1000
					// the "2", and up to 2100 the "1", after which the camera moves in.
					if (race.stepAngle < 2100.0F) {
						race.stepAngle += frameTime;
						RaceScene raceTmp = this;
						for (int i = 0; i < 4; i++) {
							raceTmp.cars[i].animate(1351, 3000);
						}
						if (raceTmp.stepAngle < 1000.0F) {
							if (raceTmp.stepAngle < 500.0F) {
								raceTmp.rankImage = raceTmp.countdown3Image;
								break;
							}
							raceTmp.rankImage = raceTmp.countdown2Image;
							break;
						} else {
							raceTmp.rankImage = raceTmp.countdown1Image;
						}
					} else {
						race.sceneStep = 9;
						// Away from track 1, the door is turned around so the camera ends up
						// behind the player for the race.
						if (trackIndex != 1) {
							race.door.rotate(180.0F, 0.0F, 1.0F, 0.0F);
						}
					}
					break;
				case 9: {
					RaceScene raceTmp = this;
					// Step 9 closes the camera in until the distance is 16 or less, easing with
					// moveTo.
					if (raceTmp.cameraDistance > 16) {
						raceTmp.cameraDistance = ((int) (raceTmp.cameraDistance - frameTime * 0.03F));
						raceTmp.offsetX = (raceTmp.cameraDistance * raceTmp.door.getMatrixValue(2));
						raceTmp.offsetZ = (raceTmp.cameraDistance * raceTmp.door.getMatrixValue(10));
						camera.moveTo(
								raceTmp.cameraX + raceTmp.offsetX,
								10.0F,
								raceTmp.cameraZ + raceTmp.offsetZ);
						camera.lookAt(raceTmp.cameraX, 0.0F, raceTmp.cameraZ);
						break;
					} else {
						raceTmp.sceneStep = 10;
					}
					break;
				}
				case 10: {
					RaceScene raceTmp = this;
					// introTicks advances at a quarter of frameTime. About 180 milliseconds
					// reaching 45 hands control to the player and starts the music.
					if (raceTmp.introTicks < 45) {
						raceTmp.introTicks = ((int) (raceTmp.introTicks + frameTime * 0.25F));
					} else {
						raceTmp.sceneStep = 11;
						raceTmp.stepAngle = 50.0F;
						raceTmp.gameState = 1;
						raceTmp.screenMode = 1;
						raceTmp.offsetX = (raceTmp.cameraDistance * raceTmp.door.getMatrixValue(2));
						raceTmp.offsetZ = (raceTmp.cameraDistance * raceTmp.door.getMatrixValue(10));
						// The race animation loop starts at 3001, and the rivals are staggered
						// slightly so their strides differ.
						raceTmp.cars[0].animTime = 3001;
						raceTmp.cars[1].animTime = 3051;
						raceTmp.cars[2].animTime = 3101;
						raceTmp.cars[3].animTime = 3075;
						raceTmp.cars[0].setPartsVisible(3, raceTmp.cars[0].numVertices.length - 1, true);
						if (Derby.soundEnabled) {
							GameConstants.music.play(2, -1);
						}
					}
					break;
				}
				case 7:
				case 15:
				case 16:
					// Stage steps only advance the stage scene; all input for them is handled in
					// onKey.
					stageScene.update();
					break;
			}
		} else if (gameState == 4) {
			// The victory orbit turns the door 3 degrees per step. flagTimer reaching 235 takes 79
			// steps, after which the next render captures the frame.
			door.rotate(3.0F, 0.0F, 1.0F, 0.0F);
			offsetX = (cameraDistance * door.getMatrixValue(2));
			offsetZ = (cameraDistance * door.getMatrixValue(10));
			camera.setPosition((cameraX + offsetX), cars[0].getY() + 10.0F,
					(cameraZ + offsetZ));
			camera.lookAt(cameraX, 0.0F, cameraZ);
			if ((flagTimer += 3.0F) >= 235.0F) {
				gameState = 5;
				snapshotPending = true;
			}
		} else if (gameState == 5) {
			// State 5 lasts one step: the camera is placed once so the captured frame is stable,
			// then the overlay state 6 begins.
			offsetX = (cameraDistance * door.getMatrixValue(2));
			offsetZ = (cameraDistance * door.getMatrixValue(10));
			camera.setPosition((cameraX + offsetX), cars[0].getY() + 10.0F,
					(cameraZ + offsetZ));
			camera.lookAt(cameraX, 0.0F, cameraZ);
			gameState = 6;
		} else if (gameState == 2) {
			// After the finish the player coasts, losing 0.3 speed per step until it stops. The
			// camera keeps orbiting only when the first finisher was the player.
			if (speed2 <= 0.0F) {
				speed2 = 0.0F;
				cars[0].animate(1351, 3000);
			} else {
				speed2 -= 0.3F;
				cars[0].animate(3001, 3800);
				if (finishOrder[0] == 4) {
					door.rotate(3.0F, 0.0F, 1.0F, 0.0F);
					offsetX = (cameraDistance * door.getMatrixValue(2));
					offsetZ = (cameraDistance * door.getMatrixValue(10));
					camera.setPosition((cameraX + offsetX), cars[0].getY() + 10.0F,
							(cameraZ + offsetZ));
					camera.lookAt(cameraX, 0.0F, cameraZ);
					if (flagTimer < 360.0F) {
						flagTimer += 2.0F;
					}
				} else {
					camera.lookAt(cameraX, 0.0F, cameraZ);
				}
			}
			// The race ends when four finishes are counted, or when the player and all three
			// rivals are flagged finished.
			if ((finishedCount >= 4) || ((finished) && (indicatorA.finished) && (indicatorB.finished)
					&& (indicatorC.finished))) {
				RaceScene raceTmp = this;
				raceTmp.rankings = new int[4];
				int savedRank = 0,
						savedIndex = 0;
				for (int i = 0; i < 4; i++) {
					// The base ranking for each lane maps finishOrder value v to text id
					// (v-1)*5+30. The lane holding value 4 then swaps its id with the lane showing
					// the player-specific id, jockeyImage*5+30.
					raceTmp.rankings[i] = ((finishOrder[i] - 1) * 5 + 30);
				}
				// Example: finishOrder {4, 1, 2, 3} with jockeyImage 2 gives base ids 45, 30, 35,
				// 40. Lane 0 takes 40, and lane 3, which held 40, takes the saved 45.
				for (int i = 0; i < 4; i++) {
					if (finishOrder[i] == 4) {
						savedRank = raceTmp.rankings[i];
						savedIndex = i;
						raceTmp.rankings[i] = (jockeyImage * 5 + 30);
					}
				}
				for (int i = 0; i < 4; i++) {
					if ((i != savedIndex) && (raceTmp.rankings[i] == jockeyImage * 5 + 30)) {
						raceTmp.rankings[i] = savedRank;
					}
				}
				// The finish line is moved to a fixed spot and its part 4 is hidden for the stage
				// screens.
				finishLine.setPosition(420.0F, -2.0F, 275.0F);
				finishLine.setPartsVisible(4, 0, false);
				// finishOrder[0] equal to 4 means the player is lane 0 and finished. Only then is
				// the result card with the date shown in state 7. Every other outcome goes
				// straight to state 3.
				if (finishOrder[0] == 4) {
					gameState = 7;
					screenMode = 4;
					clock = Calendar.getInstance();
				} else {
					gameState = 3;
				}
			}
			// Movement, path following and the clock keep running while coasting so the rivals can
			// still finish.
			float moveStep = speed2 * (frameTime / 1000.0F);
			cars[0].moveForward(moveStep);
			door.setPosition(cars[0].getX(), 0.0F, cars[0].getZ());
			doorIndicator.update();
			indicatorA.update();
			indicatorB.update();
			indicatorC.update();
			elapsedMillis += frameTime;
			raceSeconds = (elapsedMillis / 1000);
		} else if (gameState == 3) {
			// Switching to the stage scene happens once: it sets step 7, screenMode 2 and music
			// track 3. The first finisher's images are applied to the stage model.
			stageScene.transform = 1;
			stageScene.refresh();
			sceneStep = 7;
			gameState = 0;
			screenMode = 2;
			GameConstants.music.play(3, -1);
			if (finishOrder[0] != 4) {
				ModelLoader.setTexture(stageScene.model.getPart(1, 1), 0, rivalImages[finishOrder[0]]);
				ModelLoader.setTexture(stageScene.model.getPart(1, 1), 1, rivalImages[finishOrder[0]]);
				ModelLoader.setTexture(stageScene.model.getPart(1, 1), 2, rivalImages[finishOrder[0]]);
				ModelLoader.setTexture(stageScene.model.getPart(1, 1), 3, rivalImages[finishOrder[0]]);
			} else {
				ModelLoader.setTexture(stageScene.model.getPart(1, 1), 2, playerImage);
				ModelLoader.setTexture(stageScene.model.getPart(1, 1), 1, rowOneColor);
				ModelLoader.setTexture(stageScene.model.getPart(1, 1), 3, rowThreeColor);
				ModelLoader.setTexture(stageScene.model.getPart(1, 1), 0, jockeyImage);
				// The reward depends on the track: 800, 1500, 2000 or 3000 is added to the
				// profile's level value. The record is then saved and committed.
				switch (trackIndex) {
					case 0:
						GameSave.levels[profileIndex] += 800;
						break;
					case 1:
						GameSave.levels[profileIndex] += 1500;
						break;
					case 2:
						GameSave.levels[profileIndex] += 2000;
						break;
					case 3:
						GameSave.levels[profileIndex] += 3000;
				}
				Derby.loader.saveRecord(profileIndex);
				Derby.loader.commit();
			}
		}
	}

	public final void update() {
		try {
			// While capturing, the last back-buffer frame is shown on screen and the 3D view is
			// drawn into the back buffer instead.
			if (snapshotPending) {
				graphics.drawImage(backBuffer, 0, 0, 0);
				graphics3D.bindTarget(backGraphics);
			} else {
				graphics3D.bindTarget(graphics);
			}
			graphics3D.clear(background);
			if (screenMode == 0) {
				// The background is drawn with per-track renderRange values, except track 3, which
				// renders it whole.
				switch (super.trackIndex) {
					case 0:
						backgroundModel.renderRange(150, 150);
						break;
					case 1:
						backgroundModel.renderRange(150, 0);
						break;
					case 2:
						backgroundModel.renderRange(225, 0);
						break;
					case 3:
						backgroundModel.render();
						break;
				}
				ModelSet.scenery.render();
				for (int i = 0; i < 4; i++) {
					cars[i].draw();
				}
				finishLine.render();
				boolean trackFlag = (trackIndex == 1 ? false : true);
				// Mode 0 also draws the start gate and the view node, passing introTicks and
				// whether the track is not track 1.
				cameraNode.renderGate(viewNode.getX(), trackFlag, introTicks);
				ModelSet.track.renderDetails();
				viewNode.render();
			} else if (screenMode == 1) {
				switch (super.trackIndex) {
					case 0:
						backgroundModel.renderRange(150, 150);
						break;
					case 1:
						backgroundModel.renderRange(150, 0);
						break;
					case 2:
						backgroundModel.renderRange(225, 0);
						break;
					case 3:
						backgroundModel.render();
						break;
				}
				ModelSet.scenery.render();
				for (int i = 0; i < 4; i++) {
					cars[i].draw();
				}
				finishLine.render();
				ModelSet.track.renderDetails();
			} else if (screenMode == 2) {
				if ((sceneStep == 7) || (sceneStep == 15)) {
					stageScene.render();
				}
				ModelSet.scenery.render();
				finishLine.render();
			} else if ((screenMode == 3) && (sceneStep == 16)) {
				stageScene.render();
			}
			graphics3D.releaseTarget();
		} catch (Exception exc) {}
		// The snapshot is the middle half of the back buffer: on a 240 by 320 screen, the
		// rectangle at 60, 80 with size 120 by 160.
		if ((gameState == 5) && (snapshotImage == null)) {
			try {
				snapshotImage = Image.createImage(backBuffer, (screenWidth >> 2), (screenHeight >> 2),
						(screenWidth >> 1), (screenHeight >> 1), 0);
			} catch (Exception exc) {}
			snapshotPending = false;
		}
		if (gameState == 6) {
			graphics.setColor(0x0ff0000);
			boolean belowTarget;
			// Each anchor coordinate moves 2 pixels per frame toward a quarter of the screen. On a
			// 320 pixel tall screen the y move takes 40 frames before the race returns to coasting
			// at speed 15.
			belowTarget = (anchorX < (screenWidth >> 2) ? true : false);
			if (belowTarget) {
				anchorX += 2;
			}
			belowTarget = (anchorY < (screenHeight >> 2) ? true : false);
			if (belowTarget) {
				anchorY += 2;
			} else {
				gameState = 2;
				speed2 = 15.0F;
			}
			// One anchor image is drawn in all four corners; drawRegion transforms 2, 6 and 3
			// reflect it toward the other corners around the snapshot.
			graphics.drawImage(anchorImage, (anchorX - 15), (anchorY - 15), 0);
			graphics.drawRegion(anchorImage, 0, 0, anchorImage.getWidth(), anchorImage.getHeight(), 2,
					(screenWidth - anchorX - 15), (anchorY - 15), 0);
			graphics.drawRegion(anchorImage, 0, 0, anchorImage.getWidth(), anchorImage.getHeight(), 6, (anchorX - 15),
					(screenHeight - anchorY - 15), 0);
			graphics.drawRegion(anchorImage, 0, 0, anchorImage.getWidth(), anchorImage.getHeight(), 3,
					(screenWidth - anchorX - 15), (screenHeight - anchorY - 15), 0);
			graphics.drawImage(snapshotImage, (screenWidth >> 2), (screenHeight >> 2), 0);
			graphics.setColor(99, 38, 37);
			graphics.fillRect(((screenWidth >> 1) - (font.textWidth(163) >> 1) - 1), ((screenHeight >> 3) + 2),
					(font.textWidth(163) + 1), 15);
			font.drawText(163, ((screenWidth >> 1) - (font.textWidth(163) >> 1)), (screenHeight >> 3));
		} else if (gameState == 7) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			// Calendar fields DAY_OF_MONTH, MONTH and YEAR; MONTH counts from 0, hence the + 1.
			int day = clock.get(5);
			int month = clock.get(2) + 1;
			int year = clock.get(1);
			font.drawDate(day, month, year, (screenWidth - 5), (screenHeight >> 3));
			font.drawText(150, ((screenWidth >> 1) - (font.textWidth(150) >> 1)), (screenHeight >> 5));
			font.drawText(rankings[0], (screenWidth >> 5), (screenHeight - (screenHeight >> 3)));
			font.drawText(151, ((screenWidth >> 4) + font.textWidth((finishOrder[0] - 1) * 5 + 30)),
					(screenHeight - (screenHeight >> 3)));
			font.drawText(17, (screenWidth - font.textWidth(17)), (screenHeight - 13));
			graphics.drawImage(snapshotImage, (screenWidth >> 2), (screenHeight >> 2), 0);
		}
	}

	public final void draw() {
		int i;
		// While a menu is open, only the list and its corner buttons are drawn, and the HUD is
		// skipped.
		if (inMenu) {
			switch (menuMode) {
				case 0:
				case 2:
					drawMenuList();
					graphics.setColor(41, 15, 14);
					graphics.fillRoundRect(-2, (screenHeight - 14), (font.textWidth(19) + 2), 12, 12, 10);
					graphics.setColor(255, 230, 117);
					graphics.drawRoundRect(-2, (screenHeight - 14), (font.textWidth(19) + 3), 12, 12, 10);
					font.drawText(19, 0, (screenHeight - 17));
					graphics.setColor(41, 15, 14);
					graphics.fillRoundRect((screenWidth - font.textWidth(17) - 5), (screenHeight - 14),
							(font.textWidth(17) + 10), 12, 12, 10);
					graphics.setColor(255, 230, 117);
					graphics.drawRoundRect((screenWidth - font.textWidth(17) - 6), (screenHeight - 14),
							(font.textWidth(17) + 10), 12, 12, 10);
					font.drawText(17, (screenWidth - font.textWidth(17)), (screenHeight - 17));
					break;
				case 1:
					drawMenuList();
					graphics.setColor(41, 15, 14);
					graphics.fillRoundRect(-2, (screenHeight - 14), (font.textWidth(9) + 2), 12, 12, 10);
					graphics.setColor(255, 230, 117);
					graphics.drawRoundRect(-2, (screenHeight - 14), (font.textWidth(9) + 3), 12, 12, 10);
					font.drawText(9, 0, (screenHeight - 17));
					graphics.setColor(41, 15, 14);
					graphics.fillRoundRect((screenWidth - font.textWidth(10) - 3), (screenHeight - 14),
							(font.textWidth(10) + 10), 12, 12, 10);
					graphics.setColor(255, 230, 117);
					graphics.drawRoundRect((screenWidth - font.textWidth(10) - 4), (screenHeight - 14),
							(font.textWidth(10) + 10), 12, 12, 10);
					font.drawText(10, (screenWidth - 24), (screenHeight - 17));
					graphics.setColor(41, 15, 14);
					graphics.fillRoundRect(((screenWidth >> 1) - (font.textWidth(19) >> 1) - 2), (screenHeight - 14),
							(font.textWidth(19) + 3), 12, 12, 10);
					graphics.setColor(255, 230, 117);
					graphics.drawRoundRect(((screenWidth >> 1) - (font.textWidth(19) >> 1) - 3), (screenHeight - 14),
							(font.textWidth(19) + 4), 12, 12, 10);
					font.drawText(19, ((screenWidth >> 1) - (font.textWidth(19) >> 1)), (screenHeight - 17));
			}
			return;
		}
		// The race HUD shows position, timer, progress and energy bars, whip and speed gauges, a
		// minimap and a label bar.
		if (gameState == 1) {
			graphics.drawImage(posStripImage,
					(screenWidth - (timeImage.getWidth() + posStripImage.getWidth())),
					0,
					0);
			graphics.drawImage(rankImage, (screenWidth - (timeImage.getWidth()
					+ posStripImage.getWidth() - (screenWidth >> 5))), 5, 0);
			graphics.drawImage(topBarImage, 0, (screenHeight - 40), 0);
			graphics.drawImage(backStripImage, 0, (screenHeight - backStripImage.getHeight()), 0);
			graphics.drawImage(energyImage, 0, (screenHeight - energyImage.getHeight()), 0);
			graphics.drawImage(emptyRectImage, (energyImage.getWidth()),
					(screenHeight + (screenHeight >> 6) - (energyImage.getHeight())), 0);
			graphics.drawImage(emptyRectImage, (energyImage.getWidth()),
					(screenHeight + (screenHeight >> 6) - (energyImage.getHeight() >> 1)), 0);
			// Bar widths use raw values as pixel widths: progress, energy, whipLevel and
			// speed+20.
			graphics.drawRegion(energyFillImage, 0, 0, progressPercent, 8, 0,
					(energyImage.getWidth()), (screenHeight + (screenHeight >> 6) - (energyImage.getHeight() >> 1)),
					0);
			graphics.drawRegion(energyFillImage, 0, 0, energy, 8, 0, (energyImage.getWidth()),
					(screenHeight + (screenHeight >> 6) - (energyImage.getHeight())), 0);
			graphics.drawImage(whipImage, (screenWidth - whipImage.getWidth()),
					(screenHeight - whipImage.getHeight()), 0);
			graphics.drawRegion(whipFillImage, 0, 0, whipLevel, 14, 0,
					(screenWidth - whipImage.getWidth()), (screenHeight - whipImage.getHeight()), 0);
			graphics.drawImage(speedImage, (screenWidth - speedImage.getWidth()),
					(screenHeight - whipImage.getHeight() - speedImage.getHeight()), 0);
			// The speed bar is 20 pixels wider than the speed value, so speed 15 fills 35 pixels.
			graphics.drawRegion(speedFillImage, 0, 0, (int) (speed2 + 20.0F), 22, 0,
					(screenWidth - speedImage.getWidth()),
					(screenHeight - whipImage.getHeight() - speedImage.getHeight()), 0);
			graphics.drawImage(mapImage, -22, -31, 0);
			graphics.setColor(0, 0, 0);
			// World coordinates map to the minimap as (x + 1100) / 25 - 24 and (z + 1550) / 25 -
			// 32. Position (325, 275) lands at pixel (33, 41). The player's dot is drawn last so
			// it stays on top.
			graphics.fillRect((int) ((cars[1].getX() + 1100.0F) / 25.0F) - 24,
					(int) ((cars[1].getZ() + 1550.0F) / 25.0F) - 32, 4, 4);
			graphics.setColor(255, 0, 0);
			graphics.fillRect((int) ((cars[2].getX() + 1100.0F) / 25.0F) - 24,
					(int) ((cars[2].getZ() + 1550.0F) / 25.0F) - 32, 4, 4);
			graphics.setColor(0, 0, 255);
			graphics.fillRect((int) ((cars[3].getX() + 1100.0F) / 25.0F) - 24,
					(int) ((cars[3].getZ() + 1550.0F) / 25.0F) - 32, 4, 4);
			graphics.setColor(255, 0, 0);
			graphics.fillRect((int) ((cars[0].getX() + 1100.0F) / 25.0F) - 24,
					(int) ((cars[0].getZ() + 1550.0F) / 25.0F) - 32, 4, 4);
			graphics.drawImage(timeImage, (screenWidth - timeImage.getWidth()), 0, 0);
			// Whole seconds are split into minutes and seconds, so 125 shows as 2 and 5.
			font.drawTime((raceSeconds / 60), (raceSeconds % 60), screenWidth - 8, 0);
			graphics.setColor(93, 53, 51);
			graphics.fillRect(-2, (screenHeight - backStripImage.getHeight() - topBarImage.getHeight() - 10),
					(screenWidth + 2), 13);
			graphics.setColor(255, 254, 187);
			graphics.drawRect(-2, (screenHeight - backStripImage.getHeight() - topBarImage.getHeight() - 10),
					(screenWidth + 2), 13);
			font.drawTextRight(153, font.textWidth(153),
					(screenHeight - backStripImage.getHeight() - topBarImage.getHeight() - 12));
			return;
		}
		if (gameState == 0) {
			switch (sceneStep) {
				// During intro steps 1 to 4 a corner button is shown, matching the key that skips
				// to step 4.
				case 1:
				case 2:
				case 3:
				case 4:
					graphics.setColor(41, 15, 14);
					graphics.fillRoundRect((screenWidth - font.textWidth(132) - 3), (screenHeight - 14),
							(font.textWidth(132) + 10), 12, 12, 10);
					graphics.setColor(255, 230, 117);
					graphics.drawRoundRect((screenWidth - font.textWidth(132) - 4), (screenHeight - 14),
							(font.textWidth(132) + 10), 12, 12, 10);
					font.drawText(132, (screenWidth - font.textWidth(132)), (screenHeight - 17));
					break;
				case 7:
					graphics.setColor(255, 230, 120);
					graphics.drawRect(2, (screenHeight - 102), (screenWidth - 4), 65);
					graphics.setColor(41, 15, 14);
					graphics.fillRoundRect(2, (screenHeight - 116), (font.textWidth(155) + 2), 12, 10, 10);
					graphics.setColor(255, 230, 117);
					graphics.drawRoundRect(2, (screenHeight - 116), (font.textWidth(155) + 2), 12, 10, 10);
					font.drawText(155, 4, (screenHeight - 119));
					font.drawText(124, ((screenWidth >> 1) - font.textWidth(60)), (screenHeight - 100));
					font.drawText(126, ((screenWidth >> 1) - font.textWidth(60)), (screenHeight - 80));
					font.drawText(60, ((screenWidth >> 1) - font.textWidth(60)), (screenHeight - 60));
					// Step 7 shows the first lane's name, the player's first recorded time and a
					// track-specific text id, trackIndex * 5 + 65.
					font.drawText(rankings[0], ((screenWidth >> 1) + (screenWidth >> 3)), (screenHeight - 100));
					font.drawTime((raceTimes[0] / 60), (raceTimes[0] % 60),
							((screenWidth >> 1) + (screenWidth >> 3) + 40), (screenHeight - 80));
					font.drawText((super.trackIndex * 5 + 65), ((screenWidth >> 1) + (screenWidth >> 3)),
							(screenHeight - 60));
					graphics.setColor(41, 15, 14);
					graphics.fillRoundRect((screenWidth - font.textWidth(17) - 3), (screenHeight - 14),
							(font.textWidth(17) + 10), 12, 12, 10);
					graphics.setColor(255, 230, 117);
					graphics.drawRoundRect((screenWidth - font.textWidth(17) - 4), (screenHeight - 14),
							(font.textWidth(17) + 10), 12, 12, 10);
					font.drawText(17, (screenWidth - font.textWidth(17)), (screenHeight - 17));
					break;
				case 15:
					graphics.setColor(41, 15, 14);
					graphics.fillRoundRect(2, (screenHeight - 128), (font.textWidth(156) + 2), 12, 12, 10);
					graphics.setColor(255, 230, 117);
					graphics.drawRoundRect(2, (screenHeight - 128), (font.textWidth(156) + 2), 12, 12, 10);
					font.drawText(156, 4, (screenHeight - 131));
					graphics.setColor(255, 230, 117);
					graphics.drawRect(2, (screenHeight - 113), (screenWidth - 4), 85);
					graphics.setColor(99, 38, 37);
					graphics.fillRect(4, (screenHeight - 111), (screenWidth - 6), 17);
					font.drawText(124, 4, (screenHeight - 113));
					font.drawText(125, (screenWidth >> 1), (screenHeight - 113));
					font.drawText(126, (screenWidth - 4 - font.textWidth(126)), (screenHeight - 113));
					graphics.setColor(41, 15, 14);
					graphics.fillRoundRect((screenWidth - font.textWidth(134) - 3), (screenHeight - 14),
							(font.textWidth(134) + 10), 12, 12, 10);
					graphics.setColor(255, 230, 117);
					graphics.drawRoundRect((screenWidth - font.textWidth(134) - 4), (screenHeight - 14),
							(font.textWidth(134) + 10), 12, 12, 10);
					font.drawText(134, (screenWidth - font.textWidth(134)), (screenHeight - 17));
					// The standings table draws four rows 17 pixels apart, each with the lane's
					// name, its place number and its time.
					for (i = 0; i < 4; i++) {
						font.drawText(rankings[i], 4, (screenHeight - (113 - ((i + 1) * 17))));
						font.drawNumber(i + 1, ((screenWidth >> 1) + (screenWidth >> 3)),
								(screenHeight - (113 - ((i + 1) * 17))));
						font.drawTime((raceTimes[i] / 60), (raceTimes[i] % 60), (screenWidth - (screenWidth >> 4)),
								(screenHeight - (113 - ((i + 1) * 17))));
					}
					break;
				case 8:
					if (rankImage != null) {
						graphics.drawImage(rankImage, ((screenWidth >> 1) - (rankImage.getWidth() >> 1)),
								((screenHeight >> 1) - (rankImage.getHeight() >> 1)), 0);
					}
					break;
				case 17:
					// Leaving the race releases this screen's resources and suggests garbage
					// collection before the next game screen is built and shown.
					TimerCache.counter = 0;
					hide();
					System.gc();
					GameView.startGame();
					GameView.activeGame.init();
					GameView.setScreen(1);
					break;
			}
		}
	}

	/**
	 * Restores the start grid. It is called before the race starts and on restart, and both
	 * callers then set sceneStep 5 over the 4 set here.
	 */
	private void resetRace() {
		doorIndicator.reset(0, 0);
		indicatorA.reset(0, 8);
		indicatorB.reset(9, 17);
		indicatorC.reset(18, 27);
		// The player starts facing 180 degrees on tracks other than 1, at startOffsetX and the
		// first path1 z. lastX and lastZ are synced so the first frame measures no step.
		cars[0].setPartsVisible(3, cars[0].numVertices.length - 1, false);
		cars[0].resetTransform();
		if (trackIndex != 1) {
			cars[0].rotate(180.0F, 0.0F, 1.0F, 0.0F);
		}
		cars[0].setPosition(startOffsetX, 0.0F, ModelLoader.path1[1]);
		door.resetTransform();
		door.setPosition(cars[0].getX(), 0.0F, cars[0].getZ());
		lastZ = cars[0].getZ();
		lastX = cars[0].getX();
		cameraDistance = 10;
		heightOffset = 9.0F;
		finishedCount = 0;
		offsetX = (cameraDistance * door.getMatrixValue(2));
		offsetZ = (cameraDistance * door.getMatrixValue(10));
		sceneStep = 4;
		finished = false;
		waypointDist = 0.0F;
		distanceBase = 0.0F;
		totalDistance = 0.0F;
		// Progress counters return to the first segment so the waypoint test starts from pair 0.
		waypointIndex = 0;
		segmentIndex = 1;
		energy = 100;
		progressPercent = 0;
		totalDistance = 0.0F;
		raceSeconds = 0;
		flagTimer = 0.0F;
		startZ = ModelLoader.path1[1];
		cameraNode.resetTransform();
		viewNode.resetTransform();
		finishLine.resetTransform();
		introTicks = 0;
		// The start nodes are placed near each track's first waypoint pair, and the finish line is
		// later moved to the same x and z.
		switch (super.trackIndex) {
			case 0:
				cameraNode.setPosition(325.0F, 5.0F, 275.0F);
				cameraNode.rotate(180.0F, 0.0F, 1.0F, 0.0F);
				viewNode.setPosition(325.0F, 5.0F, 275.0F);
				viewNode.rotate(180.0F, 0.0F, 1.0F, 0.0F);
				break;
			case 1:
				cameraNode.setPosition(-25.0F, 5.0F, 175.0F);
				viewNode.setPosition(-25.0F, 5.0F, 175.0F);
				finishLine.rotate(180.0F, 0.0F, 1.0F, 0.0F);
				break;
			case 2:
				cameraNode.setPosition(375.0F, 5.0F, -450.0F);
				cameraNode.rotate(180.0F, 0.0F, 1.0F, 0.0F);
				viewNode.setPosition(375.0F, 5.0F, -450.0F);
				viewNode.rotate(180.0F, 0.0F, 1.0F, 0.0F);
				break;
			case 3:
				cameraNode.setPosition(375.0F, 5.0F, 450.0F);
				cameraNode.rotate(180.0F, 0.0F, 1.0F, 0.0F);
				viewNode.setPosition(375.0F, 5.0F, 450.0F);
				viewNode.rotate(180.0F, 0.0F, 1.0F, 0.0F);
				break;
		}
		finishLine.setPartsVisible(4, 0, true);
		finishLine.setPosition(cameraNode.getX(), 0.0F, cameraNode.getZ());
	}

	/**
	 * Clears references to models and images and releases the model set so memory can be reclaimed
	 * before the next screen loads.
	 */
	public final void hide() {
		track = null;
		finishLine = null;
		snapshotImage = null;
		indicatorA = null;
		indicatorB = null;
		indicatorC = null;
		door = null;
		doorIndicator = null;
		doorCopy = null;
		cameraNode = null;
		cars[0] = null;
		cars[1] = null;
		cars[2] = null;
		cars[3] = null;
		models.release();
		models = null;
		backGraphics = null;
		backBuffer = null;
		timeImage = null;
		topBarImage = null;
		energyImage = null;
		speedImage = null;
		speedFillImage = null;
		whipImage = null;
		whipFillImage = null;
		energyFillImage = null;
		backStripImage = null;
		emptyRectImage = null;
		mapImage = null;
		posImage1 = null;
		posImage2 = null;
		posImage3 = null;
		posImage4 = null;
		posStripImage = null;
		MusicPlayer.stopTrack();
		MusicPlayer.currentTrack = 0;
	}

	/**
	 * Rows start at half height minus an eighth and a thirty-second, and are spaced a sixteenth
	 * apart. On a 320 pixel screen they start at 110 in steps of 20, and the highlighted row gets
	 * a filled box.
	 */
	private void drawMenuList() {
		int n = menuFirst,
				idx = 0;
		while (n < menuLast) {
			if (menuIndex2 == idx) {
				graphics.setColor(41, 15, 14);
				graphics.fillRect(
						((screenWidth >> 1)
								- (font.textWidth(n) >> 1)
								- 2),
						((screenHeight >> 1) - (screenHeight >> 3) - (screenHeight >> 5)
								+ idx * (screenHeight >> 4) + 3),
						(font.textWidth(n) + 1),
						11);
				graphics.setColor(255, 230, 117);
				graphics.drawRect(
						((screenWidth >> 1)
								- (font.textWidth(n) >> 1)
								- 2),
						((screenHeight >> 1) - (screenHeight >> 3) - (screenHeight >> 5)
								+ idx * (screenHeight >> 4) + 3),
						(font.textWidth(n) + 2),
						12);
				font.drawText(n, ((screenWidth >> 1) - (font.textWidth(n) >> 1)),
						((screenHeight >> 1) - (screenHeight >> 3) - (screenHeight >> 5)
								+ idx * (screenHeight >> 4)));
			} else {
				font.drawText(n, ((screenWidth >>> 1) - (font.textWidth(n) >> 1)),
						((screenHeight >> 1) - (screenHeight >> 3) - (screenHeight >> 5)
								+ idx * (screenHeight >> 4)));
			}
			n++;
			idx++;
		}
	}

	/**
	 * Straight-line distance in the XZ plane; height is ignored.
	 */
	private static float distance(Model3D m1, Model3D m2) {
		return (float) Math.sqrt(
				(m1.getX() - m2.getX()) * (m1.getX() - m2.getX())
						+ (m1.getZ() - m2.getZ()) * (m1.getZ() - m2.getZ()));
	}
}
