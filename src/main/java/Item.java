/**
 * Plain data holder; active starts false and label starts null.
 */
public final class Item {
  boolean active;
	
  String label;
	
  int x, y, width, height;
  int type;
}
