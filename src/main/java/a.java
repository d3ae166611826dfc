// Struttura dati con soli campi, letti e scritti da altre classi
public final class a {
    boolean a;
    boolean b;
    int c;
    int d;
    int e;
    int f;
    int g;
    boolean h;
    int i;
    int j;
    int k;
    int l;
    boolean m;
    int n;
    int o;
    int p;
    /**
     * Arrays start null with no set length until another class assigns them.
     */
    int[] q;
    int[] r;
    int s;
    int[] t;
    int u;
    int[] v;
    int w;
    int[] x;
}
