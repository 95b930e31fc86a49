// Stand-in for the image loader's logger L (obfuscated c.d.a.c.c_2): hands the work on to universal-image-loader's L;
// the flag b (writeLogs) reaches it on each use here and in c.d.a.b.d_2.
package c.d.a.c;

import com.nostra13.universalimageloader.utils.L;

public class c_2 {
    /** writeLogs. */
    public static boolean b = true;

    /** w(message). */
    public static void c(String message) {
        L.writeLogs(b);
        L.w(message);
    }

    /** e(throwable). */
    public static void a(Throwable throwable) {
        L.writeLogs(b);
        L.e(throwable);
    }
}
