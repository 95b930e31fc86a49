// Stand-in for the support library's AppCompatActivity: an android.app.Activity whose toolbar, action bar and
// fragment manager are the framework ones.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {
    FragmentManager fragmentManager;

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        // A new wrapper on every call, where AppCompatActivity hands back the same ActionBar
        // object each time.
        return bar == null ? null : new ActionBar(bar);
    }

    public FragmentManager getSupportFragmentManager() {
        if (fragmentManager == null) {
            fragmentManager = new FragmentManager(getFragmentManager());
        }
        return fragmentManager;
    }

    /** Pops the fragment back stack first, as the support activity does; only an empty stack goes on to Activity. */
    @Override
    public void onBackPressed() {
        android.app.FragmentManager fm = getFragmentManager();
        if (fm.isStateSaved() || !fm.popBackStackImmediate()) {
            super.onBackPressed();
        }
    }
}
