/**
 * Holds an option's selection, visibility, position, size, index and order, with no methods.
 */
public final class Option {
   boolean selected;
   int height;
   int index;
   int order;
   int width;
   int x;
   boolean visible;
   int y;
   
}
