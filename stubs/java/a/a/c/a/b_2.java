// Stand-in for the support library's BackStackRecord (obfuscated a.a.c.a.b_2): hands the work on to an
// android.app.FragmentTransaction of the manager n.
package a.a.c.a;

import android.app.FragmentTransaction;

public class b_2 {
    final n manager;
    final FragmentTransaction transaction;
    /** Custom animations (enter, exit, pop enter, pop exit); the framework transaction takes animators only. */
    public int c_4, d, e, f;
    /** Add to back stack; allowed to be added to the back stack. */
    public boolean i, j = true;
    /** Back-stack entry name. */
    public String k;

    public b_2(n manager) {
        this.manager = manager;
        transaction = manager.fm.beginTransaction();
    }

    /** Add op; the app only uses op 2 (replace). */
    public void a(int containerId, h fragment, String tag, int op) {
        fragment.x = tag;
        transaction.replace(containerId, fragment, tag);
    }

    /** Commit (allowStateLoss true = commitAllowingStateLoss), run at once. */
    public int a(boolean allowStateLoss) {
        if (i) {
            transaction.addToBackStack(k);
        }
        int id = allowStateLoss ? transaction.commitAllowingStateLoss() : transaction.commit();
        manager.fm.executePendingTransactions();
        if (i) {
            manager.f_2.add(this);
        }
        return id;
    }
}
