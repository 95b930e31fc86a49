package com.obtario.tvgo_cht_app.fragment;

import android.support.v4.widget.SwipeRefreshLayout;

/**
 * Pull-to-refresh drops loaded pages and reloads from the first item.
 */
public class EventDetailFragment$3 implements SwipeRefreshLayout.OnRefreshListener {
    public final EventDetailFragment fragment;

    public EventDetailFragment$3(EventDetailFragment eventDetailFragment) {
        this.fragment = eventDetailFragment;
    }

    @Override
    public void onRefresh() {
        EventDetailFragment.requestLoad(this.fragment, false);
    }
}
