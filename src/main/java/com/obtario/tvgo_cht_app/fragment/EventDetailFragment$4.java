package com.obtario.tvgo_cht_app.fragment;

import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.Toast;

import app.util.ListUtils;

import app.adapter.ChannelAdapter;
import app.callback.AbstractResultListener;
import app.config.FeatureFlags;
import app.model.ChannelItem;

import com.obtario.tvgo_cht_app.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles ChannelService results for the fragment. It parses shelf pages into dramaList, then
 * builds or refreshes the grid.
 */
public class EventDetailFragment$4 extends AbstractResultListener {
    public final EventDetailFragment fragment;

    public EventDetailFragment$4(EventDetailFragment eventDetailFragment) {
        super();
        this.fragment = eventDetailFragment;
    }

    @Override
    public void onError(int apiType, String result) {
        StringBuilder sb = new StringBuilder();
        sb.append("onDataError: ");
        sb.append(result);
        sb.toString();
        EventDetailFragment eventDetailFragment = this.fragment;
        eventDetailFragment.setRefreshing(false);
        if (this.fragment.isAdded()) {
            ((MainActivity) this.fragment.getActivity()).dismissLoadingDialog();
        }
    }

    @Override
    public void onMessage(int apiType, String result) {
        if (result != null) {
            if (FeatureFlags.DEBUG && EventDetailFragment.logEnabled.booleanValue()) {
                StringBuilder sb = new StringBuilder();
                sb.append("apiType: ");
                sb.append(apiType);
                sb.append(" / result: ");
                sb.append(result);
                sb.toString();
            }
            // An apiType 1 message restarts loading from the first page.
            if (apiType == 1) {
                EventDetailFragment.requestLoad(this.fragment, false);
            }
        }
    }

    @Override
    public void onData(int apiType, JSONObject resultObj) {
        if (resultObj != null) {
            if (FeatureFlags.DEBUG && EventDetailFragment.logEnabled.booleanValue()) {
                StringBuilder sb = new StringBuilder();
                sb.append("apiType: ");
                sb.append(apiType);
                sb.append(" / resultObj: ");
                sb.append(resultObj);
                sb.toString();
            }
            // The list is created before parsing, so an empty or failed page still leaves a
            // non-null, empty list and the no-content icon shows.
            if (this.fragment.dramaList == null) {
                this.fragment.dramaList = new ArrayList();
            }
            try {
                JSONObject status = resultObj.getJSONObject("status");
                if (status != null) {
                    String code;
                    if (status.isNull("code")) {
                        code = "";
                    } else {
                        code = status.optString("code");
                    }
                    // Only this status code adds items. Any other code leaves the list unchanged.
                    if (code.equals("00000")) {
                        // loadDramaPage compares totalCount with the list size to stop appending.
                        // A missing or null numfound gives 0, which stops every append.
                        this.fragment.totalCount = resultObj.isNull("numfound") ? 0 : resultObj.optInt("numfound");
                        JSONArray results = resultObj.getJSONArray("results");
                        for (int i = 0; i < results.length(); i++) {
                            // Declared in the loop, so an entry lacking an image or a synopsis, or
                            // a null entry, gets empty values.
                            String imageCode = "";
                            String videoName = "";
                            String videoCode = "";
                            String description = "";
                            JSONObject video = results.optJSONObject(i);
                            if (video != null) {
                                videoName = video.isNull("videoname") ? "" : video.optString("videoname");
                                videoCode = video.isNull("videocode") ? "" : video.getString("videocode");
                                JSONArray images = video.optJSONArray("images");
                                if (images != null) {
                                    for (int j = 0; j < images.length(); j++) {
                                        JSONObject image = (JSONObject) images.get(j);
                                        // If several images have type "01", the last one is used.
                                        if ((image.isNull("imagetype") ? "" : image.optString("imagetype")).equals("01")) {
                                            imageCode = image.isNull("imagecode") ? "" : image.optString("imagecode");
                                        }
                                    }
                                }
                                // A missing despList leaves the description empty.
                                JSONArray despList = video.optJSONArray("despList");
                                if (despList != null) {
                                    for (int j = 0; j < despList.length(); j++) {
                                        JSONObject desp = (JSONObject) despList.get(j);
                                        String title = desp.isNull("title") ? "" : desp.optString("title");
                                        // Only the long synopsis entry is used as the description
                                        if (title.equals("長簡介")) {
                                            description = desp.isNull("desp") ? "" : desp.optString("desp");
                                        }
                                    }
                                }
                            }
                            List<ChannelItem> list = this.fragment.dramaList;
                            ChannelItem channelItem = new ChannelItem();
                            channelItem.type = 2;
                            channelItem.name = videoName;
                            channelItem.subName = null;
                            channelItem.imageCode = imageCode;
                            channelItem.code = videoCode;
                            channelItem.results = null;
                            channelItem.description = description;
                            channelItem.playRecord = null;
                            list.add(channelItem);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (this.fragment.dramaList == null || this.fragment.dramaList.size() <= 0) {
                this.fragment.noVodIconView.setVisibility(View.VISIBLE);
            } else {
                this.fragment.noVodIconView.setVisibility(View.GONE);
                // The adapter is built only on the first non-empty page, with loadMoreListener so
                // scrolling can request more. Later pages swap in the list and notify.
                if (this.fragment.adapter == null) {
                    if (this.fragment.loadMoreListener == null) {
                        this.fragment.loadMoreListener = new EventDetailFragment$2(this.fragment);
                    }
                    this.fragment.adapter = new ChannelAdapter(this.fragment.dramaList, this.fragment.itemListener, this.fragment.loadMoreListener);
                    this.fragment.recyclerView.setHasFixedSize(true);
                    // Three-column grid; setUpGrid is given the same column count.
                    this.fragment.recyclerView.setLayoutManager(new GridLayoutManager(this.fragment.getContext(), 3));
                    ListUtils.setupGrid(3, 8, true, this.fragment.recyclerView);
                    this.fragment.recyclerView.setAdapter(this.fragment.adapter);
                } else {
                    this.fragment.adapter.items = this.fragment.dramaList;
                    this.fragment.adapter.notifyDataSetChanged();
                }
            }
            this.fragment.setRefreshing(false);
        } else if (this.fragment.isAdded()) {
            ((MainActivity) this.fragment.getActivity()).dismissLoadingDialog();
            // A null result while attached dismisses the dialog and shows a short toast naming the
            // apiType (0 is Toast.LENGTH_SHORT). It then leaves the screen through a back press.
            EventDetailFragment eventDetailFragment = this.fragment;
            eventDetailFragment.toast = Toast.makeText(eventDetailFragment.getContext(), "EventDetailFragment, onDataReady: [" + apiType + "] exception.", 0);
            this.fragment.toast.show();
            this.fragment.getActivity().onBackPressed();
        }
    }
}
