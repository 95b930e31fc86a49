// Stand-in for the Facebook SDK's ShareDialog (obfuscated c.b.l0.d.a_2): hands the content to the system as an
// ACTION_SEND chooser started from the fragment's activity.
package c.b.l0.d;

import android.content.Intent;

import c.b.l0.c.b_2;

public class a_2 {
    /** show(fragment, content). */
    public static void a(android.support.v4.app.Fragment fragment, b_2 content) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, content.title);
        send.putExtra(Intent.EXTRA_TEXT, content.title + "\n" + content.description + "\n" + content.contentUrl
                + "\n" + content.imageUrl);
        fragment.getActivity().startActivity(Intent.createChooser(send, content.title));
    }
}
