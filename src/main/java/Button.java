/**
 * Holds a button's position, size, label, index and enabled flag, with no methods.
 */
public final class Button {
   boolean enabled;
   int height;
   int index;
   String label;
   int width;
   int x;
   int y;
   
}
