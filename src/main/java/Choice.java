/**
 * One letter slot's position animator; every field starts at zero.
 */
public final class Choice {
  int fromX, fromY, x, y, shownX, shownY, timer;
}
