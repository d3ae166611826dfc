// Struttura dati con soli campi, letti e scritti da altre classi
public final class f {
    /**
     * No constructor sets these, so booleans start false and ints zero.
     */
    boolean a;
    boolean b;
    int c;
    int d;
    int e;
    int f;
    int g;
    int h;
    int a_2;
    int b_2;
}
