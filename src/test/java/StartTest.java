/*
 * Starts the game from cleared saves and checks the title sequence. The language menu appears only
 * while no language is saved. The chosen language is written to record 5, and the sound answer
 * sets Derby.soundOn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 1: the start, the title sequence and the language choice. */
public class StartTest {

  @Test
  public void firstStartRunsTheTitleIntoTheMainMenuAndSavesTheLanguage() throws Exception {
    // Each test wipes the saves first, so neither depends on the other or on their order.
    Game.wipeSaves();
    Game.start();
    assertTrue(Game.screen() instanceof TitleScreen);
    Game.until("the language menu", () -> Game.getInt(Game.screen(), "state") == 1, 10000);
    // Two downs from the first language and fire give language 3, stored as record 5's leading
    // big-endian int.
    Game.press(-2, -2, -5);
    Game.until("the sound menu", () -> Game.getInt(Game.screen(), "state") == 3, 10000);
    assertEquals(3, SaveStore.language);
    assertEquals(3, new DataInputStream(new ByteArrayInputStream(Game.record(5))).readInt());
    Game.press(-5);
    assertTrue("sound on", Derby.soundOn);
    Game.until("the main menu", () -> Game.screen() instanceof Settings, 30000);
    Game.until("the menu takes keys", () -> Derby.phase == 0 && GameView.active, 10000);
  }

  @Test
  public void aLaterStartSkipsTheLanguageMenu() throws Exception {
    Game.wipeSaves();
    Game.start();
    Game.until("the title goes on", () -> Game.getInt(Game.screen(), "state") > 0, 10000);
    Game.stop();
    RecordStore store = RecordStore.openRecordStore("7s_Derby_3D", false);
    // While the game is stopped, record 5 is set to the four bytes of the int 5; the next start
    // reads it and goes straight to state 3.
    store.setRecord(5, new byte[] {0, 0, 0, 5}, 0, 4);
    store.closeRecordStore();

    Game.start();
    Game.until("the title goes on", () -> Game.getInt(Game.screen(), "state") > 0, 10000);
    assertEquals("the language menu is skipped", 3, Game.getInt(Game.screen(), "state"));
    assertEquals(5, SaveStore.language);
    // Down and fire pick the second sound answer, which leaves sound off.
    Game.press(-2, -5);
    assertTrue("sound off", !Derby.soundOn);
    Game.until("the main menu", () -> Game.screen() instanceof Settings, 30000);
  }
}
