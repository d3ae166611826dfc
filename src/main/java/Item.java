/**
 * Mutable record of an active flag, a String label, and five int fields.
 */
public final class Item {
  boolean active;
	
  String label;
	
  int phase, y, width, holdTime;
  int icon;
}
