package com.obtario.tvgo_cht_app.fragment;

import app.callback.ProgressListener;

/**
 * Load-more callback from the adapter. Any position appends the next page.
 */
public class EventDetailFragment$2 implements ProgressListener {
    public final EventDetailFragment fragment;

    public EventDetailFragment$2(EventDetailFragment eventDetailFragment) {
        this.fragment = eventDetailFragment;
    }

    @Override
    public void onProgress(int position) {
        EventDetailFragment.requestLoad(this.fragment, true);
    }
}
