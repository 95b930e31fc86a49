// Stand-in for the support library's AlertController: only its parameter holder, read by a.a.d.a.k.a_2 when it
// builds the android.app.AlertDialog. AlertParams and its obfuscated name b_2 are one class.
package android.support.v7.app;

public class AlertController {

    public static class AlertParams {
        /** Cancelable. */
        public boolean o = true;
        /** Message. */
        public CharSequence h;
    }

    public static class b_2 extends AlertParams {
    }
}
