import static org.junit.Assert.*;
import java.lang.reflect.Field;
import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Pause, save and quit, continue, interruptions (jobs J4, J9, J10), through the real MIDlet. */
public class SaveTest {
  static final int VERSION = 845465874;

  /** A fresh game from the main menu's first item (Play), playing and taking keys. */
  static void startGame() throws Exception {
    GameHarness.startClean();
    GameHarness.toMainMenu();
    GameHarness.press(GameHarness.FIRE);
    waitPlaying();
  }

  static void waitPlaying() throws Exception {
    GameHarness.waitFor("play", new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return GameHarness.getBoolean("inGame") && GameHarness.getBoolean("canAct")
            && ((Integer) field(GameHarness.get("boardEnvelope"), "state")).intValue() == 1;
      }
    }, 8000);
  }

  static Object field(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  /** The round as saveState keeps it: words, solved flags, score, letter orders, tray slots, tile letters. */
  static String round() throws Exception {
    StringBuffer b = new StringBuffer();
    b.append(Arrays.toString((String[]) GameHarness.get("wordLabels")));
    b.append(Arrays.toString((boolean[]) GameHarness.get("wordSolved")));
    b.append(" score ").append(GameHarness.getInt("score"));
    b.append(" word ").append(GameHarness.getInt("selectedWord"));
    b.append(" orders ").append(Arrays.toString((int[]) GameHarness.get("letterOrders")));
    for (int i = 0; i < 5; i++) {
      int sprite = ((Integer) GameHarness.getAt("popups", i, "spriteId")).intValue();
      b.append(" ").append(GameHarness.getAt("popups", i, "slot")).append(":");
      b.append(field(java.lang.reflect.Array.get(GameHarness.get("sprites"), sprite), "frame"));
    }
    return b.toString();
  }

  /** Spells the selected word from its tray with the keys (right: cursor, up: place) and submits it. */
  static void solveSelectedWord() throws Exception {
    final int word = GameHarness.getInt("selectedWord");
    String text = ((String[]) GameHarness.get("wordLabels"))[word];
    int[] chars = (int[]) GameHarness.get("labelChars");
    for (int c = 0; c < text.length(); c++) {
      int popup = -1;
      for (int i = 0; i < 5 && popup < 0; i++) {
        int sprite = ((Integer) GameHarness.getAt("popups", i, "spriteId")).intValue();
        int frame = ((Integer) field(java.lang.reflect.Array.get(GameHarness.get("sprites"), sprite), "frame")).intValue();
        if (!((Boolean) GameHarness.getAt("popups", i, "placed")).booleanValue() && chars[frame] == text.charAt(c)) {
          popup = i;
        }
      }
      while (GameHarness.getInt("choiceCursor") != ((Integer) GameHarness.getAt("popups", popup, "slot")).intValue()) {
        GameHarness.hold(GameHarness.RIGHT, 40);
      }
      GameHarness.hold(GameHarness.UP, 40);
    }
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("the word solved", new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return ((boolean[]) GameHarness.get("wordSolved"))[word] && GameHarness.getInt("selectedWord") != word;
      }
    }, 5000);
  }

  static void waitScreen(final int screen, final boolean inGame) throws Exception {
    GameHarness.waitFor("screen " + screen, new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return GameHarness.getBoolean("inGame") == inGame && GameHarness.screen() == screen;
      }
    }, 5000);
  }

  /** Pause menu (screen 2): up wraps to its last item, save and quit (item 8); the confirmation is answered yes. */
  static void saveAndQuit() throws Exception {
    GameHarness.press(GameHarness.SOFT_LEFT);
    waitScreen(2, false);
    saveAndQuitFromPauseMenu();
  }

  static void saveAndQuitFromPauseMenu() throws Exception {
    GameHarness.press(GameHarness.UP);
    GameHarness.press(GameHarness.FIRE);
    assertTrue(GameHarness.getBoolean("confirmOpen"));
    assertEquals(((String[]) GameHarness.get("texts"))[36], GameHarness.get("confirmText"));
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitFor("the main menu", new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return !GameHarness.getBoolean("gameInProgress") && GameHarness.screen() == 0;
      }
    }, 5000);
  }

  static int timeLeft() throws Exception {
    return GameHarness.getInt("timeLeft");
  }

  // J9: the left soft key pauses; the clock and the letters stay; Resume (item 7) returns to them.
  @Test
  public void pauseAndResumeKeepTheRound() throws Exception {
    startGame();
    GameHarness.press(GameHarness.SOFT_LEFT);
    waitScreen(2, false);
    String round = round();
    int time = timeLeft();
    Thread.sleep(400);
    assertEquals(time, timeLeft());
    assertEquals(7, ((int[]) GameHarness.get("menuItems"))[GameHarness.getInt("selectedItem")]);
    GameHarness.press(GameHarness.FIRE);
    waitPlaying();
    assertEquals(round, round());
    assertTrue(time - timeLeft() < 2000);
  }

  // J9: save and quit writes "gamedata" (version, not resumable, slot used) and returns to the main menu.
  @Test
  public void saveAndQuitWritesTheRecord() throws Exception {
    startGame();
    saveAndQuit();
    assertFalse(GameHarness.getBoolean("inGame"));
    byte[] data = GameHarness.record("gamedata");
    assertEquals(VERSION, ((data[0] & 255) << 24) | ((data[1] & 255) << 16) | ((data[2] & 255) << 8) | (data[3] & 255));
    assertEquals("resumable", 0, data[4]);
    assertEquals("slot used", 1, data[9]);
  }

  // J4: after save and quit and a new start, Play offers screen 11 and Continue brings the round back.
  @Test
  public void continueRestoresTheSavedRoundAfterRestart() throws Exception {
    startGame();
    solveSelectedWord();
    String round = round();
    saveAndQuit();
    int time = timeLeft();
    GameHarness.start();
    GameHarness.toMainMenu();
    Thread.sleep(300);
    assertFalse("a record that is not resumable waits for Continue", GameHarness.getBoolean("gameInProgress"));
    GameHarness.press(GameHarness.FIRE);
    waitScreen(11, false);
    assertEquals(17, ((int[]) GameHarness.get("menuItems"))[GameHarness.getInt("selectedItem")]);
    GameHarness.press(GameHarness.FIRE);
    waitPlaying();
    assertEquals(round, round());
    assertTrue(timeLeft() <= time && time - timeLeft() < 2000);
  }

  // J4/J10: the record a running game writes is resumable, so a new start resumes it by itself.
  @Test
  public void resumableRecordResumesByItself() throws Exception {
    startGame();
    assertEquals("resumable", 1, GameHarness.record("gamedata")[4]);
    String words = Arrays.toString((String[]) GameHarness.get("wordLabels"));
    GameHarness.start();
    GameHarness.closeIntro();
    waitPlaying();
    assertEquals(words, Arrays.toString((String[]) GameHarness.get("wordLabels")));
  }

  // J10: pauseApp and hiding the canvas pause play and park the thread; startApp / showing it again
  // comes back at the pause menu with the round intact; destroyApp saves the options and ends the thread.
  @Test
  public void interruptionsPauseAtThePauseMenu() throws Exception {
    startGame();
    String round = round();
    MIDletBridge.getMIDletAccess().pauseApp();
    assertParked();
    MIDletBridge.getMIDletAccess().startApp();
    awaitPauseMenu();
    assertEquals(round, round());
    GameHarness.press(GameHarness.SOFT_LEFT);
    waitPlaying();

    final Displayable game = GameHarness.current();
    final Class cls = game.getClass();
    MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(new Canvas() {
      protected void paint(Graphics g) {
      }
    });
    GameHarness.waitFor("hideNotify", new GameHarness.Condition() {
      public boolean holds() throws Exception {
        Field f = cls.getDeclaredField("paused");
        f.setAccessible(true);
        return f.getBoolean(null);
      }
    }, 5000);
    MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(game);
    GameHarness.waitFor("showNotify", new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return GameHarness.current() == game && !GameHarness.getBoolean("paused");
      }
    }, 5000);
    assertFalse(GameHarness.getBoolean("inGame"));
    assertEquals(2, GameHarness.screen());
    assertEquals(round, round());

    // MicroEmulator drops a paint that serviceRepaints waits for when the MIDlet ends and never
    // ends that wait, so the thread is parked by pauseApp first.
    MIDletBridge.getMIDletAccess().pauseApp();
    assertParked();
    Thread thread = (Thread) GameHarness.get("thread");
    MIDletBridge.getMIDletAccess().destroyApp(true);
    thread.join(3000);
    assertFalse(thread.isAlive());
    assertNotNull(GameHarness.record("ropt"));
  }

  static void awaitPauseMenu() throws Exception {
    GameHarness.waitFor("the pause menu", new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return GameHarness.current() != null && !GameHarness.getBoolean("paused") && GameHarness.screen() == 2;
      }
    }, 5000);
  }

  // J4/J10: a game saved while the bonus for all five words is up continues with the next set.
  @Test
  public void saveDuringTheBonusContinuesWithTheNextSet() throws Exception {
    startGame();
    for (int i = 0; i < 5; i++) {
      PlayTest.type(((String[]) GameHarness.get("wordLabels"))[i]);
      PlayTest.submitAndAwaitSolved(i);
    }
    GameHarness.waitFor("the bonus", new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return GameHarness.getBoolean("dialogVisible");
      }
    }, 5000);
    MIDletBridge.getMIDletAccess().pauseApp();
    MIDletBridge.getMIDletAccess().startApp();
    awaitPauseMenu();
    int score = GameHarness.getInt("score");
    saveAndQuitFromPauseMenu();
    GameHarness.press(GameHarness.FIRE);
    waitScreen(11, false);
    GameHarness.press(GameHarness.FIRE);
    waitPlaying();
    assertEquals("[false, false, false, false, false]", Arrays.toString((boolean[]) GameHarness.get("wordSolved")));
    assertEquals(score, GameHarness.getInt("score"));
    int time = timeLeft();
    Thread.sleep(300);
    assertTrue(timeLeft() < time);
  }

  static void assertParked() throws Exception {
    assertTrue(GameHarness.getBoolean("paused"));
    assertFalse(GameHarness.getBoolean("inGame"));
    assertEquals(2, GameHarness.screen());
    Thread.sleep(200);
    int t = GameHarness.getInt("gameTime");
    Thread.sleep(300);
    assertEquals(t, GameHarness.getInt("gameTime"));
  }

  // loadGame drops a record of another version: Play then starts a new game at once.
  @Test
  public void recordOfAnotherVersionIsDropped() throws Exception {
    startGame();
    byte[] data = GameHarness.record("gamedata");
    data[3]--;
    RecordStore rs = MIDletBridge.getRecordStoreManager().openRecordStore("gamedata", false);
    rs.setRecord(1, data, 0, data.length);
    rs.closeRecordStore();
    GameHarness.start();
    GameHarness.toMainMenu();
    Thread.sleep(300);
    assertFalse(GameHarness.getBoolean("gameInProgress"));
    GameHarness.press(GameHarness.FIRE);
    waitPlaying();
  }
}
