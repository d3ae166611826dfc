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
    int angle;
    int frame;
    int lives;
    int score;
    int level;
    boolean loaded;
    int timer;
    String label;
}
