/**
 * Mutable pair of a String name, null at first, and an int value.
 */
public final class Entry {
  String name;
 
  int value;
}
