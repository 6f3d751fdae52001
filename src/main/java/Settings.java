/*
 * Drives the game's front-end menus: the main menu, settings and text pages, player slots with
 * code entry, jockey and track setup, the betting flow and the two-device connection handshake.
 * Three fields carry the flow. screenMode picks the drawing and handler family, screenState picks
 * the screen inside it, and nextState holds a pending transition that advanceState applies at the
 * start of each holdKey before parking it at 100. pressKey and handleFire change these fields from
 * key codes. holdKey also ticks the dialog, runs processMessages when multiplayer is set and moves
 * the menu camera; update draws the 3D layer and render draws the 2D overlay. Fields such as
 * itemFirstRow, itemLastRow, choiceId, cursorColumn and menuItem change meaning per screen and are
 * read as text ids by the draw methods, so each screen's entry step must set them before that
 * screen is drawn.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class Settings extends GameBase {
    /**
     * Second-axis position on the current screen: settings row 0..2 on state 1, colour column 0..3
     * on state 12, and option 0..2 on state 24 row 1 and on state 25. Each screen's handlers wrap
     * or clamp it to that screen's own range, which is why the entry paths set it back to 0.
     */
    private int cursorColumn = 0;
    private SaveStore saveStore;
    private SceneNode playerModel;
    private SceneNode trackModel;
    /**
     * Walks playerModel along ModelLoader.horsePath. holdKey ticks it and moves the camera to the
     * next stored point each time it reports a checkpoint. reset sets it to null, and holdKey then
     * skips the horse.
     */
    private PathWalker horseAnimator;
    /**
     * Shared entry box. Its static len counts what has been typed and is cleared on most
     * transitions; handleFire and the back handlers test len to decide whether a screen may be
     * left. setMode(1) comes before the code entry of state 8, and setMode(2) before the stake
     * entry of state 24.
     */
    private CodeEntry dialogBox;
    private Image raceImage;
    private Image multiImage;
    private Image settingsImage;
    private Image aboutImage;
    private Image helpImage;
    private Image exitImage;
    private Image profileImage;
    private Image sleevesImage;
    private Image magentaImage;
    private Image capImage;
    private Image amountImage;
    /**
     * Selects the drawing family in render (0 drawModeZero, 1 drawModeOne, 2 drawModeTwo) and the
     * handler group in handleFire and in the back key. A screenState only works together with the
     * mode its handlers expect, so transitions set both.
     */
    private int screenMode = 0;
    private int screenHeight;
    private int screenWidth;
    /**
     * Highlighted row, with a range that depends on screenState: 0..5 on the main menu, 0..4 on
     * the slot list, 0..3 on state 6, 0..1 on states 3, 8 and 9, 1..3 on state 12, 0..2 on states
     * 11, 14 and 24, and 0..maxItem on state 23. On state 1 it keeps the main-menu row that opened
     * the page, and drawOptionsList switches on it.
     */
    private int menuItem = 0;
    /**
     * Screen within the mode. Mode 0 uses 0..10, mode 1 uses 11..14 and mode 2 uses 21..26. Key
     * handlers and draw methods switch on it directly, so a new screen needs a number that no
     * other screen uses.
     */
    private int screenState = 0;
    private int defaultRowLimit = 6;
    /**
     * Base text id for the highlighted list on most screens. On the settings page (state 1,
     * menuItem 2) it holds the sound toggle instead, with 0 meaning sound on.
     */
    private int itemFirstRow = 11;
    /**
     * Base text id for the right column of drawRowCursor on the setup and bet screens, set to
     * choiceId + 1 whenever choiceId changes there. On the settings page it holds the vibration
     * toggle instead, with 0 meaning vibration on.
     */
    private int itemLastRow = 16;
    /**
     * Current option on the setup and bet screens, stored as a text id so it can be drawn
     * directly: 30..45 on state 11, 62..77 on states 14 and 25, and 104..119 on state 24 row 2.
     * The screen's index is (choiceId - base) / 5. On the settings page it holds the language
     * value 1..6.
     */
    private int choiceId;
    /**
     * Static, so every instance shares it. While it is true, pressKey hands each key to dialogBox
     * before its own switch, and holdKey ticks the dialog timer with frameTime.
     */
    public static boolean dialogActive;
    /**
     * Line offset 0..2 for drawRowCursor on state 24 row 2. The row keys change it with a clamp,
     * and it is cleared whenever choiceId changes there.
     */
    private int subSelection;
    /**
     * Top of the sliding option panel. Screens that show the panel start it low (at screenHeight
     * or at the top of the down strip), and each frame subtracts 10 until it is less than
     * screenHeight - 56. drawModeTwo state 23 and state 24 row 1 overwrite it with a fixed row
     * origin.
     */
    private int panelY;
    /**
     * Selects the sub-screen that advanceState case 24 prepares: 1 for the number entry, 2 for the
     * option list and 3 for the model choice. handleFire state 23 writes it from the chosen row.
     */
    private int betPage = 0;
    /**
     * Offset into cameraPositions. It moves in steps of 3 because the array stores x, y, z
     * triples.
     */
    private int cameraIndex;
    int startX = 0;
    boolean visible = true;
    int counter = 0;
    int menuTop = 0;
    int frameCount = 0;
    /**
     * Line offset passed to drawParagraph on the text pages. The row-down keys raise it only while
     * canScroll is false, and the row-up keys never take it below 0. Leaving a page sets it back
     * to 0, so each page reopens at its start.
     */
    int scrollOffset = 0;
    /**
     * Text id of the scrolling ticker on state 12 and on state 24 row 0. advanceState sets 133 or
     * 130, and a refused stake sets 131.
     */
    int messageId;
    /**
     * Last result of drawParagraph. While it is true, the row-down key no longer raises
     * scrollOffset.
     */
    boolean canScroll = false;
    private Random random = GraphicsUtil.random;
    private int nextState;
    private int[] cameraPositions;
    /**
     * These three flags mark rows 1, 2 and 3 of state 12 as visited. handleFire leaves state 12
     * only when all three are 1, and drawModeOne keeps the ticker up until then. reloadScene
     * clears all three, and advanceState case 12 sets the first one.
     */
    byte rowOneVisited;
    byte rowTwoVisited;
    byte rowThreeVisited;
    /**
     * Highest row reachable on state 23, so the bet steps unlock in order: 0 at first, raised to 1
     * by an accepted stake and to 2 by a chosen option. Going back from state 23 sets it to 0
     * again.
     */
    int maxItem = 0;

    /**
     * Builds the menu scene. loadProgress rises in steps through the load and ends at 73.
     */
    public Settings() {
        // The screen size is cached once, and every layout here and in the draw methods derives
        // from these two values.
        screenHeight = GraphicsUtil.screenHeight;
        screenWidth = GraphicsUtil.screenWidth;
        cameraPositions = ModelLoader.cameraPath;
        saveStore = Derby.saveStore;
        // A new RaceStats is made for each menu scene. handleFire state 21 calls its init when
        // RaceStats.stats is still null.
        GameBase.oddsBoard = new RaceStats();
        GameBase.loadProgress = 20;
        GameBase.betType = 0;
        // The track is built from the group meshes of one file plus the fencing child of a second
        // file. setTextureFiltering and setTextureImage below act on its first child.
        trackModel = new SceneNode(ModelLoader.loadMeshesFromGroups("/Models/7s_MenuTrack.m3g"));
        ModelLoader.setTextureFiltering(trackModel.children[0], 0);
        GameBase.loadProgress = 30;
        trackModel.addChild(ModelLoader.loadAndDetachChild("/Models/7s_Menu_Fencing.m3g", 0));
        playerModel = new SceneNode(ModelLoader.loadWorldRoot("/Models/7s_MenuPlayer.m3g"));
        // setupStage runs here, before holdKey ever calls tick on this walker.
        horseAnimator = new PathWalker(playerModel, ModelLoader.horsePath, 1);
        horseAnimator.setupStage();
        ModelLoader.applyTexture(playerModel.getChild(1, 1), "/Images/7s_YellowJockey.png");
        ModelLoader.applyTexture(playerModel.getChild(0, 1), "/7s_Horse_3.png");
        GameBase.loadProgress = 50;
        dialogBox = new CodeEntry(1);
        // An exception anywhere in this block is caught and ignored. A failing image load
        // therefore leaves that image, and every field assigned after it in the block, at its
        // default: null images, and panelY and menuTop at 0.
        try {
            // stageScene enters state 10 before the menu images load.
            GameBase.stageScene.state = 10;
            GameBase.stageScene.enterState();
            raceImage = Image.createImage("/7s_Race.png");
            multiImage = Image.createImage("/7s_Multi.png");
            settingsImage = Image.createImage("/7s_Settings.png");
            helpImage = Image.createImage("/7s_Help.png");
            GameBase.loadProgress = 55;
            aboutImage = Image.createImage("/7s_About.png");
            exitImage = Image.createImage("/7s_Exit.png");
            profileImage = Image.createImage("/7s_Profile.png");
            sleevesImage = Image.createImage("/7s_Sleeves4.png");
            GameBase.loadProgress = 60;
            magentaImage = Image.createImage("/7s_Magenta.png");
            capImage = Image.createImage("/7s_Cap4.png");
            amountImage = Image.createImage("/7s_Amount.png");
            // arrowsImage and lockImage are stored on stageScene, so reset, which nulls only this
            // object's images, leaves them in place.
            GameBase.stageScene.arrowsImage = Image.createImage("/7s_Arrows.png");
            GameBase.stageScene.lockImage = Image.createImage("/7s_Lock.png");
            GameBase.loadProgress = 65;
            // panelY starts at the top of the down strip; for example, a 320 px screen with a 20
            // px strip gives 300.
            panelY = screenHeight - GameBase.stageScene.downStrip.getHeight();
            startX = screenWidth;
            // Example with a 320 px screen: 160 - 40 + 2 = 122. The back key on state 1 recomputes
            // it with the same formula.
            menuTop = (screenHeight >> 1) - (screenHeight >> 3) + 2;
            ModelLoader.setTextureImage(trackModel.getChild(0, 0), 0, 9);
            GameBase.background.setColor(3239907);
        } catch (Exception ex) {}
        // The menu uses a far value of 2500. reloadScene sets 2000 on return, and the setup states
        // 11, 12 and 13 each set their own projection in advanceState.
        GameBase.camera.setProjection(19.0F, 0.1F, 2500.0F);
        cameraIndex = 0;
        // The camera starts aimed at the first triple of cameraPositions; cameraIndex then points at
        // the next triple, used by holdKey at each checkpoint.
        GameBase.camera.setPosition(cameraPositions[cameraIndex], cameraPositions[cameraIndex + 1], cameraPositions[cameraIndex + 2]);
        cameraIndex += 3;
        // Music starts here without checking Derby.soundOn. The settings toggle later calls play
        // or stop.
        GraphicsUtil.musicPlayer.play(1, -1);
        // The connection flags and both step counters start cleared, so holdKey skips
        // processMessages until a multiplayer path sets the flag.
        GameBase.multiplayer = false;
        GameBase.isHost = false;
        GameBase.serverStep = 0;
        GameBase.clientStep = 0;
        GameBase.loadProgress = 73;
        GameBase.currentTime = System.currentTimeMillis();
    }

    /**
     * Dispatches on three levels: key code, then screenMode for the back key, then screenState. -5
     * and -7 both run handleFire, and -6 is back. -4 and -3 step the current value forward and
     * backward, while -2 and -1 move between rows or scroll. Other codes do nothing here beyond
     * reaching dialogBox.
     */
    public void pressKey(int keyCode) {
        // The dialog sees the key first and the switch below still runs, so -5, for example,
        // reaches both dialogBox and handleFire.
        if (dialogActive) {
            dialogBox.handleKey(keyCode);
        }
        switch (keyCode) {
            case -7:
            case -5:
                handleFire();
                break;
            case -6:
                switch (screenMode) {
                    case 0:
                        switch (screenState) {
                            case 1:
                                // Settings, the two text pages and the exit prompt all return to
                                // the main menu. The main-menu text bases 11 and 16 are restored
                                // because the settings page used both fields for its toggles.
                                if (menuItem == 2 || menuItem == 3 || menuItem == 4 || menuItem == 5) {
                                    screenState = 0;
                                    itemFirstRow = 11;
                                    itemLastRow = 16;
                                    if (menuItem == 2) {
                                        // Settings page: the chosen value (1..6) is saved in
                                        // language, and loadLanguage gets that value minus one,
                                        // i.e. 0..5.
                                        SaveStore.language = choiceId;
                                        choiceId = 0;
                                        GameBase.font.loadLanguage(SaveStore.language - 1);
                                        Derby.saveStore.saveLanguage();
                                    }
                                }
                                // These two steps run on any back from state 1, so each text page
                                // starts at its top next time.
                                scrollOffset = 0;
                                menuTop = (screenHeight >> 1) - (screenHeight >> 3) + 2;
                                break;
                            // Back from state 2 drops the dialog, clears its text and returns to
                            // the main menu.
                            case 2: {
                                screenState = 0;
                                nextState = 0;
                                dialogActive = false;
                                CodeEntry.len = 0;
                                break;
                            }
                            // States 3 and 4 both return to row 0 of the main menu. nextState 0
                            // also clears the connection flags and step counters in advanceState.
                            case 3:
                                screenState = 0;
                                screenMode = 0;
                                nextState = 0;
                                menuItem = 0;
                                break;
                            case 4:
                                screenState = 0;
                                nextState = 0;
                                menuItem = 0;
                                screenMode = 0;
                                break;
                            // With nothing typed, back leaves code entry for the slot list. With
                            // text present only nextState is set, and advanceState has no case 4,
                            // so the screen stays as it is.
                            case 5: {
                                if (CodeEntry.len == 0) {
                                    screenState = 4;
                                }
                                nextState = 4;
                                break;
                            }
                            // Back from the code result returns to code entry with the dialog
                            // active again and its text cleared.
                            case 6: {
                                if (screenState == 6) {
                                    screenState = 5;
                                }
                                dialogActive = true;
                                CodeEntry.len = 0;
                                break;
                            }
                            // Back from the host-or-client choice (state 9) or from the waiting
                            // screen (state 10) ends multiplayer and returns to row 0 of the main
                            // menu. nextState 0 then also clears the step counters.
                            case 9:
                                System.gc();
                                screenMode = 0;
                                screenState = 0;
                                nextState = 0;
                                menuItem = 0;
                                GameBase.multiplayer = false;
                                break;
                            case 10:
                                screenMode = 0;
                                screenState = 0;
                                nextState = 0;
                                menuItem = 0;
                                GameBase.multiplayer = false;
                                itemFirstRow = 11;
                                itemLastRow = 16;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        switch (screenState) {
                            // Back from the first setup screen rebuilds the menu scene through
                            // nextState 31 (reloadScene) and restores the main-menu text bases.
                            case 11:
                                screenMode = 0;
                                screenState = 0;
                                menuItem = 0;
                                nextState = 31;
                                itemFirstRow = 11;
                                itemLastRow = 16;
                                break;
                            // Back from state 13 queues case 12 again, which reopens state 12 on
                            // row 1 with column 0.
                            case 13:
                                screenState = 12;
                                nextState = 12;
                                break;
                            // Back from the track choice also returns to the main menu through
                            // nextState 31.
                            case 14:
                                screenMode = 0;
                                screenState = 0;
                                itemFirstRow = 11;
                                menuItem = 0;
                                nextState = 31;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        switch (screenState) {
                            case 21:
                                // With multiplayer set, back on this screen leaves the application after
                                // releasing this scene's resources.
                                if (GameBase.multiplayer) {
                                    reset();
                                    GameView.midlet.stop();
                                    break;
                                }
                                screenMode = 0;
                                scrollOffset = 0;
                                menuItem = 0;
                                screenState = 0;
                                nextState = 31;
                                itemFirstRow = 11;
                                itemLastRow = 16;
                                break;
                            // Back leads from the stats screen to the information page only
                            // offline; with multiplayer the key is ignored here.
                            case 22:
                                if (!GameBase.multiplayer) {
                                    screenState = 21;
                                    nextState = 21;
                                    screenMode = 2;
                                }
                                break;
                            // Back from the bet list returns to the stats screen and locks rows 1
                            // and 2 again through maxItem.
                            case 23:
                                screenState = 22;
                                nextState = 22;
                                maxItem = 0;
                                break;
                            // Only rows 0 and 1 can be left with back, and row 0 only while its
                            // entry is empty. On row 2 the key does nothing.
                            case 24:
                                if (menuItem < 2) {
                                    if (CodeEntry.len == 0) {
                                        screenState = 23;
                                        nextState = 23;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case -4:
                switch (screenState) {
                    case 1:
                        switch (menuItem) {
                            case 2:
                                // cursorColumn picks the settings row: 0 is the mute toggle, 1 the
                                // vibration toggle, and 2 steps choiceId through 1..6 with
                                // wrap.
                                if (cursorColumn == 0) {
                                    itemFirstRow++;
                                    // Toggle values are only 0 and 1; 0 means sound on.
                                    if (itemFirstRow > 1) {
                                        itemFirstRow = 0;
                                    }
                                    // Turning sound on restarts the music with the same call as
                                    // the constructor, and turning it off stops the player.
                                    if (itemFirstRow == 0) {
                                        Derby.soundOn = true;
                                        GraphicsUtil.musicPlayer.play(1, -1);
                                        break;
                                    }
                                    Derby.soundOn = false;
                                    GraphicsUtil.musicPlayer.stop();
                                    break;
                                }
                                if (cursorColumn == 1) {
                                    itemLastRow++;
                                    if (itemLastRow > 1) {
                                        itemLastRow = 0;
                                    }
                                    // Switching vibration on calls Derby.vibrate once immediately;
                                    // switching it off only clears the flag.
                                    if (itemLastRow == 0) {
                                        Derby.vibrateEnabled = true;
                                        Derby.vibrate();
                                        break;
                                    }
                                    Derby.vibrateEnabled = false;
                                    break;
                                }
                                // The language value wraps from 6 back to 1. It is only saved when
                                // the page is left with back.
                                choiceId++;
                                if (choiceId > 6) {
                                    choiceId = 1;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 11: {
                        // choiceId steps through 30, 35, 40, 45 and wraps. It is both the
                        // text id drawn for the entry and, as (choiceId - 30) / 5, the index
                        // 0..3. itemLastRow follows it so that drawRowCursor shows the matching
                        // pair of lines.
                        choiceId += 5;
                        if (choiceId > 45) {
                            choiceId = 30;
                        }
                        itemLastRow = choiceId + 1;
                        menuItem = 0;
                        // Example: choiceId 40 gives index 2, which goes both to setTextureImage
                        // on the jockey and to setBounds. mirrored is true when stepping forward
                        // and false when stepping back.
                        int index = (choiceId - 30) / 5;
                        ModelLoader.setTextureImage(GameBase.stageScene.jockey.getChild(1, 1), 0, index);
                        GameBase.stageScene.mirrored = true;
                        GameBase.stageScene.setBounds(index);
                        break;
                    }
                    // The colour column wraps through 0..3 on the current row. setTextureImage
                    // receives (menuItem, cursorColumn), and updateSetupFlags stores the column.
                    case 12:
                        cursorColumn++;
                        if (cursorColumn > 3) {
                            cursorColumn = 0;
                        }
                        ModelLoader.setTextureImage(GameBase.stageScene.jockey.getChild(1, 1), menuItem, cursorColumn);
                        updateSetupFlags();
                        break;
                    case 14: {
                        choiceId += 5;
                        // Steps through 62..77 by 5. stageScene.state gets index + 3, i.e. 3..6, the
                        // same mapping as advanceState case 14 (62 gives 3).
                        if (choiceId > 77) {
                            choiceId = 62;
                        }
                        itemLastRow = choiceId + 1;
                        menuItem = 0;
                        int index = (choiceId - 62) / 5;
                        GameBase.stageScene.state = index + 3;
                        GameBase.stageScene.enterState();
                        break;
                    }
                    // Only row 2 changes the model choice here. Unlike the other screens, choiceId
                    // clamps instead of wrapping: at 119 the key leaves it at 119. Example: 109
                    // gives index 1 for setPhase and setBounds.
                    case 24:
                        if (menuItem == 2) {
                            choiceId += 5;
                            if (choiceId > 119) {
                                choiceId = 119;
                            }
                            itemLastRow = choiceId + 1;
                            subSelection = 0;
                            int index = (choiceId - 104) / 5;
                            GameBase.stageScene.mirrored = true;
                            GameBase.stageScene.setPhase(index);
                            GameBase.stageScene.setBounds(index);
                        }
                        break;
                    case 25:
                        // Ignored with multiplayer; in that case the choice goes over packet 14.
                        if (!GameBase.multiplayer) {
                            choiceId += 5;
                            if (choiceId > 77) {
                                choiceId = 62;
                            }
                            itemLastRow = choiceId + 1;
                            cursorColumn = 0;
                            GameBase.stageScene.state = (choiceId - 62) / 5 + 3;
                            GameBase.stageScene.enterState();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case -3:
                switch (screenState) {
                    case 1:
                        switch (menuItem) {
                            case 2:
                                if (cursorColumn == 0) {
                                    itemFirstRow--;
                                    if (itemFirstRow < 0) {
                                        itemFirstRow = 1;
                                    }
                                    if (itemFirstRow == 0) {
                                        Derby.soundOn = true;
                                        GraphicsUtil.musicPlayer.play(1, -1);
                                        break;
                                    }
                                    Derby.soundOn = false;
                                    GraphicsUtil.musicPlayer.stop();
                                    break;
                                }
                                if (cursorColumn == 1) {
                                    itemLastRow--;
                                    if (itemLastRow < 0) {
                                        itemLastRow = 1;
                                    }
                                    if (itemLastRow == 0) {
                                        Derby.vibrateEnabled = true;
                                        Derby.vibrate();
                                        break;
                                    }
                                    Derby.vibrateEnabled = false;
                                    break;
                                }
                                choiceId--;
                                if (choiceId < 1) {
                                    choiceId = 6;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    // Mirror of the forward step: below 30 the value wraps to 45, and mirrored is
                    // false.
                    case 11: {
                        choiceId -= 5;
                        if (choiceId < 30) {
                            choiceId = 45;
                        }
                        itemLastRow = choiceId + 1;
                        menuItem = 0;
                        int index = (choiceId - 30) / 5;
                        ModelLoader.setTextureImage(GameBase.stageScene.jockey.getChild(1, 1), 0, index);
                        GameBase.stageScene.mirrored = false;
                        GameBase.stageScene.setBounds(index);
                        break;
                    }
                    // Backward colour step: below 0 the column wraps to 3.
                    case 12:
                        cursorColumn--;
                        if (cursorColumn < 0) {
                            cursorColumn = 3;
                        }
                        ModelLoader.setTextureImage(GameBase.stageScene.jockey.getChild(1, 1), menuItem, cursorColumn);
                        updateSetupFlags();
                        break;
                    // Backward track step: below 62 the value wraps to 77, giving stageScene.state
                    // 6.
                    case 14: {
                        choiceId -= 5;
                        if (choiceId < 62) {
                            choiceId = 77;
                        }
                        itemLastRow = choiceId + 1;
                        menuItem = 0;
                        int index = (choiceId - 62) / 5;
                        GameBase.stageScene.state = index + 3;
                        GameBase.stageScene.enterState();
                        break;
                    }
                    // Backward model step clamps at 104 (index 0) instead of wrapping.
                    case 24:
                        if (menuItem == 2) {
                            choiceId -= 5;
                            if (choiceId < 104) {
                                choiceId = 104;
                            }
                            itemLastRow = choiceId + 1;
                            subSelection = 0;
                            int index = (choiceId - 104) / 5;
                            GameBase.stageScene.mirrored = false;
                            GameBase.stageScene.setPhase(index);
                            GameBase.stageScene.setBounds(index);
                        }
                        break;
                    // Like the forward step, this is ignored with multiplayer; below 62 it wraps
                    // to 77.
                    case 25:
                        if (!GameBase.multiplayer) {
                            choiceId -= 5;
                            if (choiceId < 62) {
                                choiceId = 77;
                            }
                            itemLastRow = choiceId + 1;
                            cursorColumn = 0;
                            GameBase.stageScene.state = (choiceId - 62) / 5 + 3;
                            GameBase.stageScene.enterState();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case -2:
                switch (screenState) {
                    // The six main-menu rows wrap from 5 to 0.
                    case 0:
                        menuItem++;
                        if (menuItem > 5) {
                            menuItem = 0;
                        }
                        break;
                    // On the settings page the row key moves between the three settings rows,
                    // wrapping from 2 to 0. On the two text pages it scrolls instead.
                    case 1:
                        if (menuItem == 2) {
                            cursorColumn++;
                            if (cursorColumn > 2) {
                                cursorColumn = 0;
                            }
                            break;
                        }
                        if (menuItem == 3 || menuItem == 4) {
                            if (!canScroll) {
                                scrollOffset++;
                            }
                        }
                        break;
                    // The two-row screens wrap from 1 to 0.
                    case 3:
                    case 8:
                    case 9:
                        menuItem++;
                        if (menuItem > 1) {
                            menuItem = 0;
                        }
                        break;
                    // Five slot rows, the last of which is code entry, wrap from 4 to 0.
                    case 4:
                        menuItem++;
                        if (menuItem > 4) {
                            menuItem = 0;
                        }
                        break;
                    // Four rows on the code result list. font.offset is cleared on each step.
                    case 6:
                        menuItem++;
                        GameBase.font.offset = 0;
                        if (menuItem > 3) {
                            menuItem = 0;
                        }
                        break;
                    // The setup and track screens clamp at row 2 instead of wrapping.
                    case 11:
                        menuItem++;
                        if (menuItem > 2) {
                            menuItem = 2;
                        }
                        break;
                    // Rows 1..3 wrap from 3 to 1. Each row change resets the column to 0, so
                    // updateSetupFlags stores 0 for the new row; moving onto row 2, for example,
                    // sets playerImage to 0.
                    case 12:
                        menuItem++;
                        if (menuItem > 3) {
                            menuItem = 1;
                        }
                        cursorColumn = 0;
                        ModelLoader.setTextureImage(GameBase.stageScene.jockey.getChild(1, 1), menuItem, cursorColumn);
                        if (menuItem == 1 && cursorColumn <= 3) {
                            rowOneVisited = 1;
                        } else if (menuItem == 2 && cursorColumn <= 3) {
                            rowTwoVisited = 1;
                        } else if (menuItem == 3 && cursorColumn <= 3) {
                            rowThreeVisited = 1;
                        }
                        updateSetupFlags();
                        break;
                    case 14:
                        menuItem++;
                        if (menuItem > 2) {
                            menuItem = 2;
                        }
                        break;
                    case 21:
                        if (!canScroll) {
                            scrollOffset++;
                        }
                        break;
                    // The bet list wraps within 0..maxItem. With maxItem 0 it stays on row 0, and
                    // with maxItem 2 it goes from 2 to 0.
                    case 23:
                        menuItem++;
                        if (menuItem > maxItem) {
                            menuItem = 0;
                        }
                        break;
                    // Row 1 moves its option through 0..2 with a wrap; row 2 moves the shown lines
                    // through 0..2 with a clamp.
                    case 24:
                        if (menuItem == 1) {
                            cursorColumn++;
                            if (cursorColumn > 2) {
                                if (menuItem == 2) {
                                    cursorColumn = 2;
                                } else {
                                    cursorColumn = 0;
                                }
                            }
                            break;
                        }
                        if (menuItem == 2) {
                            subSelection++;
                            if (subSelection > 2) {
                                subSelection = 2;
                            }
                        }
                        break;
                    // The offline option on state 25 clamps to 0..2.
                    case 25:
                        cursorColumn++;
                        if (cursorColumn > 2) {
                            cursorColumn = 2;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case -1:
                switch (screenState) {
                    case 0:
                        // Backward from row 0 wraps to row 5.
                        menuItem--;
                        if (menuItem < 0) {
                            menuItem = 5;
                        }
                        break;
                    case 1:
                        if (menuItem == 2) {
                            cursorColumn--;
                            if (cursorColumn < 0) {
                                cursorColumn = 2;
                            }
                            break;
                        }
                        if (menuItem == 3 || menuItem == 4) {
                            if (scrollOffset > 0) {
                                scrollOffset--;
                            }
                        }
                        break;
                    case 3:
                    case 8:
                    case 9:
                        menuItem--;
                        if (menuItem < 0) {
                            menuItem = 1;
                        }
                        break;
                    // Backward on the slot list wraps from 0 to 4 and clears font.offset.
                    case 4:
                        menuItem--;
                        GameBase.font.offset = 0;
                        if (menuItem < 0) {
                            menuItem = 4;
                        }
                        break;
                    case 6:
                        menuItem--;
                        if (menuItem < 0) {
                            menuItem = 3;
                        }
                        break;
                    // The setup screen clamps at row 0.
                    case 11:
                        menuItem--;
                        if (menuItem < 0) {
                            menuItem = 0;
                        }
                        break;
                    // Backward below row 1 wraps to row 3, and then the same steps run as for the
                    // forward key.
                    case 12:
                        menuItem--;
                        if (menuItem < 1) {
                            menuItem = 3;
                        }
                        cursorColumn = 0;
                        ModelLoader.setTextureImage(GameBase.stageScene.jockey.getChild(1, 1), menuItem, cursorColumn);
                        if (menuItem == 1 && cursorColumn <= 3) {
                            rowOneVisited = 1;
                        } else if (menuItem == 2 && cursorColumn <= 3) {
                            rowTwoVisited = 1;
                        } else if (menuItem == 3 && cursorColumn <= 3) {
                            rowThreeVisited = 1;
                        }
                        updateSetupFlags();
                        break;
                    case 14:
                        menuItem--;
                        if (menuItem < 0) {
                            menuItem = 0;
                        }
                        break;
                    case 21:
                        if (scrollOffset > 0) {
                            scrollOffset--;
                        }
                        break;
                    // Backward from row 0 wraps to maxItem, the highest unlocked row.
                    case 23:
                        menuItem--;
                        if (menuItem < 0) {
                            menuItem = maxItem;
                        }
                        break;
                    // Mirror of the forward handling: row 1 wraps its option from 0 to 2, and row
                    // 2 clamps subSelection at 0.
                    case 24:
                        if (menuItem == 1) {
                            cursorColumn--;
                            if (cursorColumn < 0) {
                                if (menuItem == 2) {
                                    cursorColumn = 0;
                                } else {
                                    cursorColumn = 2;
                                }
                            }
                            break;
                        }
                        if (menuItem == 2) {
                            subSelection--;
                            if (subSelection < 0) {
                                subSelection = 0;
                            }
                        }
                        break;
                    case 25:
                        cursorColumn--;
                        if (cursorColumn < 0) {
                            cursorColumn = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Acts on the highlighted row of the current screen, switching first on screenMode and then on
     * screenState. Transitions that need loading or setup go through nextState, so advanceState
     * performs them on the next holdKey; plain screen changes set screenState at once.
     */
    public void handleFire() {
        switch (screenMode) {
            case 0:
                switch (screenState) {
                    case 0:
                        switch (menuItem) {
                            // Single-player start: the slot list opens with the dialog active and
                            // its text cleared.
                            case 0: {
                                screenState = 4;
                                nextState = 4;
                                dialogActive = true;
                                CodeEntry.len = 0;
                                break;
                            }
                            // Multiplayer start: the multiplayer flag is set before the code entry
                            // of state 8, and screenMode stays 0.
                            case 1: {
                                screenMode = 0;
                                screenState = 8;
                                GameBase.multiplayer = true;
                                dialogBox.setMode(1);
                                dialogActive = true;
                                CodeEntry.len = 0;
                                break;
                            }
                            case 2:
                                // The two toggles are loaded as 0/1 values into itemFirstRow and
                                // itemLastRow: 0 means sound on, and 0 means vibration on. Pressing
                                // -6 restores both to 11 and 16.
                                if (menuItem == 2) {
                                    if (Derby.soundOn) {
                                        itemFirstRow = 0;
                                    } else {
                                        itemFirstRow = 1;
                                    }
                                    if (Derby.vibrateEnabled) {
                                        itemLastRow = 0;
                                    } else {
                                        itemLastRow = 1;
                                    }
                                    cursorColumn = 0;
                                    // The saved language seeds choiceId, so the page shows it, and
                                    // back saves the same value again if it was not changed.
                                    choiceId = SaveStore.language;
                                }
                                screenState = 1;
                                break;
                            // The two text pages and the exit prompt open directly, with no setup.
                            case 3:
                            case 4:
                            case 5:
                                screenState = 1;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        // Only the exit prompt (row 5) reacts to fire, and it stops the midlet.
                        if (menuItem == 5) {
                            GameView.midlet.stop();
                        }
                        break;
                    // State 2 moves on to the mode list, state 3, starting on row 0.
                    case 2:
                        screenState = 3;
                        nextState = 3;
                        menuItem = 0;
                        break;
                    case 3:
                        switch (menuItem) {
                            case 0:
                                GameBase.betMode = false;
                                // multiplayer and isHost are only both set after state 9 row 0; that
                                // device opens the server through nextState 9. Without multiplayer, row
                                // 0 starts the single-device setup at state 11 through openNewGame
                                // (nextState 10).
                                if (GameBase.multiplayer && GameBase.isHost) {
                                    nextState = 9;
                                    screenState = 10;
                                    break;
                                }
                                screenState = 11;
                                screenMode = 1;
                                nextState = 10;
                                break;
                            case 1:
                                GameBase.betMode = true;
                                // Without multiplayer this goes straight to state 21. With multiplayer,
                                // nextState 9 opens the server, and the branch on betMode in
                                // processMessages later sends both sides to state 21.
                                if (!GameBase.multiplayer) {
                                    screenState = 21;
                                    screenMode = 2;
                                    break;
                                }
                                screenState = 10;
                                nextState = 9;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        // Row 4 of the slot list opens code entry; rows 0..3 pick slot profileIndex.
                        if (menuItem == 4) {
                            screenState = 5;
                            nextState = 5;
                            break;
                        }
                        screenState = 3;
                        nextState = 3;
                        GameBase.profileIndex = menuItem;
                        break;
                    case 5: {
                        // Only len is cleared here. State 6 still reads submitted and ok from
                        // CodeEntry.
                        if (CodeEntry.len > 0) {
                            menuItem = 0;
                            screenState = 6;
                            CodeEntry.len = 0;
                            dialogActive = false;
                        }
                        break;
                    }
                    case 6: {
                        // When not matched, the typed result becomes the chosen slot's label and
                        // its score restarts at 200. levels[menuItem] is then set to 1, the slot is
                        // saved and everything is reloaded.
                        if (!CodeEntry.ok) {
                            SaveStore.nameBytes[menuItem] = CodeEntry.submitted;
                            SaveStore.money[menuItem] = 200;
                            SaveStore.levels[menuItem] = 1;
                            Derby.saveStore.saveEntry(menuItem);
                            Derby.saveStore.loadAll();
                            GameBase.playerImage = menuItem;
                        }
                        screenState = 3;
                        nextState = 3;
                        GameBase.profileIndex = menuItem;
                        break;
                    }
                    // A typed code is required. buffer receives the array reference of
                    // dialogBox.buffer, not a copy, and its first six bytes later go into packet
                    // 14 at offsets 9..14.
                    case 8: {
                        if (CodeEntry.len > 0) {
                            buffer = dialogBox.buffer;
                            screenState = 9;
                            screenMode = 0;
                            menuItem = 0;
                            CodeEntry.len = 0;
                        }
                        break;
                    }
                    case 9:
                        // Row 0 makes this device the host (isHost true) and returns to state 3.
                        // Row 1 goes straight to state 10 and opens the client through nextState
                        // 9.
                        if (menuItem == 0) {
                            GameBase.isHost = true;
                        } else {
                            GameBase.isHost = false;
                        }
                        if (GameBase.isHost) {
                            screenState = 3;
                            nextState = 3;
                        } else {
                            nextState = 9;
                            screenState = 10;
                        }
                        menuItem = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (screenState) {
                    case 11:
                        // choiceId is one of 30, 35, 40, 45 here, giving 0..3; for example 40
                        // gives 2. Row 2 of state 12 writes playerImage again through updateSetupFlags.
                        GameBase.playerImage = (choiceId - 30) / 5;
                        GameBase.jockeyImage = (choiceId - 30) / 5;
                        screenState = 12;
                        nextState = 12;
                        ModelLoader.setTextureImage(GameBase.stageScene.jockey.getChild(1, 1), 1, 0);
                        break;
                    // Fire leaves state 12 only after all three rows have been visited; until then
                    // drawModeOne keeps the ticker up.
                    case 12:
                        if (rowOneVisited == 1 && rowTwoVisited == 1 && rowThreeVisited == 1) {
                            screenState = 13;
                            nextState = 13;
                        }
                        break;
                    // State 13 moves to the track choice, and advanceState case 14 prepares it.
                    case 13:
                        screenState = 14;
                        nextState = 14;
                        break;
                    case 14:
                        // Same level test as the lock drawn in drawModeOne state 14; keep the two
                        // in step. For example, choiceId 72 gives trackIndex 2 and level 3, which
                        // starts the race only if the slot's saved level is 3 or more.
                        GameBase.trackIndex = (choiceId - 62) / 5;
                        int level = GameBase.trackIndex + 1;
                        if (level <= SaveStore.levels[GameBase.profileIndex]) {
                            nextState = 15;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (screenState) {
                    // The host, or an offline player, builds the stats when none exist yet. The
                    // multiplayer host then goes to state 26, where drawModeTwo sends the stats as
                    // packet 12. The client and offline players go to state 22, where the client
                    // waits for packet 12.
                    case 21:
                        nextState = 22;
                        scrollOffset = 0;
                        if (GameBase.isHost || !GameBase.multiplayer) {
                            if (RaceStats.stats == null) {
                                GameBase.oddsBoard.init();
                            }
                        }
                        if (GameBase.isHost && GameBase.multiplayer) {
                            screenState = 26;
                            break;
                        }
                        screenState = 22;
                        break;
                    // The stats screen can only be left once RaceStats.stats exists; for the
                    // client that means packet 12 has arrived.
                    case 22:
                        if (RaceStats.stats != null) {
                            menuItem = 0;
                            screenState = 23;
                            nextState = 23;
                        }
                        break;
                    case 23:
                        switch (menuItem) {
                            // The chosen row is kept in betPage, and advanceState case 24 sets
                            // up the matching sub-screen from it.
                            case 0:
                                dialogActive = true;
                                dialogBox.setMode(2);
                                CodeEntry.len = 0;
                                dialogBox.number = 0;
                                GameBase.stakeAmount = 0;
                                betPage = 1;
                                break;
                            case 1:
                                betPage = 2;
                                break;
                            case 2:
                                betPage = 3;
                                panelY = screenHeight;
                                break;
                            default:
                                break;
                        }
                        // Every row lands on state 24, and advanceState case 24 then prepares the
                        // page chosen by betPage.
                        screenState = 24;
                        nextState = 24;
                        break;
                    case 24:
                        switch (menuItem) {
                            case 0:
                                // A stake is accepted only from 2 up to the slot's money. Example:
                                // with 200 money, an entry of 250 is refused, while 150 becomes
                                // stakeAmount and raises maxItem to 1, which opens row 1. A
                                // refused entry is cleared, and ticker id 131 is shown.
                                if (CodeEntry.len > 0 && dialogBox.number >= 2) {
                                    if (dialogBox.number <= SaveStore.money[GameBase.profileIndex]) {
                                        GameBase.stakeAmount = dialogBox.number;
                                        CodeEntry.len = 0;
                                        dialogActive = false;
                                        screenState = 23;
                                        nextState = 23;
                                        if (maxItem < 1) {
                                            maxItem = 1;
                                        }
                                        break;
                                    }
                                }
                                dialogBox.number = 0;
                                CodeEntry.len = 0;
                                messageId = 131;
                                break;
                            // The chosen option, 0..2, becomes betType, and row 2 opens.
                            case 1:
                                GameBase.betType = cursorColumn;
                                screenState = 23;
                                nextState = 23;
                                if (maxItem < 2) {
                                    maxItem = 2;
                                }
                                break;
                            case 2:
                                // choiceId runs 104..119 in steps of 5 here, so playerImage and
                                // jockeyImage get 4..7. For example, 114 gives (114 - 104) / 5 + 4 = 6.
                                GameBase.playerImage = (choiceId - 104) / 5 + 4;
                                GameBase.jockeyImage = (choiceId - 104) / 5 + 4;
                                screenState = 25;
                                // Only without multiplayer is the stake taken from the slot's score and
                                // saved, and the state-25 setup queued. With multiplayer, state 25 shows
                                // the waiting text while processMessages exchanges packet 14.
                                if (!GameBase.multiplayer) {
                                    SaveStore.money[GameBase.profileIndex] -= GameBase.stakeAmount;
                                    Derby.saveStore.saveEntry(GameBase.profileIndex);
                                    Derby.saveStore.loadAll();
                                    nextState = 25;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    // Offline only: choiceId 62..77 maps to trackIndex 0..3 (67 gives 1), and
                    // nextState 30 hands over to GameView state 3.
                    case 25:
                        if (!GameBase.multiplayer) {
                            GameBase.trackIndex = (choiceId - 62) / 5;
                            nextState = 30;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Key releases change nothing on these screens.
     */
    public void releaseKey(int keyCode) {
    }

    /**
     * keyCode is not used. Each call applies a pending transition, ticks the dialog, handles
     * connection messages when multiplayer is set, then steps either the camera or the menu horse.
     */
    public void holdKey(int keyCode) {
        // advanceState comes first, so a nextState queued by a key handler, or by processMessages
        // in an earlier call, takes effect before the rest of this call.
        advanceState();
        if (dialogActive) {
            dialogBox.onTimerTick(GameBase.frameTime);
        }
        if (GameBase.multiplayer) {
            // Only with multiplayer set. Any nextState it sets is applied by advanceState on the next
            // call.
            processMessages();
        }
        // This is the same test as in update. The setup screens, state 24 row 2 and state 25
        // animate stageScene, and the return keeps the horse and camera still while those screens
        // are shown.
        if (screenMode == 1 || (screenState == 24 && menuItem == 2) || screenState == 25) {
            GameBase.stageScene.update();
            return;
        }
        // reset sets horseAnimator to null, so after leaving the scene the horse is no longer
        // ticked.
        if (horseAnimator != null) {
            horseAnimator.tick();
            if (horseAnimator.atCheckpoint()) {
                GameBase.camera.setPosition(cameraPositions[cameraIndex], cameraPositions[cameraIndex + 1], cameraPositions[cameraIndex + 2]);
                cameraIndex += 3;
                // cameraPositions holds x, y, z triples. The last triple read starts at 60, so the
                // array needs at least 63 values (21 points) before the index wraps to 0.
                if (cameraIndex > 60) {
                    cameraIndex = 0;
                }
            } else {
                // Between checkpoints the camera keeps aiming at the horse's x and z, at height 3.
                GameBase.camera.lookAt(playerModel.getX(), 3.0F, playerModel.getZ());
            }
        }
    }

    /**
     * Runs the connection handshake. The host moves serverStep from 2 to 3 by sending packet 13 in
     * state 10; drawModeTwo moves it to 4 with packet 12; this method moves it to 5 when sending
     * packet 14 and to 6 when the peer's packet 14 arrives. The client moves clientStep to 3 on
     * packet 13, to 4 on packet 12, to 5 when sending packet 14 and to 6 on receiving one. Step 6
     * queues nextState 33.
     */
    public void processMessages() {
        byte[] packet;
        // A step of -1 on either side sends this device back to the main menu and zeroes that
        // step. Because of the else, only one side is handled per call.
        if (GameBase.serverStep == -1) {
            screenState = 0;
            GameBase.serverStep = 0;
            screenMode = 0;
            nextState = 0;
            menuItem = 0;
        } else if (GameBase.clientStep == -1) {
            screenState = 0;
            GameBase.clientStep = 0;
            screenMode = 0;
            nextState = 0;
            menuItem = 0;
        }
        if (screenState == 10) {
            if (GameBase.isHost) {
                // At step 1 the host only draws waiting text id 148, here in the holdKey path.
                if (GameBase.serverStep == 1) {
                    GameBase.font.drawString(148, (screenWidth >> 1) - (GameBase.font.measure(148) >> 1), screenHeight >> 1);
                } else if (GameBase.serverStep == 2) {
                    if (!GameBase.betMode) {
                        nextState = 32;
                    } else {
                        screenState = 21;
                        screenMode = 2;
                    }
                    // Packet 13 is five bytes: type 13, then 4 or 5 by betMode, then two bytes from
                    // a shuffle of four indices (each minus one), then a choice in 0..2. The host
                    // keeps the same three values in inputBuffer[0..2] and trackIndex, so both sides
                    // hold the same data once the client reads the packet.
                    byte[] setupPacket = new byte[5];
                    setupPacket[0] = 13;
                    if (!GameBase.betMode) {
                        setupPacket[1] = 4;
                    } else {
                        setupPacket[1] = 5;
                    }
                    int[] indices = GraphicsUtil.shuffledIndices(4);
                    byte[] pair = {(byte) (indices[0] - 1), (byte) (indices[1] - 1)};
                    setupPacket[2] = GameBase.inputBuffer[0] = pair[0];
                    setupPacket[3] = GameBase.inputBuffer[1] = pair[1];
                    byte choice = (byte) GraphicsUtil.random.nextInt(3);
                    GameBase.inputBuffer[2] = choice;
                    setupPacket[4] = choice;
                    GameBase.trackIndex = choice;
                    BluetoothServer.sender.queue(setupPacket);
                    GameBase.serverStep = 3;
                }
            } else {
                if (GameBase.clientStep == 2) {
                    // The client redraws text id 148 and returns on every call until packet 13
                    // arrives. Only after clientStep moves to 3 does a later call reach the betMode
                    // branch below.
                    packet = BluetoothClient.receiver.takeData();
                    if (packet != null && packet[0] == 13) {
                        GameBase.clientStep = 3;
                        // Mirrors the host's packet 13: byte 1 equal to 5 sets betMode, bytes 2..4
                        // go to inputBuffer[0..2], and byte 4 also goes to trackIndex.
                        GameBase.betMode = packet[1] == 5;
                        GameBase.inputBuffer[0] = packet[2];
                        GameBase.inputBuffer[1] = packet[3];
                        GameBase.trackIndex = GameBase.inputBuffer[2] = packet[4];
                    }
                    GameBase.font.drawString(148, (screenWidth >> 1) - (GameBase.font.measure(148) >> 1), screenHeight >> 1);
                    return;
                }
                // clientStep 1 is set by startSession. Nothing below runs until clientStep moves on.
                if (GameBase.clientStep == 1) {
                    return;
                }
                // Once clientStep is past 2, the client routes by the betMode read from packet 13,
                // the same way the host does.
                if (!GameBase.betMode) {
                    nextState = 32;
                } else {
                    screenState = 21;
                    screenMode = 2;
                }
            }
        }
        // Packet 14 is 15 bytes: type 14; trackIndex (host only, drawn fresh in 0..2); 1 on the host
        // and 0 on the client; betType; playerImage; stakeAmount as four bytes at 5..8; then six bytes of
        // buffer at 9..14. Step 4 on either side is only reached after the stats exchange of
        // packet 12.
        if (screenState == 25 && (GameBase.serverStep == 4 || GameBase.clientStep == 4)) {
            if (GameBase.isHost) {
                byte[] betPacket = new byte[15];
                betPacket[0] = 14;
                // The host draws a fresh trackIndex in 0..2 here, replacing the value sent in
                // packet 13. The client's packet leaves bytes 1 and 2 at 0.
                GameBase.trackIndex = GraphicsUtil.random.nextInt(3);
                betPacket[1] = (byte) GameBase.trackIndex;
                betPacket[2] = 1;
                betPacket[3] = (byte) GameBase.betType;
                betPacket[4] = (byte) GameBase.playerImage;
                System.arraycopy(ByteCodec.intToBytes(GameBase.stakeAmount), 0, betPacket, 5, 4);
                System.arraycopy(buffer, 0, betPacket, 9, 6);
                BluetoothServer.sender.queue(betPacket);
                // Moving to step 5 keeps packet 14 from being queued twice.
                GameBase.serverStep = 5;
            } else {
                byte[] betPacket = new byte[15];
                betPacket[0] = 14;
                betPacket[3] = (byte) GameBase.betType;
                betPacket[4] = (byte) GameBase.playerImage;
                System.arraycopy(ByteCodec.intToBytes(GameBase.stakeAmount), 0, betPacket, 5, 4);
                System.arraycopy(buffer, 0, betPacket, 9, 6);
                BluetoothClient.sender.enqueue(betPacket);
                GameBase.clientStep = 5;
            }
        }
        // Both sides then wait at step 5 for the peer's packet 14. On arrival, step 6 and
        // nextState 33 hand over to GameView state 5 through advanceState on the next holdKey.
        if (screenState == 25 && GameBase.multiplayer) {
            if (GameBase.serverStep == 5) {
                packet = BluetoothServer.receiver.takeData();
                if (packet != null && packet[0] == 14) {
                    GameBase.serverStep = 6;
                    nextState = 33;
                    System.arraycopy(packet, 1, GameBase.inputBuffer, 0, 15);
                }
            } else if (GameBase.clientStep == 5 && (packet = BluetoothClient.receiver.takeData()) != null && packet[0] == 14) {
                System.arraycopy(packet, 1, GameBase.inputBuffer, 0, GameBase.inputBuffer.length);
                GameBase.clientStep = 6;
                nextState = 33;
            }
        }
        // Client side of packet 12: the 80 bytes after the type byte decode into RaceStats.stats
        // (80 / 4 = 20 floats). clientStep 4 then lets the client send its packet 14 from state 25.
        if (screenState == 22 && GameBase.clientStep == 3) {
            packet = BluetoothClient.receiver.takeData();
            if (packet != null && packet[0] == 12) {
                byte[] statsBytes = new byte[80];
                System.arraycopy(packet, 1, statsBytes, 0, 80);
                RaceStats.stats = ByteCodec.bytesToFloats(statsBytes);
                GameBase.clientStep = 4;
            }
        }
    }

    /**
     * Renders the 3D layer: bindTarget on the shared Graphics, clear with GameBase.background,
     * draw, then releaseTarget, which M3G requires after every bindTarget.
     */
    public void update() {
        GameBase.graphics3D.bindTarget(GameBase.graphics);
        GameBase.graphics3D.clear(GameBase.background);
        // The first call with renderReady false only sets it, so that frame shows the cleared background
        // with no 3D content. The scene is drawn from the next call on.
        if (GameBase.renderReady) {
            // The setup screens, state 24 row 2 and state 25 draw stageScene. Every other screen
            // advances the player model by frameTime, then draws the track children and then the
            // player.
            if (screenMode == 1 || (screenState == 24 && menuItem == 2) || screenState == 25) {
                GameBase.stageScene.animate();
            } else {
                playerModel.advance(GameBase.frameTime);
                trackModel.renderChildren();
                playerModel.render();
            }
        } else {
            GameBase.renderReady = true;
        }
        GameBase.graphics3D.releaseTarget();
    }

    /**
     * Draws the 2D layer over the 3D frame in this order: top strip, bottom strip, the mode's
     * screen, then an arrow hint chosen by screenState.
     */
    public void render() {
        GameBase.graphics.drawImage(GameBase.stageScene.upStrip, 0, 0, 0);
        // State 11 draws the down strip itself after its sliding panel, so the panel passes under
        // the strip.
        if (screenState != 11) {
            GameBase.graphics.drawImage(GameBase.stageScene.downStrip, 0, screenHeight - GameBase.stageScene.downStrip.getHeight(), 0);
        }
        if (screenMode == 0) {
            drawModeZero();
        } else if (screenMode == 1) {
            drawModeOne();
        } else if (screenMode == 2) {
            drawModeTwo();
        }
        // Screens with a vertical list show only a cut-out of arrowsImage at the centre of the
        // bottom edge; the return keeps the full image from being drawn as well.
        if (screenState == 0 || (screenState == 1 && menuItem == 2) || (screenState == 1 && menuItem == 3) || (screenState == 1 && menuItem == 4)
                || screenState == 3 || screenState == 4 || screenState == 6 || screenState == 21 || screenState == 23
                || (screenState == 24 && menuItem == 1)) {
            GameBase.graphics.drawRegion(GameBase.stageScene.arrowsImage, 7, 0, 8, 17, 0, screenWidth >> 1, screenHeight - GameBase.stageScene.arrowsImage.getHeight(), 0);
            return;
        }
        // Screens where -4 and -3 change a value show the whole arrowsImage centred. On state 25
        // it is shown unless this device is the host.
        if (screenState == 11 || screenState == 12 || screenState == 14
                || (screenState == 24 && menuItem == 2)) {
            GameBase.graphics.drawImage(GameBase.stageScene.arrowsImage, (screenWidth >> 1) - (GameBase.stageScene.arrowsImage.getWidth() >> 1),
                    screenHeight - GameBase.stageScene.arrowsImage.getHeight(), 0);
        } else if (screenState == 25 && !GameBase.isHost) {
            GameBase.graphics.drawImage(GameBase.stageScene.arrowsImage, (screenWidth >> 1) - (GameBase.stageScene.arrowsImage.getWidth() >> 1),
                    screenHeight - GameBase.stageScene.arrowsImage.getHeight(), 0);
        }
    }

    /**
     * Draws setup screens 11..14 and ends by drawing text id 17 at the bottom right on every
     * state. Each title follows one pattern: text narrower than the screen is centred on a 15 px
     * band at h/8; otherwise drawLines wraps it on a 30 px band.
     */
    void drawModeOne() {
        switch (screenState) {
            case 11: {
                if (GameBase.font.measure(25) < screenWidth) {
                    GameBase.graphics.setColor(99, 38, 37);
                    GameBase.graphics.fillRect((screenWidth >> 1) - (GameBase.font.measure(25) >> 1) - 1, (screenHeight >> 3) + 2, GameBase.font.measure(25) + 1, 15);
                    GameBase.font.drawString(25, (screenWidth >> 1) - (GameBase.font.measure(25) >> 1), screenHeight >> 3);
                } else {
                    GameBase.graphics.setColor(99, 38, 37);
                    GameBase.graphics.fillRect(1, (screenHeight >> 3) + 2, screenWidth - 1, 30);
                    GameBase.font.drawLines(25, 4, screenHeight >> 3);
                }
                // Slide-in: panelY drops by 10 per frame until it is less than screenHeight - 56,
                // and only then are the profile image and the choiceId label drawn. Example at
                // height 320, starting from 320: six frames take panelY to 260, below the limit of
                // 264, so the seventh frame draws the panel. State 14, state 24 row 2 and state 25
                // use the same slide-in.
                if (panelY < screenHeight - 56) {
                    GameBase.graphics.drawImage(profileImage, 0, panelY - 20, 0);
                    GameBase.graphics.setColor(41, 15, 14);
                    GameBase.graphics.fillRoundRect(24, panelY - 17, GameBase.font.measure(choiceId) + 2, 12, 10, 10);
                    GameBase.graphics.setColor(255, 230, 117);
                    GameBase.graphics.drawRoundRect(24, panelY - 17, GameBase.font.measure(choiceId) + 2, 12, 10, 10);
                    GameBase.font.drawString(choiceId, 26, panelY - 20);
                } else {
                    panelY -= 10;
                }
                drawRowCursor();
                GameBase.graphics.drawImage(GameBase.stageScene.downStrip, 0, screenHeight - GameBase.stageScene.downStrip.getHeight(), 0);
                GameBase.font.drawString(134, 2, screenHeight - 17);
            }
            break;
            case 12: {
                // Rows are 26 px apart, so row r (1..3) sits at top + (r - 1) * 26. Its label is
                // text id itemFirstRow + r - 1, which is 51..53 after advanceState case 12.
                int top = (screenHeight >> 1) - multiImage.getHeight() - 26;
                if (GameBase.font.measure(50) < screenWidth) {
                    GameBase.graphics.setColor(99, 38, 37);
                    GameBase.graphics.fillRect((screenWidth >> 1) - (GameBase.font.measure(50) >> 1) - 1, (screenHeight >> 3) + 2, GameBase.font.measure(50) + 1, 15);
                    GameBase.font.drawString(50, (screenWidth >> 1) - (GameBase.font.measure(50) >> 1), screenHeight >> 3);
                } else {
                    GameBase.graphics.setColor(99, 38, 37);
                    GameBase.graphics.fillRect(1, (screenHeight >> 3) + 2, screenWidth - 1, 30);
                    GameBase.font.drawLines(50, 4, screenHeight >> 3);
                }
                GameBase.graphics.drawImage(sleevesImage, 2, top, 0);
                GameBase.graphics.drawImage(magentaImage, 2, top + 26, 0);
                GameBase.graphics.drawImage(capImage, 2, top + 52, 0);
                GameBase.graphics.setColor(41, 15, 14);
                GameBase.graphics.fillRoundRect(24, top + (menuItem - 1) * 26 + 5, GameBase.font.measure(itemFirstRow + (menuItem - 1)) + 2, 12, 10, 10);
                GameBase.graphics.setColor(255, 230, 117);
                GameBase.graphics.drawRoundRect(24, top + (menuItem - 1) * 26 + 5, GameBase.font.measure(itemFirstRow + (menuItem - 1)) + 2, 12, 10, 10);
                GameBase.font.drawString(itemFirstRow + (menuItem - 1), 26, top + (menuItem - 1) * 26 + 2);
                // Four swatches sit 30 px apart, starting 55 px left of centre. The frame is drawn
                // at 30 * cursorColumn - 57 from centre, so column 2 puts it at centre + 3.
                GameBase.graphics.setColor(70, 137, 67);
                GameBase.graphics.fillRect((screenWidth >> 1) - 55, screenHeight - GameBase.stageScene.downStrip.getHeight() - (screenHeight >> 3), 20, 20);
                GameBase.graphics.setColor(202, 195, 101);
                GameBase.graphics.fillRect((screenWidth >> 1) - 25, screenHeight - GameBase.stageScene.downStrip.getHeight() - (screenHeight >> 3), 20, 20);
                GameBase.graphics.setColor(238, 137, 28);
                GameBase.graphics.fillRect((screenWidth >> 1) + 5, screenHeight - GameBase.stageScene.downStrip.getHeight() - (screenHeight >> 3), 20, 20);
                GameBase.graphics.setColor(214, 131, 208);
                GameBase.graphics.fillRect((screenWidth >> 1) + 35, screenHeight - GameBase.stageScene.downStrip.getHeight() - (screenHeight >> 3), 20, 20);
                GameBase.graphics.setColor(255, 230, 117);
                GameBase.graphics.drawRect((screenWidth >> 1) - 55 + cursorColumn * 30 - 2, screenHeight - GameBase.stageScene.downStrip.getHeight() - (screenHeight >> 3), 22, 22);
                // The ticker stays up until all three rows have been visited, which is also the
                // condition for fire to leave this screen.
                if (rowOneVisited == 0 || rowTwoVisited == 0 || rowThreeVisited == 0) {
                    GameBase.font.drawTicker(messageId, GameBase.font.measure(messageId), screenHeight - 40);
                }
            }
            break;
            case 13:
                if (GameBase.font.measure(55) < screenWidth) {
                    GameBase.graphics.setColor(99, 38, 37);
                    GameBase.graphics.fillRect((screenWidth >> 1) - (GameBase.font.measure(55) >> 1) - 1, (screenHeight >> 3) + 2, GameBase.font.measure(55) + 1, 15);
                    GameBase.font.drawString(55, (screenWidth >> 1) - (GameBase.font.measure(55) >> 1), screenHeight >> 3);
                } else {
                    GameBase.graphics.setColor(99, 38, 37);
                    GameBase.graphics.fillRect(1, (screenHeight >> 3) + 2, screenWidth - 1, 30);
                    GameBase.font.drawLines(55, 4, screenHeight >> 3);
                }
                GameBase.font.drawString(19, 2, screenHeight - 17);
                break;
            case 14: {
                if (GameBase.font.measure(56) < screenWidth) {
                    GameBase.graphics.setColor(99, 38, 37);
                    GameBase.graphics.fillRect((screenWidth >> 1) - (GameBase.font.measure(56) >> 1) - 1, (screenHeight >> 3) + 2, GameBase.font.measure(56) + 1, 15);
                    GameBase.font.drawString(56, (screenWidth >> 1) - (GameBase.font.measure(56) >> 1), screenHeight >> 3);
                } else {
                    GameBase.graphics.setColor(99, 38, 37);
                    GameBase.graphics.fillRect(1, (screenHeight >> 3) + 2, screenWidth - 1, 30);
                    GameBase.font.drawLines(56, 4, screenHeight >> 3);
                }
                if (panelY < screenHeight - 56) {
                    GameBase.graphics.drawImage(profileImage, 0, panelY - 20, 0);
                    GameBase.graphics.setColor(41, 15, 14);
                    GameBase.graphics.fillRoundRect(24, panelY - 17 + 3, GameBase.font.measure(choiceId) + 2, 14, 10, 10);
                    GameBase.graphics.setColor(255, 230, 117);
                    GameBase.graphics.drawRoundRect(24, panelY - 17 + 3, GameBase.font.measure(choiceId) + 2, 14, 10, 10);
                    GameBase.font.drawString(choiceId, 26, panelY - 17);
                } else {
                    panelY -= 10;
                }
                drawRowCursor();
                GameBase.graphics.drawImage(GameBase.stageScene.downStrip, 0, screenHeight - GameBase.stageScene.downStrip.getHeight(), 0);
                GameBase.font.drawString(134, 2, screenHeight - 17);
                // Example: with a saved level of 2, choiceId 72 gives level 3, so the lock is
                // drawn and fire does not start the race.
                int level = (choiceId - 62) / 5 + 1;
                if (level > SaveStore.levels[GameBase.profileIndex]) {
                    GameBase.graphics.drawImage(GameBase.stageScene.lockImage, (screenWidth >> 1) - (GameBase.stageScene.lockImage.getWidth() >> 1), screenHeight >> 1, 0);
                }
            }
            break;
        }
        GameBase.font.drawString(17, screenWidth - GameBase.font.measure(17) - 2, screenHeight - 17);
    }

    /**
     * Draws the bet flow, states 21 to 26. State 26 draws nothing; instead, this draw path sends
     * the stats packet for the host.
     */
    void drawModeTwo() {
        switch (screenState) {
            case 21: {
                if (GameBase.font.measure(82) < screenWidth) {
                    GameBase.graphics.setColor(99, 38, 37);
                    GameBase.graphics.fillRect((screenWidth >> 1) - (GameBase.font.measure(82) >> 1) - 1, (screenHeight >> 3) + 2, GameBase.font.measure(82) + 1, 15);
                    GameBase.font.drawString(82, (screenWidth >> 1) - (GameBase.font.measure(82) >> 1), screenHeight >> 3);
                } else {
                    GameBase.graphics.setColor(99, 38, 37);
                    GameBase.graphics.fillRect(1, (screenHeight >> 3) + 2, screenWidth - 1, 30);
                    GameBase.font.drawLines(82, 4, screenHeight >> 3);
                }
                GameBase.font.drawString(17, screenWidth - GameBase.font.measure(17) - 2, screenHeight - 17);
                if (GameBase.multiplayer) {
                    GameBase.font.drawString(16, 2, screenHeight - 17);
                } else {
                    GameBase.font.drawString(134, 2, screenHeight - 17);
                }
                // Screens wider than 200 px leave 100 px below the paragraph and narrower ones
                // leave 50 px. The result goes into canScroll for the row keys.
                if (screenWidth > 200) {
                    canScroll = GameBase.font.drawParagraph(144, 5, screenHeight >> 2, screenHeight - 100, scrollOffset, 2);
                    break;
                }
                canScroll = GameBase.font.drawParagraph(144, 5, screenHeight >> 2, screenHeight - 50, scrollOffset, 2);
            }
            break;
            case 22: {
                // Until the stats exist, only waiting text 160 is shown; the client stays on this
                // view until packet 12 arrives.
                if (RaceStats.stats == null) {
                    GameBase.font.drawString(160, (screenWidth >> 1) - (GameBase.font.measure(160) >> 1), (screenHeight >> 1) - 17);
                    break;
                }
                if (GameBase.font.measure(83) < screenWidth) {
                    GameBase.graphics.setColor(99, 38, 37);
                    GameBase.graphics.fillRect((screenWidth >> 1) - (GameBase.font.measure(83) >> 1) - 1, (screenHeight >> 3) + 2, GameBase.font.measure(83) + 1, 15);
                    GameBase.font.drawString(83, (screenWidth >> 1) - (GameBase.font.measure(83) >> 1), screenHeight >> 3);
                } else {
                    GameBase.graphics.setColor(99, 38, 37);
                    GameBase.graphics.fillRect(1, (screenHeight >> 3) + 2, screenWidth - 1, 30);
                    GameBase.font.drawLines(83, 4, screenHeight >> 3);
                }
                GameBase.font.drawString(17, screenWidth - GameBase.font.measure(17) - 2, screenHeight - 17);
                // Back text 19 is drawn only offline, which matches the back key being ignored
                // here with multiplayer.
                if (!GameBase.multiplayer) {
                    GameBase.font.drawString(19, 2, screenHeight - 17);
                }
                GameBase.graphics.setColor(255, 230, 117);
                drawStatsGraph();
            }
            break;
            case 23:
                // panelY is recomputed every frame here, which is why the row-2 fire sets it to
                // screenHeight before the slide-in of state 24.
                panelY = (screenHeight >> 1) - 26;
                GameBase.graphics.drawImage(amountImage, 0, panelY, 0);
                GameBase.graphics.drawImage(amountImage, 0, panelY + 26, 0);
                GameBase.graphics.drawImage(amountImage, 0, panelY + 52, 0);
                GameBase.font.drawString(17, screenWidth - GameBase.font.measure(17) - 2, screenHeight - 17);
                GameBase.font.drawString(19, 2, screenHeight - 17);
                if (GameBase.font.measure(90) < screenWidth) {
                    GameBase.graphics.setColor(99, 38, 37);
                    GameBase.graphics.fillRect((screenWidth >> 1) - (GameBase.font.measure(90) >> 1) - 1, (screenHeight >> 3) + 2, GameBase.font.measure(90) + 1, 15);
                    GameBase.font.drawString(90, (screenWidth >> 1) - (GameBase.font.measure(90) >> 1), screenHeight >> 3);
                } else {
                    GameBase.graphics.setColor(99, 38, 37);
                    GameBase.graphics.fillRect(1, (screenHeight >> 3) + 2, screenWidth - 1, 30);
                    GameBase.font.drawLines(90, 4, screenHeight >> 3);
                }
                // Rows 0..maxItem are the unlocked bet steps. The highlight label is text id
                // itemFirstRow + menuItem, i.e. 91..93 after advanceState case 23.
                for (int index = 0; index <= maxItem; index++) {
                    GameBase.graphics.setColor(41, 15, 14);
                    GameBase.graphics.fillRoundRect(24, menuItem * 26 + panelY + 3, GameBase.font.measure(itemFirstRow + menuItem) + 2, 12, 10, 10);
                    GameBase.graphics.setColor(255, 230, 117);
                    GameBase.graphics.drawRoundRect(24, menuItem * 26 + panelY + 3, GameBase.font.measure(itemFirstRow + menuItem) + 2, 12, 10, 10);
                    GameBase.font.drawString(itemFirstRow + menuItem, 26, menuItem * 26 + panelY);
                }
                break;
            case 24:
                GameBase.font.drawString(17, screenWidth - GameBase.font.measure(17) - 2, screenHeight - 17);
                switch (menuItem) {
                    case 0:
                        // Soft-key text 18 appears once something is typed, and 19 while the entry
                        // is empty.
                        if (CodeEntry.len == 0) {
                            GameBase.font.drawString(19, 2, screenHeight - 17);
                        } else {
                            GameBase.font.drawString(18, 2, screenHeight - 17);
                        }
                        if (GameBase.font.measure(94) <= screenWidth) {
                            GameBase.graphics.setColor(99, 38, 37);
                            GameBase.graphics.fillRect((screenWidth >> 1) - (GameBase.font.measure(94) >> 1) - 3, (screenHeight >> 3) + 2, GameBase.font.measure(94) + 1, 15);
                            GameBase.font.drawString(94, (screenWidth >> 1) - (GameBase.font.measure(94) >> 1), screenHeight >> 3);
                        } else {
                            GameBase.graphics.setColor(99, 38, 37);
                            GameBase.graphics.fillRect(2, (screenHeight >> 3) + 2, screenWidth - 4, 30);
                            GameBase.font.drawLines(94, 4, (screenHeight >> 3) + 1);
                        }
                        GameBase.graphics.setColor(255, 230, 117);
                        GameBase.graphics.drawRect((screenWidth >> 1) - 37, screenHeight >> 1, 70, 20);
                        // This is set on every frame the stake entry shows, so keys keep reaching
                        // dialogBox while it is up.
                        dialogActive = true;
                        dialogBox.drawBuffer((screenWidth >> 1) - 35, screenHeight >> 1);
                        GameBase.font.drawTicker(messageId, GameBase.font.measure(messageId), screenHeight - 40);
                        break;
                    case 1:
                        GameBase.font.drawString(19, 2, screenHeight - 17);
                        // Three option rows sit 26 px apart. The highlight is on row cursorColumn
                        // with text id itemFirstRow + cursorColumn, i.e. 97..99 after advanceState
                        // case 24.
                        panelY = (screenHeight >> 1) - 26;
                        GameBase.graphics.drawImage(amountImage, 0, panelY, 0);
                        GameBase.graphics.drawImage(amountImage, 0, panelY + 26, 0);
                        GameBase.graphics.drawImage(amountImage, 0, panelY + 52, 0);
                        GameBase.graphics.setColor(41, 15, 14);
                        GameBase.graphics.fillRoundRect(24, cursorColumn * 26 + panelY + 3, GameBase.font.measure(itemFirstRow + cursorColumn) + 2, 12, 10, 10);
                        GameBase.graphics.setColor(255, 230, 117);
                        GameBase.graphics.drawRoundRect(24, cursorColumn * 26 + panelY + 3, GameBase.font.measure(itemFirstRow + cursorColumn) + 2, 12, 10, 10);
                        GameBase.font.drawString(itemFirstRow + cursorColumn, 26, cursorColumn * 26 + panelY);
                        if (GameBase.font.measure(95) < screenWidth) {
                            GameBase.graphics.setColor(99, 38, 37);
                            GameBase.graphics.fillRect((screenWidth >> 1) - (GameBase.font.measure(95) >> 1) - 1, (screenHeight >> 3) + 2, GameBase.font.measure(95) + 1, 15);
                            GameBase.font.drawString(95, (screenWidth >> 1) - (GameBase.font.measure(95) >> 1), screenHeight >> 3);
                            break;
                        }
                        GameBase.graphics.setColor(99, 38, 37);
                        GameBase.graphics.fillRect(1, (screenHeight >> 3) + 2, screenWidth - 1, 30);
                        GameBase.font.drawLines(95, 4, screenHeight >> 3);
                        break;
                    // Row 2 uses the same slide-in as drawModeOne, starting from screenHeight,
                    // which the state-23 fire set.
                    case 2: {
                        if (GameBase.font.measure(96) < screenWidth) {
                            GameBase.graphics.setColor(99, 38, 37);
                            GameBase.graphics.fillRect((screenWidth >> 1) - (GameBase.font.measure(96) >> 1) - 1, (screenHeight >> 3) + 2, GameBase.font.measure(96) + 1, 15);
                            GameBase.font.drawString(96, (screenWidth >> 1) - (GameBase.font.measure(96) >> 1), screenHeight >> 3);
                        } else {
                            GameBase.graphics.setColor(99, 38, 37);
                            GameBase.graphics.fillRect(1, (screenHeight >> 3) + 2, screenWidth - 1, 30);
                            GameBase.font.drawLines(96, 4, screenHeight >> 3);
                        }
                        if (panelY < screenHeight - 56) {
                            GameBase.graphics.drawImage(profileImage, 0, panelY - 20, 0);
                            GameBase.graphics.setColor(41, 15, 14);
                            GameBase.graphics.fillRoundRect(24, panelY - 14, GameBase.font.measure(choiceId) + 2, 12, 10, 10);
                            GameBase.graphics.setColor(255, 230, 117);
                            GameBase.graphics.drawRoundRect(24, panelY - 14, GameBase.font.measure(choiceId) + 2, 12, 10, 10);
                            GameBase.font.drawString(choiceId, 26, panelY - 17);
                        } else {
                            panelY -= 10;
                        }
                        drawRowCursor();
                        GameBase.graphics.drawImage(GameBase.stageScene.downStrip, 0, screenHeight - GameBase.stageScene.downStrip.getHeight(), 0);
                        GameBase.font.drawString(17, screenWidth - GameBase.font.measure(17) - 2, screenHeight - 17);
                    }
                    break;
                }
                break;
            case 25:
                // With multiplayer only the waiting text is shown; the choice is made through packet 14.
                if (GameBase.multiplayer) {
                    GameBase.font.drawString(160, (screenWidth >> 1) - (GameBase.font.measure(160) >> 1), (screenHeight >> 1) - 17);
                    return;
                }
                if (GameBase.font.measure(56) < screenWidth) {
                    GameBase.graphics.setColor(99, 38, 37);
                    GameBase.graphics.fillRect((screenWidth >> 1) - (GameBase.font.measure(56) >> 1) - 1, (screenHeight >> 3) + 2, GameBase.font.measure(56) + 1, 15);
                    GameBase.font.drawString(56, (screenWidth >> 1) - (GameBase.font.measure(56) >> 1), screenHeight >> 3);
                } else {
                    GameBase.graphics.setColor(99, 38, 37);
                    GameBase.graphics.fillRect(1, (screenHeight >> 3) + 2, screenWidth - 1, 30);
                    GameBase.font.drawLines(56, 4, screenHeight >> 3);
                }
                if (panelY < screenHeight - 56) {
                    GameBase.graphics.drawImage(profileImage, 0, panelY - 20, 0);
                    GameBase.graphics.setColor(41, 15, 14);
                    GameBase.graphics.fillRoundRect(24, panelY - 14, GameBase.font.measure(choiceId) + 2, 12, 10, 10);
                    GameBase.graphics.setColor(255, 230, 117);
                    GameBase.graphics.drawRoundRect(24, panelY - 14, GameBase.font.measure(choiceId) + 2, 12, 10, 10);
                    GameBase.font.drawString(choiceId, 26, panelY - 17);
                } else {
                    panelY -= 10;
                }
                drawRowCursor();
                GameBase.graphics.drawImage(GameBase.stageScene.downStrip, 0, screenHeight - GameBase.stageScene.downStrip.getHeight(), 0);
                GameBase.font.drawString(17, screenWidth - GameBase.font.measure(17) - 2, screenHeight - 17);
                break;
            // Only the multiplayer host reaches state 26, through the fire on state 21.
            case 26:
                if (GameBase.serverStep == 3 && GameBase.isHost) {
                    // Host side of packet 12, sent from the draw path once serverStep is 3 (after
                    // packet 13): one type byte plus 80 bytes, the first 20 floats of
                    // RaceStats.stats. Moving serverStep to 4 and the state to 22 makes this run only
                    // once.
                    byte[] packet = new byte[81];
                    packet[0] = 12;
                    System.arraycopy(ByteCodec.floatsToBytes(RaceStats.stats), 0, packet, 1, 80);
                    BluetoothServer.sender.queue(packet);
                    GameBase.serverStep = 4;
                    screenState = 22;
                    break;
                }
                break;
            default:
                break;
        }
    }

    // main menu, player slots, code entry and connection screens
    private void drawModeZero() {
        switch (screenState) {
            case 0: {
                GameBase.font.drawString(17, screenWidth - GameBase.font.measure(17) - 2, screenHeight - 17);
                // Six rows h/8 apart, starting at h/32 + 26. Example at height 320: rows at 36,
                // 76, 116, 156, 196 and 236, so menuItem 2 puts rowY at 116.
                int rowY = menuItem * (screenHeight >> 3) + (screenHeight >> 5) + 26;
                GameBase.graphics.drawImage(raceImage, 2, (screenHeight >> 5) + 26, 0);
                GameBase.graphics.drawImage(multiImage, 2, (screenHeight >> 5) + 1 * (screenHeight >> 3) + 26, 0);
                GameBase.graphics.drawImage(settingsImage, 2, (screenHeight >> 5) + 2 * (screenHeight >> 3) + 26, 0);
                GameBase.graphics.drawImage(helpImage, 2, (screenHeight >> 5) + 3 * (screenHeight >> 3) + 26, 0);
                GameBase.graphics.drawImage(aboutImage, 2, (screenHeight >> 5) + 4 * (screenHeight >> 3) + 26, 0);
                GameBase.graphics.drawImage(exitImage, 2, (screenHeight >> 5) + 5 * (screenHeight >> 3) + 26, 0);
                GameBase.graphics.setColor(41, 15, 14);
                // The label is text id itemFirstRow + menuItem (11..16 on this screen), and a
                // rectangle frames the row's icon.
                GameBase.graphics.fillRoundRect(28, rowY + 3, GameBase.font.measure(itemFirstRow + menuItem) + 2, 12, 10, 10);
                GameBase.graphics.setColor(255, 230, 117);
                GameBase.graphics.drawRoundRect(28, rowY + 3, GameBase.font.measure(itemFirstRow + menuItem) + 2, 12, 10, 10);
                GameBase.font.drawString(itemFirstRow + menuItem, 30, rowY);
                GameBase.graphics.drawRect(0, rowY, 24, 22);
            }
            break;
            case 1:
                drawOptionsList();
                break;
            case 3: {
                // Two rows 26 px apart, starting at h/2 - h/8 (120 and 146 at height 320). They
                // are labelled itemFirstRow + menuItem, i.e. 23 and 24 after advanceState case 3.
                int top = (screenHeight >> 1) - (screenHeight >> 3);
                GameBase.font.drawString(17, screenWidth - GameBase.font.measure(17) - 2, screenHeight - 17);
                GameBase.font.drawString(134, 2, screenHeight - 17);
                GameBase.graphics.drawImage(raceImage, 2, top, 0);
                GameBase.graphics.drawImage(amountImage, 2, top + 26, 0);
                GameBase.graphics.setColor(41, 15, 14);
                GameBase.graphics.fillRoundRect(24, top + menuItem * 26 + 3, GameBase.font.measure(itemFirstRow + menuItem) + 2, 12, 10, 10);
                GameBase.graphics.setColor(255, 230, 117);
                GameBase.graphics.drawRoundRect(24, top + menuItem * 26 + 3, GameBase.font.measure(itemFirstRow + menuItem) + 2, 12, 10, 10);
                GameBase.font.drawString(itemFirstRow + menuItem, 26, top + menuItem * 26);
                if (GameBase.font.measure(22) < screenWidth) {
                    GameBase.graphics.setColor(99, 38, 37);
                    GameBase.graphics.fillRect((screenWidth >> 1) - (GameBase.font.measure(22) >> 1) - 1, (screenHeight >> 3) + 2, GameBase.font.measure(22) + 1, 15);
                    GameBase.font.drawString(22, (screenWidth >> 1) - (GameBase.font.measure(22) >> 1), screenHeight >> 3);
                    break;
                }
                GameBase.graphics.setColor(99, 38, 37);
                GameBase.graphics.fillRect(1, (screenHeight >> 3) + 2, screenWidth - 1, 30);
                GameBase.font.drawLines(22, 4, screenHeight >> 3);
            }
            break;
            case 4:
                GameBase.font.drawString(19, 2, screenHeight - 17);
                GameBase.font.drawString(17, screenWidth - GameBase.font.measure(17), screenHeight - 17);
                if (GameBase.font.measure(21) < screenWidth) {
                    GameBase.graphics.setColor(99, 38, 37);
                    GameBase.graphics.fillRect((screenWidth >> 1) - (GameBase.font.measure(21) >> 1) - 1, (screenHeight >> 3) + 2, GameBase.font.measure(21) + 1, 15);
                    GameBase.font.drawString(21, (screenWidth >> 1) - (GameBase.font.measure(21) >> 1), screenHeight >> 3);
                } else {
                    GameBase.graphics.setColor(99, 38, 37);
                    GameBase.graphics.fillRect(1, (screenHeight >> 3) + 2, screenWidth - 1, 30);
                    GameBase.font.drawLines(21, 4, screenHeight >> 3);
                }
                // Five slot rows h/16 apart, labelled from SaveStore.nameBytes[0..4]. With a
                // height of 320 the first row is at 160 - 40 - 10 = 110, then 130, 150, 170, 190.
                for (int index = 0; index < 5; index++) {
                    int rowY = (screenHeight >> 1) - (screenHeight >> 3) - (screenHeight >> 5) + index * (screenHeight >> 4);
                    if (menuItem == index) {
                        GameBase.graphics.setColor(93, 53, 51);
                        GameBase.graphics.fillRoundRect((screenWidth >> 1) - (GameBase.font.measureBytes(SaveStore.nameBytes[index], SaveStore.nameBytes[index].length) >> 1) - 2, rowY + 3,
                                GameBase.font.measureBytes(SaveStore.nameBytes[index], SaveStore.nameBytes[index].length) + 1, 12, 10, 10);
                        GameBase.graphics.setColor(255, 254, 187);
                        GameBase.graphics.drawRoundRect((screenWidth >> 1) - (GameBase.font.measureBytes(SaveStore.nameBytes[index], SaveStore.nameBytes[index].length) >> 1) - 2, rowY + 3,
                                GameBase.font.measureBytes(SaveStore.nameBytes[index], SaveStore.nameBytes[index].length) + 2, 12, 10, 10);
                        GameBase.font.drawBytes(SaveStore.nameBytes[index],
                                (screenWidth >> 1) - (GameBase.font.measureBytes(SaveStore.nameBytes[index], SaveStore.nameBytes[index].length) >> 1), rowY,
                                SaveStore.nameBytes[index].length);
                    } else {
                        GameBase.font.drawBytes(SaveStore.nameBytes[index],
                                (screenWidth >> 1) - (GameBase.font.measureBytes(SaveStore.nameBytes[index], SaveStore.nameBytes[index].length) >> 1), rowY,
                                SaveStore.nameBytes[index].length);
                    }
                    // Row 4 is code entry and has no score, so money is only read for rows 0..3.
                    if (menuItem != 4) {
                        // Shows the money of the highlighted slot rather than of the row being
                        // drawn, with the layout chosen by screen width.
                        if (screenWidth > 200) {
                            GameBase.font.drawString(149, (screenWidth >> 1) - GameBase.font.measure(149), screenHeight - (GameBase.stageScene.downStrip.getHeight() + (screenHeight >> 2)));
                            GameBase.font.drawNumber(SaveStore.money[menuItem], (screenWidth >> 1) + 60, screenHeight - (GameBase.stageScene.downStrip.getHeight() + (screenHeight >> 2)));
                        } else {
                            GameBase.font.drawString(149, (screenWidth >> 2) - 2, screenHeight - (GameBase.stageScene.downStrip.getHeight() + (screenHeight >> 2) - 5));
                            GameBase.font.drawNumber(SaveStore.money[menuItem], screenWidth - ((screenWidth >> 2) - 8), screenHeight - (GameBase.stageScene.downStrip.getHeight() + (screenHeight >> 2) - 5));
                        }
                    }
                }
                break;
            case 5: {
                GameBase.font.drawString(17, screenWidth - GameBase.font.measure(17), screenHeight - 17);
                // Soft-key text 18 appears once something is typed, and 19 while the entry is
                // empty, matching the fire test on len.
                if (CodeEntry.len > 0) {
                    GameBase.font.drawString(18, 0, screenHeight - 17);
                } else {
                    GameBase.font.drawString(19, 0, screenHeight - 17);
                }
                GameBase.font.drawTicker(141, GameBase.font.measure(141), screenHeight - 40);
                GameBase.graphics.setColor(93, 53, 51);
                GameBase.graphics.fillRect((screenWidth >> 1) - 40, screenHeight >> 1, 60, 20);
                GameBase.graphics.setColor(255, 254, 187);
                GameBase.graphics.drawRect((screenWidth >> 1) - 40, screenHeight >> 1, 60, 20);
                GameBase.font.drawString(140, (screenWidth >> 1) - (GameBase.font.measure(140) >> 1), (screenHeight >> 1) - (screenHeight >> 3));
                dialogBox.drawBuffer((screenWidth >> 1) - 38, screenHeight >> 1);
            }
            break;
            case 6: {
                // When CodeEntry.ok is set, only text 143 shows. Otherwise the four slots are
                // listed with a square highlight, and the fire on state 6 writes the typed result
                // into the highlighted one.
                if (CodeEntry.ok) {
                    GameBase.font.drawLines(143, screenWidth >> 4, (screenHeight >> 1) - 17);
                    GameBase.font.drawString(17, screenWidth - GameBase.font.measure(17), screenHeight - 17);
                    GameBase.font.drawString(19, 0, screenHeight - 17);
                    break;
                }
                if (!CodeEntry.ok) {
                    GameBase.font.drawString(17, screenWidth - GameBase.font.measure(17), screenHeight - 17);
                    GameBase.font.drawString(19, 0, screenHeight - 17);
                    GameBase.graphics.setColor(99, 38, 37);
                    GameBase.graphics.fillRect((screenWidth >> 1) - (GameBase.font.measure(142) >> 1) - 1, (screenHeight >> 3) + 2, GameBase.font.measure(142) + 1, 15);
                    GameBase.font.drawString(142, (screenWidth >> 1) - (GameBase.font.measure(142) >> 1), screenHeight >> 3);
                    for (int index = 0; index < 4; index++) {
                        int rowY = (screenHeight >> 1) - (screenHeight >> 3) - (screenHeight >> 5) + index * (screenHeight >> 4);
                        if (menuItem == index) {
                            GameBase.graphics.setColor(93, 53, 51);
                            GameBase.graphics.fillRect((screenWidth >> 1) - (GameBase.font.measureBytes(SaveStore.nameBytes[index], SaveStore.nameBytes[index].length) >> 1) - 2, rowY + 3,
                                    GameBase.font.measureBytes(SaveStore.nameBytes[index], SaveStore.nameBytes[index].length) + 1, 12);
                            GameBase.graphics.setColor(255, 254, 187);
                            GameBase.graphics.drawRect((screenWidth >> 1) - (GameBase.font.measureBytes(SaveStore.nameBytes[index], SaveStore.nameBytes[index].length) >> 1) - 2, rowY + 3,
                                    GameBase.font.measureBytes(SaveStore.nameBytes[index], SaveStore.nameBytes[index].length) + 2, 12);
                            GameBase.font.drawBytes(SaveStore.nameBytes[index],
                                    (screenWidth >> 1) - (GameBase.font.measureBytes(SaveStore.nameBytes[index], SaveStore.nameBytes[index].length) >> 1), rowY,
                                    SaveStore.nameBytes[index].length);
                        } else {
                            GameBase.font.drawBytes(SaveStore.nameBytes[index],
                                    (screenWidth >> 1) - (GameBase.font.measureBytes(SaveStore.nameBytes[index], SaveStore.nameBytes[index].length) >> 1), rowY,
                                    SaveStore.nameBytes[index].length);
                        }
                    }
                }
            }
            break;
            // Code entry for multiplayer forces dialogActive every frame. Text 18 appears only
            // once something is typed, matching the requirement of the state-8 fire.
            case 8: {
                GameBase.font.drawString(140, (screenWidth >> 1) - (GameBase.font.measure(140) >> 1), screenHeight >> 3);
                GameBase.graphics.setColor(255, 230, 117);
                GameBase.graphics.drawRect((screenWidth >> 1) - 37, screenHeight >> 1, 70, 20);
                dialogActive = true;
                dialogBox.drawBuffer((screenWidth >> 1) - 35, (screenHeight >> 1) + 5);
                GameBase.font.drawString(17, screenWidth - GameBase.font.measure(17), screenHeight - 17);
                if (CodeEntry.len > 0) {
                    GameBase.font.drawString(18, 2, screenHeight - 17);
                }
            }
            break;
            // Two choices, labels 145 and 146, sit 20 px apart. The highlight width follows text
            // 145 for both rows.
            case 9:
                GameBase.graphics.setColor(41, 15, 14);
                GameBase.graphics.fillRoundRect((screenWidth >> 1) - (GameBase.font.measure(145) >> 1) - 2, (screenHeight >> 1) - 17 + menuItem * 20, GameBase.font.measure(145) + 2, 12,
                        10, 10);
                GameBase.graphics.setColor(255, 230, 117);
                GameBase.graphics.drawRoundRect((screenWidth >> 1) - (GameBase.font.measure(145) >> 1) - 2, (screenHeight >> 1) - 17 + menuItem * 20, GameBase.font.measure(145) + 2, 12,
                        10, 10);
                GameBase.font.drawString(145, (screenWidth >> 1) - (GameBase.font.measure(145) >> 1), (screenHeight >> 1) - 20);
                GameBase.font.drawString(146, (screenWidth >> 1) - (GameBase.font.measure(146) >> 1), screenHeight >> 1);
                GameBase.font.drawString(17, screenWidth - GameBase.font.measure(17), screenHeight - 17);
                GameBase.font.drawString(134, 2, screenHeight - 17);
                break;
            case 10:
                // isHost picks between the host and the client waiting text.
                if (GameBase.isHost) {
                    GameBase.font.drawString(147, (screenWidth >> 1) - (GameBase.font.measure(147) >> 1), (screenHeight >> 1) - 17);
                } else {
                    GameBase.font.drawString(157, (screenWidth >> 1) - (GameBase.font.measure(157) >> 1), (screenHeight >> 1) - 17);
                }
                GameBase.font.drawString(134, 2, screenHeight - 17);
                break;
            default:
                break;
        }
    }

    // grid of race statistics with column headers and row numbers.
    private void drawStatsGraph() {
        GameBase.graphics.setColor(16777215);
        // Six vertical lines with pitch w/8 + w/16, starting at x 5. Example at width 240: pitch
        // 45, lines at 5, 50, 95, 140, 185 and 230. Column 1's line stops at h/2 + h/16 and the
        // others at h/2 + h/8. Headers use text ids 84..88, and rows are numbered 1..4.
        for (int index = 0; index < 6; index++) {
            if (index != 1) {
                GameBase.graphics.drawLine(5 + index * ((screenWidth >> 3) + (screenWidth >> 4)), screenHeight >> 2, 5 + index * ((screenWidth >> 3) + (screenWidth >> 4)),
                        (screenHeight >> 1) + (screenHeight >> 3));
            } else {
                GameBase.graphics.drawLine(5 + index * ((screenWidth >> 3) + (screenWidth >> 4)), screenHeight >> 2, 5 + index * ((screenWidth >> 3) + (screenWidth >> 4)),
                        (screenHeight >> 1) + (screenHeight >> 4));
            }
            if (index < 5) {
                GameBase.font.drawString(84 + index, 5 + index * ((screenWidth >> 3) + (screenWidth >> 4)) + 2, (screenHeight >> 2) - 2);
            }
            if (index < 4) {
                GameBase.font.drawNumber(index + 1, (screenWidth >> 3) + (screenWidth >> 4) - 2, (screenHeight >> 2) + (index + 1) * (screenHeight >> 4));
            }
        }
        // Seven horizontal lines h/16 apart, starting at h/4; at height 320 they run from 80 to
        // 200.
        for (int index = 0; index < 7; index++) {
            GameBase.graphics.drawLine(5, (screenHeight >> 2) + index * (screenHeight >> 4), screenWidth - 10, (screenHeight >> 2) + index * (screenHeight >> 4));
        }
        GameBase.font.drawString(89, screenWidth >> 5, (screenHeight >> 1) + (screenHeight >> 4) - 4);
        // For each row i in 0..3, column 2 shows stats[15 + i], with values below 1 shown as 1,
        // and columns 3, 4 and 5 show stats[i], stats[4 + i] and stats[8 + i]. A fifth row,
        // labelled by text 89, shows stats[12..14] under columns 3..5. Indices 0..18 are read,
        // which lies within the 20 floats that packet 12 carries.
        for (int index = 0; index < 4; index++) {
            if ((int) RaceStats.stats[index + 15] < 1) {
                GameBase.font.drawNumber(1, 2 * ((screenWidth >> 3) + (screenWidth >> 4)), (screenHeight >> 2) + (index + 1) * (screenHeight >> 4) - 2);
            } else {
                GameBase.font.drawNumber((int) RaceStats.stats[index + 15], 2 * ((screenWidth >> 3) + (screenWidth >> 4)), (screenHeight >> 2) + (index + 1) * (screenHeight >> 4) - 2);
            }
            GameBase.font.drawNumber((int) RaceStats.stats[index], 3 * ((screenWidth >> 3) + (screenWidth >> 4)), (screenHeight >> 2) + (index + 1) * (screenHeight >> 4) - 2);
            GameBase.font.drawNumber((int) RaceStats.stats[index + 4], 4 * ((screenWidth >> 3) + (screenWidth >> 4)), (screenHeight >> 2) + (index + 1) * (screenHeight >> 4) - 2);
            GameBase.font.drawNumber((int) RaceStats.stats[index + 8], 5 * ((screenWidth >> 3) + (screenWidth >> 4)), (screenHeight >> 2) + (index + 1) * (screenHeight >> 4) - 2);
            if (index < 3) {
                GameBase.font.drawNumber((int) RaceStats.stats[index + 12], (index + 3) * ((screenWidth >> 3) + (screenWidth >> 4)), (screenHeight >> 2) + 5 * (screenHeight >> 4) - 2);
            }
        }
    }

    // page opened from the main menu: settings, two text pages or the exit prompt.
    public void drawOptionsList() {
        // Example at height 320: top is 130, so the settings rows sit at 130, 160 and 190.
        int top = (screenHeight >> 1) - 30;
        GameBase.font.drawString(19, 2, screenHeight - 17);
        switch (menuItem) {
            case 2: {
                GameBase.graphics.setColor(93, 53, 51);
                GameBase.graphics.fillRoundRect((screenWidth >> 1) - (GameBase.font.measure(13) >> 1) - 2, (screenHeight >> 3) + 3, GameBase.font.measure(13) + 2, 13, 10, 10);
                GameBase.graphics.setColor(255, 254, 187);
                GameBase.graphics.drawRoundRect((screenWidth >> 1) - (GameBase.font.measure(13) >> 1) - 2, (screenHeight >> 3) + 3, GameBase.font.measure(13) + 3, 14, 10, 10);
                GameBase.font.drawString(13, (screenWidth >> 1) - (GameBase.font.measure(13) >> 1), screenHeight >> 3);
                int rowY;
                if (cursorColumn == 0) {
                    rowY = top;
                } else if (cursorColumn == 1) {
                    rowY = top + 30;
                } else {
                    rowY = top + 60;
                }
                // The highlight width follows the row's label: text 7 or 8 for the toggles, and
                // 165 for the language row.
                if (cursorColumn <= 1) {
                    GameBase.graphics.setColor(41, 15, 14);
                    GameBase.graphics.fillRoundRect((screenWidth >> 4) - 2, rowY + 3, GameBase.font.measure(cursorColumn + 7) + 3, 13, 10, 10);
                    GameBase.graphics.setColor(255, 230, 117);
                    GameBase.graphics.drawRoundRect((screenWidth >> 4) - 2, rowY + 3, GameBase.font.measure(cursorColumn + 7) + 3, 13, 10, 10);
                } else {
                    GameBase.graphics.setColor(41, 15, 14);
                    GameBase.graphics.fillRoundRect((screenWidth >> 4) - 2, rowY + 3, GameBase.font.measure(165) + 3, 13, 10, 10);
                    GameBase.graphics.setColor(255, 230, 117);
                    GameBase.graphics.drawRoundRect((screenWidth >> 4) - 2, rowY + 3, GameBase.font.measure(165) + 3, 13, 10, 10);
                }
                GameBase.font.drawString(7, screenWidth >> 4, top);
                GameBase.font.drawString(8, screenWidth >> 4, top + 30);
                GameBase.font.drawString(165, screenWidth >> 4, top + 60);
                // itemFirstRow and itemLastRow hold 0 or 1 here, so text ids 9 and 10 show the
                // toggle states. choiceId 1..6 is drawn directly as a text id.
                GameBase.font.drawString(itemFirstRow + 9, screenWidth - 8 - GameBase.font.measure(itemFirstRow + 9), top);
                GameBase.font.drawString(itemLastRow + 9, screenWidth - 8 - GameBase.font.measure(itemLastRow + 9), top + 30);
                GameBase.font.drawString(choiceId, screenWidth - 8 - GameBase.font.measure(choiceId), top + 60);
                // The left arrow sits 16 px left of the value's left edge, using the width of text
                // 10 on toggle rows and of choiceId on the language row. The right arrow is fixed
                // 8 px from the right edge.
                if (cursorColumn <= 1) {
                    GameBase.graphics.drawRegion(GameBase.stageScene.arrowsImage, 0, 5, 6, 8, 0, (screenWidth - 16 - GameBase.font.measure(10)), rowY + 5, 0);
                } else {
                    GameBase.graphics.drawRegion(GameBase.stageScene.arrowsImage, 0, 5, 6, 8, 0, (screenWidth - 16 - GameBase.font.measure(choiceId)), rowY + 5, 0);
                }
                GameBase.graphics.drawRegion(GameBase.stageScene.arrowsImage, 15, 5, 6, 8, 0, screenWidth - 8, rowY + 5, 0);
            }
            break;
            case 3:
                GameBase.graphics.setColor(93, 53, 51);
                GameBase.graphics.fillRoundRect((screenWidth >> 1) - (GameBase.font.measure(14) >> 1) - 2, (screenHeight >> 3) + 3, GameBase.font.measure(14) + 2, 13, 10, 10);
                GameBase.graphics.setColor(255, 254, 187);
                GameBase.graphics.drawRoundRect((screenWidth >> 1) - (GameBase.font.measure(14) >> 1) - 2, (screenHeight >> 3) + 3, GameBase.font.measure(14) + 3, 14, 10, 10);
                GameBase.font.drawString(14, (screenWidth >> 1) - (GameBase.font.measure(14) >> 1), screenHeight >> 3);
                // As on state 21, screens wider than 200 px leave 100 px below the paragraph and
                // narrower ones 50 px.
                if (screenWidth > 200) {
                    canScroll = GameBase.font.drawParagraph(127, 5, screenHeight >> 2, screenHeight - 100, scrollOffset, 2);
                    break;
                }
                canScroll = GameBase.font.drawParagraph(127, 5, screenHeight >> 2, screenHeight - 50, scrollOffset, 2);
                break;
            case 4:
                GameBase.graphics.setColor(93, 53, 51);
                GameBase.graphics.fillRoundRect((screenWidth >> 1) - (GameBase.font.measure(15) >> 1) - 2, (screenHeight >> 3) + 3, GameBase.font.measure(15) + 2, 13, 10, 10);
                GameBase.graphics.setColor(255, 254, 187);
                GameBase.graphics.drawRoundRect((screenWidth >> 1) - (GameBase.font.measure(15) >> 1) - 2, (screenHeight >> 3) + 3, GameBase.font.measure(15) + 3, 14, 10, 10);
                GameBase.font.drawString(15, (screenWidth >> 1) - (GameBase.font.measure(15) >> 1), screenHeight >> 3);
                if (screenWidth > 200) {
                    canScroll = GameBase.font.drawParagraph(128, 5, screenHeight >> 2, screenHeight - 100, scrollOffset, 2);
                    break;
                }
                canScroll = GameBase.font.drawParagraph(128, 5, screenHeight >> 2, screenHeight - 50, scrollOffset, 2);
                break;
            case 5:
                // Exit prompt: text 129 is drawn with wrapping, and the fire on this page stops
                // the midlet.
                GameBase.font.drawLines(129, (screenWidth >> 1) - (GameBase.font.measure(129) >> 1), (screenWidth >> 1) - (screenWidth >> 4));
                GameBase.font.drawString(19, 2, screenHeight - 17);
                GameBase.font.drawString(17, screenWidth - GameBase.font.measure(17) - 2, screenHeight - 17);
                break;
            default:
                break;
        }
    }

    // framed box with two entries from each of the two lists
    private void drawRowCursor() {
        // Shows two consecutive lines from each list: itemFirstRow + k and k + 1 on the left,
        // itemLastRow + k and k + 1 on the right. k comes from subSelection, cursorColumn or
        // menuItem depending on the screen. For example, state 11 with choiceId 35 and
        // menuItem 0 shows 26, 27 and 36, 37.
        if (screenState == 24 && menuItem == 2) {
            GameBase.graphics.drawRect(5, panelY, screenWidth - 10, 34);
            GameBase.font.drawString(itemFirstRow + subSelection, 10, panelY);
            GameBase.font.drawString(itemFirstRow + subSelection + 1, 10, panelY + 17);
            GameBase.font.drawString(itemLastRow + subSelection, (screenWidth >> 1) + 30, panelY);
            GameBase.font.drawString(itemLastRow + subSelection + 1, (screenWidth >> 1) + 30, panelY + 17);
        } else if (screenState == 25) {
            GameBase.graphics.drawRect(5, panelY, screenWidth - 10, 34);
            GameBase.font.drawString(itemFirstRow + cursorColumn, 10, panelY);
            GameBase.font.drawString(itemFirstRow + cursorColumn + 1, 10, panelY + 17);
            GameBase.font.drawString(itemLastRow + cursorColumn, (screenWidth >> 1) + 30, panelY);
            GameBase.font.drawString(itemLastRow + cursorColumn + 1, (screenWidth >> 1) + 30, panelY + 17);
        } else {
            GameBase.graphics.drawRect(5, panelY, screenWidth - 10, 34);
            GameBase.font.drawString(itemFirstRow + menuItem, 10, panelY);
            GameBase.font.drawString(itemFirstRow + menuItem + 1, 10, panelY + 17);
            GameBase.font.drawString(itemLastRow + menuItem, (screenWidth >> 1) + 30, panelY);
            GameBase.font.drawString(itemLastRow + menuItem + 1, (screenWidth >> 1) + 30, panelY + 17);
        }
    }

    /**
     * Marks the current row visited and stores its column: row 1 in rowOneColor, row 2 in playerImage, row 3
     * in rowThreeColor. cursorColumn is always 0..3 on the callers' paths, so the <= 3 tests always pass.
     */
    public void updateSetupFlags() {
        if (menuItem == 1 && cursorColumn <= 3) {
            rowOneVisited = 1;
        } else if (menuItem == 2 && cursorColumn <= 3) {
            rowTwoVisited = 1;
        } else if (menuItem == 3 && cursorColumn <= 3) {
            rowThreeVisited = 1;
        }
        switch (menuItem) {
            case 1:
                GameBase.rowOneColor = cursorColumn;
                break;
            case 2:
                GameBase.playerImage = cursorColumn;
                break;
            case 3:
                GameBase.rowThreeColor = cursorColumn;
                break;
            default:
                break;
        }
    }

    /**
     * Drops every model, image and the dialog so the scene can be collected. dialogActive is
     * static, so clearing it keeps a later instance from starting with a dialog active.
     * reloadScene needs cameraPositions and dialogBox, so it must not run after this.
     */
    public void reset() {
        saveStore = null;
        trackModel = null;
        horseAnimator = null;
        playerModel = null;
        dialogBox = null;
        raceImage = null;
        multiImage = null;
        settingsImage = null;
        aboutImage = null;
        helpImage = null;
        exitImage = null;
        profileImage = null;
        sleevesImage = null;
        magentaImage = null;
        capImage = null;
        amountImage = null;
        dialogActive = false;
        canScroll = false;
        cameraPositions = null;
        // The music is stopped only when a player exists.
        if (GraphicsUtil.musicPlayer != null) {
            GraphicsUtil.musicPlayer.stop();
        }
    }

    // performs nextState transitions, allocating scenes/resources as needed.
    private void advanceState() {
        // This runs once per holdKey. Each case prepares the screen that a key handler or
        // processMessages has already selected, and nextState is then left at 100, a value no case
        // handles, so each transition runs only once.
        switch (nextState) {
            // Restores the main-menu text bases and clears every connection flag and step counter.
            // Most back paths to the main menu queue this case.
            case 0:
                itemFirstRow = 11;
                itemLastRow = 16;
                GameBase.multiplayer = false;
                GameBase.isHost = false;
                GameBase.serverStep = 0;
                GameBase.clientStep = 0;
                break;
            // Text bases 23 and 24 label the two rows of state 3.
            case 3:
                itemFirstRow = 23;
                itemLastRow = 24;
                menuItem = 0;
                break;
            // online session started -> open BluetoothServer or BluetoothClient
            case 9:
                startSession(GameBase.isHost);
                break;
            // The loading screen starts before openNewGame loads the setup scene.
            case 10:
                canScroll = false;
                itemFirstRow = 26;
                itemLastRow = 31;
                choiceId = 30;
                GameView.initLoadingScreen();
                GameView.loadingScreen.start();
                openNewGame();
                break;
            // Prepares state 11: a narrower projection, option 30 (index 0) with its text bases,
            // and panelY at the bottom edge so that the panel slides in.
            case 11:
                GameBase.camera.setProjection(35.0F, 0.1F, 100.0F);
                itemFirstRow = 26;
                itemLastRow = 31;
                choiceId = 30;
                cursorColumn = 0;
                panelY = screenHeight;
                GameBase.stageScene.state = 7;
                GameBase.stageScene.enterState();
                break;
            // Opens state 12 on row 1, so row 1 counts as visited at once and only rows 2 and 3
            // remain; messageId 133 is the ticker shown until then.
            case 12:
                GameBase.camera.setProjection(65.0F, 0.1F, 100.0F);
                itemFirstRow = 51;
                cursorColumn = 0;
                menuItem = 1;
                messageId = 133;
                rowOneVisited = 1;
                break;
            // State 13 only collects garbage and changes the projection.
            case 13:
                System.gc();
                GameBase.camera.setProjection(50.0F, 0.1F, 100.0F);
                break;
            case 14:
                panelY = screenHeight - GameBase.stageScene.downStrip.getHeight();
                cursorColumn = 0;
                itemFirstRow = 58;
                itemLastRow = 63;
                menuItem = 0;
                // choiceId 62 is index 0, which matches stageScene.state 3.
                choiceId = 62;
                GameBase.stageScene.state = 3;
                GameBase.stageScene.enterState();
                break;
            // Cases 15, 30, 32 and 33 leave this scene the same way: reset, collect, clear the
            // world, then switch GameView. They differ only in the state passed.
            case 15:
                reset();
                System.gc();
                GameView.initLoadingScreen();
                GameView.loadingScreen.start();
                GameView.setState(2);
                break;
            // Opens the bet list on the newest unlocked row, with text base 91.
            case 23:
                itemFirstRow = 91;
                menuItem = maxItem;
                break;
            case 24:
                // betPage was set by the state-23 fire handler: 1 for the number entry, 2 for
                // the option list, 3 for the choice shown with the camera model. Every branch
                // returns after parking nextState, so the assignment at the end is not reached.
                switch (betPage) {
                    case 1:
                        messageId = 130;
                        nextState = 100;
                        return;
                    case 2:
                        itemFirstRow = 97;
                        cursorColumn = 0;
                        nextState = 100;
                        return;
                    case 3:
                        itemFirstRow = 100;
                        itemLastRow = 105;
                        choiceId = 104;
                        cursorColumn = 0;
                        // Two camera states are entered in sequence; stageScene.state ends at 8.
                        GameBase.stageScene.state = 21;
                        GameBase.stageScene.enterState();
                        GameBase.stageScene.state = 8;
                        GameBase.stageScene.enterState();
                        nextState = 100;
                        return;
                    default:
                        nextState = 100;
                        return;
                }
            // The same setup as case 14, used for the offline option choice of state 25, but
            // without touching menuItem.
            case 25:
                panelY = screenHeight - GameBase.stageScene.downStrip.getHeight();
                cursorColumn = 0;
                itemFirstRow = 58;
                itemLastRow = 63;
                choiceId = 62;
                GameBase.stageScene.state = 3;
                GameBase.stageScene.enterState();
                break;
            case 30:
                reset();
                System.gc();
                GameView.initLoadingScreen();
                GameView.loadingScreen.start();
                GameView.setState(3);
                break;
            case 31:
                // No reset() here, because reloadScene rebuilds the models on this same object and
                // still needs cameraPositions and dialogBox.
                GameView.initLoadingScreen();
                GameView.loadingScreen.start();
                reloadScene();
                break;
            case 32:
                reset();
                System.gc();
                GameView.initLoadingScreen();
                GameView.loadingScreen.start();
                GameView.setState(4);
                break;
            case 33:
                reset();
                System.gc();
                GameView.initLoadingScreen();
                GameView.loadingScreen.start();
                GameView.setState(5);
                break;
            default:
                break;
        }
        nextState = 100;
    }

    /**
     * Enters camera state 11, runs advanceState case 11 at once, then puts texture column 0 on row
     * 0 of the jockey. loadProgress rises in steps and ends at 73, as in the constructor and in
     * reloadScene.
     */
    private void openNewGame() {
        GameBase.loadProgress = 20;
        GameBase.stageScene.state = 11;
        GameBase.stageScene.enterState();
        GameBase.loadProgress = 40;
        // Calling advanceState directly applies case 11 now instead of on the next holdKey. It
        // leaves nextState at 100, and case 10 sets 100 again after this returns.
        nextState = 11;
        advanceState();
        GameBase.loadProgress = 60;
        ModelLoader.setTextureImage(GameBase.stageScene.jockey.getChild(1, 1), 0, 0);
        GameBase.loadProgress = 73;
    }

    // reloads the menu track, horse model and camera when returning to the main menu.
    private void reloadScene() {
        // Rebuilds what the constructor built, but keeps the images, starts the horse with
        // markStart(0) and places the camera at z 2000. The visited flags are cleared, so the
        // next setup must visit all three rows again.
        GameBase.stageScene.reset(0);
        GameBase.loadProgress = 24;
        trackModel = new SceneNode(ModelLoader.loadMeshesFromGroups("/Models/7s_MenuTrack.m3g"));
        ModelLoader.setTextureFiltering(trackModel.children[0], 0);
        GameBase.loadProgress = 30;
        trackModel.addChild(ModelLoader.loadAndDetachChild("/Models/7s_Menu_Fencing.m3g", 0));
        playerModel = new SceneNode(ModelLoader.loadWorldRoot("/Models/7s_MenuPlayer.m3g"));
        horseAnimator = new PathWalker(playerModel, ModelLoader.horsePath, 1);
        GameBase.loadProgress = 40;
        horseAnimator.setupStage();
        horseAnimator.markStart(0);
        ModelLoader.applyTexture(playerModel.getChild(1, 1), "/Images/7s_YellowJockey.png");
        ModelLoader.applyTexture(playerModel.getChild(0, 1), "/7s_Horse_3.png");
        ModelLoader.setTextureImage(trackModel.getChild(0, 0), 0, 9);
        GameBase.loadProgress = 55;
        GameBase.background.setColor(3239907);
        GameBase.camera.setProjection(19.0F, 0.1F, 2000.0F);
        GameBase.loadProgress = 70;
        cameraIndex = 0;
        // The camera aims at the first triple of cameraPositions; cameraIndex then points at the
        // next triple for holdKey.
        GameBase.camera.setPosition(cameraPositions[cameraIndex], cameraPositions[cameraIndex + 1], cameraPositions[cameraIndex + 2]);
        cameraIndex += 3;
        // dialogBox goes back to mode 1, because the stake entry switches it to mode 2.
        dialogBox.setMode(1);
        GameBase.loadProgress = 73;
        rowOneVisited = 0;
        rowTwoVisited = 0;
        rowThreeVisited = 0;
    }

    /**
     * true builds the server and sets serverStep to 1; false sets clientStep to 1 and builds the client. On
     * one device only one of the two step counters moves.
     */
    public void startSession(boolean host) {
        if (host) {
            GameBase.linkServer = new BluetoothServer();
            GameBase.serverStep = 1;
        } else {
            GameBase.clientStep = 1;
            GameBase.linkClient = new BluetoothClient();
        }
    }
}
