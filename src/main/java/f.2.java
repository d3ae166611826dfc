/**
 * Fields only; each starts at false or zero until assigned.
 */
public final class f
{
  boolean a;
  boolean b;
  int a_2;
  int b_2;
  int c;
  int d;
  int e;
  int f;
}
