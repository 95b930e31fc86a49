package com.obtario.tvgo_cht_app.fragment;

import app.callback.ProgressListener;

/**
 * Load-more callback from the adapter. The progress value is ignored, and the next page is
 * appended.
 */
public class ChannelFragment$3 implements ProgressListener {

    public final ChannelFragment fragment;

    public ChannelFragment$3(ChannelFragment channelFragment) {
        this.fragment = channelFragment;
    }

    @Override
    public void onProgress(int progress) {
        ChannelFragment.loadChannelsFrom(this.fragment, true);
    }
}
