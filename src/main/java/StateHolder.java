/**
 * Fields are package-private and start as false or zero.
 */
public final class StateHolder {
	boolean enabled;
	int enabledCount;

	int primaryValue;
	int secondaryValue;
	int tertiaryValue;
	int quaternaryValue;
}
