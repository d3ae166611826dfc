/**
 * Plain holder of package-visible int arrays, counters and flags, with no methods, so every field
 * starts at its default.
 */
public final class j {
	int[] values;
	int[] buffer;
	int size;
	int capacity;
	int total;
	int[] order;
	int[] xs;
	int[] ys;
	int timer;
	int angle;
	int speed;
	int frame;
	int score;
	boolean loaded;
	boolean enabled;
	boolean visible;
	int lives;
	int count;
	int width;
	int height;
	boolean dirty;
	int level;
	int state;
	int index;
}
