// Stand-in for the support library's AlertDialog (obfuscated a.a.d.a.k) and its Builder (k.a_2): the dialog is an
// android.app.AlertDialog, so the framework (and Robolectric's ShadowAlertDialog) shows and records it.
package a.a.d.a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertController;

public class k extends AlertDialog {

    protected k(Context context) {
        super(context);
    }

    public static class a_2 {
        final Context context;
        /** The dialog's parameters (cancelable o, message h). */
        public AlertController.b_2 a_5 = new AlertController.b_2();
        CharSequence positiveText, negativeText;
        DialogInterface.OnClickListener positiveListener, negativeListener;

        public a_2(Context context) {
            this.context = context;
        }

        /** setPositiveButton. */
        public a_2 b(CharSequence text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        /** setNegativeButton. */
        public a_2 a(CharSequence text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        /** create. */
        public k a() {
            k dialog = new k(context);
            dialog.setMessage(a_5.h);
            dialog.setCancelable(a_5.o);
            dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
            return dialog;
        }

        /** show: create and show. */
        public k b() {
            k dialog = a();
            dialog.show();
            return dialog;
        }
    }
}
