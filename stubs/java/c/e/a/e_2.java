// Stand-in for the logger's Logger facade (obfuscated c.e.a.e_2; c.e.a.Logger is the same thing): the static printer
// of the small own logger in c.e.a.f.
package c.e.a;

public class e_2 {
    /** The printer. */
    public static final f a = new f();

    /** d(message). */
    public static void a(String message) {
        a.a((Object) message);
    }
}
