package com.obtario.tvgo_cht_app.fragment;

import android.support.v4.widget.SwipeRefreshLayout;

/**
 * When run, sets the fragment's swipe spinner on for true and off for false.
 */
public class EventDetailFragment$1 implements Runnable {
    public final EventDetailFragment fragment;
    public final Boolean visible;

    public EventDetailFragment$1(EventDetailFragment eventDetailFragment, Boolean bool) {
        this.fragment = eventDetailFragment;
        this.visible = bool;
    }

    @Override
    public void run() {
        SwipeRefreshLayout swipeRefreshLayout;
        boolean refreshing;
        if (this.visible) {
            swipeRefreshLayout = this.fragment.swipeRefreshLayout;
            refreshing = true;
        } else {
            swipeRefreshLayout = this.fragment.swipeRefreshLayout;
            refreshing = false;
        }
        // Reads swipeRefreshLayout when run, not when posted.
        swipeRefreshLayout.setRefreshing(refreshing);
    }
}
