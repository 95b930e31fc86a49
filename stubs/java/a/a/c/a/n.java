// Stand-in for the support library's FragmentManagerImpl (obfuscated a.a.c.a.n): hands the work on to the
// activity's android.app.FragmentManager and keeps the back-stack list f_2 in step with it.
package a.a.c.a;

import android.app.FragmentManager;

import java.util.ArrayList;

public class n extends m {
    /** Back stack: the transactions added to it, trimmed whenever the framework stack shrinks. */
    public final ArrayList<b_2> f_2 = new ArrayList<>();
    final FragmentManager fm;

    public n(FragmentManager fm) {
        this.fm = fm;
        fm.addOnBackStackChangedListener(() -> {
            while (f_2.size() > fm.getBackStackEntryCount()) {
                f_2.remove(f_2.size() - 1);
            }
        });
    }

    @Override
    public a.a.c.a.h a(int id) {
        return (a.a.c.a.h) fm.findFragmentById(id);
    }

    /** Enqueues the pop op (popBackStack). */
    public void a(h op, boolean allowStateLoss) {
        fm.popBackStack(op.name, op.flags);
    }

    /** Pop-back-stack request (PopBackStackState). */
    public class h {
        final String name;
        final int flags;

        public h(String name, int id, int flags) {
            this.name = name;
            this.flags = flags;
        }
    }
}
