/*
 * Shows one shelf of videos as a three-column grid, loaded page by page from a ChannelService and
 * opened in a PlayerFragment on click. loadPage asks the service for a page. The service answers
 * through apiCallback, which onCreateView attaches as its listener. onData parses each JSON page
 * into ChannelItem objects appended to videoList, then builds the ChannelAdapter or refreshes it.
 * The adapter's load-more callback calls loadPage(true) for the next page, while pull-to-refresh
 * and onActivityCreated call loadPage(false) to start again. videoList, totalCount and adapter are
 * shared by the lifecycle methods and the callbacks, and are reset together by resetPaging and the
 * teardown methods.
 */
package com.obtario.tvgo_cht_app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import app.util.DeviceUtils;
import app.util.ListUtils;
import app.adapter.ChannelAdapter;
import app.model.ChannelItem;
import app.model.PlayParams;
import app.callback.AbstractResultListener;
import app.callback.OnLoadMoreListener;
import app.data.ChannelService;

import com.obtario.tvgo_cht_app.R;
import com.obtario.tvgo_cht_app.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FreeFragment extends Fragment implements ChannelAdapter.ItemClickListener {
    public Toast toast;
    /**
     * Built lazily by getChannelApi and then reused, so the listener attached in onCreateView is
     * the one that receives the results of later fetchShelfVideos calls.
     */
    public ChannelService channelApi;
    public SwipeRefreshLayout.OnRefreshListener refreshListener;
    public AbstractResultListener apiCallback;
    public OnLoadMoreListener loadMoreListener;

    public ChannelAdapter adapter;
    public ChannelAdapter.ItemClickListener itemListener;
    /**
     * Holds every page loaded so far, in request order; null means no page has been loaded since
     * the last reset.
     */
    public List<ChannelItem> videoList;
    /**
     * Overwritten by each page's numfound value and read by loadPage(true) to decide whether
     * another page exists.
     */
    public int totalCount;

    public RecyclerView recyclerView;
    public SwipeRefreshLayout swipeRefreshLayout;
    public ImageView emptyImage;

    /* Load the first page */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView has attached apiCallback, so the first page's result reaches
        // this fragment.
        loadPage(false);
    }

    /* Release the adapter and reset paging */
    @Override
    public void onStop() {
        super.onStop();
        if (adapter != null) {
            adapter.release();
        }
        // Dropping the adapter here makes the next data arrival build a new adapter and
        // reconfigure the RecyclerView.
        resetPaging();
        adapter = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter takes this listener when it is created. It must be set before the first data
        // arrives, and it is cleared again in onDestroyView.
        itemListener = FreeFragment.this;
    }

    /* Create fragment view */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channel, container, false);

        // The toolbar, icon and loading-dialog calls cast the host to MainActivity and run only
        // while the fragment is attached.
        if (isAdded()) {
            DeviceUtils.setNormalMode(getActivity());
            ((MainActivity) getActivity()).updateToolbar(false, false, null, 0);
            // Set actionBar icon
            ((MainActivity) getActivity()).setCircularIcon(R.drawable.icon_free);
            ((MainActivity) getActivity()).showLoadingDialog();
            ((MainActivity) getActivity()).resetControlState(true);
        }

        // For recyclerView
        recyclerView = (RecyclerView) view.findViewById(R.id.channel_recyclerView);

        // For swipeRefreshLayout
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.channel_swipeRefreshLayout);
        emptyImage = (ImageView) view.findViewById(R.id.text_no_vod);
        // Kept across view recreations until onDestroyView clears it.
        if (refreshListener == null) {
            refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A pull-to-refresh discards the loaded pages and requests the first page
                    // again.
                    loadPage(false);
                }
            };
        }
        swipeRefreshLayout.setOnRefreshListener(refreshListener);
        swipeRefreshLayout.setColorSchemeResources(R.color.Swipe1, R.color.Swipe2, R.color.Swipe3);


        if (apiCallback == null) {
            apiCallback = new AbstractResultListener() {
                @Override
                public void onError(int apiType, String msg) {
                    ListUtils.log("onDataError: ", msg);

                    // On error the refresh spinner and loading dialog are stopped, and videoList
                    // and the grid are left as they were.
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        });
                    }
                    if (isAdded()) {
                        ((MainActivity) getActivity()).dismissLoadingDialog();
                    }
                }

                @Override
                public void onMessage(int apiType, String result) {
                    if (result == null) {
                        return;
                    }


                    switch (apiType) {
                        // apiType 1 triggers a full reload from the first page, and any other type
                        // is ignored.
                        case 1:
                            loadPage(false);
                            break;

                        default:
                            break;
                    }
                }

                @Override
                public void onData(int apiType, JSONObject resultObj) {
                    if (resultObj != null) {

                        // After resetPaging the list is null, so a fresh load starts a new list
                        // and later pages append to it.
                        if (videoList == null) {
                            videoList = new ArrayList<>();
                        }

                        try {
                            JSONObject status = resultObj.getJSONObject("status");
                            // A missing status code becomes an empty string. Only "00000" lets
                            // items be parsed, but the adapter update below runs either way.
                            String code = (status == null || status.isNull("code")) ? "" : status.optString("code");
                            if (code.equals("00000")) {
                                // A missing numfound sets totalCount to 0, which stops load-more
                                // once any page is loaded.
                                totalCount = resultObj.isNull("numfound") ? 0 : resultObj.optInt("numfound");
                                // getJSONArray throws when results is absent, and the catch below
                                // then skips every item of this page.
                                JSONArray results = resultObj.getJSONArray("results");
                                for (int i=0; i<results.length(); i++) {
                                    String name = "";
                                    String videoCode = "";
                                    String imageCode = "";
                                    String description = "";
                                    JSONObject video  = results.optJSONObject(i);
                                    if (video != null) {
                                        name = video.isNull("videoname") ? "" : video.optString("videoname");
                                        videoCode = video.isNull("videocode") ? "" : video.getString("videocode");
                                        JSONArray images = video.optJSONArray("images");
                                        if (images != null) {
                                            for (int j=0; j<images.length(); j++) {
                                                JSONObject image = (JSONObject) images.get(j);
                                                String imageType = image.isNull("imagetype") ? "" : image.optString("imagetype");
                                                // Later matches overwrite earlier ones, so the last
                                                // image entry with type "01" gives the item its
                                                // imageCode.
                                                if (imageType.equals("01")) {
                                                    imageCode = image.isNull("imagecode") ? "" : image.optString("imagecode");
                                                }
                                            }
                                        }
                                        // An absent despList leaves the description empty.
                                        JSONArray despList = video.optJSONArray("despList");
                                        if (despList != null) {
                                            for (int k=0; k<despList.length(); k++) {
                                                JSONObject desp = (JSONObject) despList.get(k);
                                                String despTitle = desp.isNull("title") ? "" : desp.optString("title");
                                                // As with images, the last despList entry whose
                                                // title equals this fixed text supplies the
                                                // description.
                                                if (despTitle.equals("長簡介")) {
                                                    description = desp.isNull("desp") ? "" : desp.optString("desp");
                                                }
                                            }
                                        }
                                    }
                                    // An item is appended for every index of results, including a
                                    // null entry, which gets empty fields.
                                    ChannelItem item = new ChannelItem();
                                    // Only name, imageCode, code and description come from the
                                    // JSON. The other fields get fixed values for this shelf.
                                    item.type = 0;
                                    item.name = name;
                                    item.subName = null;
                                    item.imageCode = imageCode;
                                    item.code = videoCode;
                                    item.results = null;
                                    item.description = description;
                                    item.playRecord = null;
                                    videoList.add(item);
                                }
                            }
                        } catch (JSONException e) {
                            // Items appended before the exception stay in videoList, and
                            // processing continues to the grid update.
                            e.printStackTrace();
                        }

                        // Update adapter data
                        if (videoList != null && videoList.size() > 0) {
                            emptyImage.setVisibility(View.GONE);
                            // The first non-empty page creates the adapter and grid. Later pages
                            // reuse the adapter and notify it of the grown list.
                            if (adapter == null) {
                                //LoadMore 回呼
                                if (loadMoreListener == null) {
                                    loadMoreListener = new OnLoadMoreListener() {
                                        @Override
                                        public void onLoadMore(int position) {
                                            // The scroll position is not used; loadPage(true)
                                            // works out the next start index itself.
                                            loadPage(true);
                                        }
                                    };
                                }

                                adapter = new ChannelAdapter(videoList, itemListener, loadMoreListener);
                                recyclerView.setHasFixedSize(true);
                                recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));

                                // 設置間距
                                ListUtils.setupGrid(3, 5, true, recyclerView);

                                recyclerView.setAdapter(adapter);
                            } else {
                                // Pointing the adapter at videoList makes sure it shows the
                                // current list object, which is new after a reset.
                                adapter.items = videoList;
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            emptyImage.setVisibility(View.VISIBLE);
                        }

                        if (isAdded()) {
                            ((MainActivity) getActivity()).dismissLoadingDialog();
                        }
                        setRefreshing(false);
                    } else {
                        // A null result object closes the loading dialog, shows a toast naming the
                        // apiType and leaves the screen through onBackPressed.
                        if (isAdded()) {
                            ((MainActivity) getActivity()).dismissLoadingDialog();

                            toast = Toast.makeText(getContext(),
                                    "FreeFragment, onDataReady: [" + apiType + "] exception.", Toast.LENGTH_SHORT);
                            toast.show();
                            getActivity().onBackPressed();
                        }
                    }
                }
            };
        }
        // Reassigned on every view creation, so the service reports to the callback in use for the
        // current view.
        getChannelApi().listener = apiCallback;

        return view;
    }

    /* Handle channel item "onClick" event */
    @Override
    public void onItemClick(int action, int position, ChannelItem channelItem, Object extra) {
        // Create player fragment
        PlayerFragment playerFragment = PlayerFragment.newInstance(9, 11, FreeFragment.class.getSimpleName());
        // Prepare other playback information
        PlayParams playInfo = new PlayParams();
        // The clicked item's fields are copied into the playback parameters, and name fills both
        // videoName and title.
        playInfo.videoName = playInfo.title = channelItem.name;
        playInfo.imageCode = channelItem.imageCode;
        playInfo.description = channelItem.description;
        playInfo.videoCode = channelItem.code;
        playInfo.contentType = "vod";
        // The user code and service id come from the same ChannelService instance that loaded the
        // list.
        playInfo.cuid = getChannelApi().getUserCode();
        playInfo.playProfile = getChannelApi().getChannelServiceId();
        // Set to player fragment
        playerFragment.playerInfo = playInfo;
        // Launch player fragment
        if (isAdded()) {
            ((MainActivity) getActivity()).showFragment(requireFragmentManager(), playerFragment,
                    true, false, false, false, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Reset paging parameters
     */
    public final void resetPaging() {
        // Nulling the list, not clearing it, makes loadPage start again at index 1 and makes
        // onData create a new list.
        this.videoList = null;
        this.totalCount = 0;
    }

    /**
     * Get "ChannelService"
     */
    public final ChannelService getChannelApi() {
        // Creates the service on first use so that callers never see a null value.
        if (channelApi == null) {
            channelApi = new ChannelService();
        }
        return channelApi;
    }

    /**
     * Setup swipeRefreshLayout refresh state
     */
    public final void setRefreshing(final Boolean enabled) {
        if (swipeRefreshLayout != null) {
            // The refresh state is changed inside a Runnable posted to the layout, which defers
            // the change until the view runs it.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(enabled);
                }
            });
        }
    }

    public final void loadPage(Boolean fromScroll) {
        if (fromScroll) {
            // With totalCount 250 and 198 items loaded, 199 > 250 is false and a page is
            // requested. With 250 loaded, 251 > 250 stops it. A null list always proceeds.
            if (videoList != null && videoList.size() + 1 > totalCount) {
                return;
            }
        } else {
            resetPaging();
        }
        // The start index is 1-based: a null list gives 1, and 99 loaded items give 100.
        int start = videoList == null ? 1 : videoList.size() + 1;
        // Each request asks for up to 99 videos of this shelf, starting at start.
        getChannelApi().fetchShelfVideos("sh000001", start, 99);
        setRefreshing(true);
    }

    /* Release listeners, adapter and toast */
    @Override
    public void onDestroyView() {
        // Nulling the callback makes the next onCreateView build a fresh one.
        apiCallback = null;

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(null);
        }
        refreshListener = null;

        if (recyclerView != null) {
            // Detaching the adapter and layout manager lets a new view configure the RecyclerView
            // from scratch on the next data arrival.
            recyclerView.setAdapter(null);
            recyclerView.setLayoutManager(null);
        }
        itemListener = null;

        if (adapter != null) {
            // The adapter's items are cleared before it is released and dropped, and paging is
            // reset so a new view starts from the first page.
            adapter.clear();
            adapter.release();
        }
        resetPaging();
        adapter = null;

        // Cancelling hides any pending toast.
        if (toast != null) {
            toast.cancel();
        }
        toast = null;

        loadMoreListener = null;

        // The superclass teardown runs last, after every listener and reference held by this
        // fragment has been cleared.
        super.onDestroyView();
    }
}
