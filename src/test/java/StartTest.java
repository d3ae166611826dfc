/*
 * Starts the MIDlet clean through GameHarness, waits for the intro, checks that a fire press
 * leaves it open, then goes on to the main menu and polls until its five item codes appear in
 * order.
 */
import static org.junit.Assert.*;
import org.junit.Test;

public class StartTest {
  @Test
  public void startShowsIntroThenMainMenu() throws Exception {
    GameHarness.startClean();
    GameHarness.waitFor("the intro", new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return GameHarness.getBoolean("introStarted");
      }
    }, 5000);
    // The key the intro injects, fire, is not one of the keys that close it.
    final int lastKey = GameHarness.getInt("lastKeyTime");
    GameHarness.press(GameHarness.FIRE);
    // Waiting for lastKeyTime to change proves the press was handled, so the later introActive
    // check is not passing merely because the key has not arrived yet.
    GameHarness.waitFor("the key", new GameHarness.Condition() {
      public boolean holds() throws Exception {
        return GameHarness.getInt("lastKeyTime") != lastKey;
      }
    }, 3000);
    Thread.sleep(200);
    assertTrue("the intro waits for the player", GameHarness.getBoolean("introActive"));
    GameHarness.toMainMenu();
    assertEquals(0, GameHarness.screen());
    // Polled rather than asserted at once, because the screen can already read 0 before the item
    // list is filled.
    GameHarness.waitFor("play, help, options, about, exit", new GameHarness.Condition() {
      public boolean holds() throws Exception {
        int[] items = (int[]) GameHarness.get("menuItems");
        return GameHarness.getInt("itemCount") == 5
            && (items[0] + " " + items[1] + " " + items[2] + " " + items[3] + " " + items[4]).equals("1 2 4 3 5");
      }
    }, 3000);
  }
}
