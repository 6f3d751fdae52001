/*
 * Drives one running game through each page the main menu opens. It reads the fields the screens
 * and statics hold, and the records the store keeps. Keys go in through Game.press, and values
 * come back through Game.get, Game.getInt and Game.record. Tests run on whatever saves and
 * settings earlier ones left, such as a2's language and a4's profiles. backToMenu restarts the
 * game after any test that strays, so the next one still begins in the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The main menu and its pages. The tests share one running game and each leaves it in the
 * main menu (screenState 0); they run in name order, so the exit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

  /**
   * One game serves the whole class; only backToMenu or a4 restart it.
   */
  @BeforeClass
  public static void startGame() throws Exception {
    Game.startToMenu();
  }

  @AfterClass
  public static void stopGame() throws Exception {
    Game.stop();
  }

  /** A test that ends outside the main menu (a race, a failure) gets a fresh game. */
  @After
  public void backToMenu() throws Exception {
    // A null midlet means the exit test already ended the game, so no restart follows it;
    // otherwise the three main-menu conditions decide whether a restart is needed.
    if (GameView.midlet != null && !(Game.screen() instanceof Settings && Derby.phase == 0 && menu("screenState") == 0)) {
      Game.startToMenu();
    }
  }

  private static int menu(String field) {
    return Game.getInt(Game.screen(), field);
  }

  private static void frames(int n) throws Exception {
    // A frame is taken as 40 ms, so frames(5) waits 200 ms; it only sleeps and does not wait for
    // the game's loop.
    Thread.sleep(40L * n);
  }

  @Test
  public void a1_mainMenuHasSixWrappingRowsOverTheWalkingHorse() throws Exception {
    assertEquals(0, menu("screenState"));
    // itemFirstRow 11 and stage scene state 10 are the main menu's values; a2 checks that
    // itemFirstRow comes back to 11.
    assertEquals(11, menu("itemFirstRow"));
    assertEquals(10, Game.getInt(GameBase.stageScene, "state"));
    assertNotNull("menu strips loaded", GameBase.stageScene.downStrip);
    SceneNode horse = (SceneNode) Game.get(Game.screen(), "playerModel");
    // The start position is taken first; the wait passes once either coordinate changes.
    float x = horse.getX();
    float z = horse.getZ();
    Game.until("the horse walks", () -> horse.getX() != x || horse.getZ() != z, 5000);

    Game.press(-1);
    // Six rows, 0 to 5: up from 0 wraps to 5 and down from 5 wraps back to 0.
    assertEquals("up from Race wraps to Exit", 5, menu("menuItem"));
    Game.press(-2);
    assertEquals("down from Exit wraps to Race", 0, menu("menuItem"));
    // Two downs from 0 reach 2, and two ups return to 0.
    Game.press(-2, -2);
    assertEquals(2, menu("menuItem"));
    Game.press(-1, -1);
    assertEquals(0, menu("menuItem"));
  }

  @Test
  public void a2_settingsToggleSoundAndVibrationAndSaveTheLanguage() throws Exception {
    // The old table object is kept so that assertNotSame can tell whether a new one replaced it.
    Object table = Game.get(GameBase.font, "texts");
    // Down twice and fire open row 2, the settings page, screenState 1.
    Game.press(-2, -2, -5);
    assertEquals(1, menu("screenState"));
    assertEquals(2, menu("menuItem"));
    assertEquals("the saved language", 1, menu("choiceId"));
    assertTrue(Derby.soundOn);
    // MicroEmulator creates no players, so the menu music gets one to stop.
    Field player = MusicPlayer.class.getDeclaredField("player");
    player.setAccessible(true);
    // The proxy answers every Player call with null, so stopping the music has a player to act on;
    // after the toggle the field must be null.
    player.set(null, Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class}, (p, m, a) -> null));

    // Right toggles the highlighted row; turning sound off also stops the music, leaving
    // currentTrack 0.
    Game.press(-4);
    assertFalse("sound off", Derby.soundOn);
    assertNull("the music is stopped", player.get(null));
    assertEquals(0, MusicPlayer.currentTrack);
    Game.press(-4);
    assertTrue("sound on", Derby.soundOn);
    assertEquals("the menu music is started", 1, MusicPlayer.currentTrack);

    // The saved vibration setting may be either value, so the test checks the flip and the flip
    // back rather than a fixed value.
    boolean vibrate = Derby.vibrateEnabled;
    Game.press(-2, -4);
    assertEquals(!vibrate, Derby.vibrateEnabled);
    Game.press(-4);
    assertEquals(vibrate, Derby.vibrateEnabled);

    // Left on the language row steps back: from 1 it wraps to 6, one right returns it to 1, and
    // the next right below makes it 2.
    Game.press(-2, -3);
    assertEquals("1..6 wraps", 6, menu("choiceId"));
    Game.press(-4);
    assertEquals(1, menu("choiceId"));
    // The left soft key leaves settings and applies the choice, so both SaveStore.language and
    // record 5's leading int become 2.
    Game.press(-4, -6);
    assertEquals(0, menu("screenState"));
    assertEquals(11, menu("itemFirstRow"));
    assertEquals(2, SaveStore.language);
    // DataInputStream reads the record's first four bytes as one big-endian int.
    assertEquals(2, new DataInputStream(new ByteArrayInputStream(Game.record(5))).readInt());
    assertNotSame("the string table is reloaded", table, Game.get(GameBase.font, "texts"));
  }

  @Test
  public void a3_helpScrollsUntilItsEndShowsAndAboutFitsAtOnce() throws Exception {
    Game.press(-2, -5);
    assertEquals(1, menu("screenState"));
    assertEquals(3, menu("menuItem"));
    // Down is pressed until canScroll turns true, at most 40 times; at that point the end of the
    // help text is showing.
    for (int i = 0; i < 40 && !(Boolean) Game.get(Game.screen(), "canScroll"); i++) {
      Game.press(-2);
    }
    int end = menu("scrollOffset");
    assertTrue("the help text is longer than the page", end > 0);
    assertTrue("its end is shown", (Boolean) Game.get(Game.screen(), "canScroll"));
    // At the end a further down leaves the offset unchanged, and up moves it back by exactly one.
    Game.press(-2);
    assertEquals("no scrolling past the end", end, menu("scrollOffset"));
    Game.press(-1);
    assertEquals(end - 1, menu("scrollOffset"));
    // Going back resets scrollOffset to 0, so the next page opens at its top.
    Game.press(-6);
    assertEquals(0, menu("screenState"));
    assertEquals(0, menu("scrollOffset"));

    Game.press(-2, -5);
    assertEquals(4, menu("menuItem"));
    // About is read after three frames: canScroll is already true, and down leaves the offset at
    // 0.
    frames(3);
    assertTrue((Boolean) Game.get(Game.screen(), "canScroll"));
    Game.press(-2);
    assertEquals("About fits on one page", 0, menu("scrollOffset"));
    // Back, then two downs from row 4 pass through 5 and wrap to 0.
    Game.press(-6, -2, -2);
    assertEquals(0, menu("screenState"));
    assertEquals(0, menu("menuItem"));
  }

  @Test
  public void a4_profilesArePickedOrCreatedAndKeptAfterARestart() throws Exception {
    // Fire on row 0 opens page 4, and down and fire then reach profile page 3 with profileIndex 1.
    Game.press(-5);
    assertEquals(4, menu("screenState"));
    Game.press(-2, -5);
    assertEquals(3, menu("screenState"));
    assertEquals(1, GameBase.profileIndex);
    Game.press(-6, -5, -1, -5);
    assertEquals("the last row opens code entry", 5, menu("screenState"));

    Game.press(53, 54, 54, 54, 52, 52, 54, 54, -5); // J O H N by multi-tap
    assertEquals(6, menu("screenState"));
    // CodeEntry.ok true means the typed name was accepted; it is stored in slot 0.
    assertTrue("JOHN is taken", CodeEntry.ok);
    assertArrayEquals(new byte[] {42, 47, 40, 46}, SaveStore.nameBytes[0]);
    Game.press(-6);
    assertEquals(5, menu("screenState"));
    // With the field emptied, fire keeps the page on code entry.
    Game.press(-5);
    assertEquals("an empty name is refused", 5, menu("screenState"));

    SaveStore.levels[2] = 3; // the new name goes to slot 2, not the slot chosen before
    // Saving slot 2 now puts the level change in the store before the name is entered, so record 3
    // below holds both.
    Derby.saveStore.saveEntry(2);
    Game.press(50, 51, 52); // A D G
    Thread.sleep(1500); // the last glyph is taken after a second without keys
    Game.press(-6, -5); // clear drops G
    assertEquals(6, menu("screenState"));
    assertFalse(CodeEntry.ok);
    // Two downs and fire pick slot 2 on the profile page.
    Game.press(-2, -2, -5);
    assertEquals(3, menu("screenState"));
    assertEquals(2, GameBase.profileIndex);
    assertArrayEquals(new byte[] {33, 36}, SaveStore.nameBytes[2]);
    // Record 3 is compared byte for byte, so any change to its layout fails here.
    assertArrayEquals(new byte[] {0, 0, 0, (byte) 200, 0, 0, 0, 1, 33, 36}, Game.record(3));

    Game.stop();
    // Blanking the static while stopped means only a read from the record store can bring the name
    // back.
    SaveStore.nameBytes[2] = new byte[0];
    Game.startToMenu();
    assertArrayEquals("loaded after a restart", new byte[] {33, 36}, SaveStore.nameBytes[2]);
  }

  @Test
  public void a5_careerSetUpReachesTheRaceOnlyOnAnOpenTrack() throws Exception {
    // Three fires from the main menu reach career set-up, page 11.
    Game.press(-5, -5, -5);
    assertEquals(11, menu("screenState"));
    // Two rights give jockeyImage 2, and fire moves on to the colour page 12.
    Game.press(-4, -4, -5);
    assertEquals(12, menu("screenState"));
    assertEquals(2, GameBase.jockeyImage);
    Game.press(-5);
    assertEquals("the colour rows are not all visited", 12, menu("screenState"));
    // One right on the first row, down, two rights on the second, down, three rights on the third:
    // values 1, 2 and 3.
    Game.press(-4, -2, -4, -4, -2, -4, -4, -4);
    assertEquals(1, GameBase.rowOneColor);
    assertEquals(2, GameBase.playerImage);
    assertEquals(3, GameBase.rowThreeColor);
    Game.press(-5);
    assertEquals(13, menu("screenState"));
    Game.press(-5);
    assertEquals(14, menu("screenState"));
    // The profile's level is 1, so only the first track is open.
    assertEquals(1, SaveStore.levels[GameBase.profileIndex]);
    // Right picks track 2; five frames give a loading screen time to begin, and phase 0 shows none
    // began.
    Game.press(-4, -5);
    frames(5);
    assertEquals("track 2 is locked: no loading", 0, Derby.phase);
    assertEquals(14, menu("screenState"));
    // Left returns to the open track 0 before firing.
    Game.press(-3, -5);
    Game.until("the race", () -> Game.screen() instanceof RaceScreen2, 10000);
    assertEquals(0, GameBase.trackIndex);
  }

  @Test
  public void a6_aBetIsCheckedDeductedAndSavedBeforeTheBetRace() throws Exception {
    // Race, then fire, down and fire reach the bet pages (21) with betMode set.
    Game.press(-5, -5, -2, -5);
    assertEquals(21, menu("screenState"));
    assertTrue(GameBase.betMode);
    Game.press(-5);
    assertEquals(22, menu("screenState"));
    assertNotNull("odds built", RaceStats.stats);
    Game.press(-5, -5);
    assertEquals(24, menu("screenState"));
    // messageId 130 is the stake prompt; 131 is the refusal shown for an empty or too large stake.
    assertEquals(130, menu("messageId"));
    Game.press(-5);
    assertEquals("an empty stake is refused", 131, menu("messageId"));
    assertEquals(24, menu("screenState"));
    // Digit keys 48 to 57 stand for 0 to 9, so this types 250.
    stake(50, 53, 48);
    assertEquals("250 is more than the 200 held", 24, menu("screenState"));
    // A refused stake leaves stakeAmount at 0.
    assertEquals(0, GameBase.stakeAmount);
    stake(53, 48);
    assertEquals(23, menu("screenState"));
    assertEquals(50, GameBase.stakeAmount);

    Game.press(-5, -2, -5);
    assertEquals(1, GameBase.betType);
    Game.press(-5, -4, -4, -5);
    assertEquals(25, menu("screenState"));
    assertEquals(6, GameBase.playerImage);
    // 200 held minus the 50 stake leaves 150, already written to record 1 before the race.
    assertEquals(150, SaveStore.money[0]);
    assertEquals(150, new DataInputStream(new ByteArrayInputStream(Game.record(1))).readInt());
    Game.press(-4, -5);
    Game.until("the bet race", () -> Game.screen() instanceof RaceScreen3, 10000);
    assertEquals(1, GameBase.trackIndex);
  }

  /** Types a stake once the page takes digits again, and fires. */
  private static void stake(int... digits) throws Exception {
    // Digits are only typed once dialogActive is true, so no key is lost while the page opens.
    Game.until("the stake entry", () -> Settings.dialogActive, 5000);
    Game.press(digits);
    Game.press(-5);
  }

  @Test
  public void a7_multiCreatesTheHostOrTheJoiningLink() throws Exception {
    // Row 1 is Multi, page 8; the digits and fire that follow name the player and reach page 9.
    Game.press(-2, -5);
    assertEquals(8, menu("screenState"));
    assertTrue(GameBase.multiplayer);
    Game.press(50, 51, -5);
    assertEquals(9, menu("screenState"));
    Game.press(-5, -5);
    Game.until("the server", () -> GameBase.linkServer != null, 5000);
    // The serving path creates only the server.
    assertNull(GameBase.linkClient);
    // With no Bluetooth stack here the server fails (serverStep -1) and the menu comes back.
    Game.until("the main menu", () -> menu("screenState") == 0 && GameBase.serverStep == 0, 10000);

    // Down, fire, digit, fire, down, fire: the joining path, which creates linkClient instead.
    Game.press(-2, -5, 50, -5, -2, -5);
    Game.until("the client", () -> GameBase.linkClient != null, 5000);
    // So does the client's search.
    Game.until("the main menu", () -> menu("screenState") == 0 && GameBase.clientStep == 0, 10000);
  }

  @Test
  public void a8_hidingTheGamePausesItUntilAKeyResumes() throws Exception {
    // The music must be playing first, so the pause can be seen stopping it.
    Game.until("the menu music", () -> MusicPlayer.currentTrack == 1, 5000);
    GameView view = Game.canvas();
    Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    // A call comes in: the phone shows another screen over the game.
    display.setCurrent(new Form("call"));
    // Another Displayable on top puts the game into phase 1.
    Game.until("the pause", () -> Derby.phase == 1, 5000);
    assertEquals("the music is stopped", 0, MusicPlayer.currentTrack);
    SceneNode horse = (SceneNode) Game.get(Game.screen(), "playerModel");
    float x = horse.getX();
    frames(10);
    // Ten frames without movement show the menu loop is halted.
    assertEquals("the menu stands still", x, horse.getX(), 0f);

    display.setCurrent(view);
    // Keys go straight to the view, because press waits for phase 0 and would time out while
    // paused.
    view.keyPressed(-2);
    view.keyReleased(-2);
    assertEquals(0, Derby.phase);
    // The resuming key is used up: menuItem stays 0 although down would move it.
    assertEquals("the key only resumes", 0, menu("menuItem"));
    assertEquals("the music plays again", 1, MusicPlayer.currentTrack);
    Game.until("the horse walks", () -> horse.getX() != x, 5000);

    display.setCurrent(new Form("call"));
    Game.until("the pause", () -> Derby.phase == 1, 5000);
    display.setCurrent(view);
    // A digit key this time; keyState 0 shows it was not recorded as held.
    view.keyPressed(53);
    view.keyReleased(53);
    assertEquals(0, Derby.phase);
    assertEquals("a digit that resumes is not held", 0, Game.getInt(view, "keyState"));
    Game.until("the game is shown again", () -> Game.canvas() == view, 5000);
  }

  @Test
  public void z_exitAsksThenEndsTheMidlet() throws Exception {
    Game.until("the main menu", () -> menu("screenState") == 0, 5000);
    Derby midlet = GameView.midlet;
    assertSame(midlet, MIDletBridge.getCurrentMIDlet());
    // Up from row 0 wraps to Exit, row 5, and fire opens its question on screenState 1.
    Game.press(-1, -5);
    assertEquals(1, menu("screenState"));
    assertEquals(5, menu("menuItem"));
    Game.press(-6);
    assertEquals("back keeps the game", 0, menu("screenState"));
    // Fire reopens the question; the fire below, sent straight to the canvas, answers it.
    Game.press(-5);
    // No release follows: the MIDlet may be gone before it, as on a device.
    Game.canvas().keyPressed(-5);
    Game.until("the MIDlet ends", () -> GameView.midlet == null, 10000);
    // running false and a null thread show the loop was stopped and destroyApp cleared it.
    assertFalse((Boolean) Game.get(midlet, "running"));
    assertNull("destroyApp ran", Game.get(midlet, "thread"));
    // The emulator learns of the end separately, so this waits instead of checking once.
    Game.until("the emulator is told", () -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
  }
}
