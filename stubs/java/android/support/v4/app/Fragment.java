// Stand-in for the support library's Fragment: an android.app.Fragment, so the activity's framework FragmentManager
// hosts it and calls the lifecycle methods (onAttach, onCreate, onCreateView, onActivityCreated, onStart, onResume,
// onPause, onStop, onDestroyView) that the app's fragments override. getActivity(), getContext(), getResources(),
// getString(id), getArguments(), setArguments(), getTag() and isAdded() are the framework ones under the same names.
// The framework's getFragmentManager() is final and returns the framework manager, so the support manager of the
// host activity is handed out by requireFragmentManager().
package android.support.v4.app;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

public class Fragment extends android.app.Fragment {
    FragmentManager fragmentManager;

    /**
     * Returns null until onAttach has run, unlike the support library, which throws
     * IllegalStateException when no manager is associated.
     */
    public final FragmentManager requireFragmentManager() {
        return fragmentManager;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        fragmentManager = ((AppCompatActivity) getActivity()).getSupportFragmentManager();
    }
}
