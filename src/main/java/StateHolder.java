/**
 * Mutable holder of one flag and five ints, starting false and zero.
 */
public final class StateHolder {
	boolean enabled;
	int enabledCount;

	int state;
	int level;
	int tertiaryValue;
	int quaternaryValue;
}
