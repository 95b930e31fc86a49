// Stand-in for the logger's Logger facade under its readable name: the same thing as c.e.a.e_2, logWriter is its
// printer e_2.a.
package c.e.a;

public class Logger extends e_2 {
    public static final f logWriter = a;
}
