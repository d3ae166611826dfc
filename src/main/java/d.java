/**
 * Holds fields only; each starts as zero, false or null.
 */
public final class d
{

    boolean enabled;
    boolean visible;
    boolean focused;
    boolean dirty;
    int x;
    int y;
    int width;
    int height;
    int offsetX;
    int offsetY;
    int speed;
    int count;
    int index;
    int total;
    int startX;
    int startY;
    int endIndex;
    String text;
}
