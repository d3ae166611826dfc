/**
 * Plain data holder with package-visible fields and no methods; each field keeps its Java default
 * (false, zero or null) until other code assigns it.
 */
public final class Sprite
{

    boolean active;
    boolean visible;
    boolean highlighted;
    boolean raised;
    int x;
    int y;
    int width;
    int height;
    int offsetX;
    int offsetY;
    int depth;
    int type;
    int index;
    int textWidth;
    int transform;
    int startY;
    int altFrame;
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
