/**
 * A spelled word and its score.
 */
public final class Word {
	String text;
	int value;
}
