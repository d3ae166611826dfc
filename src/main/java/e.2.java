/**
 * A plain field holder with package access.
 */
public final class e {
	int x;
	int y;
	int width;
	int height;
	int speed;
	int angle;
	boolean enabled;
	boolean visible;
}
