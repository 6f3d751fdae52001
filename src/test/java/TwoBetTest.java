import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The two-player betting race, RaceScreen, on two linked games (TwoGames): the host sends the odds
 * (packet 12), the bets cross (packet 14), the host runs the race and both show its results. The
 * tests share one race and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TwoBetTest {
  private static final int HOST_STAKE = 50;
  /** More than a signed byte holds, so packet 14 must carry the stake whole. */
  private static final int CLIENT_STAKE = 150;
  private static final int HOST_LANE = 114;
  private static final int CLIENT_LANE = 109;

  /**
   * The game's text drawing, noting the payout and the texts at the left edge by row. Each game
   * loads its own copy.
   */
  public static class Ink extends FontRenderer {
    static volatile float payout = -1;
    static final Map<Integer, Integer> leftColumn = new ConcurrentHashMap<>();

    public Ink() {
      super(GameBase.graphics);
    }

    @Override
    public void drawValue(float value, int x, int y) {
      payout = value;
      super.drawValue(value, x, y);
    }

    @Override
    public void drawString(int id, int x, int y) {
      if (x == 4) {
        leftColumn.put(y, id);
      }
      super.drawString(id, x, y);
    }
  }

  @BeforeClass
  public static void startBoth() throws Exception {
    TwoGames.open();
    for (TwoGames.Side side : TwoGames.both()) {
      side.set("GameBase", "font", side.loader.loadClass("TwoBetTest$Ink").getConstructor().newInstance());
    }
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

  private static int state(TwoGames.Side side) {
    return side.getInt(side.screen(), "screenState");
  }

  /** Types a stake once the page takes digits, and fires. */
  private static void stake(TwoGames.Side side, int... digits) throws Exception {
    TwoGames.until("the stake entry", () -> (Boolean) side.get("Settings", "dialogActive"), 5000);
    side.press(digits);
    side.press(-5);
  }

  /** The win payout of a horse lane (104..119) for a stake, as the odds table gives it. */
  private static float payout(TwoGames.Side side, int lane, int stake) {
    float[] odds = (float[]) side.get("RaceStats", "stats");
    return odds[14 + (lane - 104) / 5 + 1] * (stake / 2);
  }

  /** The payout drawn in a frame begun after this call (the second one drawn from now). */
  private static float shownPayout(TwoGames.Side side) throws Exception {
    for (int frame = 0; frame < 2; frame++) {
      side.set("TwoBetTest$Ink", "payout", -1f);
      TwoGames.until("the payout is drawn", () -> (Float) side.get("TwoBetTest$Ink", "payout") != -1f, 5000);
    }
    return (Float) side.get("TwoBetTest$Ink", "payout");
  }

  @Test
  public void a1_theOddsAndBetsCrossAndBothShowTheRaceResults() throws Exception {
    for (TwoGames.Side side : TwoGames.both()) {
      side.press(-2, -5, 50 + (side == host() ? 1 : 3), -5);
      assertEquals(9, state(side));
    }
    host().press(-5, -2, -5);
    TwoGames.until("the server is up", () -> host().getInt("GameBase", "serverStep") >= 1, 5000);
    client().press(-2, -5);
    TwoGames.until("packet 13 on the client", () -> client().getInt("GameBase", "clientStep") == 3, 30000);
    for (TwoGames.Side side : TwoGames.both()) {
      assertEquals("the betting pages", 21, state(side));
      side.press(-5);
    }
    TwoGames.until("packet 12 on the client", () -> client().getInt("GameBase", "clientStep") == 4, 5000);
    assertArrayEquals("the same odds", (float[]) host().get("RaceStats", "stats"), (float[]) client().get("RaceStats", "stats"), 0f);

    host().press(-5, -5);
    stake(host(), 53, 48);
    assertEquals(HOST_STAKE, host().getInt("GameBase", "stakeAmount"));
    host().press(-5, -2, -5, -5, -4, -4);
    // With this seed the host draws track 0, the shortest, for packet 14.
    host().set("GraphicsUtil", "random", new Random(0));
    host().press(-5);
    assertEquals(25, state(host()));
    client().press(-5, -5);
    stake(client(), 50, 53, 48);
    assertEquals("250 is more than the 200 held", 131, client().getInt(client().screen(), "messageId"));
    assertEquals(24, state(client()));
    stake(client(), 49, 53, 48);
    assertEquals(CLIENT_STAKE, client().getInt("GameBase", "stakeAmount"));
    client().press(-5, -5, -5, -4, -5);

    TwoGames.until("both race screens", () -> host().screenName().equals("RaceScreen")
        && client().screenName().equals("RaceScreen"), 20000);
    assertEquals(0, host().getInt("GameBase", "trackIndex"));
    assertEquals("the track from packet 14", 0, client().getInt("GameBase", "trackIndex"));
    TwoGames.until("the host's results", () -> state(host()) == 10, 150000);
    TwoGames.until("the client's results", () -> state(client()) == 10, 30000);

    int[] order = ((int[]) host().get("GameBase", "finishOrder")).clone();
    assertArrayEquals("the finishing order from packet 17", order, (int[]) client().get("GameBase", "finishOrder"));
    assertTrue("both runners placed", order[0] == HOST_LANE && order[1] == CLIENT_LANE
        || order[0] == CLIENT_LANE && order[1] == HOST_LANE);
    float won = payout(host(), order[0], order[0] == HOST_LANE ? HOST_STAKE : CLIENT_STAKE);
    for (TwoGames.Side side : TwoGames.both()) {
      int bottom = side.getInt("GraphicsUtil", "screenHeight");
      @SuppressWarnings("unchecked")
      Map<Integer, Integer> rows = (Map<Integer, Integer>) side.get("TwoBetTest$Ink", "leftColumn");
      assertEquals("first runner", order[0], (int) rows.get(bottom - 68));
      assertEquals("second runner", order[1], (int) rows.get(bottom - 53));
      assertEquals("the winner's stake at its odds", won, shownPayout(side), 0.06f);
    }
  }

  @Test
  public void a2_eitherFinishingOrderPaysTheWinnersStakeFromItsPacket14AtItsOdds() throws Exception {
    int[][] orders = {{HOST_LANE, CLIENT_LANE}, {CLIENT_LANE, HOST_LANE}};
    for (int[] order : orders) {
      int stake = order[0] == HOST_LANE ? HOST_STAKE : CLIENT_STAKE;
      for (TwoGames.Side side : TwoGames.both()) {
        int[] shown = (int[]) side.get("GameBase", "finishOrder");
        shown[0] = order[0];
        shown[1] = order[1];
      }
      for (TwoGames.Side side : TwoGames.both()) {
        boolean rivalWins = (side == host()) != (order[0] == HOST_LANE);
        assertEquals((rivalWins ? "the rival's stake" : "the own stake") + " when lane " + order[0] + " wins",
            payout(side, order[0], stake), shownPayout(side), 0.06f);
      }
    }
  }

  /** The live loading screens that a game has started. */
  private static int loadingScreens(TwoGames.Side side) {
    int count = 0;
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().equals("Loading") && thread.getContextClassLoader() == side.loader) {
        count++;
      }
    }
    return count;
  }

  @Test
  public void a3_theClientsBackTakesBothToTheMenuTheClientThroughOneLoadingScreen() throws Exception {
    int[] most = {0};
    Thread watch = new Thread(() -> {
      for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.yield()) {
        most[0] = Math.max(most[0], loadingScreens(client()));
      }
    });
    watch.start();
    client().press(-7);
    watch.join();
    // Its own close is no lost link to the client; the host goes back when its link is lost.
    assertEquals("the client's loading screens", 1, most[0]);
    for (TwoGames.Side side : TwoGames.both()) {
      TwoGames.until("the main menu", () -> side.screenName().equals("Settings") && side.getInt("Derby", "phase") == 0
          && state(side) == 0, 20000);
    }
  }
}
