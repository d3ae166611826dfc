import static org.junit.Assert.*;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Play: new game, placing letters, submitting, hints, the clock and the end (J3, J5-J8). */
public class PlayTest {
  static final int KEY_0 = 48, KEY_1 = 49, KEY_3 = 51;

  /**
   * A tap, press and release sent together (the game counts a hold in frames, so a busy machine
   * must not see them apart), then waits until the game has taken it in.
   */
  static void tap(int key) throws Exception {
    final int before = GameHarness.getInt("lastKeyTime");
    GameHarness.hold(key, 0);
    await("the keys taken", new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return GameHarness.getInt("lastKeyTime") != before && GameHarness.getInt("keyQueueLength") == 0;
      }
    });
  }

  static Object at(String array, int i, String field) throws Exception {
    return GameHarness.getAt(array, i, field);
  }

  static int state(String envelope) throws Exception {
    java.lang.reflect.Field f = GameHarness.get(envelope).getClass().getDeclaredField("state");
    f.setAccessible(true);
    return f.getInt(GameHarness.get(envelope));
  }

  static int sel() throws Exception {
    return GameHarness.getInt("selectedWord");
  }

  static String text(int id) throws Exception {
    return ((String[]) GameHarness.get("texts"))[id];
  }

  static void await(String what, GameHarness.Condition c) throws Exception {
    GameHarness.waitFor(what, c, 8000);
  }

  /** Waits until the letters take keys: play running, input on, the board open. */
  static void ready() throws Exception {
    await("play to take keys", new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return GameHarness.getBoolean("inGame") && GameHarness.getBoolean("canAct") && state("boardEnvelope") == 1;
      }
    });
  }

  /** From a clean start: main menu, Play (item 1, no saved game), until the round takes keys. */
  static void newGame() throws Exception {
    GameHarness.startClean();
    GameHarness.toMainMenu();
    GameHarness.press(GameHarness.FIRE);
    ready();
  }

  /** Waits until the dialog shows the text and takes keys (not while the panels slide). */
  static void awaitDialog(final int textId) throws Exception {
    await("text " + textId, new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return text(textId).equals(GameHarness.get("dialogText")) && state("softKeyEnvelope") != 2 && state("softKeyEnvelope") != 3;
      }
    });
  }

  /** Places the letters of word from the tray with the cursor and place keys, in order. */
  static void type(String word) throws Exception {
    for (int n = 0; n < word.length(); n++) {
      String target = ((String[]) GameHarness.get("wordLabels"))[sel()];
      int popup = -1;
      for (int i = 0; popup < 0 && i < target.length(); i++) {
        if (target.charAt(i) == word.charAt(n) && !((Boolean) at("popups", i, "placed")).booleanValue()) {
          popup = i;
        }
      }
      int slot = ((Integer) at("popups", popup, "slot")).intValue();
      for (int i = 0; i < 5 && GameHarness.getInt("choiceCursor") != slot; i++) {
        tap(GameHarness.RIGHT);
      }
      final int placed = GameHarness.getInt("placedCount") + 1;
      tap(GameHarness.UP);
      await("a letter placed", new GameHarness.Condition() {
        public boolean holds() throws Exception {
          return GameHarness.getInt("placedCount") == placed;
        }
      });
    }
  }

  /** The word in the answer boxes, read from the placed tiles. */
  static String answer() throws Exception {
    String target = ((String[]) GameHarness.get("wordLabels"))[sel()];
    int[] slotPopup = (int[]) GameHarness.get("slotPopup");
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < 5 && slotPopup[i] >= 0; i++) {
      b.append(target.charAt(slotPopup[i]));
    }
    return b.toString();
  }

  static void submitAndAwaitSolved(final int word) throws Exception {
    tap(GameHarness.FIRE);
    await("word " + word + " accepted", new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return ((boolean[]) GameHarness.get("wordSolved"))[word];
      }
    });
  }

  @Test
  public void newGameFromPlayAndFromNewGameOverASave() throws Exception {
    newGame();
    String[] words = (String[]) GameHarness.get("wordLabels");
    assertEquals(5, words.length);
    for (int i = 0; i < 5; i++) {
      assertTrue(words[i], words[i].matches("[A-Z]{5}"));
      for (int j = 0; j < i; j++) {
        assertFalse(words[i].equals(words[j]));
      }
      // a letter order that is not the word's own (slot i of letter i is 3 bits each: 0,1,2,3,4)
      assertTrue(((int[]) GameHarness.get("letterOrders"))[i] != (0 | 1 << 3 | 2 << 6 | 3 << 9 | 4 << 12));
    }
    int time = GameHarness.getInt("timeLeft");
    assertTrue(time > 50000 && time <= 60000);
    assertEquals(1, state("hudEnvelope"));
    assertTrue(GameHarness.getInt("listVisibleRows") > 0 && GameHarness.getInt("listPageCount") > 0);
    assertEquals(0, sel());
    assertEquals(5, GameHarness.getInt("currentWordLength"));
    // the round start saved a resumable game; save and quit (pause menu item 8, confirmed)
    GameHarness.press(GameHarness.SOFT_LEFT);
    await("the pause menu", new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return !GameHarness.getBoolean("inGame") && GameHarness.screen() == 2;
      }
    });
    for (int i = 0; i < 3; i++) {
      GameHarness.press(GameHarness.DOWN);
    }
    GameHarness.press(GameHarness.FIRE);
    GameHarness.press(GameHarness.FIRE);
    await("the main menu", new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return !GameHarness.getBoolean("inGame") && GameHarness.screen() == 0;
      }
    });
    // Play over the saved game offers Continue / New game (screen 11); New game deals afresh
    GameHarness.press(GameHarness.FIRE);
    await("screen 11", new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return GameHarness.screen() == 11;
      }
    });
    GameHarness.press(GameHarness.DOWN);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.press(GameHarness.FIRE); // yes, lose the saved game (text 39)
    ready();
    assertFalse(Arrays.equals(words, (String[]) GameHarness.get("wordLabels")));
    assertEquals(0, GameHarness.getInt("score"));
    assertTrue(GameHarness.getInt("timeLeft") > 55000);
  }

  @Test
  public void placingLettersWithCursorPlaceTakeBackWordKeysShuffleAndListView() throws Exception {
    newGame();
    assertEquals(0, GameHarness.getInt("choiceCursor"));
    tap(GameHarness.RIGHT);
    assertEquals(1, GameHarness.getInt("choiceCursor"));
    tap(GameHarness.LEFT);
    tap(GameHarness.LEFT);
    assertEquals(4, GameHarness.getInt("choiceCursor"));
    int first = ((Integer) GameHarness.call("findChoicePopup")).intValue();
    tap(GameHarness.UP);
    assertEquals(1, GameHarness.getInt("placedCount"));
    assertEquals(first, ((int[]) GameHarness.get("slotPopup"))[0]);
    assertEquals(3, GameHarness.getInt("choiceCursor"));
    tap(GameHarness.UP);
    assertEquals(2, GameHarness.getInt("placedCount"));
    tap(GameHarness.DOWN);
    assertEquals(1, GameHarness.getInt("placedCount"));
    assertEquals(-1, ((int[]) GameHarness.get("slotPopup"))[1]);
    // the right soft key re-deals the four unplaced letters into slots 0-3
    String before = slots();
    for (int i = 0; i < 6 && slots().equals(before); i++) {
      tap(GameHarness.SOFT_RIGHT);
    }
    assertFalse(slots().equals(before));
    assertEquals(4, ((Integer) at("popups", first, "slot")).intValue());
    assertEquals(first, ((int[]) GameHarness.get("slotPopup"))[0]);
    // holding right moves to the next word (its letters all back in the tray); '1' and '3' step
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameHarness.RIGHT);
    await("the held key to select word 1", new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return sel() == 1;
      }
    });
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(GameHarness.RIGHT);
    assertEquals(0, GameHarness.getInt("placedCount"));
    tap(KEY_1);
    assertEquals(0, sel());
    tap(KEY_3);
    assertEquals(1, sel());
    // '0' shows the word list; the letter keys rest until it is closed
    tap(KEY_0);
    assertTrue(GameHarness.getBoolean("listViewMode"));
    tap(GameHarness.UP);
    assertEquals(0, GameHarness.getInt("placedCount"));
    tap(KEY_0);
    assertFalse(GameHarness.getBoolean("listViewMode"));
    tap(GameHarness.UP);
    assertEquals(1, GameHarness.getInt("placedCount"));
    // take back and place again in one frame: the card's move has no length
    final int card = ((int[]) GameHarness.get("slotPopup"))[0];
    await("the card in its box", new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return ((Integer) at("popups", card, "progress")).intValue() == 0;
      }
    });
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameHarness.DOWN);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(GameHarness.DOWN);
    GameHarness.hold(GameHarness.UP, 0);
    tap(GameHarness.RIGHT);
    assertEquals(1, GameHarness.getInt("placedCount"));
  }

  static String slots() throws Exception {
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < 5; i++) {
      b.append(at("popups", i, "slot"));
    }
    return b.toString();
  }

  @Test
  public void fiveWordsScoreAddTimeAndDealANewSet() throws Exception {
    newGame();
    String[] words = (String[]) ((String[]) GameHarness.get("wordLabels")).clone();
    type(words[0]);
    int time = GameHarness.getInt("timeLeft");
    submitAndAwaitSolved(0);
    assertEquals(250, GameHarness.getInt("score"));
    assertEquals(1, sel());
    int added = GameHarness.getInt("timeLeft");
    assertTrue(added > time && added <= 60000);
    await("the HUD score counting up to 250", new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return GameHarness.getInt("displayedScore") == 250;
      }
    });
    for (int i = 1; i < 5; i++) {
      type(words[i]);
      submitAndAwaitSolved(i);
    }
    assertTrue(GameHarness.getBoolean("allWordsSolved"));
    int seconds = GameHarness.getInt("timeLeft") / 1000;
    assertEquals(5 * 250 + 2 * seconds, GameHarness.getInt("score"));
    // text 120 with the bonus as digit images
    String digits = "";
    String bonus = "" + 2 * seconds;
    for (int i = 0; i < bonus.length(); i++) {
      digits += "\u0019" + (10 + bonus.charAt(i) - '0') + ":";
    }
    assertEquals(text(120).replaceAll("%1", digits), GameHarness.get("dialogText"));
    tap(GameHarness.FIRE);
    await("a new set of five", new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return !GameHarness.getBoolean("allWordsSolved") && !((boolean[]) GameHarness.get("wordSolved"))[0];
      }
    });
    ready();
    assertFalse(Arrays.equals(words, (String[]) GameHarness.get("wordLabels")));
    assertTrue(GameHarness.getInt("timeLeft") > 55000);
    assertEquals(5 * 250 + 2 * seconds, GameHarness.getInt("score"));
  }

  @Test
  public void hintsRevealALetterEveryFiveSecondsAndGivingUpRevealsTheWords() throws Exception {
    newGame();
    GameHarness.waitFor("a hint letter", new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return ((int[]) GameHarness.get("revealedLetters"))[0] == 1;
      }
    }, 8000);
    assertEquals(0, ((int[]) GameHarness.get("revealedLetters"))[1]);
    // pause menu: Resume, Give up, How to play, Save and quit
    GameHarness.press(GameHarness.SOFT_LEFT);
    await("the pause menu", new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return !GameHarness.getBoolean("inGame") && GameHarness.screen() == 2;
      }
    });
    GameHarness.press(GameHarness.DOWN);
    GameHarness.press(GameHarness.FIRE);
    awaitDialog(104);
    GameHarness.press(GameHarness.SOFT_RIGHT);
    awaitDialog(98);
    assertTrue(GameHarness.getBoolean("roundEnded"));
    int[] flags = (int[]) GameHarness.get("wordFlags");
    boolean[] solved = (boolean[]) GameHarness.get("wordSolved");
    String[] words = (String[]) GameHarness.get("wordLabels");
    for (int i = 0; i < 5; i++) {
      // revealed (flag 0x80) but not solved: drawn red
      assertTrue((flags[i] & 0x80) != 0 && !solved[i]);
      assertEquals(words[i], ((String[]) GameHarness.get("wordTexts"))[i]);
    }
    // after the continue key the game asks text 121; yes deals a new round (script command 30)
    await("the continue key", new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return GameHarness.getInt("roundPhase") == 3;
      }
    });
    GameHarness.press(GameHarness.FIRE);
    awaitDialog(121);
    GameHarness.press(GameHarness.SOFT_RIGHT);
    ready();
    assertFalse(GameHarness.getBoolean("roundEnded"));
    assertFalse(Arrays.equals(words, (String[]) GameHarness.get("wordLabels")));
    assertTrue(GameHarness.getInt("timeLeft") > 55000);
  }

  @Test
  public void clockStopsInTheMenuAndAtZeroTheGameEndsUnresumable() throws Exception {
    newGame();
    GameHarness.press(GameHarness.SOFT_LEFT);
    await("the pause menu", new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return !GameHarness.getBoolean("inGame");
      }
    });
    int time = GameHarness.getInt("timeLeft");
    Thread.sleep(500);
    assertEquals(time, GameHarness.getInt("timeLeft"));
    GameHarness.press(GameHarness.SOFT_LEFT);
    ready();
    GameHarness.set("timeLeft", new Integer(1000));
    awaitDialog(99);
    assertEquals(0, GameHarness.getInt("timeLeft"));
    await("the continue key", new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return GameHarness.getInt("roundPhase") == 3;
      }
    });
    assertTrue(GameHarness.getBoolean("inGame"));
    GameHarness.press(GameHarness.SOFT_RIGHT);
    awaitDialog(121); // play again? no
    assertFalse(((Boolean) GameHarness.call("isGameFinished")).booleanValue());
    GameHarness.press(GameHarness.SOFT_LEFT);
    await("the main menu", new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return !GameHarness.getBoolean("inGame") && GameHarness.screen() == 0;
      }
    });
    assertEquals(Boolean.TRUE, GameHarness.call("isGameFinished"));
    byte[] saved = GameHarness.record("gamedata");
    assertEquals(0, saved[4]); // not resumable
    assertEquals(0, saved[9]); // slot 0 empty: Play starts a new game
  }

  /** The dictionary resource decoded here by its format: a shared-prefix byte, then the rest. */
  static List dictionary() throws Exception {
    InputStream in = PlayTest.class.getResourceAsStream("/b1");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int b; (b = in.read()) >= 0; ) {
      out.write(b);
    }
    byte[] d = out.toByteArray();
    List words = new ArrayList();
    String word = "";
    for (int i = 0; i < d.length; ) {
      word = word.substring(0, d[i++]);
      while (i < d.length && d[i] > 5) {
        word += (char) d[i++];
      }
      words.add(word);
    }
    return words;
  }

  static String sorted(String s) {
    char[] c = s.toCharArray();
    Arrays.sort(c);
    return new String(c);
  }

  @Test
  public void everyTargetDecodesToItsFiveLetterDictionaryWord() throws Throwable {
    newGame();
    GameHarness.press(GameHarness.SOFT_LEFT); // to the menu: the game thread leaves the tables alone
    await("the pause menu", new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return !GameHarness.getBoolean("inGame");
      }
    });
    List words = dictionary();
    short[] targets = (short[]) GameHarness.get("targetWords");
    java.lang.reflect.Method m = GameHarness.game().getDeclaredMethod("decodeString", new Class[] {int.class});
    m.setAccessible(true);
    // a method handle: Method.invoke, called often, makes a class the MIDlet's loader refuses
    java.lang.invoke.MethodHandle decode = java.lang.invoke.MethodHandles.lookup().unreflect(m);
    assertTrue(targets.length > 1000);
    for (int i = 0; i < targets.length; i++) {
      String w = (String) decode.invoke(targets[i] & 0xffff);
      assertEquals(words.get(targets[i] & 0xffff), w);
      assertEquals(5, w.length());
    }
  }

  @Test
  public void anAnagramInTheDictionaryIsAcceptedOtherOrdersAndShortWordsAreNot() throws Exception {
    newGame();
    // word 1 becomes a word with another dictionary word of the same letters, and one order that is no word
    List words = dictionary();
    String word = null, anagram = null;
    for (int i = 1; anagram == null; i++) {
      word = (String) words.get(i);
      for (int j = i + 1; anagram == null && j < words.size(); j++) {
        if (sorted(word).equals(sorted((String) words.get(j)))) {
          anagram = (String) words.get(j);
        }
      }
    }
    String noWord = word.substring(1) + word.charAt(0);
    while (words.contains(noWord)) {
      noWord = noWord.substring(1) + noWord.charAt(0);
    }
    ((String[]) GameHarness.get("wordLabels"))[1] = word;
    ((String[]) GameHarness.get("wordTexts"))[1] = word;
    tap(KEY_3);
    assertEquals(1, sel());
    type(noWord.substring(0, 4));
    tap(GameHarness.FIRE);
    awaitDialog(105);
    assertEquals(0, GameHarness.getInt("placedCount"));
    type(noWord);
    tap(GameHarness.FIRE);
    awaitDialog(106);
    assertEquals(0, GameHarness.getInt("placedCount"));
    assertEquals(0, GameHarness.getInt("score"));
    // take-back with nothing placed puts the last attempt back
    tap(GameHarness.DOWN);
    assertEquals(noWord, answer());
    for (int i = 0; i < 5; i++) {
      tap(GameHarness.DOWN);
    }
    assertEquals(0, GameHarness.getInt("placedCount"));
    type(anagram);
    GameHarness.set("timeLeft", new Integer(30000));
    submitAndAwaitSolved(1);
    assertEquals(anagram, ((String[]) GameHarness.get("wordLabels"))[1]);
    assertEquals(250, GameHarness.getInt("score"));
    int time = GameHarness.getInt("timeLeft");
    assertTrue(time > 35000 && time <= 36000);
  }
}
