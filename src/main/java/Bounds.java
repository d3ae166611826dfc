/**
 * Mutable holder of four int fields, x, y, width and height, all starting at zero.
 */
public final class Bounds {
  int x,y,width,height;
}
