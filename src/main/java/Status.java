/**
 * A new Status is neither started nor over, with all counts zero.
 */
public final class Status {
  boolean started, over;
  int count,total;
  int x,y,z;
  int id;
}
