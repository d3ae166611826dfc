// Struttura dati con un testo e un valore intero
public final class e {
    /**
     * Both fields are package-private and start as null and zero until assigned.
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
