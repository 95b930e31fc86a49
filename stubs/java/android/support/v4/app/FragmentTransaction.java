// Stand-in for the support library's FragmentTransaction: hands the work on to an android.app.FragmentTransaction
// of the manager, and runs it at once on commit.
package android.support.v4.app;

public class FragmentTransaction {
    final FragmentManager manager;
    final android.app.FragmentTransaction transaction;

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
        transaction = manager.fm.beginTransaction();
    }

    /** The framework transaction takes animators only, so the view animations are not handed on. */
    public FragmentTransaction setCustomAnimations(int enter, int exit) {
        return this;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        transaction.replace(containerViewId, fragment, tag);
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        transaction.addToBackStack(name);
        return this;
    }

    public int commitAllowingStateLoss() {
        int id = transaction.commitAllowingStateLoss();
        // Runs the transaction at once, unlike the support library, whose commit only schedules it
        // on the main thread.
        manager.fm.executePendingTransactions();
        return id;
    }
}
