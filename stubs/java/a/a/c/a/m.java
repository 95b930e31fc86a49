// Stand-in for the support library's FragmentManager (obfuscated a.a.c.a.m); the work is done by its only
// implementation n, over android.app.FragmentManager.
package a.a.c.a;

public abstract class m {
    /** findFragmentById. */
    public abstract h a(int id);
}
