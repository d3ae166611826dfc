// Struttura dati con un testo e un valore intero
public final class e {
    /**
     * The fields are package-private and start as null, zero or false until assigned.
     */
    String a;
    int b;
    int x;
    int y;
    int width;
    int height;
    int speed;
    int angle;
    boolean enabled;
    boolean visible;
}
