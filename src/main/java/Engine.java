/**
 * Holds flags, dimensions, coordinates, counters and int arrays as package-visible fields with no
 * methods; each starts at zero, false or null.
 */
public final class Engine {
   boolean running;
   boolean paused;
   int width;
   int height;

   int x;
   int y;
   int speed;
   boolean looping;
   int frame;

   int tick;
   int score;
   int lives;
   boolean muted;
   int level;

   int row;
   int column;
   int[] board;
   int[] buffer;
   int size;
   int[] table;
   int count;
   int[] values;
   int capacity;
   int[] indices;
}
