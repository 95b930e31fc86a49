/*
 * Shows a paged list of live channels, each labelled with the program now on air when one is
 * found, and opens the player when a row is tapped. Loading starts in onActivityCreated:
 * loadChannels sends a type 3 request for up to 100 channels, and the type 3 answer stores the
 * page in channels and starts a chain of type 4 requests driven by requestIndex. Each type 4
 * answer writes a programname into its channel and sends the next request, one channel at a time.
 * After the last answer, buildChannelList turns the page into ChannelItem rows and starts an
 * 8-second timer that flips the adapter's blinkState. Pull-to-refresh reloads from the first row,
 * and the adapter's load-more callback appends the next page.
 */
package com.obtario.tvgo_cht_app.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import app.adapter.LiveChannelAdapter;
import app.callback.AbstractResultListener;
import app.callback.OnLoadMoreListener;
import app.data.ChannelService;
import app.data.ApiResponseHandler;
import app.model.ChannelItem;
import app.model.PlayParams;
import app.network.JsonRequestTask;
import app.helper.ApiClient;
import app.util.DeviceUtils;
import app.util.ListUtils;

import com.obtario.tvgo_cht_app.R;
import com.obtario.tvgo_cht_app.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveFragment extends Fragment implements LiveChannelAdapter.ItemListener {
    public ChannelService channelApi;
    public AbstractResultListener apiCallback;
    /**
     * Rows shown by the adapter; the list grows across appended pages and is set to null by
     * clearChannels, so a later buildChannelList starts a new one.
     */
    public List<ChannelItem> channelList;
    /**
     * Raw results of the latest page; the type 4 answers add a programname key to its entries in
     * place, and each built ChannelItem keeps a reference to this array.
     */
    public JSONArray channels;

    /**
     * Row count the server reported as numfound; loadChannels stops appending once channelList
     * reaches it.
     */
    public int totalCount;
    /**
     * Index of the channel whose now-playing request is in flight; after each type 4 answer is
     * counted, it is one past the channel to update.
     */
    public int requestIndex = 0;

    public LiveChannelAdapter adapter;
    /**
     * Set to this fragment in onResume and cleared in onPause; the adapter receives whatever value
     * this field holds when buildChannelList first creates it.
     */
    public LiveChannelAdapter.ItemListener itemListener;
    public OnLoadMoreListener loadMoreListener;
    public RecyclerView recyclerView;
    public SwipeRefreshLayout swipeRefreshLayout;
    public SwipeRefreshLayout.OnRefreshListener refreshListener;
    public ImageView noDataView;
    public Handler handler = new Handler();
    public Runnable refreshRunnable;
    /**
     * Value handed to the adapter on the next timer tick; it flips on each tick, so rows alternate
     * between two states every 8 seconds.
     */
    public Boolean blinkState = true;

    public Toast toast;

    public LiveFragment() {
        // Required empty public constructor
    }

    public static LiveFragment newInstance() {
        LiveFragment fragment = new LiveFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstance) {
        View view = inflater.inflate(R.layout.fragment_channel, parent, false);

        // The toolbar, icon and loading dialog go through MainActivity, so the cast assumes that
        // activity is the host; the dialog stays up until buildChannelList or an error dismisses
        // it.
        if (isAdded()) {
            DeviceUtils.setNormalMode(getActivity());

            ((MainActivity) getActivity()).updateToolbar(false, false, null, 0);
            ((MainActivity) getActivity()).setCircularIcon(R.drawable.icon_live);
            ((MainActivity) getActivity()).showLoadingDialog();
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.channel_recyclerView);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.channel_swipeRefreshLayout);
        noDataView = (ImageView) view.findViewById(R.id.text_no_vod);

        // Reused if present; onDestroyView nulls the listeners, so a new view normally gets fresh
        // ones.
        if (refreshListener == null) {
            refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A pull replaces the list with the first page rather than appending to it.
                    reloadChannels(false);
                }
            };
        }
        swipeRefreshLayout.setOnRefreshListener(refreshListener);
        swipeRefreshLayout.setColorSchemeResources(R.color.Swipe1, R.color.Swipe2, R.color.Swipe3);

        if (apiCallback == null) {
            apiCallback = new AbstractResultListener() {
                @Override
                public void onData(int apiType, JSONObject data) {
                    // A null payload shows a short toast, hides the loading view and goes back one
                    // screen, but only while isAdded() holds.
                    if (data == null) {
                        if (isAdded()) {
                            ((MainActivity) getActivity()).dismissLoadingDialog();

                            // DANGER: Parse response data error !
                            toast = Toast.makeText(getContext(), LiveFragment.class.getSimpleName() + ", onDataReady: [" + apiType + "] exception.", Toast.LENGTH_SHORT);
                            toast.show();

                            // 先回到上一頁
                            getActivity().onBackPressed();
                        }
                        return;
                    }

                    // Type 3 is the channel list request sent by loadChannels and type 4 the
                    // now-playing request sent by requestNowPlaying; any other type is ignored
                    // here.
                    switch (apiType) {
                        case 3:
                            try {
                                JSONObject status = data.getJSONObject("status");
                                if (status != null) {
                                    String code = status.isNull("code") ? "" : status.optString("code");
                                    // Any other status code is ignored, so no chain starts and the
                                    // list is not rebuilt.
                                    if (code.equals("00000")) {
                                        totalCount = data.isNull("numfound") ? 0 : data.optInt("numfound");
                                        channels = data.isNull("results") ? null : data.optJSONArray("results");
                                        // Starts the program lookup chain at the page's first
                                        // channel, also when a reload cut an earlier chain short.
                                        requestIndex = 0;
                                        requestNowPlaying();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                showRefreshing(false);
                            }
                            break;
                        case 4:
                            // Incremented before anything else, so requestIndex - 1 names the
                            // channel this answer belongs to: for a page of 3 the answers move it
                            // to 1, 2 and 3, and at 3 the chain ends and the list is built.
                            requestIndex++;
                            // If a reload or onPause cleared channels while the request was out,
                            // the answer is dropped and the chain stops here.
                            if (channels != null) {
                                try {
                                    JSONObject status = data.getJSONObject("status");
                                    if (status != null) {
                                        String code = status.isNull("code") ? "" : status.optString("code");
                                        if (code.equals("00000")) {
                                            JSONArray results = data.isNull("results") ? null : data.optJSONArray("results");
                                            if (results != null) {
                                                // Only the first result's first epg entry is read;
                                                // when it is missing the channel gets no
                                                // programname, and buildChannelList then shows the
                                                // channel name instead.
                                                JSONObject result = results.optJSONObject(0);
                                                if (result != null) {
                                                    JSONArray epgs = result.optJSONArray("epgs");
                                                    if (epgs != null) {
                                                        JSONObject epg = epgs.optJSONObject(0);
                                                        if (epg != null) {
                                                            String programName = epg.isNull("name") ? "" : epg.optString("name");
                                                            channels.optJSONObject(requestIndex - 1).put("programname", programName);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // Also reached when the status code was not 00000, so one bad
                                    // answer skips a single channel without stopping the chain.
                                    if (requestIndex < channels.length()) {
                                        requestNowPlaying();
                                    } else {
                                        buildChannelList();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                    }
                }

                @Override
                public void onMessage(int apiType, String result) {
                    if (result == null) {
                        return;
                    }

                    switch (apiType) {
                        // A type 1 message with non-null text triggers a fresh reload from the
                        // first row.
                        case 1:
                            reloadChannels(false);
                            break;
                    }
                }

                @Override
                public void onError(int apiType, String message) {
                    showRefreshing(false);
                    // A failed now-playing lookup ends the chain; the channels are shown as they are.
                    if (apiType == 4 && channels != null) buildChannelList();

                    if (isAdded()) {
                        ((MainActivity) getActivity()).dismissLoadingDialog();
                    }
                }
            };
        }
        // The requests pass this service to their ApiResponseHandler, and the service's listener
        // is this callback; onDestroyView detaches it again.
        getChannelApi().listener = apiCallback;

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);

        // Runs after onCreateView has attached the listener, so the first answer has a callback to
        // reach.
        loadChannels(false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        itemListener = this;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Dropping the adapter means the next buildChannelList creates and attaches a new one;
        // with adapter null, the blink timer stops rescheduling at its next tick.
        clearChannels();
        adapter = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        itemListener = null;
        // Clearing channels here makes any now-playing answer that arrives while paused fall out
        // of the chain.
        clearChannels();
    }

    @Override
    public void onDestroyView() {
        // The service's listener is cleared first, so answers arriving after this point no longer
        // go to this fragment's callback.
        apiCallback = null;
        getChannelApi().listener = null;

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(null);
        }
        refreshListener = null;

        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView.setLayoutManager(null);
        }
        itemListener = null;

        // The adapter's list and callbacks are cut so it keeps no reference back to this fragment
        // or its rows.
        if (adapter != null) {
            adapter.items = null;
            adapter.itemListener = null;
            adapter.loadMoreListener = null;
        }

        clearChannels();
        adapter = null;

        // Removes every pending callback on the handler, not only the blink runnable, but only
        // when a runnable was ever scheduled; scheduleRefresh makes a new Handler if one is needed
        // later.
        if (handler != null && refreshRunnable != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        refreshRunnable = null;

        if (toast != null) toast.cancel();
        toast = null;

        loadMoreListener = null;

        super.onDestroyView();
    }

    @Override
    public void onItemClick(int position, ChannelItem item) {
        // Opens the player on the tapped channel; the page's channel array feeds its channel list.
        PlayerFragment playerFragment = PlayerFragment.newInstance(10, 13, LiveFragment.class.getSimpleName());
        PlayParams params = new PlayParams();
        params.title = params.videoName = item.name;
        params.setChannelCode(item.code);
        // Every item of a page shares the same array, so the player receives all channels of the
        // page that was loaded when this row was built.
        params.channels = item.results;
        playerFragment.playerInfo = params;
        // Guards against a tap that arrives after the fragment has left its activity.
        if (isAdded()) {
            ((MainActivity) getActivity()).showFragment(requireFragmentManager(), playerFragment, true, false, false, false, true);
        }
    }

    public static void reloadChannels(LiveFragment fragment, Boolean append) {
        fragment.loadChannels(append);
    }

    public void reloadChannels(Boolean append) {
        loadChannels(append);
    }

    /**
     * Resets data only; the adapter keeps its own reference to the old list until buildChannelList
     * hands it a new one.
     */
    public final void clearChannels() {
        channelList = null;
        channels = null;
        totalCount = 0;
    }

    public final void loadChannels(Boolean append) {
        // Appending stops once everything reported is loaded: with 100 items and totalCount 100,
        // nextStart 101 is past the total.
        if (append) {
            if (channelList != null) {
                int nextStart = channelList.size() + 1;
                if (nextStart > totalCount) {
                    return;
                }
            }
        } else {
            // A fresh load drops the old rows and total, so startIndex below becomes 1.
            clearChannels();
        }

        // The start position is 1-based: after 100 rows the next request starts at 101.
        int startIndex = 1;
        if (channelList != null) {
            startIndex = channelList.size() + 1;
        }

        ChannelService api = getChannelApi();
        String accessToken = ApiClient.getAccessToken(api.getContext());
        String deviceCode = api.getDeviceType();

        if (accessToken != null) {
            String params = "access_token=" + accessToken;
            params += "&categorycode=" + "VhIUgjr4LhI10QAPyLJbn3tuzLijzBoiMGJNETSjyyyRF9e0";
            params += "&devicecode=" + deviceCode;
            params += "&sorttype=" + "";
            params += "&start=" + String.valueOf(startIndex);
            params += "&rows=" + String.valueOf(100);
            // The list request uses AsyncTask's default serial execution, while the now-playing
            // requests run on the thread pool.
            new JsonRequestTask(3, new ApiResponseHandler(api)).execute("https://api.service.example/channelCategory/listChannel", params, null);
        } else {
            // Without a token no list is requested and the service is asked for one instead; the
            // spinner is still turned on below.
            api.logMissingAccessToken("getChannelListData");
            api.requestAccessToken();
        }

        showRefreshing(true);
    }

    public void buildChannelList() {
        // Appended pages extend the existing list; after clearChannels it starts empty.
        if (channelList == null) {
            channelList = new ArrayList<ChannelItem>();
        }

        ChannelItem item;
        String channelName, programName, channelCode, imageCode, imageType;
        JSONObject channel, image;
        JSONArray images;

        if (channels != null) {
            for (int i = 0; i < channels.length(); i++) {
                try {
                    channel = (JSONObject) channels.get(i);

                    channelName = channel.isNull("channelname") ? "" : channel.getString("channelname");
                    // Falls back to the channel name when no now-playing lookup filled in
                    // programname.
                    programName = channel.isNull("programname") ? channelName : channel.getString("programname");
                    channelCode = channel.isNull("channelcode") ? "" : channel.getString("channelcode");
                    images = channel.isNull("images") ? null : channel.getJSONArray("images");
                    imageCode = "";
                    // If several images have type 02, the last one wins; with none, imageCode
                    // stays empty.
                    if (images != null) {
                        for (int j = 0; j < images.length(); j++) {
                            image = (JSONObject) images.get(j);

                            imageType = image.isNull("imagetype") ? "" : image.optString("imagetype");
                            if (imageType.equals("02")) {
                                imageCode = image.isNull("imagecode") ? "" : image.optString("imagecode");
                            }
                        }
                    }

                    item = new ChannelItem();
                    // Parity comes from the position within this page, so rows 0, 2 and 4 get type
                    // 0 and rows 1, 3 and 5 get type 1; an appended page restarts at type 0.
                    if (i % 2 == 0) {
                        item.type = 0;
                    } else {
                        item.type = 1;
                    }
                    item.name = channelName;
                    item.subName = programName;
                    item.imageCode = imageCode;
                    item.code = channelCode;
                    item.results = channels;
                    item.description = null;
                    item.playRecord = null;
                    channelList.add(item);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Rescheduling resets the 8-second delay, so each rebuild pushes the next blink back.
        scheduleRefresh();

        if (channelList != null && channelList.size() > 0) {
            noDataView.setVisibility(View.GONE);

            // The adapter, layout manager and grid setup are created once per adapter; later
            // builds only swap in the list and redraw.
            if (adapter == null) {
                if (loadMoreListener == null) {
                    loadMoreListener = new OnLoadMoreListener() {
                        @Override
                        public void onLoadMore(int position) {
                            reloadChannels(true);
                        }
                    };
                }
                adapter = new LiveChannelAdapter(channelList, itemListener, loadMoreListener);

                recyclerView.setHasFixedSize(true);
                RecyclerView.LayoutManager layoutManager;
                layoutManager = new GridLayoutManager(getContext(), 1);
                recyclerView.setLayoutManager(layoutManager);
                if (recyclerView.getAdapter() == null) ListUtils.setupGrid(1, 5, true, recyclerView);

                recyclerView.setAdapter(adapter);
            } else {
                adapter.items = channelList;
                adapter.notifyDataSetChanged();
            }
        } else {
            noDataView.setVisibility(View.VISIBLE);
        }

        // Reset so the chain for the next page starts from its first channel.
        requestIndex = 0;
        showRefreshing(false);

        if (isAdded()) {
            ((MainActivity) getActivity()).dismissLoadingDialog();

            // The error dialog shows only for a user who is not logged in and whose isGuestUser
            // preference is explicitly false; a missing preference counts as a guest.
            if (!getChannelApi().isLoggedIn()) {
                if (!PreferenceManager.getDefaultSharedPreferences(getChannelApi().getContext()).getBoolean("isGuestUser", true)) {
                    ((MainActivity) getActivity()).showErrorDialog(true, 36);
                }
            }
        }
    }

    /**
     * Posting defers the change to the view's message queue, so it runs on the UI thread whichever
     * thread calls this.
     */
    public final void showRefreshing(final Boolean refreshing) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(refreshing);
                }
            });
        }
    }

    /**
     * Sends one now-playing request for the channel at requestIndex; the type 4 answer in
     * apiCallback advances the index and calls back here, so the requests run one after another
     * rather than all at once.
     */
    public void requestNowPlaying() {
        if (channels != null) {
            // If there is no channel at requestIndex (an empty page), or no page at all, nothing is
            // sent and the list is built at once, so the empty image shows.
            JSONObject channel = channels.optJSONObject(requestIndex);
            if (channel == null) buildChannelList();
            if (channel != null){
                String channelCode = channel.isNull("channelcode") ? "" : channel.optString("channelcode");

                ChannelService api = getChannelApi();
                String accessToken = ApiClient.getAccessToken(api.getContext());
                // A missing token stops the chain with no list built, and the service is asked for
                // a new token.
                if (accessToken != null && channelCode != null) {
                    String params = "access_token=" + accessToken;
                    params += "&channelcode=" + channelCode;
                    new JsonRequestTask(4, new ApiResponseHandler(api)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.service.example/channel/nowplaying", params, null);
                } else {
                    if (accessToken == null) {
                        api.logMissingAccessToken("getLiveChannel");
                        api.requestAccessToken();
                    } else {
                        api.logMissingCode("getLiveChannel");
                    }
                }
            }
        } else {
            buildChannelList();
        }
    }

    /**
     * Created lazily so that onCreateView, loadChannels, the requests and onDestroyView all share
     * one service instance per fragment.
     */
    public final ChannelService getChannelApi() {
        if (channelApi == null) {
            channelApi = new ChannelService();
        }
        return channelApi;
    }

    /**
     * Each tick passes the current blinkState to the adapter, redraws every row and posts the next
     * tick; the chain stops once adapter is null.
     */
    public final void scheduleRefresh() {
        if (refreshRunnable == null) {
            refreshRunnable = new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        adapter.blinkState = blinkState;
                        adapter.notifyDataSetChanged();

                        blinkState = !blinkState;

                        // 下一個畫面更新排程
                        scheduleRefresh();
                    }
                }
            };
        }
        if (handler == null) handler = new Handler();
        // Removing first keeps at most one tick pending, however often this method is called.
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 8000);
    }
}
