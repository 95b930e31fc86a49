package com.obtario.tvgo_cht_app.fragment;

/**
 * Runs on the layout's queue and reads swipeRefreshLayout when it runs, not when it was posted.
 */
public class ChannelFragment$2 implements Runnable {

    public final ChannelFragment fragment;
    public final Boolean refreshing;

    public ChannelFragment$2(ChannelFragment channelFragment, Boolean refreshing) {
        this.fragment = channelFragment;
        this.refreshing = refreshing;
    }

    @Override
    public void run() {
        if (this.refreshing) {
            this.fragment.swipeRefreshLayout.setRefreshing(true);
        } else {
            this.fragment.swipeRefreshLayout.setRefreshing(false);
        }
    }
}
