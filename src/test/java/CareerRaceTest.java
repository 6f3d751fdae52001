import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The career race (screen 2): a won race from the program's start, and the rules it rests on.
 * The tests share one running game and run in name order; the first leaves a race running.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerRaceTest {

  @AfterClass
  public static void stopGame() throws Exception {
    Game.stop();
  }

  private static RaceScreen2 race() {
    return (RaceScreen2) Game.screen();
  }

  private static int race(String field) {
    return Game.getInt(Game.screen(), field);
  }

  private static void set(String field, Object value) throws Exception {
    Field f = RaceScreen2.class.getDeclaredField(field);
    f.setAccessible(true);
    f.set(race(), value);
  }

  /** From the main menu through Race, Career, profile 0 and the colour page to a track. */
  private static void toTrack(int track) throws Exception {
    Game.press(-5, -5, -5, -4, -4, -5, -4, -2, -4, -4, -2, -4, -4, -4, -5, -5);
    for (int i = 0; i < track; i++) {
      Game.press(-4);
    }
    Game.press(-5);
    Game.until("the race", () -> Game.screen() instanceof RaceScreen2, 10000);
    Game.until("the race is loaded", () -> GameView.active && Derby.phase == 0, 30000);
  }

  /** The rule tests call the race's own code; after a failed first test they start a race. */
  private static void inRace() throws Exception {
    if (!(Game.screen() instanceof RaceScreen2)) {
      Game.startToMenu();
      toTrack(0);
    }
  }

  /** Money and unlocked tracks as saved for a profile. */
  private static int[] saved(int profile) throws Exception {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(Game.record(profile + 1)));
    return new int[] {in.readInt(), in.readInt()};
  }

  @Test
  public void a1_aWonRacePaysUnlocksTheNextTrackAndIsKeptAfterARestart() throws Exception {
    Game.wipeSaves();
    Game.startToMenu();
    toTrack(0);
    assertEquals(0, GameBase.trackIndex);
    // Help, as a player wins only some races: the player's energy is held below, and the rivals
    // draw their slowest speeds (28, 28 and 27). With energy held the player runs at 31 all the
    // way, yet rivals drawing 28..32 can still win by a second. (Unhelped, a player wins against
    // slow draws by whipping each time the speed sinks to 22 once energy is under 30.)
    set("randomRange", 1);
    Game.press(-7);
    Game.until("the gate opens", () -> race("raceState") == 1, 15000);

    Game.canvas().keyPressed(-1);
    long end = System.currentTimeMillis() + 100000;
    while (race("raceState") == 1) {
      assertTrue("the race ends", System.currentTimeMillis() < end);
      set("energy", 100);
      Thread.sleep(20);
    }
    Game.canvas().keyReleased(-1);
    Game.until("the finish screen", () -> race("raceState") == 7, 30000);
    assertEquals("the player came first", 4, GameBase.finishOrder[0]);
    int[] places = GameBase.finishOrder.clone();
    Arrays.sort(places);
    assertArrayEquals("all four placed", new int[] {1, 2, 3, 4}, places);
    assertEquals("no prize before the finish screen is left", 200, SaveStore.money[0]);

    Game.press(-7);
    Game.until("the race summary", () -> race("phase") == 7, 5000);
    assertEquals(1000, SaveStore.money[0]);
    assertEquals(2, SaveStore.levels[0]);
    assertArrayEquals("saved", new int[] {1000, 2}, saved(0));
    Game.press(-7);
    assertEquals("the results table", 15, race("phase"));
    Game.press(-7);
    assertEquals("the track menu", 16, race("phase"));
    Game.press(-6);
    Game.until("the loading screen", () -> Derby.phase == 2, 5000);
    Game.until("the main menu", () -> Game.screen() instanceof Settings && Derby.phase == 0, 30000);

    Game.stop();
    SaveStore.money[0] = 0;
    SaveStore.levels[0] = 0;
    Game.startToMenu();
    assertEquals("loaded after a restart", 1000, SaveStore.money[0]);
    assertEquals(2, SaveStore.levels[0]);
    toTrack(1);
    assertEquals("track 2 is open", 1, GameBase.trackIndex);
  }

  @Test
  public void a2_aWinPaysByTrackUpTo999999AndUnlocksOnlyFromTheHighestOpenTrack() throws Exception {
    inRace();
    int track = GameBase.trackIndex;
    // profile, track won, money and tracks open before, then after
    int[][] wins = {
      {1, 0, 200, 1, 1000, 2},
      {1, 0, 1000, 2, 1800, 2},
      {2, 1, 0, 2, 1500, 3},
      {2, 2, 1500, 3, 3500, 4},
      {3, 3, 998000, 4, 999999, 4},
    };
    try {
      for (int[] win : wins) {
        GameBase.profileIndex = win[0];
        GameBase.trackIndex = win[1];
        SaveStore.money[win[0]] = win[2];
        SaveStore.levels[win[0]] = win[3];
        race().awardPrize();
        String what = "profile " + win[0] + " wins track " + win[1];
        assertEquals(what, win[4], SaveStore.money[win[0]]);
        assertEquals(what, win[5], SaveStore.levels[win[0]]);
        assertArrayEquals(what, new int[] {win[4], win[5]}, saved(win[0]));
      }
    } finally {
      GameBase.profileIndex = 0;
      GameBase.trackIndex = track;
    }
  }

  @Test
  public void a3_eachTrackHasSixLanesFromTheGateToTheFinishAndThePlayerAFreeStall() throws Exception {
    int[] pairs = {43, 56, 72, 81};
    int[] gateZ = {275, 175, -450, 450};
    int[][] stalls = new int[4][6];
    for (int t = 0; t < 4; t++) {
      for (int k = 0; k < 6; k++) {
        ModelLoader.loadLayerData(Game.class.getResourceAsStream("/Data_Music/Gen_WayPoint" + (t + 1) + ".txt"), k, 0, 0, 0);
        int[] lane = ModelLoader.layerA;
        String what = "track " + t + " lane " + k;
        assertEquals(what, 2 * pairs[t], lane.length);
        assertEquals(what + " starts at the gate", gateZ[t], lane[1]);
        assertEquals(what + " records its runner on the finish line", gateZ[t], lane[lane.length - 3]);
        stalls[t][k] = lane[0];
        assertEquals(what + ": stalls 5 apart, leftwards on track 1", stalls[t][0] + 5 * k * (t == 1 ? -1 : 1), lane[0]);
      }
    }

    // The race draws one of five lane sets and puts the player beside them (loadTrack).
    inRace();
    int track = GameBase.trackIndex;
    Field rng = RaceScreen2.class.getDeclaredField("rng");
    rng.setAccessible(true);
    Object random = rng.get(race());
    Method loadTrack = RaceScreen2.class.getDeclaredMethod("loadTrack");
    loadTrack.setAccessible(true);
    try {
      for (int t = 0; t < 4; t++) {
        GameBase.trackIndex = t;
        for (int draw = 0; draw < 5; draw++) {
          int pick = draw;
          rng.set(race(), new Random() {
            @Override
            public int nextInt(int bound) {
              return pick;
            }
          });
          loadTrack.invoke(race());
          int player = (int) ((Number) Game.get(race(), "startOffset")).floatValue();
          int[] taken = {ModelLoader.layerA[0], ModelLoader.layerB[0], ModelLoader.layerD[0]};
          String what = "track " + t + " draw " + draw + ": player at " + player + ", rivals at " + Arrays.toString(taken);
          assertTrue(what, Arrays.stream(stalls[t]).anyMatch(x -> x == player));
          assertTrue(what, Arrays.stream(taken).noneMatch(x -> x == player));
          assertEquals(what, gateZ[t], ModelLoader.layerA[1]);
        }
      }
    } finally {
      rng.set(race(), random);
      GameBase.trackIndex = track;
    }
  }

  @Test
  public void a4_theJockeyPageOpensOnTheJockeyWalkingInFromFrame0() throws Exception {
    Game.startToMenu();
    Game.press(-5, -5, -5);
    Game.until("the jockey page", () -> GameBase.stageScene.state == 7 && GameView.active && Derby.phase == 0, 30000);
    Game.until("the clip between 0 and 750", () -> {
      int frame = GameBase.stageScene.jockey.frame;
      return frame > 0 && frame < 750;
    }, 2000);
    Game.until("the clip held at 750", () -> GameBase.stageScene.jockey.frame == 750, 3000);
  }
}
