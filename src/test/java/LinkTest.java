/*
 * Drives two linked games from their main menus into the two-player race and checks what crosses
 * the link at each stage. link() takes both sides into multiplayer with a name. It lets the host
 * serve with a seeded random and has the client join, then waits for RaceScreen4 on both sides.
 * The tests build on one another: a1 makes the link, a2 and a3 act on the race it started, and a4
 * waits for both menus before linking again and stopping the client mid-race.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The Bluetooth game: two devices linked over the game's own Bluetooth classes (two games in this
 * JVM, see TwoGames) and their two-player race, RaceScreen4. The tests share the pair and run in
 * name order; the lost link comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LinkTest {

  /**
   * Opens the pair once for the whole class, so whatever state one test leaves is where the next
   * one starts.
   */
  @BeforeClass
  public static void startBoth() throws Exception {
    TwoGames.open();
  }

  @AfterClass
  public static void stopBoth() throws Exception {
    TwoGames.close();
  }

  private static TwoGames.Side host() {
    return TwoGames.host;
  }

  private static TwoGames.Side client() {
    return TwoGames.client;
  }

  /**
   * Reads an int field of whatever object is the side's current screen, such as screenState or
   * state.
   */
  private static int menu(TwoGames.Side side, String field) {
    return side.getInt(side.screen(), field);
  }

  private static boolean inMenu(TwoGames.Side side) {
    // The main menu counts as reached only when all three hold: Settings is the screen, Derby's
    // phase is 0 (which press also waits for) and screenState is 0.
    return side.screenName().equals("Settings") && side.getInt("Derby", "phase") == 0 && menu(side, "screenState") == 0;
  }

  private static byte[] raceStates(TwoGames.Side side) {
    return (byte[]) side.get(side.screen(), "raceStates");
  }

  /** Multi on both, named; the host picks Race and serves, the other joins. */
  private static void link() throws Exception {
    // Both sides take the same path: down and fire reach page 8, and the digit keys 50 and 51 then
    // fire reach page 9.
    for (TwoGames.Side side : TwoGames.both()) {
      side.press(-2, -5);
      assertEquals(8, menu(side, "screenState"));
      side.press(50, 51, -5);
      assertEquals(9, menu(side, "screenState"));
    }
    // Only the host goes on to page 3; the client stays on 9 until the server is up.
    host().press(-5);
    assertEquals(3, menu(host(), "screenState"));
    // With this seed packet 13 carries track 0, the shortest.
    host().set("GraphicsUtil", "random", new Random(4));
    // The seed is set before this fire so that the host's draw during the serve is fixed.
    host().press(-5);
    assertEquals(10, menu(host(), "screenState"));
    // The client's join is only pressed once serverStep reaches 1, so it has a server to find.
    TwoGames.until("the server is up", () -> host().getInt("GameBase", "serverStep") >= 1, 5000);
    client().press(-2, -5);
    assertEquals(10, menu(client(), "screenState"));
    TwoGames.until("both race screens", () -> host().screenName().equals("RaceScreen4")
        && client().screenName().equals("RaceScreen4"), 30000);
  }

  @Test
  public void a1_theLinkCarriesPacket13AndBothStartTheRaceOnItsTrackAndColours() throws Exception {
    link();
    assertEquals(3, host().getInt("GameBase", "serverStep"));
    assertEquals(3, client().getInt("GameBase", "clientStep"));
    assertTrue((Boolean) host().get("GameBase", "isHost"));
    // Only the first three bytes are compared: two colours and then the track, as the asserts
    // below read them.
    byte[] sent = Arrays.copyOf((byte[]) host().get("GameBase", "inputBuffer"), 3);
    assertArrayEquals("colours and track as sent", sent, Arrays.copyOf((byte[]) client().get("GameBase", "inputBuffer"), 3));
    assertTrue("two colours of 0..3", sent[0] >= 0 && sent[0] <= 3 && sent[1] >= 0 && sent[1] <= 3);
    // Distinct colours give the two horses distinct places, which a3's mapping from colours to
    // standings needs.
    assertNotEquals(sent[0], sent[1]);
    assertEquals("the seeded track", 0, sent[2]);
    assertEquals(0, host().getInt("GameBase", "trackIndex"));
    assertEquals(0, client().getInt("GameBase", "trackIndex"));
  }

  @Test
  public void a2_theClientsKeysReachTheHostAndTheHostsPositionsTheClient() throws Exception {
    // The race counts as running once the host's slot 0 and the client's slot 1 are both 1.
    TwoGames.until("the race runs", () -> raceStates(host())[0] == 1 && raceStates(client())[1] == 1, 30000);
    // Both up keys stay held until a3 releases them; the client's key has to travel to the host to
    // move its horse there.
    client().down(-1);
    host().down(-1);
    Object[] hostHorses = (Object[]) host().get(host().screen(), "horses");
    Object[] clientHorses = (Object[]) client().get(client().screen(), "horses");
    float[] hostSpeeds = (float[]) host().get(host().screen(), "speeds");
    // hostSpeeds is the host's live array, so each poll sees new values; index 1 above 20 shows
    // the client's key arrived.
    TwoGames.until("the client's horse speeds up on the host", () -> hostSpeeds[1] > 20, 5000);
    Thread.sleep(3000);
    for (int n = 0; n < 2; n++) {
      // Entries 3 and 11 of each matrix are x and z; a tolerance of 10 allows for the client's
      // copy trailing the host.
      float[] h = (float[]) host().get(hostHorses[n], "matrix");
      float[] c = (float[]) client().get(clientHorses[n], "matrix");
      // The client shows the host's latest packet 2, at most a few frames old.
      assertEquals("x of horse " + n, h[3], c[3], 10);
      assertEquals("z of horse " + n, h[11], c[11], 10);
    }
  }

  @Test
  public void a3_bothReachTheResultsWithTheSameStandingsThenTheMenu() throws Exception {
    // State 7 is the results page; the host gets up to 150 s for the whole race, and the client
    // then only 5 s more.
    TwoGames.until("the host's results", () -> menu(host(), "state") == 7, 150000);
    TwoGames.until("the client's results", () -> menu(client(), "state") == 7, 5000);
    client().up(-1);
    host().up(-1);
    // Each horse places under its colour c as 5c + 30; packet 5 carries the order to the client.
    int[] standings = ((int[]) host().get("GameBase", "finishOrder")).clone();
    assertArrayEquals(standings, (int[]) client().get("GameBase", "finishOrder"));
    byte[] colours = (byte[]) host().get("GameBase", "inputBuffer");
    Arrays.sort(standings);
    // Example: colours 2 and 0 give 40 and 30, and sorted {30, 40} must equal the sorted
    // standings.
    int[] both = {colours[0] * 5 + 30, colours[1] * 5 + 30};
    Arrays.sort(both);
    assertArrayEquals("both horses placed", both, standings);
    assertEquals(2, client().getInt("GameBase", "finishedCount"));
    for (TwoGames.Side side : TwoGames.both()) {
      side.press(-7);
      assertEquals("the ranking", 15, menu(side, "state"));
    }
    // A second right soft key on the host leaves the ranking and closes the link.
    host().press(-7);
    TwoGames.until("the host's menu", () -> inMenu(host()), 20000);
    // The closed link takes the client along only if its receive was waiting; else its own key does.
    if (client().screenName().equals("RaceScreen4") && client().getInt("Derby", "phase") == 0) {
      // The client is still on RaceScreen4 with phase 0, so it takes this key itself.
      client().press(-7);
    }
    TwoGames.until("the client's menu", () -> inMenu(client()), 20000);
  }

  @Test
  public void a4_aLostLinkTakesTheHostBackToTheMenu() throws Exception {
    // Starts from where a3 ended; both menus must be back before link() presses keys.
    TwoGames.until("both menus", () -> inMenu(host()) && inMenu(client()), 20000);
    link();
    TwoGames.until("the race runs", () -> raceStates(host())[0] == 1, 30000);
    // Stopping the client's MIDlet drops its end of the link mid-race, and the host must find its
    // own way back to the menu.
    client().stop();
    TwoGames.until("the host's menu", () -> inMenu(host()), 10000);
  }
}
