/**
 * A new Status is neither active nor placed, with all counts zero.
 */
public final class Status {
  boolean active, placed;
  int slot,edge;
  int x,y,progress;
  int spriteId;
}
