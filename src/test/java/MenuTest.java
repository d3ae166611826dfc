/*
 * Drives the game's menus by sending device key codes through GameHarness and polling the game's
 * static fields until an expected state shows up. The cursor is read through selectedItem and
 * menuItems, the current screen through the screen stack, and options through the options array
 * and the ropt record store. Each test starts from a clean store, so item 1 is under the cursor
 * when the main menu appears. Expected page and confirmation strings come from the game's own
 * texts array.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** Menus, help and about pages, options, deleting saved data and exit, through the device's keys. */
public class MenuTest {
  static final int DOWN = GameHarness.DOWN, UP = GameHarness.UP, FIRE = GameHarness.FIRE;
  /**
   * BACK is the left soft key and SELECT the right one.
   */
  static final int BACK = GameHarness.SOFT_LEFT, SELECT = GameHarness.SOFT_RIGHT;

  static String text(int id) throws Exception {
    return ((String[]) GameHarness.get("texts"))[id];
  }

  /**
   * This returns the game's live constants array, so writes to it change the running game's table.
   */
  static short[] items() throws Exception {
    return (short[]) GameHarness.get("constants");
  }

  /**
   * The item id under the menu cursor. Each frame borrows selectedItem for a moment to measure the
   * labels, so a value counts once three reads in a row agree.
   */
  static int item() throws Exception {
    // Starting at -1 makes the first read set same to 1, so two more equal reads are needed: reads
    // 2, 2, 2 give same 1, 2, 3 and return menuItems[2], while reads 2, 7 reset same to 1.
    int index = -1;
    for (int same = 0; same < 3; ) {
      int read = GameHarness.getInt("selectedItem");
      same = read == index ? same + 1 : 1;
      index = read;
      Thread.sleep(10);
    }
    return ((int[]) GameHarness.get("menuItems"))[index];
  }

  /** Keys reach the game through the emulator's event thread, so results are waited for. */
  static void awaitItem(final int item) throws Exception {
    GameHarness.waitFor("item " + item + " selected", new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return item() == item;
      }
    }, 3000);
  }

  static void awaitOption(final int value) throws Exception {
    GameHarness.waitFor("option 0 = " + value, new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return ((byte[]) GameHarness.get("options"))[0] == value;
      }
    }, 3000);
  }

  static void awaitScreen(final int screen) throws Exception {
    GameHarness.waitFor("screen " + screen, new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return GameHarness.screen() == screen;
      }
    }, 3000);
  }

  /** A text page laid out with the text. */
  static void awaitPage(final String text) throws Exception {
    GameHarness.waitFor("the page " + text, new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return GameHarness.getInt("pageType") == 1 && text.equals(GameHarness.get("pageText"));
      }
    }, 3000);
  }

  static void awaitConfirm(final String text) throws Exception {
    GameHarness.waitFor("the confirmation " + text, new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return GameHarness.getBoolean("confirmOpen") && text.equals(GameHarness.get("confirmText"));
      }
    }, 3000);
  }

  static void awaitConfirm(final boolean open) throws Exception {
    GameHarness.waitFor("the confirmation " + (open ? "open" : "closed"), new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return GameHarness.getBoolean("confirmOpen") == open;
      }
    }, 3000);
  }

  /** Moves the cursor down to the item and selects it. */
  static void open(int item, int key) throws Exception {
    // Each DOWN is followed by a wait for the cursor to move, so the next press sees the new
    // position; after 9 moves without reaching the item, the assertion below fails.
    for (int i = 0; i < 9 && item() != item; i++) {
      final int before = item();
      GameHarness.press(DOWN);
      GameHarness.waitFor("the cursor to move", new GameHarness.Condition() {
        public boolean holds() throws Exception {
          return item() != before;
        }
      }, 3000);
    }
    assertEquals(item, item());
    GameHarness.press(key);
  }

  @Test
  public void menuMovesSelectsAndGoesBack() throws Exception {
    GameHarness.startClean();
    GameHarness.toMainMenu();
    assertEquals(1, item());
    // UP from item 1 wraps to item 5, and two DOWN presses go 5 to 1 to 2.
    GameHarness.press(UP);
    awaitItem(5);
    GameHarness.press(DOWN);
    GameHarness.press(DOWN);
    awaitItem(2);
    GameHarness.press(FIRE);
    awaitScreen(1);
    GameHarness.press(BACK);
    awaitScreen(0);
    // After returning from screen 1, the cursor must still be on item 2, the item that opened it.
    assertEquals("the cursor comes back", 2, item());
  }

  @Test
  public void helpPagesTurnAndScroll() throws Exception {
    GameHarness.startClean();
    GameHarness.toMainMenu();
    open(2, SELECT);
    awaitScreen(1);
    awaitPage(text(40));
    // More than one top line means the help page can scroll.
    assertTrue(GameHarness.getInt("topLineCount") > 1);
    final short[] tops = (short[]) GameHarness.get("lineTops");
    GameHarness.press(DOWN);
    GameHarness.waitFor("the next line at the top", new GameHarness.Condition() {
      public boolean holds() throws Exception {
        // scrollPos is compared with the line top shifted left by 10, so a tops[1] of 12 must show
        // as 12288.
        return GameHarness.getInt("topLine") == 1 && GameHarness.getInt("scrollPos") == tops[1] << 10;
      }
    }, 3000);
    GameHarness.hold(DOWN, 1000);
    GameHarness.waitFor("holding down to scroll further", new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return GameHarness.getInt("topLine") > 2;
      }
    }, 3000);
    GameHarness.press(BACK);
    awaitScreen(0);
    open(3, SELECT);
    awaitScreen(3);
    // The about page is two texts joined by a blank line.
    awaitPage(text(41) + "\n\n" + text(77));
  }

  @Test
  public void optionTogglesSavesAndIsReadAtTheNextStart() throws Exception {
    GameHarness.startClean();
    GameHarness.toMainMenu();
    open(4, SELECT);
    awaitScreen(4);
    assertEquals(12, item());
    assertEquals(0, ((byte[]) GameHarness.get("options"))[0]);
    GameHarness.press(SELECT);
    awaitOption(1);
    // The first byte of the ropt record already holds the toggled option before any restart, and
    // start() then relaunches with that record kept.
    assertEquals(1, GameHarness.record("ropt")[0]);
    GameHarness.start();
    GameHarness.toMainMenu();
    assertEquals(1, ((byte[]) GameHarness.get("options"))[0]);
  }

  @Test
  public void deleteSavedDataDropsTheStoresTheOptionsAndTheSavedGame() throws Exception {
    GameHarness.startClean();
    GameHarness.toMainMenu();
    // FIRE on the main menu starts a new game, which writes the gamedata record; BACK during play
    // opens the pause menu, screen 2.
    GameHarness.press(FIRE);
    GameHarness.waitFor("a new game, saved", new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return GameHarness.getBoolean("inGame") && GameHarness.record("gamedata") != null;
      }
    }, 5000);
    GameHarness.press(BACK);
    awaitScreen(2);
    open(8, FIRE);
    awaitConfirm(true);
    // Confirming pause item 8 leaves the game for the main menu, and slot 0 then offers Continue.
    GameHarness.press(FIRE);
    GameHarness.waitFor("the main menu", new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return !GameHarness.getBoolean("gameInProgress") && GameHarness.screen() == 0;
      }
    }, 5000);
    assertEquals("continue is offered", Boolean.TRUE, GameHarness.getAt("saveSlots", 0, "enabled"));
    open(4, SELECT);
    awaitScreen(4);
    GameHarness.press(SELECT);
    awaitOption(1);
    // Options item 6 asks confirmation text 37; yes removes both stores and resets option 0 to 0.
    open(6, SELECT);
    awaitConfirm(text(37));
    GameHarness.press(FIRE);
    awaitConfirm(false);
    assertNull(GameHarness.record("ropt"));
    assertNull(GameHarness.record("gamedata"));
    assertEquals(0, ((byte[]) GameHarness.get("options"))[0]);
    GameHarness.press(BACK);
    awaitScreen(0);
    open(1, FIRE);
    GameHarness.waitFor("a new game, without the continue screen", new GameHarness.Condition() {
      public boolean holds() throws Exception {
        // The assertion runs on every poll, so the test fails at once if the continue screen, 11,
        // appears while the new game starts.
        assertNotEquals(11, GameHarness.screen());
        return GameHarness.getBoolean("inGame");
      }
    }, 3000);
  }

  @Test
  public void deleteSavedDataOnAFirstStartKeepsTheGameRunning() throws Exception {
    GameHarness.startClean();
    GameHarness.toMainMenu();
    open(4, SELECT);
    awaitScreen(4);
    open(6, SELECT);
    awaitConfirm(text(37));
    GameHarness.press(FIRE);
    awaitConfirm(false);
    GameHarness.press(BACK);
    awaitScreen(0);
    // Deleting with no game ever started must leave the game thread running.
    assertTrue(((Thread) GameHarness.get("thread")).isAlive());
  }

  @Test
  public void exitAsksThenEndsTheGameThread() throws Exception {
    GameHarness.startClean();
    GameHarness.toMainMenu();
    // BACK on the main menu asks text 35, and SELECT answers yes; join gives the thread up to 3
    // seconds to end.
    GameHarness.press(BACK);
    awaitConfirm(text(35));
    Thread thread = (Thread) GameHarness.get("thread");
    GameHarness.press(SELECT);
    thread.join(3000);
    assertFalse(thread.isAlive());
    // Exiting still writes the options record.
    assertNotNull("options saved", GameHarness.record("ropt"));
    GameHarness.waitFor("the game no longer shown", new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return !GameHarness.current().getClass().getName().equals("GameScreen");
      }
    }, 3000);
  }

  @Test
  public void upDownSkipGreyedItemsAndWrap() throws Exception {
    GameHarness.startClean();
    GameHarness.toMainMenu();
    // This writes 1 at index 225 of the constants table; afterwards DOWN from item 1 is expected
    // to land on item 4, and two UPs from 4 wrap to item 5.
    items()[215 + 2 * 4 + 2] = 1;
    GameHarness.press(DOWN);
    awaitItem(4);
    GameHarness.press(UP);
    GameHarness.press(UP);
    awaitItem(5);
    GameHarness.press(DOWN);
    awaitItem(1);
  }

  @Test
  public void confirmationNoCancelsYesReplaysTheItem() throws Exception {
    GameHarness.startClean();
    GameHarness.toMainMenu();
    // This writes 1 at index 252; leaving screen 4 with BACK then asks text 4 followed by a
    // question mark instead of going back at once.
    items()[215 + 9 * 4 + 1] = 1;
    open(4, FIRE);
    awaitScreen(4);
    GameHarness.press(BACK);
    awaitConfirm(text(4) + "?");
    // BACK answers no: the dialog closes, screen 4 stays, and its cursor still moves from item 12
    // to item 6.
    GameHarness.press(BACK);
    awaitConfirm(false);
    GameHarness.press(DOWN);
    awaitItem(6);
    assertEquals(4, GameHarness.screen());
    GameHarness.press(BACK);
    awaitConfirm(true);
    // FIRE answers yes and replays the back step, returning to screen 0 with the dialog closed.
    GameHarness.press(FIRE);
    awaitScreen(0);
    assertFalse(GameHarness.getBoolean("confirmOpen"));
  }
}
