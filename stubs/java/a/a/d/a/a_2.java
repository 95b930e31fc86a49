// Stand-in for the support library's ActionBar (obfuscated a.a.d.a.a_2): hands the work on to android.app.ActionBar.
package a.a.d.a;

import android.app.ActionBar;

public class a_2 {
    final ActionBar bar;

    public a_2(ActionBar bar) {
        this.bar = bar;
    }

    /** setDisplayHomeAsUpEnabled. */
    public void c(boolean enabled) {
        bar.setDisplayHomeAsUpEnabled(enabled);
    }

    /** setDisplayShowTitleEnabled. */
    public void d(boolean enabled) {
        bar.setDisplayShowTitleEnabled(enabled);
    }

    /** hide. */
    public void e() {
        bar.hide();
    }

    /** show. */
    public void i() {
        bar.show();
    }
}
