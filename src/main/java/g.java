// Struttura dati con un testo e valori interi
public final class g {
    boolean a;
    /**
     * Starts null until another class assigns it, so readers must allow for that.
     */
    String b;
    int c;
    int d;
    int e;
    int f;
    int g;
}
