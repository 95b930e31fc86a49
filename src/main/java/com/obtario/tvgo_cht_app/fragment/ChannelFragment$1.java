package com.obtario.tvgo_cht_app.fragment;

import android.support.v4.widget.SwipeRefreshLayout;

/**
 * Pull-to-refresh reloads from the first page and discards the loaded items.
 */
public class ChannelFragment$1 implements SwipeRefreshLayout.OnRefreshListener {

    public final ChannelFragment fragment;

    public ChannelFragment$1(ChannelFragment channelFragment) {
        this.fragment = channelFragment;
    }

    @Override
    public void onRefresh() {
        ChannelFragment.loadChannelsFrom(this.fragment, false);
    }
}
