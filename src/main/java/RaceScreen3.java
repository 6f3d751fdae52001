/*
 * Runs one race screen as a two-level state machine. With phase 0, holdKey hands each tick to
 * updateRaceState, which steps through subPhase: intro sweeps, countdown and gate drop, the
 * three-angle finish replay, and the results scene. With phase 1, holdKey runs the live race: it
 * advances the door and runner walkers, ranks runner 0 by distance to the door model, bounds and
 * separates the runners, and switches back to phase 0 when finishedCount reaches 4. update draws
 * the 3D scene chosen by sceneMode, while render draws the 2D overlay and, at subPhase 12, leaves
 * the screen and calls reset. pressKey shares menuOpen, menuState, menuCursor, phase and subPhase
 * with render, so its changes show on the next frame.
 */
import javax.microedition.lcdui.Image;

// Race screen: start countdown, race, finish replay and betting results.
public class RaceScreen3 extends GameBase {
  /**
   * Screen size is read once in the constructor; all overlay layout in render and drawMenuOptions
   * is computed from these two values.
   */
  private int screenHeight;
  private int screenWidth;
  /**
   * The shared GameModels scene; its last child gets one of four random textures in the
   * constructor, and render draws its children after the track layer.
   */
  private SceneNode track;

  /**
   * Slot 0 is the hero, which also carries the pointer and particle models; slots 1 to 3 are the
   * rivals. Collision, ranking, minimap and camera views all index this array in this fixed order.
   */
  private SceneNode[] runners = new SceneNode[4];
  /**
   * Each of the four walkers drives the runner with the matching slot: walker1 drives runners[0],
   * walker2 drives runners[1], and so on. Each was built with the runner id used in finishOrder.
   */
  private PathWalker walker2;
  private PathWalker walker3;
  private PathWalker walker4;
  private PathWalker walker1;
  private Image mapImage;
  /**
   * Position of runners[focusRunner], refreshed at the top of every holdKey call; camera views and
   * the red minimap dot read it.
   */
  private float playerX;
  private float playerZ;
  /**
   * Row index in the open menu: 0 to 2 in the main menu, 0 or 1 on the settings page.
   */
  private int menuCursor;
  private boolean menuOpen;
  /**
   * In the pause menu musicOption and vibrateOption are the first and end text ids of the option list
   * drawMenuOptions draws (135 to 137). In settings they are 0/1 toggles. The starting 147/147 is
   * an empty range.
   */
  private int musicOption = 147;
  private int vibrateOption = 147;
  /**
   * The door model is moved by doorWalker during the race and is the reference point for ranking
   * runner 0. After the finish it is reset onto the finish line as the replay camera's target.
   */
  private SceneNode doorModel;
  private PathWalker doorWalker;
  private SceneNode startGate;
  /**
   * Recomputed every live tick, with a range of 1 to 4; 1 means no rival is strictly closer to the
   * door model than runner 0.
   */
  private int playerPlace;
  private boolean exitRequested;
  private boolean restartRequested;
  private boolean quitRequested;
  /**
   * 0 means scripted steps or an open menu (updateRaceState runs), 1 means the live race
   * (holdKey's race branch runs).
   */
  private int phase;
  /**
   * Step inside phase 0; the cases are documented above updateRaceState. 35 is used while paused
   * and matches no case, so the script stands still.
   */
  private int subPhase;
  /**
   * Which runner the camera and the red minimap dot follow. Keys 4 and 6 cycle it through 0 to 3.
   */
  private int focusRunner;
  /**
   * Camera view 0 to 6 used by updateCamera; view 0 follows the waypoint list, the others sit at
   * offsets from the followed runner.
   */
  private int cameraView = 0;
  private SceneNode startGateBack;
  private Image countdownImage1;
  private Image countdownImage2;
  private Image countdownImage3;
  /**
   * The image drawn at screen centre during subPhase 6; null hides it. It is set from the three
   * countdown images as introTime grows.
   */
  private Image countdownImage;
  private SceneNode finishLine;
  private SceneNode trackMesh;
  private ArmController collision;
  /**
   * How far the start gate has dropped, passed to startGate.renderFrames. It grows by 9 per tick
   * after the countdown, so it takes the values 0, 9, 18, 27, 36 and 45.
   */
  private int dropOffset;
  private GameModels sceneAssets;
  /**
   * Scene chosen by update: 0 is the track alone, 1 is the track plus the start gate, 2 is the
   * results stage.
   */
  private int sceneMode;
  /**
   * Walker of the race winner. Its saved path length decides when each replay angle in subPhases 7
   * to 9 ends.
   */
  private PathWalker winnerWalker;
  /**
   * Amount won on the bet. awardPoints sets it, and the subPhase 11 page prints it next to text
   * 152.
   */
  float payout = 0.0F;
  /**
   * Set when the race starts. The next live tick calls DisplayHolder.resetEffect once and then
   * clears it.
   */
  private boolean stopMusicPending = false;
  private boolean endMusicPending = false;
  /**
   * Set by a menu restart or quit. Cleared after DisplayHolder.playEffect runs in subPhase 5 or
   * 12.
   */
  private boolean resumeMusicPending = false;

  public RaceScreen3() {
    this.screenHeight = GraphicsUtil.screenHeight;
    this.screenWidth = GraphicsUtil.screenWidth;

    // Models are built in this order because the scene, the hero and rival nodes and the track set
    // read below all come from this GameModels instance.
    this.sceneAssets = new GameModels();
    this.sceneAssets.initPlayers();
    // loadProgress rises from 10 to 73 as each loading step finishes.
    loadProgress = 10;
    this.sceneAssets.buildScene();
    loadProgress = 20;
    this.sceneAssets.setupTracks();
    // One slot per runner, filled with runner ids in finishing order. Results, awardPoints and
    // winner lookup all read it.
    finishOrder = new int[4];
    try
    {
      background.setColor(11049338);
      this.mapImage = Image.createImage("/7s_GameMap.png");
      this.track = GameModels.scene;
      // The track file number is trackIndex plus one, so track 0 loads 7s_Track1.m3g.
      this.trackMesh = new SceneNode(ModelLoader.loadWorldRoot("/7s_Track" + (trackIndex + 1) + ".m3g"));
      setupTrack();
      this.runners[0] = this.sceneAssets.hero;
      this.runners[0].addChild(ModelLoader.loadWorldRoot("/Models/7s_Pointer.m3g"));
      this.runners[0].addChild(ModelLoader.loadWorldRoot("/Models/7s_Particles.m3g"));
      this.runners[1] = this.sceneAssets.rival;
      this.runners[2] = this.sceneAssets.rival2;
      this.runners[3] = this.sceneAssets.rival3;
      // All four runners are turned 180 degrees about the y axis and their animation frame is set
      // to 0 before any path or collision setup uses them.
      for (int i = 0; i < 4; i++)
      {
        this.runners[i].rotate(180.0F, 0.0F, 1.0F, 0.0F);
        this.runners[i].frame = 0;
      }
      // The collision helper gets the whole runner array and the per-track limits that
      // keepInBounds and keepInOutline use later.
      this.collision = new ArmController(this.runners, null);
      this.collision.setTrackLimits(trackIndex);
      loadProgress = 30;
      // These runner ids are the values later found in finishOrder and matched in holdKey. Each is
      // 104 + 5 per horse past 4, from the horse the runner wears: playerImage for the pointer runner and
      // rivalImages[1..3] for the others (GameModels.initPlayers).
      this.walker1 = new PathWalker(this.runners[0], ModelLoader.layerA, 104 + (playerImage - 4) * 5);
      this.walker2 = new PathWalker(this.runners[1], ModelLoader.layerC, 104 + (rivalImages[1] - 4) * 5);
      this.walker3 = new PathWalker(this.runners[2], ModelLoader.layerB, 104 + (rivalImages[2] - 4) * 5);
      this.walker4 = new PathWalker(this.runners[3], ModelLoader.layerD, 104 + (rivalImages[3] - 4) * 5);
      loadProgress = 40;
      this.startGate = GameModels.barricade;
      this.startGateBack = GameModels.barricade2;
      this.finishLine = new SceneNode(ModelLoader.loadWorldRoot("/Models/7s_FinishLine.m3g"));
      this.doorModel = new SceneNode(ModelLoader.loadWorldRoot("/7s_Door.m3g"));
      // The door model gets its own walker on layer D with id 10. holdKey advances it before the
      // runners on every live tick.
      this.doorWalker = new PathWalker(this.doorModel, ModelLoader.layerD, 10);
      loadProgress = 50;
      // One random pick in 0 to 3 sets both the texture index (8 plus pick) on the track's last
      // child and the matching background colour below. For example, pick 2 gives texture 10 and
      // colour 682679.
      int pick = GraphicsUtil.random.nextInt(4);
      ModelLoader.setTextureImage(this.track.getChild(this.track.children.length - 1, 0), 0, 8 + pick);
      switch (pick)
      {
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
      }

      this.countdownImage1 = Image.createImage("/7s_1.png");
      this.countdownImage2 = Image.createImage("/7s_2.png");
      this.countdownImage3 = Image.createImage("/7s_3.png");
      // Image 1 is only the starting value; subPhase 0 clears it and subPhase 5 sets image 3
      // before the countdown is shown.
      this.countdownImage = this.countdownImage1;
    } catch (Exception ex) {
    }
    loadProgress = 68;
    // Starting at phase 0 and subPhase 0 makes the first holdKey run updateRaceState case 0, which
    // places the runners.
    this.phase = 0;
    this.subPhase = 0;
    // Playback starts only when Derby.soundOn is set, as the settings toggle does.
    if (Derby.soundOn) {
      GraphicsUtil.musicPlayer.play(1, -1);
    }
    // waypoints and waypointIndex were set by setupTrack above, so the eye starts at the first x,
    // y, z triple of the chosen track.
    camera.setEyePosition(this.waypoints[this.waypointIndex], this.waypoints[(this.waypointIndex + 1)], this.waypoints[(this.waypointIndex + 2)]);
    camera.lookAt(this.runners[0].getX(), 0.0F, this.runners[0].getZ());
    loadProgress = 73;
    // Reads the wall clock as the screen finishes loading.
    currentTime = System.currentTimeMillis();
  }

  /**
   * Per track, this sets the camera's far clip distance, loads the route file for the walkers and
   * fills waypoints. A trackIndex outside 0 to 3 matches no case and leaves waypoints null.
   */
  private void setupTrack()
  {
    switch (trackIndex)
    {
    case 0:
      camera.setProjection(37.0F, 0.1F, 1500.0F);
      loadRoute("/Data_Music/Gen_WayPoint1.txt");
      this.waypointIndex = 0;
      // waypoints is a flat list of x, y, z triples, read three at a time from waypointIndex.
      // Track 0 has 27 values, which is 9 camera points, starting at 370, 14, 305.
      this.waypoints = new int[] { 370, 14, 305, 150, 25, 375, -70, 6, 285, 15, 6, 140, -70, 6, 15, 150, 25, -75, 370, 6, 15, 285, 6, 138, 375, 6, 275 };

      break;
    case 1:
      // The far clip grows with each track: 1500, 2000, 2250 and 3000.
      camera.setProjection(37.0F, 0.1F, 2000.0F);
      loadRoute("/Data_Music/Gen_WayPoint2.txt");
      this.waypointIndex = 0;
      this.waypoints = new int[] { -90, 6, 115, 18, 6, 0, -75, 10, -150, 20, 15, -300, 150, 20, -375, 275, 16, -300, 375, 10, 
        -150, 280, 6, 0, 365, 6, 115, 360, 6, 310, 150, 10, 375, -60, 6, 310, -75, 6, 175 };

      break;
    case 2:
      camera.setProjection(37.0F, 0.1F, 2250.0F);
      loadRoute("/Data_Music/Gen_WayPoint3.txt");
      this.waypointIndex = 0;
      this.waypoints = new int[] { 325, 6, -420, 415, 10, -215, 305, 6, 0, 415, 10, 215, 325, 10, 450, 225, 4, 730, 125, 10, 450, 
        35, 10, 215, 145, 6, 0, 35, 10, -215, 125, 6, -440, 225, 4, -730, 405, 8, -400, 410, 6, -450, 375, 8, -355 };

      break;
    case 3:
      camera.setProjection(37.0F, 0.1F, 3000.0F);
      this.waypointIndex = 0;
      loadRoute("/Data_Music/Gen_WayPoint4.txt");
      this.waypoints = new int[] { 415, 6, 495, 230, 15, 590, -20, 6, 
        500, -20, 6, 350, -200, 6, 205, -200, 6, -10, -435, 6, -210, -425, 6, -445, -340, 6, -595, -105, 6, -575, 110, 15, -710, 275, 6, -615, 
        335, 6, -410, 430, 6, -175, 290, 15, 0, 430, 6, 175, 335, 6, 400, 425, 7, 445 };
    }
  }

  // Loads the route file and assigns its paths in a random order.
  private void loadRoute(String path)
  {
    // A random value in 0 to 4 picks one of five fixed sets of four layer indices. Each case opens
    // the route file again through getResourceAsStream.
    switch (GraphicsUtil.random.nextInt(5))
    {
    case 0:
      ModelLoader.loadLayerData(getClass().getResourceAsStream(path), 0, 1, 2, 3);

      break;
    case 1:
      ModelLoader.loadLayerData(getClass().getResourceAsStream(path), 1, 2, 3, 4);

      break;
    case 2:
      ModelLoader.loadLayerData(getClass().getResourceAsStream(path), 2, 3, 4, 5);
      
      break;
    case 3:
      ModelLoader.loadLayerData(getClass().getResourceAsStream(path), 3, 4, 2, 1);

      break;
    case 4:
      ModelLoader.loadLayerData(getClass().getResourceAsStream(path), 2, 1, 4, 3);
    }
  }

  /**
   * Negative codes are the device's soft and arrow keys as the switch uses them. 50, 52, 54, 56,
   * 35 and 42 are the MIDP codes for the keys 2, 4, 6, 8, # and *.
   */
  public void pressKey(int key)
  {
    switch (key)
    {
    case -7:
      // Opening the pause menu sets the text range 135 to 138, so drawMenuOptions draws three rows
      // to match cursor values 0 to 2. It then parks the script at subPhase 35 with phase 0, so
      // the race branch of holdKey stops.
      if ((this.phase != 0) && (!this.menuOpen)) {
        this.menuCursor = 0;
        this.musicOption = 135;
        this.vibrateOption = 138;
        this.menuOpen = true;
        this.phase = 0;
        this.subPhase = 35;
        return;
      }
      // The menu only opens after phase is set to 0, so this handles a selection in the open main
      // menu. Cursor 0 restarts at subPhase 5, 1 opens settings, and 2 goes to subPhase 12, where
      // render leaves the screen.
      if ((this.phase != 1) && (this.menuOpen) && (this.menuState == 0)) {
        switch (this.menuCursor)
        {
        case 0:
          this.menuCursor = 0;
          // Restart resets the walkers, gate and finish line, then resumes at subPhase 5. The
          // countdown is shown again but the intro sweeps are not.
          resetRace();
          this.menuOpen = false;
          this.exitRequested = false;
          this.restartRequested = false;
          this.quitRequested = false;
          this.subPhase = 5;
          this.phase = 0;
          this.resumeMusicPending = true;
          break;
        case 1:
          this.menuCursor = 0;
          // Settings show option 0 for Derby.soundOn true, matching the toggles below. Choosing 0
          // sets soundOn and starts playback, and 1 clears it and stops.
          if (Derby.soundOn) {
            this.musicOption = 0;
          } else {
            this.musicOption = 1;
          }
          if (Derby.vibrateEnabled) {
            this.vibrateOption = 0;
          } else {
            this.vibrateOption = 1;
          }
          // menuState 1 is the settings page; render and the left and right keys use it to switch
          // to the toggle layout.
          this.menuState = 1;
          break;
        case 2:
          this.phase = 0;
          // Quit goes to subPhase 12, which render handles by leaving the screen.
          this.subPhase = 12;
          this.menuOpen = false;
          this.resumeMusicPending = true;
        }
        return;
      }
      // Only the intro sweeps in subPhases 0 to 4 can be skipped. The jump goes straight to the
      // countdown setup.
      if ((this.phase == 0) && (this.subPhase <= 4)) {
        this.subPhase = 5;
        return;
      }
      // payout is cleared before awardPoints so a losing bet shows 0 on the payout page (subPhase
      // 11).
      if (this.subPhase == 10) {
        this.payout = 0.0F;
        awardPoints();
        this.subPhase = 11;
        this.endMusicPending = true;
        return;
      }
      // The second press on the results pages moves on to subPhase 12, which leaves the screen.
      if (this.subPhase == 11) {
        this.subPhase = 12;
        return;
      }

      break;
    case -6:
      // From the main menu, back resumes the live race by setting phase to 1. From settings it
      // returns to the main menu with the cursor on the settings row and the 135 to 138 range
      // restored.
      if ((this.menuOpen) && ((this.menuState == 0) || (this.menuState == 2))) {
        this.menuOpen = false;
        this.phase = 1;
        this.menuState = 0;
      }
      else if ((this.menuOpen) && (this.menuState == 1)) {
        this.phase = 0;
        this.menuState = 0;
        this.menuCursor = 1;
        this.musicOption = 135;
        this.vibrateOption = 138;
      }
      break;
    case -3:
      // Left only acts on the settings page. Both values live in 0 to 1, so stepping down from 0
      // wraps to 1 and left acts as a toggle.
      if ((!this.menuOpen) || (this.phase != 0) || (this.menuState != 1)) {
        break;
      }
      if (this.menuCursor == 0) {
        // Each change applies at once: option 0 sets Derby.soundOn and starts playback, option 1
        // clears it and stops the player.
        this.musicOption -= 1;
        if (this.musicOption < 0) {
          this.musicOption = 1;
        }
        if (this.musicOption == 0) {
          Derby.soundOn = true;
          GraphicsUtil.musicPlayer.play(1, -1);
        } else {
          Derby.soundOn = false;
          GraphicsUtil.musicPlayer.stop();
        }
      }
      else {
        // Vibration on also fires one Derby.vibrate() call straight away.
        this.vibrateOption -= 1;
        if (this.vibrateOption < 0) {
          this.vibrateOption = 1;
        }
        if (this.vibrateOption == 0) {
          Derby.vibrateEnabled = true;
          Derby.vibrate();
        } else {
          Derby.vibrateEnabled = false;
        }
      }
      break;
    case -4:
      // Right mirrors left, wrapping from 1 back to 0, so either key flips the same setting.
      if ((this.menuOpen) && (this.phase == 0) && (this.menuState == 1))
      {
        if (this.menuCursor == 0) {
          this.musicOption += 1;
          if (this.musicOption > 1) {
            this.musicOption = 0;
          }
          if (this.musicOption == 0) {
            Derby.soundOn = true;
            GraphicsUtil.musicPlayer.play(1, -1);
          } else {
            Derby.soundOn = false;
            GraphicsUtil.musicPlayer.stop();
          }
        }
        else {
          this.vibrateOption += 1;
          if (this.vibrateOption > 1) {
            this.vibrateOption = 0;
          }
          if (this.vibrateOption == 0) {
            Derby.vibrateEnabled = true;
            Derby.vibrate();
          } else {
            Derby.vibrateEnabled = false;
          }
        }
      }

      break;
    case -2:
      // On the settings page up and down jump straight to row 1 or row 0. In the main menu they
      // step through rows 0 to 2 and wrap at both ends.
      if ((this.menuOpen) && (this.menuState == 1)) {
        this.menuCursor = 1;
      }
      else if (this.menuOpen) {
        this.menuCursor += 1;
        if (this.menuCursor > 2) {
          this.menuCursor = 0;
        }
      }
      break;
    case -1:
      if ((this.menuOpen) && (this.menuState == 1)) {
        this.menuCursor = 0;
      }
      else if (this.menuOpen) {
        this.menuCursor -= 1;
        if (this.menuCursor < 0) {
          this.menuCursor = 2;
        }
      }
      break;
    case 50:
      // Views run 0 to 6 and 7 wraps to 0. Any view other than 0 gets a field of view of 37.
      // Wrapping back to 0 leaves the last field of view in place.
      this.cameraView += 1;
      if (this.cameraView == 7) {
        this.cameraView = 0;
      } else if (this.cameraView != 0) {
        camera.setFieldOfView(37.0F);
      }
      break;
    case 52:
      // focusRunner cycles 0..3 and chooses whose position holdKey copies into playerX/playerZ.
      if (this.focusRunner < 3) {
        this.focusRunner += 1;
      } else {
        this.focusRunner = 0;
      }
      break;
    case 54:
      if (this.focusRunner > 0) {
        this.focusRunner -= 1;
      } else {
        this.focusRunner = 3;
      }
      break;
    case 56:
      // Stepping below 0 wraps to view 6.
      this.cameraView -= 1;
      if (this.cameraView < 0) {
        this.cameraView = 6;
      } else if (this.cameraView != 0) {
        camera.setFieldOfView(37.0F);
      }
      break;
    case 35:
      // Zoom only works in view 0. cameraAngle starts at 37 and moves in steps of 5, so it stays
      // between 12 and 42. For example, # from 37 gives 42 and then stops, while * gives 32, 27,
      // 22, 17 and 12.
      if (((this.cameraView == 0) || (this.cameraView == 7)) && (this.cameraAngle < 42)) {
        this.cameraAngle += 5;
        camera.setFieldOfView(this.cameraAngle);
      }
      break;
    case 42:
      if (((this.cameraView == 0) || (this.cameraView == 7)) && (this.cameraAngle > 12)) {
        this.cameraAngle -= 5;
        camera.setFieldOfView(this.cameraAngle);
      }
      break;
    }
  }

  public void releaseKey(int key) {
    // No key release changes any state.
    switch (key)
    {
    }
    return;
  }

  /**
   * Sum of frameTime since the countdown started in subPhase 5, compared against 500, 1000 and
   * 2100.
   */
  int introTime;
  int cameraAngle = 37;
  /**
   * 0 is the main pause menu and 1 is settings. 2 is handled like 0 by render and by the back key.
   */
  int menuState;
  /**
   * Field of view during the intro sweeps. stepCameraTo lowers it each call and sets it to the
   * next stage's start value.
   */
  float cameraZoom;

  int waypointIndex;
  /**
   * Static, so it is shared by every instance of this screen. updateCamera sets it and clears it
   * after the camera jumps.
   */
  static boolean waypointReached;
  int[] waypoints;

  /**
   * One tick of game logic, run whatever key value is passed in. The focus position is copied
   * first so that both branches see this tick's position.
   */
  public void holdKey(int key) {
    this.playerX = this.runners[this.focusRunner].getX();
    this.playerZ = this.runners[this.focusRunner].getZ();
    if (this.phase == 0) {
      updateRaceState();
    } else {
      if (this.stopMusicPending) {
        try {
          DisplayHolder.resetEffect(0, 0, 0);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        this.stopMusicPending = false;
      }
      // The door walker is updated before the runners, so this tick's ranking measures against the
      // door's new position.
      this.doorWalker.update();
      this.walker1.update();
      this.walker2.update();
      this.walker3.update();
      this.walker4.update();
      // New speeds of 25 to 29 are drawn after this tick's update, so they take effect on the next
      // tick.
      this.walker1.speed = (25 + GraphicsUtil.random.nextInt(5));
      this.walker2.speed = (25 + GraphicsUtil.random.nextInt(5));
      this.walker3.speed = (25 + GraphicsUtil.random.nextInt(5));
      this.walker4.speed = (25 + GraphicsUtil.random.nextInt(5));
      // Once runner 0's walker index reaches 6, sceneMode 0 stops drawing the start gate.
      if (this.walker1.index == 6) {
        this.sceneMode = 0;
      }

      updateCamera();
      // place of the first runner, ranked by distance to the door model
      float dist0 = distance(this.doorModel, this.runners[0]);
      float dist1 = distance(this.doorModel, this.runners[1]);
      float dist2 = distance(this.doorModel, this.runners[2]);
      float dist3 = distance(this.doorModel, this.runners[3]);
      // Place of runner 0 is one more than the number of rivals strictly closer. Three rivals
      // farther gives 1, any two gives 2, any one gives 3, none gives 4. Equal distances count as
      // not closer, so a tie pushes runner 0 down.
      if ((dist0 < dist1) && (dist0 < dist2) && (dist0 < dist3)) {
        this.playerPlace = 1;
      }
      else if (((dist0 < dist1) && (dist0 < dist2)) || ((dist0 < dist2) && (dist0 < dist3)) || ((dist0 < dist1) && (dist0 < dist3))) {
        this.playerPlace = 2;
      }
      else if ((dist0 < dist1) || (dist0 < dist2) || (dist0 < dist3)) {
        this.playerPlace = 3;
      }
      else {
        this.playerPlace = 4;
      }

      // Track 3 uses the outer bounds check. Runners are bounded before the pair checks.
      if (trackIndex == 3) {
        for (int i = 0; i < 4; i++)
          this.collision.keepInOutline(this.runners[i]);
      } else {
        for (int i = 0; i < 4; i++) {
          this.collision.keepInBounds(this.runners[i]);
        }
      }
      // Each of the six runner pairs is checked once.
      this.collision.resolveCollision(this.runners[0], this.runners[1]);
      this.collision.resolveCollision(this.runners[0], this.runners[2]);
      this.collision.resolveCollision(this.runners[0], this.runners[3]);
      this.collision.resolveCollision(this.runners[1], this.runners[2]);
      this.collision.resolveCollision(this.runners[1], this.runners[3]);
      this.collision.resolveCollision(this.runners[2], this.runners[3]);
      // finishedCount reaching 4 ends the race. The door model is reset onto the finish line first, so
      // the transform values used for the camera offset come from a fresh transform.
      if (finishedCount == 4) {
        // Resetting the transform first means the door is placed exactly 2 units above the finish
        // line, not moved from wherever the race left it.
        this.doorModel.identity();
        this.doorModel.translate(this.finishLine.getX(), 2.0F, this.finishLine.getZ());
        camera.setFieldOfView(37.0F);
        camera.resetMatrix();
        if (trackIndex == 1)
          camera.setPosition(this.finishLine.getX() + 30.0F * this.doorModel.getElement(0), 20.0F, this.finishLine.getZ() - 30.0F * this.doorModel.getElement(10));
        else {
          camera.setPosition(this.finishLine.getX() + 30.0F * this.doorModel.getElement(0), 20.0F, this.finishLine.getZ() + 30.0F * this.doorModel.getElement(10));
        }
        camera.lookAt(this.doorModel.getX(), 2.0F, this.doorModel.getZ());
        // Returning to phase 0 with subPhase 7 hands the next ticks to the replay in
        // updateRaceState.
        this.phase = 0;
        this.subPhase = 7;
        // finishOrder[0] holds the winner's runner id, the same id each PathWalker was built with. An
        // id outside these four leaves winnerWalker as it was, and subPhase 7 reads it.
        if (finishOrder[0] == 104 + (playerImage - 4) * 5) {
          this.winnerWalker = this.walker1;
        } else if (finishOrder[0] == 104 + (rivalImages[1] - 4) * 5) {
          this.winnerWalker = this.walker2;
        } else if (finishOrder[0] == 104 + (rivalImages[2] - 4) * 5) {
          this.winnerWalker = this.walker3;
        } else if (finishOrder[0] == 104 + (rivalImages[3] - 4) * 5) {
          this.winnerWalker = this.walker4;
        }
      }
    }
  }

  public void update() {
    // The first call after renderReady is cleared draws only the background and sets renderReady. sceneMode
    // picks the scene: 0 the track, 1 the track plus the dropping start gate, 2 the results scene.
    graphics3D.bindTarget(graphics);
    graphics3D.clear(background);
    if (renderReady) {
      if (this.sceneMode == 0) {
        renderTrackLayer();
      } else if (this.sceneMode == 1) {
        renderTrackLayer();
        boolean mirror = trackIndex != 1;
        // The gate is mirrored on every track except track 1. dropOffset moves it down as the
        // countdown ends.
        this.startGate.renderFrames(this.startGateBack.getX(), mirror, this.dropOffset);
        this.startGateBack.render();
      } else if (this.sceneMode == 2) {
        // The results scene animates the stage and then draws the track set, the scene children
        // and the finish line, without the track mesh or the runners.
        stageScene.animate();
        this.sceneAssets.tracks.render();
        this.track.renderChildren();
        this.finishLine.render();
      }
    }
    else {
      renderReady = true;
    }
    graphics3D.releaseTarget();
  }

  private void renderTrackLayer() {
    // Tracks 0 to 2 draw the mesh through renderFourWays with per-track offsets. Track 3 draws it
    // once.
    switch (trackIndex)
    {
    case 0:
      this.trackMesh.renderFourWays(150, 150);

      break;
    case 1:
      this.trackMesh.renderFourWays(150, 0);

      break;
    case 2:
      this.trackMesh.renderFourWays(225, 0);

      break;
    case 3:
      this.trackMesh.render();
    }

    // Draw order is track mesh, track set, finish line, runners and then the scene children.
    this.sceneAssets.tracks.render();
    this.finishLine.render();
    for (int i = 0; i < 4; i++) {
      // 3001..3800 covers every race-start frame set in updateRaceState (3001, 3071, 3201,
      // 3301).
      this.runners[i].renderAll(3001, 3800);
    }
    this.track.renderChildren();
  }
  public void render() {
    // Top and bottom strips are drawn on every frame, before any phase-specific overlay.
    graphics.drawImage(stageScene.upStrip, 0, 0, 0);
    graphics.drawImage(stageScene.downStrip, 0, this.screenHeight - stageScene.downStrip.getHeight(), 0);
    if ((this.phase == 0) && (this.menuOpen)) {
      // A slice of the arrows image at bottom centre shows whenever the menu is open during phase
      // 0.
      graphics.drawRegion(stageScene.arrowsImage, 7, 0, 8, 17, 0, this.screenWidth >> 1, this.screenHeight - stageScene.arrowsImage.getHeight(), 0);
    }

    if ((this.subPhase == 6) && (this.countdownImage != null)) {
      graphics.drawImage(this.countdownImage, this.screenWidth >> 1, this.screenHeight >> 1, 0);
    }
    else if (this.subPhase <= 4) {
      font.drawString(132, this.screenWidth - font.measure(132), this.screenHeight - 17);
    } else if ((this.subPhase == 10) || (this.subPhase == 11)) {
      renderResults();
    } else if (this.subPhase == 12) {
      // The exit branch stops music and plays each pending effect once, clearing its flag. It then
      // starts the loading screen, sets GameView state 1 and calls reset. Phase is 0 with the menu
      // closed here, so the rest of render draws nothing after the fields are dropped.
      GraphicsUtil.musicPlayer.stop();
      if (this.resumeMusicPending) {
        try {
          DisplayHolder.playEffect(100, 0, 1);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        this.resumeMusicPending = false;
      }

      if (this.endMusicPending) {
        try {
          DisplayHolder.playEffect(100, 0, 1);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        this.endMusicPending = false;
      }

      GameView.initLoadingScreen();
      GameView.loadingScreen.start();
      GameView.setState(1);
      reset();
      System.gc();
    }

    if ((!this.menuOpen) && (this.phase == 1)) {
      // minimap: world x/z scaled down onto the map image
      graphics.drawImage(this.mapImage, -22, -8, 0);
      graphics.setColor(255, 255, 0);
      graphics.fillRect((int)((this.runners[1].getX() + 1100.0F) / 25.0F) - 23, (int)((this.runners[1].getZ() + 1550.0F) / 25.0F) - 8, 4, 4);
      graphics.fillRect((int)((this.runners[2].getX() + 1100.0F) / 25.0F) - 23, (int)((this.runners[2].getZ() + 1550.0F) / 25.0F) - 8, 4, 4);
      graphics.fillRect((int)((this.runners[3].getX() + 1100.0F) / 25.0F) - 23, (int)((this.runners[3].getZ() + 1550.0F) / 25.0F) - 8, 4, 4);
      // The followed runner is drawn last in red, on top of the yellow rival dots. Runner 0 only
      // shows as the red dot, so it is drawn only while it is the focus.
      graphics.setColor(255, 0, 0);
      graphics.fillRect((int)((this.playerX + 1100.0F) / 25.0F) - 23, (int)((this.playerZ + 1550.0F) / 25.0F) - 8, 4, 4);
      graphics.setColor(93, 53, 51);
      // Bar above the bottom strip, 13 pixels tall and spanning the width. Text 162 scrolls in it,
      // starting after the width of text 153.
      graphics.fillRect(-2, this.screenHeight - stageScene.downStrip.getHeight() - 15, this.screenWidth + 2, 13);
      graphics.setColor(255, 254, 187);
      graphics.drawRect(-2, this.screenHeight - stageScene.downStrip.getHeight() - 15, this.screenWidth + 2, 13);
      font.drawTicker(162, font.measure(153), this.screenHeight - stageScene.downStrip.getHeight() - 18);
      graphics.setColor(255, 237, 92);
      // Two 4 by 12 bars near the bottom right corner are drawn only during the live race.
      graphics.fillRect(this.screenWidth - 12, this.screenHeight - 14, 4, 12);
      graphics.fillRect(this.screenWidth - 6, this.screenHeight - 14, 4, 12);
    } else if (this.menuOpen) {
      switch (this.menuState)
      {
      case 0:
      case 2:
        // The main menu draws the option range from drawMenuOptions plus texts 19 and 17 in the
        // bottom corners.
        drawMenuOptions();
        font.drawString(19, 0, this.screenHeight - 17);
        font.drawString(17, this.screenWidth - 20, this.screenHeight - 17);
        break;
      case 1:
        // Settings rows sit at rowY and rowY + 30, with rowY 30 above the screen's middle. For
        // example, a height of 320 gives rows at 130 and 160. The highlight box follows menuCursor
        // and is sized by the label text menuCursor + 7.
        int rowY = (this.screenHeight >> 1) - 30;
        font.drawString(19, 0, this.screenHeight - 17);
        graphics.setColor(99, 38, 37);
        graphics.fillRect((this.screenWidth >> 1) - (font.measure(13) >> 1), (this.screenHeight >> 3) + 3, font.measure(13) + 2, 15);
        font.drawString(13, (this.screenWidth >> 1) - (font.measure(13) >> 1), this.screenHeight >> 3);
        int highlightY;
        if (this.menuCursor == 0) {
          highlightY = rowY;
        } else {
          highlightY = rowY + 30;
        }
        graphics.setColor(41, 15, 14);
        graphics.fillRoundRect((this.screenWidth >> 4) - 2, highlightY + 3, font.measure(this.menuCursor + 7) + 3, 12, 10, 10);
        graphics.setColor(255, 230, 117);
        graphics.drawRoundRect((this.screenWidth >> 4) - 2, highlightY + 3, font.measure(this.menuCursor + 7) + 3, 12, 10, 10);
        font.drawString(7, this.screenWidth >> 4, rowY);
        font.drawString(8, this.screenWidth >> 4, rowY + 30);
        // Value text ids are option + 9, so 0 shows text 9 and 1 shows text 10, both drawn three
        // quarters across.
        font.drawString(this.musicOption + 9, (this.screenWidth >> 1) + (this.screenWidth >> 2), rowY);
        font.drawString(this.vibrateOption + 9, (this.screenWidth >> 1) + (this.screenWidth >> 2), rowY + 30);
        graphics.drawRegion(stageScene.arrowsImage, 0, 5, 6, 8, 0, (this.screenWidth >> 1) + (this.screenWidth >> 2) - 8, highlightY + 5, 0);
        // The right arrow is placed after the width of text 10, whichever value is shown.
        graphics.drawRegion(stageScene.arrowsImage, 15, 5, 6, 8, 0, (this.screenWidth >> 1) + (this.screenWidth >> 2) + font.measure(10) + 2, highlightY + 5, 0);
      }

    }
  }

  /**
   * Puts everything back to the starting line for a new run. The caller must reset phase and
   * subPhase itself.
   */
  public void resetRace()
  {
    finishedCount = 0;
    // Re-enables the finish line child that subPhase 9 hides before the results scene.
    this.finishLine.setChildEnabled(4, 0, true);
    this.doorWalker.reset(0, 0);
    // Each walker gets its own fixed pair of values, in the ranges 0 to 8, 9 to 17, 18 to 27 and
    // 28 to 36. The door walker gets 0, 0.
    this.walker2.reset(0, 8);
    this.walker3.reset(9, 17);
    this.walker4.reset(18, 27);
    this.walker1.reset(28, 36);
    this.startGate.identity();
    this.startGateBack.identity();
    this.finishLine.identity();
    this.dropOffset = 0;
    this.cameraView = 0;
    // The camera goes back to the first waypoint triple so that view 0 starts from the beginning
    // of the list.
    this.waypointIndex = 0;
    camera.setEyePosition(this.waypoints[this.waypointIndex], this.waypoints[(this.waypointIndex + 1)], this.waypoints[(this.waypointIndex + 2)]);
    switch (trackIndex) {
    case 0:
      this.startGate.translate(325.0F, 5.0F, 275.0F);
      this.startGate.rotate(180.0F, 0.0F, 1.0F, 0.0F);
      this.startGateBack.translate(325.0F, 5.0F, 275.0F);
      this.startGateBack.rotate(180.0F, 0.0F, 1.0F, 0.0F);

      break;
    case 1:
      // Track 1's gate is not turned. Its finish line is turned instead, which matches the
      // reversed z offsets used for track 1's finish cameras.
      this.startGate.translate(-25.0F, 5.0F, 175.0F);
      this.startGateBack.translate(-25.0F, 5.0F, 175.0F);
      this.finishLine.rotate(180.0F, 0.0F, 1.0F, 0.0F);

      break;
    case 2:
      this.startGate.translate(375.0F, 5.0F, -450.0F);
      this.startGate.rotate(180.0F, 0.0F, 1.0F, 0.0F);
      this.startGateBack.translate(375.0F, 5.0F, -450.0F);
      this.startGateBack.rotate(180.0F, 0.0F, 1.0F, 0.0F);

      break;
    case 3:
      this.startGate.translate(375.0F, 5.0F, 450.0F);
      this.startGate.rotate(180.0F, 0.0F, 1.0F, 0.0F);
      this.startGateBack.translate(375.0F, 5.0F, 450.0F);
      this.startGateBack.rotate(180.0F, 0.0F, 1.0F, 0.0F);
    }

    // The finish line is placed after the gate so it can copy the gate's x and z. Moving this
    // above the switch would place it at the origin.
    this.finishLine.translate(this.startGate.getX(), 0.0F, this.startGate.getZ());
  }

  /**
   * Drops references to loaded models, images, walkers and the collision helper, as well as
   * RaceStats.stats and finishOrder. Methods that read these fields cannot run on this screen
   * afterwards.
   */
  public void reset() {
    this.track = null;
    this.walker2 = null;
    this.walker3 = null;
    this.walker4 = null;
    this.mapImage = null;
    this.doorModel = null;
    this.doorWalker = null;
    this.startGate = null;
    this.startGateBack = null;
    this.countdownImage1 = null;
    this.countdownImage2 = null;
    this.countdownImage3 = null;
    this.countdownImage = null;
    this.finishLine = null;
    this.trackMesh = null;
    this.collision = null;
    this.sceneAssets = null;
    RaceStats.stats = null;

    finishOrder = null;
  }

  /**
   * Draws text ids from musicOption up to but not including vibrateOption, one row each. For
   * example, 135 to 138 gives rows 0, 1 and 2. The row at menuCursor gets a filled, outlined
   * rounded box behind its text.
   */
  private void drawMenuOptions() {
    int j = 0;int i = this.musicOption;

    for (; i < this.vibrateOption; j++) {
      if (this.menuCursor == j) {
        graphics.setColor(93, 53, 51);
        // Row y is h/2 - h/8 - h/32 + j * h/16. For example, a height of 320 gives rows at 110,
        // 130 and 150.
        graphics.fillRoundRect((this.screenWidth >> 1) - (font.measure(i) >> 1) - 2, (this.screenHeight >> 1) - (this.screenHeight >> 3) - (this.screenHeight >> 5) + j * (this.screenHeight >> 4) + 3, font.measure(i) + 2, 12, 10, 10);
        graphics.setColor(255, 254, 187);
        graphics.drawRoundRect((this.screenWidth >> 1) - (font.measure(i) >> 1) - 2, (this.screenHeight >> 1) - (this.screenHeight >> 3) - (this.screenHeight >> 5) + j * (this.screenHeight >> 4) + 3, font.measure(i) + 2, 12, 10, 10);
        font.drawString(i, (this.screenWidth >> 1) - (font.measure(i) >> 1), (this.screenHeight >> 1) - (this.screenHeight >> 3) - (this.screenHeight >> 5) + j * (this.screenHeight >> 4));
      }
      else
      {
        // Screen width is not negative, so the unsigned shift gives the same centre as the signed
        // shift above.
        font.drawString(i, (this.screenWidth >>> 1) - (font.measure(i) >> 1), (this.screenHeight >> 1) - (this.screenHeight >> 3) - (this.screenHeight >> 5) + j * (this.screenHeight >> 4));
      }i++;
    }
  }

  /**
   * Euclidean distance in the x and z plane, with y ignored. For example, points 3 apart in x and
   * 4 apart in z give 5.
   */
  private final float distance(SceneNode a, SceneNode b)
  {
    float x1 = a.getX();
    float z1 = a.getZ();
    float x2 = b.getX();
    float z2 = b.getZ();

    return (float)Math.sqrt((x1 - x2) * (x1 - x2) + (z1 - z2) * (z1 - z2));
  }

  /**
   * Scripted states while phase is 0: 0 places the runners, 1-4 sweep the intro camera, 5 resets and
   * starts the countdown, 6 counts down and drops the gate. 7-9 replay the finish from three
   * angles, 13 builds the results scene, and 10/11 show results. 12 is handled in render.
   */
  public void updateRaceState()
  {
    // Called by holdKey only while phase is 0. Each case either finishes in one call or repeats
    // until its own condition moves subPhase on.
    switch (this.subPhase)
    {
    case 0:
      if ((trackIndex == 0) || (trackIndex == 1)) {
        // Runners start 25 units apart in z, from 225 to 300. Tracks 2 and 3 shift them 50 further
        // along x.
        this.runners[3].translate(325.0F, 0.0F, 225.0F);
        this.runners[2].translate(335.0F, 0.0F, 250.0F);
        this.runners[1].translate(315.0F, 0.0F, 275.0F);
        this.runners[0].translate(320.0F, 0.0F, 300.0F);
        camera.setPosition(550.0F, 20.0F, 275.0F);
      } else {
        this.runners[3].translate(375.0F, 0.0F, 225.0F);
        this.runners[2].translate(385.0F, 0.0F, 250.0F);
        this.runners[1].translate(365.0F, 0.0F, 275.0F);
        this.runners[0].translate(370.0F, 0.0F, 300.0F);
        camera.setPosition(550.0F, 20.0F, 275.0F);
      }
      camera.lookAt(this.runners[0].getX(), 0.0F, this.runners[0].getZ());
      this.subPhase = 1;
      this.countdownImage = null;
      // The intro sweeps start at a field of view of 37 and zoom in from there.
      this.cameraZoom = 37.0F;

      break;
    case 1:
      // Stage 1 zooms in by 1 per call, taking 32 calls from 37 down to 5, and then waits 500.
      // Later stages start at 60 and step 2, which takes 28 calls to reach 4, and wait 600.
      stepCameraTo(0, 175, 70, 450, 60, 1, 500, 2);

      break;
    case 2:
      stepCameraTo(1, 175, 50, 50, 60, 2, 600, 3);

      break;
    case 3:
      stepCameraTo(2, 305, 20, 450, 60, 2, 600, 4);

      break;
    case 4:
      // The last sweep ends at the first waypoint with a field of view of 37, the same camera that
      // view 0 starts the race with.
      stepCameraTo(3, this.waypoints[this.waypointIndex], this.waypoints[(this.waypointIndex + 1)], this.waypoints[(this.waypointIndex + 2)], 37, 2, 600, 5);

      break;
    case 5:
      if (this.resumeMusicPending) {
        try {
          DisplayHolder.playEffect(100, 0, 1);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        this.resumeMusicPending = false;
      }
      // sceneMode 1 makes update draw the start gate from here until runner 0's walker reaches
      // index 6.
      this.sceneMode = 1;
      this.subPhase = 6;
      this.countdownImage = this.countdownImage3;
      resetRace();

      // introTime and the camera are reset here, so both the first run and a restart count down
      // from 0 at the first waypoint.
      this.introTime = 0;
      this.waypointIndex = 0;
      this.playerX = this.runners[0].getX();
      this.playerZ = this.runners[0].getZ();
      camera.setFieldOfView(37.0F);
      camera.setPosition(this.waypoints[this.waypointIndex], this.waypoints[(this.waypointIndex + 1)], this.waypoints[(this.waypointIndex + 2)]);
      camera.lookAt(this.playerX, 0.0F, this.playerZ);

      break;
    case 6:
      // Countdown times add up frameTime. Image 3 shows below 500, image 2 below 1000, image 1
      // until 2100. Then the gate drops 9 per tick and reaches 45 in five ticks.
      if (this.introTime < 2100) {
        this.introTime += frameTime;
        // Frames 1351 to 3000 loop while the runners wait behind the gate. The intro uses 0 to
        // 1350 and racing uses 3001 onwards.
        this.runners[0].loop(1351, 3000);
        this.runners[1].loop(1351, 3000);
        this.runners[2].loop(1351, 3000);
        this.runners[3].loop(1351, 3000);
        if (this.introTime < 1000) {
          if (this.introTime < 500)
            this.countdownImage = this.countdownImage3;
          else
            this.countdownImage = this.countdownImage2;
        }
        else {
          this.countdownImage = this.countdownImage1;
        }

      }
      else if (this.dropOffset < 45) {
        this.dropOffset += 9;
      } else {
        // Staggered start frames keep the four runners out of step once racing.
        this.runners[0].frame = 3001;
        this.runners[1].frame = 3071;
        this.runners[2].frame = 3201;
        this.runners[3].frame = 3301;
        this.countdownImage = null;
        // phase 1 hands the following ticks to the live race branch of holdKey. The countdown
        // image is cleared first so it stops drawing.
        this.phase = 1;
        this.stopMusicPending = true;
      }
      break;
    case 7:
      // Replay runs while the winner's saved-path counter is below its path length. All four
      // walkers replay in step, so the winner's path length sets how long each camera angle lasts.
      if (this.winnerWalker.saveCount < this.winnerWalker.savedPath.length) {
        camera.lookAt(this.doorModel.getX(), 3.0F, this.doorModel.getZ());
        this.walker1.playSaved();
        this.walker2.playSaved();
        this.walker3.playSaved();
        this.walker4.playSaved();
        for (int i = 0; i < 4; i++) {
          this.runners[i].loop(3000, 3800);
        }
      }
      else {
        // Counters are rewound so the next angle replays the same finish from the start.
        this.walker1.saveCount = 0;
        this.walker2.saveCount = 0;
        this.walker3.saveCount = 0;
        this.walker4.saveCount = 0;
        this.subPhase = 8;
        camera.resetMatrix();
        this.doorModel.identity();
        this.doorModel.translate(this.finishLine.getX(), 0.0F, this.finishLine.getZ());
        // The second angle is 22 units out at height 5. Track 1 again flips the z offset.
        if (trackIndex == 1)
          camera.setPosition(this.finishLine.getX() + 22.0F * this.doorModel.getElement(0), 5.0F, this.finishLine.getZ() - 22.0F * this.doorModel.getElement(8));
        else {
          camera.setPosition(this.finishLine.getX() + 22.0F * this.doorModel.getElement(0), 5.0F, this.finishLine.getZ() + 22.0F * this.doorModel.getElement(8));
        }
        try
        {
          // A 50 ms pause on the calling thread between camera cuts.
          Thread.sleep(50L);
        }
        catch (Exception ex) {
        }
      }
      break;
    case 8:
      if (this.winnerWalker.saveCount < this.winnerWalker.savedPath.length) {
        camera.lookAt(this.doorModel.getX(), 3.0F, this.doorModel.getZ());
        this.walker1.playSaved();
        this.walker2.playSaved();
        this.walker3.playSaved();
        this.walker4.playSaved();
        for (int i = 0; i < 4; i++) {
          this.runners[i].loop(3000, 3800);
        }
      }
      else {
        this.walker1.saveCount = 0;
        this.walker2.saveCount = 0;
        this.walker3.saveCount = 0;
        this.walker4.saveCount = 0;
        this.subPhase = 9;
        camera.resetMatrix();
        this.doorModel.identity();
        this.doorModel.translate(this.finishLine.getX(), 0.0F, this.finishLine.getZ());
        // The third angle is 25 units out at height 10, on the opposite z side from the second
        // angle.
        if (trackIndex == 1)
          camera.setPosition(this.finishLine.getX() + 25.0F * this.doorModel.getElement(0), 10.0F, this.finishLine.getZ() + 25.0F * this.doorModel.getElement(8));
        else {
          camera.setPosition(this.finishLine.getX() + 25.0F * this.doorModel.getElement(0), 10.0F, this.finishLine.getZ() - 25.0F * this.doorModel.getElement(8));
        }
        try
        {
          Thread.sleep(50L);
        }
        catch (Exception ex) {
        }
      }
      break;
    case 9:
      if (this.winnerWalker.saveCount < this.winnerWalker.savedPath.length) {
        camera.lookAt(this.doorModel.getX(), 2.0F, this.doorModel.getZ());
        this.walker1.playSaved();
        this.walker2.playSaved();
        this.walker3.playSaved();
        this.walker4.playSaved();
        for (int i = 0; i < 4; i++) {
          this.runners[i].loop(3000, 3800);
        }
      }
      else {
        this.walker1.saveCount = 0;
        this.walker2.saveCount = 0;
        this.walker3.saveCount = 0;
        this.walker4.saveCount = 0;
        this.subPhase = 13;
        // After the last angle, the finish line is moved by a relative translate and its child 4
        // is hidden. resetRace turns that child back on.
        this.finishLine.translate(450.0F, -2.0F, 275.0F);
        this.finishLine.setChildEnabled(4, 0, false);
      }
      break;

    case 10:
    case 11:
      // Both results pages keep the stage animation running. pressKey moves from 10 to 11 and then
      // to 12.
      stageScene.update();

      break;
    case 13:
      stageScene.state = 2;
      stageScene.enterState();
      // The stage horse's texture is 4 plus the winner's runner number. For example, winner id 114
      // gives (114 - 104) / 5 = 2, so texture 6.
      ModelLoader.setTextureImage(stageScene.horse.node, 0, 4 + (finishOrder[0] - 104) / 5);
      this.sceneMode = 2;
      this.subPhase = 10;
    }
  }

  /**
   * Zooms in by step each call, with the runners advancing and the camera watching runners[runnerIndex]. Once
   * zoom is at or below 5, it waits duration in frameTime units, then moves the camera, sets zoom
   * and goes to nextPhase.
   */
  private void stepCameraTo(int runnerIndex, int x, int y, int z, int zoom, int step, int duration, int nextPhase)
  {
    // Once zoomed in, stepTime adds up frameTime until it reaches duration. The camera then jumps,
    // the next zoom is set, and stepTime returns to 0 for the next stage.
    if (this.cameraZoom <= 5.0F) {
      this.stepTime += frameTime;
      if (this.stepTime >= duration) {
        this.subPhase = nextPhase;
        camera.setEyePosition(x, y, z);
        camera.setFieldOfView(zoom);
        // cameraZoom takes the next stage's start value, so the following call zooms in from there
        // again.
        this.cameraZoom = zoom;
        this.stepTime = 0.0F;
      }
      return;
    }
    // Advance scales with frame time. For example a frameTime of 50 moves each runner 0.15.
    float factor = 0.003F * frameTime;
    this.cameraZoom -= step;
    for (int i = 0; i < 4; i++) {
      this.runners[i].moveForward(factor);
      this.runners[i].loop(0, 1350);
    }
    camera.setFieldOfView(this.cameraZoom);
    camera.lookAt(this.runners[runnerIndex].getX(), 0.0F, this.runners[runnerIndex].getZ());
  }

  /**
   * Time waited in the current intro stage, in frameTime units. It is reset to 0 at each stage
   * change.
   */
  float stepTime;
  private void updateCamera() {
    // Reaching a waypoint moves the index on by one triple in every view. Only view 0 moves the
    // camera to it.
    if (this.walker1.reachedWaypoint()) {
      waypointReached = true;
      this.waypointIndex += 3;
    }
    if (this.cameraView == 0) {
      // The camera jumps to the new waypoint once, then keeps tracking the focus runner. The flag
      // stays set outside view 0, so coming back to view 0 jumps first.
      if (waypointReached) {
        camera.setEyePosition(this.waypoints[this.waypointIndex], this.waypoints[(this.waypointIndex + 1)], this.waypoints[(this.waypointIndex + 2)]);
        waypointReached = false;
      } else {
        camera.lookAt(this.playerX, 0.0F, this.playerZ);
      }
    }
    else if (this.cameraView == 1) {
      // Views 1, 3, 4 and 5 use runners[0]'s transform elements for their offset but centre on
      // playerX and playerZ. When another runner is followed, the offset follows runner 0's
      // heading.
      camera.setEyePosition(this.playerX + 12.0F * this.runners[0].getElement(2), 7.0F, this.playerZ + 12.0F * this.runners[0].getElement(10));
      camera.lookAt(this.playerX, 2.0F, this.playerZ);
    }
    else if (this.cameraView == 2) {
      // View 2 sits a fixed 40 units along z at height 9, whatever the runner's heading.
      camera.setEyePosition(this.playerX, 9.0F, this.playerZ + 40.0F);
      camera.lookAt(this.playerX, 2.0F, this.playerZ);
    }
    else if (this.cameraView == 3) {
      camera.setEyePosition(this.playerX + 30.0F * this.runners[0].getElement(0), 10.0F, this.playerZ + 30.0F * this.runners[0].getElement(8));
      camera.lookAt(this.playerX, 2.0F, this.playerZ + 2.0F);
    }
    else if (this.cameraView == 4) {
      camera.setEyePosition(this.playerX + 30.0F * this.runners[0].getElement(0), 20.0F, this.playerZ - 20.0F);
      camera.lookAt(this.playerX, 2.0F, this.playerZ + 2.0F);
    }
    else if (this.cameraView == 5) {
      camera.setEyePosition(this.playerX - 30.0F * this.runners[0].getElement(0), 5.0F, this.playerZ - 30.0F);
      camera.lookAt(this.playerX, 2.0F, this.playerZ + 2.0F);
    }
    else if (this.cameraView == 6) {
      // View 6 is a high view: 60 up and 55 back in z, looking down at ground level.
      camera.setEyePosition(this.playerX - 5.0F, 60.0F, this.playerZ - 55.0F);
      camera.lookAt(this.playerX, 0.0F, this.playerZ);
    }
  }

  /**
   * Runner ids double as text ids, so the finishing order is printed from finishOrder directly.
   */
  private void renderResults() {
    // Page 10 lists finishOrder as four text ids down the left, with place numbers 1 to 4 beside
    // them. Rows are 15 pixels apart, starting at height minus 98.
    switch (this.subPhase)
    {
    case 10:
      graphics.setColor(255, 230, 117);
      graphics.drawRect(2, this.screenHeight - 115, this.screenWidth - 4, 85);
      graphics.setColor(99, 38, 37);
      graphics.fillRect(4, this.screenHeight - 111, this.screenWidth - 6, 17);
      font.drawString(124, 4, this.screenHeight - 113);
      font.drawString(125, this.screenWidth >> 1, this.screenHeight - 113);
      font.drawString(17, this.screenWidth - font.measure(17), this.screenHeight - 17);
      font.drawString(finishOrder[0], 4, this.screenHeight - 98);
      font.drawString(finishOrder[1], 4, this.screenHeight - 83);
      font.drawString(finishOrder[2], 4, this.screenHeight - 68);
      font.drawString(finishOrder[3], 4, this.screenHeight - 53);
      font.drawNumber(1, (this.screenWidth >> 1) + (this.screenHeight >> 4), this.screenHeight - 98);
      font.drawNumber(2, (this.screenWidth >> 1) + (this.screenHeight >> 4), this.screenHeight - 83);
      font.drawNumber(3, (this.screenWidth >> 1) + (this.screenHeight >> 4), this.screenHeight - 68);
      font.drawNumber(4, (this.screenWidth >> 1) + (this.screenHeight >> 4), this.screenHeight - 53);

      break;
    case 11:
      try
      {
        font.drawString(134, this.screenWidth - font.measure(134), this.screenHeight - 17);
        // colWidth is a third of the width left after column 125. For example width 240 and column 60
        // give 60.
        int colWidth = (this.screenWidth - font.measure(125)) / 3;
        graphics.setColor(255, 230, 117);
        graphics.drawRect(2, this.screenHeight - 111, this.screenWidth - 4, 90);
        graphics.setColor(99, 38, 37);
        graphics.fillRect(4, this.screenHeight - 111, this.screenWidth - 6, 17);
        font.drawString(125, 4, this.screenHeight - 113);
        font.drawString(86, font.measure(125) + 10 + (font.measure(86) >> 1), this.screenHeight - 113);
        font.drawString(87, font.measure(125) + colWidth + (font.measure(86) >> 1), this.screenHeight - 113);
        font.drawString(88, this.screenWidth - font.measure(88) - 4, this.screenHeight - 113);
        // The three bars step down: win has a row for 1st only, place for 1st and 2nd, and show
        // for 1st to 3rd, with each bar one column narrower.
        graphics.fillRect(font.measure(125) + 15, this.screenHeight - 90, 3 * colWidth - 17, 17);
        graphics.fillRect(font.measure(125) + 10 + colWidth, this.screenHeight - 70, 2 * colWidth - 13, 17);
        graphics.fillRect(font.measure(125) + 5 + 2 * colWidth, this.screenHeight - 50, colWidth - 7, 17);
        font.drawNumber(1, 15, this.screenHeight - 91);
        font.drawNumber(2, 15, this.screenHeight - 71);
        font.drawNumber(3, 15, this.screenHeight - 51);
        // Table payouts are computed for an amount of 2 with runner number (id - 104) / 5 + 1,
        // separate from the player's actual stake.
        font.drawValue(oddsBoard.getWinPayout((finishOrder[0] - 104) / 5 + 1, 2), font.measure(125) + 10 + (font.measure(86) >> 1) + (this.screenWidth >> 3), this.screenHeight - 90);
        font.drawValue(oddsBoard.getPlacePayout((finishOrder[0] - 104) / 5 + 1, 2), font.measure(125) + colWidth + (font.measure(86) >> 1) + (this.screenWidth >> 3), this.screenHeight - 90);
        font.drawValue(oddsBoard.getShowPayout((finishOrder[0] - 104) / 5 + 1, 2), this.screenWidth - font.measure(88) + (this.screenWidth >> 3) - 4, this.screenHeight - 90);
        font.drawValue(oddsBoard.getPlacePayout((finishOrder[1] - 104) / 5 + 1, 2), font.measure(125) + colWidth + (font.measure(86) >> 1) + (this.screenWidth >> 3) + 2, this.screenHeight - 72);
        font.drawValue(oddsBoard.getShowPayout((finishOrder[1] - 104) / 5 + 1, 2), this.screenWidth - font.measure(88) + (this.screenWidth >> 3) - 4, this.screenHeight - 72);
        font.drawValue(oddsBoard.getShowPayout((finishOrder[2] - 104) / 5 + 1, 2), this.screenWidth - font.measure(88) + (this.screenWidth >> 3) - 4, this.screenHeight - 54);
        // Text 152 and the player's own payout are drawn above the table.
        font.drawString(152, 5, this.screenHeight - 140);
        font.drawValue(this.payout, font.measure(152) + (this.screenWidth >> 2) + 2, this.screenHeight - 140);
      }
      catch (Exception ex) {
      }
    }
  }

  // Pays out the bet when the chosen runner finished in a paying place.
  private void awardPoints()
  {
    // Called once when the player leaves page 10. It sets payout from the odds board for the
    // player's stake and credits money only on a win.
    boolean won = false;
    // betType picks the bet type. 0 pays only on a win, 1 pays on first or second, 2 pays on any of
    // the first three. Any other value leaves won false and payout untouched.
    switch (betType)
    {
      case 0:
        // Runner ids 104, 109, 114 and 119 map to runner numbers by (id - 104) / 5. For example
        // 114 gives 2, so it is compared with playerImage as 6 and passed to the odds as runner 3.
        if ((finishOrder[0] - 104) / 5 + 4 == playerImage) {
          this.payout = oddsBoard.getWinPayout((finishOrder[0] - 104) / 5 + 1, stakeAmount);
          won = true;
        } else {
          this.payout = 0.0F;
          won = false;
        }
        break;
      case 1:
        // A place bet checks first place before second, so a winning horse is paid at its
        // first-place row.
        if ((finishOrder[0] - 104) / 5 + 4 == playerImage) {
          this.payout = oddsBoard.getPlacePayout((finishOrder[0] - 104) / 5 + 1, stakeAmount);
          won = true;
        }
        else if ((finishOrder[1] - 104) / 5 + 4 == playerImage) {
          this.payout = oddsBoard.getPlacePayout((finishOrder[1] - 104) / 5 + 1, stakeAmount);
          won = true;
        } else {
          this.payout = 0.0F;
          won = false;
        }
        break;
      case 2:
        // A show bet checks places 1 to 3 in order and is paid at the first match.
        if ((finishOrder[0] - 104) / 5 + 4 == playerImage) {
          this.payout = oddsBoard.getShowPayout((finishOrder[0] - 104) / 5 + 1, stakeAmount);
          won = true;
        }
        else if ((finishOrder[1] - 104) / 5 + 4 == playerImage) {
          this.payout = oddsBoard.getShowPayout((finishOrder[1] - 104) / 5 + 1, stakeAmount);
          won = true;
        }
        else if ((finishOrder[2] - 104) / 5 + 4 == playerImage) {
          this.payout = oddsBoard.getShowPayout((finishOrder[2] - 104) / 5 + 1, stakeAmount);
          won = true;
        } else {
          this.payout = 0.0F;
          won = false;
        }

    }

    if (won)
    {
      // The store is loaded before money is changed, saved for this profile straight after, and
      // then loaded again.
      Derby.saveStore.loadAll();

      // The stake is returned together with the truncated payout. For example stakeAmount 10 and payout
      // 25.7 add 35. A losing bet leaves the score and the save untouched.
      SaveStore.money[profileIndex] += stakeAmount + (int)this.payout;

      Derby.saveStore.saveEntry(profileIndex);
      Derby.saveStore.loadAll();
    }
  }
}
