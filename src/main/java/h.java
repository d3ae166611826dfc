/**
 * Pairs a text with an int value.
 */
public final class h {
	String text;
	int value;
}
