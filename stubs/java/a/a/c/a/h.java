// Stand-in for the support library's Fragment (obfuscated a.a.c.a.h): an android.app.Fragment whose lifecycle
// callbacks are handed on to the obfuscated hooks the app's fragments override.
package a.a.c.a;

import a.a.d.a.l;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class h extends Fragment {
    /** Arguments. */
    public Bundle f_2;
    /** The fragment manager of the host activity. */
    public n q_2;
    /** Tag given in the transaction. */
    public String x;
    /** Set by each base hook (the support library's "super was called"). */
    public boolean E;

    public boolean n() { return isAdded(); }

    public Activity c() { return getActivity(); }

    public Context f() { return getContext(); }

    public Resources k() { return getResources(); }

    /** getString. */
    public final String a(int resId) { return getString(resId); }

    public void g(Bundle args) {
        f_2 = args;
        setArguments(args);
    }

    // Hooks (onAttach, onCreate, onCreateView, onActivityCreated, onStart, onResume, onPause, onStop, onDestroyView).
    public void a(Context context) { E = true; }

    public void b(Bundle savedInstanceState) { E = true; }

    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { return null; }

    public void a(Bundle savedInstanceState) { E = true; }

    public void t() { E = true; }

    public void v() { E = true; }

    public void u() { E = true; }

    public void s() { E = true; }

    public void q() { E = true; }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        q_2 = (n) ((l) getActivity()).b();
        a(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        f_2 = getArguments();
        b(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        a(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        t();
    }

    @Override
    public void onResume() {
        super.onResume();
        v();
    }

    @Override
    public void onPause() {
        super.onPause();
        u();
    }

    @Override
    public void onStop() {
        super.onStop();
        s();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        q();
    }
}
