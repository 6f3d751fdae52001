/*
 * Tests the betting race by driving one emulated game through key presses and by reading the race
 * screen's private fields by reflection. The tests run in name order and share that game: the
 * first one plays a whole bet from the main menu, and the later ones reuse the race already
 * running where they can, through racing(). Board and watch() stand in for GameBase.font for a
 * short while to record which number or text id is drawn at which pixel. That lets the tests check
 * the odds and result boards as a player would read them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.microedition.m3g.Camera;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The betting race (screen 3): the odds, the race and its cameras, the finish replay, the boards
 * and the payout into the profile's money. One game runs through the class; it starts with the
 * whole bet, and a later test takes over the race the one before it left running.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BetRaceTest {

  @AfterClass
  public static void stopGame() throws Exception {
    // Ends the shared game so that the next test class starts a MIDlet of its own.
    Game.stop();
  }

  @Test
  public void a_aShowBetFromTheStartIsStakedRunReplayedPaidAndSaved() throws Exception {
    Game.startToMenu();
    // The money read back from the record store is the baseline, so the stake and the payout are
    // checked against what was saved and not only against the static.
    int money = saved(0);
    RaceScreen3 race = bet(2, 1, 0, 53, 48); // 50 on horse 2 to show, on the first track
    assertEquals("the stake is taken", money - 50, SaveStore.money[0]);
    assertEquals("and saved", money - 50, saved(0));
    float[] odds = RaceStats.stats;
    Game.press(-7); // skips the intro sweeps
    Game.until("the finish replay", () -> subPhase(race) == 7, 150000);
    // waypointIndex moves by three per checkpoint, because the waypoints are x, y, z triples; the
    // first checkpoint gives 3 in test c, so eight checkpoints give 24.
    assertEquals("the TV camera cut at all eight checkpoints", 24, Game.getInt(race, "waypointIndex"));
    int[] order = GameBase.finishOrder.clone();
    Arrays.sort(order);
    // Runner ids are 104 + 5 per horse, so the sorted order must hold exactly these four ids.
    assertArrayEquals("all four finished", new int[] {104, 109, 114, 119}, order);
    SceneNode last = ((SceneNode[]) Game.get(race, "runners"))[3];
    int frame = last.frame;
    // The last runner's frame must still change after the replay starts, which shows that the
    // replay animates the runners beyond the first.
    Game.until("the replay goes on for every horse", () -> last.frame != frame, 1000);
    Game.until("the finishing order", () -> subPhase(race) == 10, 30000);

    int mine = 109;
    // A show bet pays when horse 2, id 109, finishes in any of the first three places.
    boolean placed = GameBase.finishOrder[0] == mine || GameBase.finishOrder[1] == mine || GameBase.finishOrder[2] == mine;
    Game.press(-7);
    assertEquals(11, subPhase(race));
    assertSame("the odds the board showed", odds, RaceStats.stats);
    float payout = placed ? GameBase.oddsBoard.getShowPayout(2, 50) : 0;
    assertEquals(payout, race.payout, 0);
    // A winning bet gets back its stake plus the payout cut to an int; for example, a payout of
    // 37.5 adds 50 + 37.
    assertEquals(money - 50 + (placed ? 50 + (int) payout : 0), SaveStore.money[0]);
    assertEquals(SaveStore.money[0], saved(0));
    Game.press(-7);
    Game.until("the main menu", () -> Game.screen() instanceof Settings && Derby.phase == 0, 20000);
    assertEquals(0, Game.getInt(Game.screen(), "screenState"));
    assertNull("the next bet gets odds of its own", RaceStats.stats);
  }

  @Test
  public void b_oddsRoundToATenthAndTheMenuBoardShowsThisRacesTable() throws Exception {
    // Odds per 2 staked (power / 2, so an odd stake counts one less), at least 1: win from
    // 15..18, place from 13 / 2 / (4..7), show from 14 / 3 / (8..11).
    RaceStats.stats = new float[] {0, 0, 0, 0, 700, 0, 0, 2400, 600, 0, 0, 200, 0, 3000, 4200, 2.37f, 0.42f, 5.06f, 0, 0};
    // RaceStats reads the static table set just above, so each payout below is worked from those
    // numbers.
    RaceStats odds = new RaceStats();
    // The stake 2 counts as one unit, so 2.37 × 1 = 2.37, which rounds to 2.4; stakes of 20 and 21
    // both count as 10 units, giving 23.7.
    assertEquals("win 2.37 rounds up", 2.4f, odds.getWinPayout(1, 2), 0);
    assertEquals(23.7f, odds.getWinPayout(1, 20), 0);
    assertEquals(23.7f, odds.getWinPayout(1, 21), 0);
    assertEquals("0.42 pays at least 1", 1f, odds.getWinPayout(2, 2), 0);
    assertEquals(5.1f, odds.getWinPayout(3, 2), 0);
    assertEquals("place 3000 / 2 / 700 rounds down", 2.1f, odds.getPlacePayout(1, 2), 0);
    // Horse 4's place pool is t[7] = 2400, so 3000 / 2 / 2400 = 0.625, and ten units give 6.25,
    // which rounds up to 6.3.
    assertEquals("a 5 in the hundredths rounds up", 6.3f, odds.getPlacePayout(4, 20), 0);
    assertEquals("show 4200 / 3 / 600", 2.3f, odds.getShowPayout(1, 2), 0);
    // Show for horse 4 uses t[11] = 200: 4200 / 3 / 200 = 7, and ten units give 70.
    assertEquals(70f, odds.getShowPayout(4, 20), 0);
    RaceStats.stats = null;

    toMenu();
    Game.press(-5, -5, -2, -5, -5);
    assertEquals(22, Game.getInt(Game.screen(), "screenState"));
    float[] t = RaceStats.stats;
    int[][] pools = {{300, 900, 1200, 3000}, {100, 300, 600, 2000}, {200, 600, 800, 2500}};
    for (int k = 0; k < 3; k++) {
      int[] hundreds = new int[4];
      for (int i = 0; i < 4; i++) {
        // Cutting each pool to whole hundreds removes the random 0..99 added to it; 947 becomes
        // 900, for example.
        hundreds[i] = (int) t[4 * k + i] / 100 * 100;
      }
      Arrays.sort(hundreds);
      assertArrayEquals("shuffled pools plus 0..99", pools[k], hundreds);
      assertEquals(t[4 * k] + t[4 * k + 1] + t[4 * k + 2] + t[4 * k + 3], t[12 + k], 0);
    }
    int keep = 80;
    // Tries keep from 80 upward until it reproduces horse 1's win odds; the loop below then checks
    // that the same keep also gives the odds of the other three horses.
    while (keep < 90 && Math.abs((t[12] * keep / 100 - t[0]) / t[0] - t[15]) > 1e-5) {
      keep++;
    }
    for (int i = 0; i < 4; i++) {
      assertEquals("win odds keep 80..89 % of the pool", (t[12] * keep / 100 - t[i]) / t[i], t[15 + i], 1e-5);
    }

    Board board = watch();
    int w = GraphicsUtil.screenWidth;
    int h = GraphicsUtil.screenHeight;
    // For a 240-pixel screen, col = 30 + 15 = 45, so the odds, win, place and show columns sit at
    // x = 90, 135, 180 and 225.
    int col = (w >> 3) + (w >> 4);
    for (int i = 0; i < 4; i++) {
      // For a 320-pixel-high screen, horse i is on row y = 80 + (i + 1) × 20 − 2, so horse 0 is at
      // 98.
      int y = (h >> 2) + (i + 1) * (h >> 4) - 2;
      // The board shows the win odds cut to an int and never below 1.
      assertEquals("odds", Math.max(1, (int) t[15 + i]), board.at(2 * col, y), 0);
      assertEquals("win pool", (int) t[i], board.at(3 * col, y), 0);
      assertEquals("place pool", (int) t[4 + i], board.at(4 * col, y), 0);
      assertEquals("show pool", (int) t[8 + i], board.at(5 * col, y), 0);
    }
    for (int k = 0; k < 3; k++) {
      // The totals take the fifth row, under the four horses, in the win, place and show columns.
      assertEquals("totals", (int) t[12 + k], board.at((k + 3) * col, (h >> 2) + 5 * (h >> 4) - 2), 0);
    }
    Game.press(-6, -6);
    Game.until("the main menu", () -> Game.getInt(Game.screen(), "screenState") == 0 && Derby.phase == 0, 20000);
  }

  @Test
  public void c_theTvCameraCutsAtCheckpointsAndTheViewKeysMoveIt() throws Exception {
    RaceScreen3 race = racing();
    int[] spots = (int[]) Game.get(race, "waypoints");
    assertTrue(eyeAt(spots, 0));
    // The test waits for the first checkpoint so that the camera has left spot 0 before the view
    // keys are tried.
    Game.until("the first checkpoint", () -> Game.getInt(race, "waypointIndex") == 3, 20000);
    Game.until("the camera on the next spot", () -> eyeAt(spots, 3), 1000);

    Game.press(35);
    assertEquals(42f, fov(), 0);
    Game.press(35);
    // The field of view is clamped to 12..42, so a second press of key 35 leaves it at 42.
    assertEquals("42 at most", 42f, fov(), 0);
    Game.press(42, 42, 42, 42, 42, 42, 42);
    assertEquals("12 at least", 12f, fov(), 0);
    Game.press(50);
    Game.until("view 1 behind the horse", () -> eye()[1] == 7f, 1000);
    assertEquals("views but 0 keep 37", 37f, fov(), 0);
    Game.press(56, 56);
    Game.until("view 6 high above", () -> eye()[1] == 60f, 1000);
    float[] m = ((float[]) Game.get(GameBase.camera, "matrix")).clone();
    // Each of the first three columns of the rotation part must stay unit length after the move to
    // view 6.
    for (int c = 0; c < 3; c++) {
      assertEquals("camera axis " + c + " is unit length, looking down", 1, Math.sqrt(m[c] * m[c] + m[4 + c] * m[4 + c] + m[8 + c] * m[8 + c]), 1e-4);
    }
    Game.press(35);
    // In a view other than 0, key 35 leaves the field of view at 37.
    assertEquals("no zoom outside view 0", 37f, fov(), 0);
    SceneNode[] karts = (SceneNode[]) Game.get(race, "runners");
    Game.press(52);
    Game.until("following horse 2", () -> watched(karts) == 1, 1000);
    Game.press(54);
    Game.until("back on the pointer horse", () -> watched(karts) == 0, 1000);
    Game.press(50);
    // The wait holds until the checkpoint index has passed 3 and the eye sits on the spot at that
    // index.
    Game.until("view 0 on the latest spot", () -> Game.getInt(race, "waypointIndex") > 3
        && eyeAt(spots, Game.getInt(race, "waypointIndex")), 10000);
  }

  @Test
  public void d_winPlaceAndShowPayByTheFinishingOrderOfTheHorseOnShow() throws Exception {
    RaceScreen3 race = racing();
    // The pointer horse runs as the horse bet on, the others as the horses they wear.
    int[] wears = {GameBase.playerImage, GameBase.rivalImages[1], GameBase.rivalImages[2], GameBase.rivalImages[3]};
    for (int k = 0; k < 4; k++) {
      // A runner's kind follows from its image: image 4 gives 104, image 5 gives 109, and so on.
      assertEquals(104 + (wears[k] - 4) * 5, Game.getInt(Game.get(race, "walker" + (k + 1)), "kind"));
    }
    int mine = 104 + (GameBase.playerImage - 4) * 5;
    int[] others = IntStream.of(104, 109, 114, 119).filter(id -> id != mine).toArray();
    int h = Game.getInt(race, "screenHeight");
    int stake = GameBase.stakeAmount;
    RaceStats odds = GameBase.oddsBoard;
    // The horse number is counted from 1, so image 4 is horse 1 for the RaceStats lookups.
    int horse = GameBase.playerImage - 3;
    // bet type, place of the horse bet on (0 first), paid
    int[][] cases = {{0, 0, 1}, {0, 1, 0}, {1, 1, 1}, {1, 2, 0}, {2, 3, 0}, {2, 2, 1}};
    for (int[] c : cases) {
      GameBase.betType = c[0];
      int[] order = new int[4];
      for (int p = 0, n = 0; p < 4; p++) {
        // Places the horse bet on at place c[1] and fills the other places with the remaining ids
        // in order.
        order[p] = p == c[1] ? mine : others[n++];
      }
      int money = saved(GameBase.profileIndex);
      System.arraycopy(order, 0, GameBase.finishOrder, 0, 4);
      set(race, "subPhase", 13); // the end of the replay builds the results scene
      set(race, "phase", 0);
      Game.until("the finishing order", () -> subPhase(race) == 10, 5000);
      Board names = watch();
      for (int p = 0; p < 4; p++) {
        assertEquals("place " + (p + 1), order[p], names.at(4, h - 98 + 15 * p), 0);
      }
      Game.press(-7);
      // A bet of type t pays only when the horse's place index is at most t: win (0) pays on first
      // only, place (1) on first or second, show (2) on the first three.
      float paid = c[1] > c[0] ? 0
          : c[0] == 0 ? odds.getWinPayout(horse, stake) : c[0] == 1 ? odds.getPlacePayout(horse, stake) : odds.getShowPayout(horse, stake);
      assertEquals(Arrays.toString(c), c[2] == 1, paid > 0);
      assertEquals(paid, race.payout, 0);
      assertEquals(money + (c[2] == 1 ? stake + (int) paid : 0), saved(GameBase.profileIndex));
      assertEquals(saved(GameBase.profileIndex), SaveStore.money[GameBase.profileIndex]);
    }
    // Turns the finish ids back into horse numbers, so 109 gives (109 − 104) / 5 + 1 = 2.
    int[] n = Arrays.stream(GameBase.finishOrder).map(id -> (id - 104) / 5 + 1).toArray();
    Board payouts = watch();
    // Each result row lists the payouts for a stake of 2 from left to right: three for the winner,
    // two for the second and one for the third.
    assertEquals(Arrays.asList(odds.getWinPayout(n[0], 2), odds.getPlacePayout(n[0], 2), odds.getShowPayout(n[0], 2)), payouts.row(h - 90));
    assertEquals(Arrays.asList(odds.getPlacePayout(n[1], 2), odds.getShowPayout(n[1], 2)), payouts.row(h - 72));
    assertEquals(Arrays.asList(odds.getShowPayout(n[2], 2)), payouts.row(h - 54));
    // Text id 152 is drawn on the payout row to the left of the amount, so the row holds it first.
    assertEquals("the payout after its label", Arrays.asList(152f, race.payout), payouts.row(h - 140));
    Game.press(-7);
    Game.until("the main menu", () -> Game.screen() instanceof Settings && Derby.phase == 0, 20000);
  }

  /** Records what the screen writes where, as a player reads it off the board. */
  private static final class Board extends FontRenderer {
    /**
     * Each key packs x into the high 32 bits and y into the low 32 bits, so a pixel written twice
     * keeps only its last value.
     */
    final Map<Long, Float> cells = new ConcurrentHashMap<>();

    Board() {
      super(GameBase.graphics);
    }

    float at(int x, int y) {
      // Returns NaN when nothing was written at that exact point, so an assertEquals against any
      // expected value fails there.
      return cells.getOrDefault((long) x << 32 | y, Float.NaN);
    }

    /** The values written at height y, left to right. */
    List<Float> row(int y) {
      // Casting the key to int keeps only y, and sorting the keys orders the row by x.
      return cells.keySet().stream().filter(k -> (int) (long) k == y).sorted().map(cells::get).collect(Collectors.toList());
    }

    @Override public void drawString(int id, int x, int y) { cells.put((long) x << 32 | y, (float) id); super.drawString(id, x, y); }
    @Override public void drawNumber(int v, int x, int y) { cells.put((long) x << 32 | y, (float) v); super.drawNumber(v, x, y); }
    @Override public void drawValue(float v, int x, int y) { cells.put((long) x << 32 | y, v); super.drawValue(v, x, y); }
  }

  /** The board the game draws over a few frames. */
  private static Board watch() throws Exception {
    Board board = new Board();
    FontRenderer real = GameBase.font;
    // Every frame drawn in the next 250 ms goes through the Board; the real renderer is put back
    // afterwards, so later frames draw as usual.
    GameBase.font = board;
    Thread.sleep(250);
    GameBase.font = real;
    return board;
  }

  private static void toMenu() throws Exception {
    // The game restarts only when the main menu is not already showing.
    if (!(Game.screen() instanceof Settings && Derby.phase == 0 && Game.getInt(Game.screen(), "screenState") == 0)) {
      Game.startToMenu();
    }
  }

  /** From the main menu, profile 1 bets the stake typed on a horse (0..3) and a track (0..3). */
  private static RaceScreen3 bet(int type, int horse, int track, int... stake) throws Exception {
    Game.press(-5, -5, -2, -5, -5, -5, -5);
    Game.until("the stake entry", () -> Settings.dialogActive, 5000);
    Game.press(stake);
    Game.press(-5, -5);
    pick("itemFirstRow", 97, -2, type);
    Game.press(-5, -5);
    pick("choiceId", 104, -4, horse);
    Game.press(-5);
    pick("choiceId", 62, -4, track);
    Game.press(-5);
    // The helper returns only once the race screen is current and loading has finished.
    Game.until("the bet race", () -> Game.screen() instanceof RaceScreen3 && Derby.phase == 0, 20000);
    return (RaceScreen3) Game.screen();
  }

  /** Once the menu has set up the list the last key opened (on its next frame), moves down it. */
  private static void pick(String field, int first, int key, int steps) throws Exception {
    // The wait lasts until the list's first entry is the expected one, so the presses that follow
    // move within that list.
    Game.until("the list " + field + " " + first, () -> Game.getInt(Game.screen(), field) == first, 2000);
    for (int i = 0; i < steps; i++) {
      Game.press(key);
    }
  }

  /** The race under way, or a new one: 20 to win on horse 3, track 2, run past the countdown. */
  private static RaceScreen3 racing() throws Exception {
    // A race is reused only while its phase is 1, the running race; otherwise a new bet is placed.
    if (!(Game.screen() instanceof RaceScreen3 && Game.getInt(Game.screen(), "phase") == 1)) {
      toMenu();
      RaceScreen3 race = bet(0, 2, 1, 50, 48);
      Game.press(-7);
      // Pressing -7 leads on to phase 1, which test c and test d rely on.
      Game.until("the start", () -> Game.getInt(race, "phase") == 1, 10000);
    }
    return (RaceScreen3) Game.screen();
  }

  private static int subPhase(RaceScreen3 race) {
    return Game.getInt(race, "subPhase");
  }

  private static void set(Object owner, String name, int value) throws Exception {
    // getDeclaredField looks only at the owner's own class, so an inherited field cannot be set
    // this way.
    java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    field.setInt(owner, value);
  }

  /** The profile's money in the record store. */
  private static int saved(int profile) throws Exception {
    // Record ids start at 1, so profile 0 is record 1; its first int is the money.
    return new DataInputStream(new ByteArrayInputStream(Game.record(profile + 1))).readInt();
  }

  private static float[] eye() {
    float[] m = (float[]) Game.get(GameBase.camera, "matrix");
    // Reads elements 3, 7 and 11 of the camera's 4×4 matrix as the eye's x, y and z.
    return new float[] {m[3], m[7], m[11]};
  }

  private static boolean eyeAt(int[] spots, int i) {
    float[] e = eye();
    // spots holds x, y, z triples, so i must be the index of a triple's first value.
    return e[0] == spots[i] && e[1] == spots[i + 1] && e[2] == spots[i + 2];
  }

  private static float fov() {
    float[] p = new float[4];
    ((Camera) Game.get(GameBase.camera, "camera")).getProjection(p);
    // For a perspective camera, the first value that getProjection fills is the vertical field of
    // view in degrees.
    return p[0];
  }

  /** The horse nearest to the point view 6 looks down on. */
  private static int watched(SceneNode[] karts) {
    float[] e = eye();
    int best = 0;
    for (int i = 1; i < 4; i++) {
      // Distances are measured from the point 5 along x and 55 along z from the eye, and the
      // nearest of the four horses wins; a tie keeps the lower index.
      if (Math.hypot(karts[i].getX() - e[0] - 5, karts[i].getZ() - e[2] - 55)
          < Math.hypot(karts[best].getX() - e[0] - 5, karts[best].getZ() - e[2] - 55)) {
        best = i;
      }
    }
    return best;
  }
}
