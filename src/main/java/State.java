/**
 * Mutable record of an active flag and five int fields, starting false and zero.
 */
public final class State {
  boolean active;
	
  int x,y,width,height;
  int index;
}
