// Stand-in for the support library's FragmentManager: hands the work on to the activity's
// android.app.FragmentManager.
package android.support.v4.app;

public class FragmentManager {
    public static final int POP_BACK_STACK_INCLUSIVE = 1;

    final android.app.FragmentManager fm;

    public FragmentManager(android.app.FragmentManager fm) {
        this.fm = fm;
    }

    /**
     * Looks fragments up in the wrapped framework manager, unlike the support library, which keeps
     * its own.
     */
    public Fragment findFragmentById(int id) {
        return (Fragment) fm.findFragmentById(id);
    }

    public void popBackStack(String name, int flags) {
        fm.popBackStack(name, flags);
    }

    public int getBackStackEntryCount() {
        return fm.getBackStackEntryCount();
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }
}
