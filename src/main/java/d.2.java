/**
 * A plain field holder with package access and no behavior of its own.
 */
public final class d {
	int x;
	int y;
	int width;
	int height;
	int speed;
	int angle;
	int frame;
	int lives;
	int score;
	int level;
	int count;
	boolean enabled;
	boolean visible;
	boolean loaded;
	boolean dirty;
	int timer;
	String label;
}
