// Stand-in for the support library's AppCompatActivity (obfuscated a.a.d.a.l): an android.app.Activity whose
// toolbar, action bar and fragment manager are the framework ones.
package a.a.d.a;

import a.a.c.a.m;
import a.a.c.a.n;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.support.v7.widget.Toolbar;

public class l extends Activity {
    n fragmentManager;

    /** setSupportActionBar. */
    public void a(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** getSupportActionBar. */
    public a_2 i() {
        ActionBar bar = getActionBar();
        return bar == null ? null : new a_2(bar);
    }

    /** getSupportFragmentManager. */
    public m b() {
        if (fragmentManager == null) {
            fragmentManager = new n(getFragmentManager());
        }
        return fragmentManager;
    }

    /** Pops the fragment back stack first, as the support activity does; only an empty stack goes on to Activity. */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getFragmentManager();
        if (fm.isStateSaved() || !fm.popBackStackImmediate()) {
            super.onBackPressed();
        }
    }
}
