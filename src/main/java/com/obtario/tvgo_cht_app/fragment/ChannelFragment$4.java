package com.obtario.tvgo_cht_app.fragment;

import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.Toast;

import app.util.ListUtils;
import c.e.a.e_2;
import c.e.a.f;

import app.adapter.ChannelAdapter;
import app.config.FeatureFlags;
import app.callback.AbstractResultListener;
import app.model.ChannelItem;

import com.obtario.tvgo_cht_app.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives loader results. It builds or updates the grid from list responses and then closes the
 * loading dialog and the spinner.
 */
public class ChannelFragment$4 extends AbstractResultListener {

    public final ChannelFragment fragment;

    public ChannelFragment$4(ChannelFragment channelFragment) {
        this.fragment = channelFragment;
    }

    @Override
    public void onError(int apiType, String message) {
        // On any error the spinner stops and the dialog closes, while the list stays as it was.
        ListUtils.log("onDataError: ", message);
        this.fragment.setRefreshing(false);
        if (this.fragment.isAdded()) {
            ((MainActivity) this.fragment.getActivity()).dismissLoadingDialog();
        }
    }

    @Override
    public void onMessage(int apiType, String message) {
        if (message != null) {
            if (FeatureFlags.DEBUG && ChannelFragment.debugEnabled.booleanValue()) {
                StringBuilder sb = new StringBuilder();
                sb.append("apiType: ");
                sb.append(apiType);
                sb.append(" / result: ");
                sb.append(message);
            }
            // A message of api type 1 restarts the load from the first page.
            if (apiType == 1) {
                ChannelFragment.loadChannelsFrom(this.fragment, false);
            }
        }
    }

    @Override
    public void onData(int apiType, JSONObject json) {
        if (json != null) {
            if (FeatureFlags.DEBUG && ChannelFragment.debugEnabled.booleanValue()) {
                f logWriter = e_2.a;
                logWriter.b("ChannelFragment");
                logWriter.a(json.toString());
            }
            // Only the two list request types sent by loadChannels are handled; other types leave
            // the view untouched.
            if (apiType == 11 || apiType == 29) {
                // A reset list is recreated here so later pages append to the same list the
                // adapter holds.
                if (this.fragment.channelItems == null) {
                    this.fragment.channelItems = new ArrayList<>();
                }
                try {
                    JSONObject status = json.getJSONObject("status");
                    if (status != null) {
                        // Items are parsed only when the status code is "00000"; a missing or null
                        // code counts as "" and fails. Any other code leaves the list unchanged,
                        // but the view below is still updated.
                        if ((status.isNull("code") ? "" : status.optString("code")).equals("00000")) {
                            // A missing numfound gives 0, which ends paging after this page
                            // because any size plus 1 exceeds 0.
                            this.fragment.totalCount = json.isNull("numfound") ? 0 : json.optInt("numfound");
                            JSONArray results = json.getJSONArray("results");
                            // Each result adds exactly one item, so the list size stays in step
                            // with the start offset of the next page.
                            for (int i = 0; i < results.length(); i++) {
                                String imageCode = "";
                                String description = "";
                                String code = "";
                                String name = "";
                                JSONObject entry = results.optJSONObject(i);
                                if (entry != null) {
                                    switch (this.fragment.category) {
                                        // Movie results carry type fields. All other results carry
                                        // episode fields and a description from the first despList
                                        // entry.
                                        case "movie":
                                            name = entry.isNull("typename") ? "" : entry.optString("typename");
                                            if (!entry.isNull("typecode")) {
                                                code = entry.getString("typecode");
                                            } else {
                                                code = "";
                                            }
                                            break;
                                        default:
                                            name = entry.isNull("episodename") ? "" : entry.optString("episodename");
                                            code = entry.isNull("episodecode") ? "" : entry.getString("episodecode");
                                            JSONArray despList = entry.optJSONArray("despList");
                                            if (despList != null && despList.length() > 0) {
                                                JSONObject desp = (JSONObject) despList.get(0);
                                                description = desp.isNull("desp") ? "" : desp.getString("desp");
                                            }
                                            break;
                                    }
                                    JSONArray images = entry.optJSONArray("images");
                                    if (images != null) {
                                        // When several images have type "01", the last one wins.
                                        for (int j = 0; j < images.length(); j++) {
                                            JSONObject image = (JSONObject) images.get(j);
                                            if ((image.isNull("imagetype") ? "" : image.optString("imagetype")).equals("01")) {
                                                imageCode = image.isNull("imagecode") ? "" : image.optString("imagecode");
                                            }
                                        }
                                    }
                                }
                                List<ChannelItem> list = this.fragment.channelItems;
                                ChannelItem channelItem = new ChannelItem();
                                channelItem.type = 0;
                                channelItem.name = name;
                                channelItem.subName = null;
                                channelItem.imageCode = imageCode;
                                channelItem.code = code;
                                channelItem.results = results;
                                channelItem.description = description;
                                channelItem.playRecord = null;
                                list.add(channelItem);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // An empty list shows the no-content image instead of the grid.
                if (this.fragment.channelItems == null || this.fragment.channelItems.size() <= 0) {
                    this.fragment.noVodImage.setVisibility(View.VISIBLE);
                } else {
                    this.fragment.noVodImage.setVisibility(View.GONE);
                }
                ChannelAdapter adapter = this.fragment.adapter;
                // The first response creates the adapter and a three-column grid. Later responses
                // hand the list to the existing adapter.
                if (adapter == null) {
                    if (this.fragment.loadMoreListener == null) {
                        this.fragment.loadMoreListener = new ChannelFragment$3(this.fragment);
                    }
                    this.fragment.adapter = new ChannelAdapter(this.fragment.channelItems, this.fragment.itemClickListener, this.fragment.loadMoreListener);
                    this.fragment.recyclerView.setHasFixedSize(true);
                    this.fragment.recyclerView.setLayoutManager(new GridLayoutManager(this.fragment.getContext(), 3));
                    ListUtils.setupGrid(3, 5, true, this.fragment.recyclerView);
                    this.fragment.recyclerView.setAdapter(this.fragment.adapter);
                } else {
                    adapter.items = this.fragment.channelItems;
                    // refresh the list with the new data
                    adapter.notifyDataSetChanged();
                }
                if (this.fragment.isAdded()) {
                    ((MainActivity) this.fragment.getActivity()).dismissLoadingDialog();
                }
                this.fragment.setRefreshing(false);
            }
        } else if (this.fragment.isAdded()) {
            ((MainActivity) this.fragment.getActivity()).dismissLoadingDialog();
            // A null response closes the dialog, shows a short toast with the api type, and leaves
            // the screen.
            this.fragment.toast = Toast.makeText(this.fragment.getContext(), "ChannelFragment, onDataReady: [" + apiType + "] exception.", 0);
            this.fragment.toast.show();
            this.fragment.getActivity().onBackPressed();
        }
    }
}
