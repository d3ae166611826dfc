import static org.junit.Assert.*;
import org.junit.Test;

public class StartTest {
  @Test
  public void startShowsIntroThenMainMenu() throws Exception {
    GameHarness.startClean();
    GameHarness.toMainMenu();
    assertEquals(0, GameHarness.screen());
  }
}
