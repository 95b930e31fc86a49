/*
 * Shows one video type as a paged three-column grid and opens the player for a tapped video. The
 * type code and name come from the arguments. loadVideos sends a list request of 99 rows through
 * JsonRequestTask, tagged with API type 22. dataCallback, attached to the fragment's
 * ChannelService, parses the reply into items and feeds the adapter. Pull-to-refresh restarts from
 * the first row, while the adapter's load-more callback appends the next page until totalCount is
 * reached. onCreateView attaches the callback before onActivityCreated starts the first load, and
 * onStop and onDestroyView release the adapter and the list.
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

import com.orhanobut.logger.Logger;

import app.adapter.ChannelAdapter;
import app.callback.AbstractResultListener;
import app.callback.OnLoadMoreListener;
import app.config.FeatureFlags;
import app.data.ApiResponseHandler;
import app.data.ChannelService;
import app.helper.ApiClient;
import app.model.ChannelItem;
import app.model.PlayParams;
import app.network.JsonRequestTask;
import app.util.DeviceUtils;
import app.util.ListUtils;
import com.obtario.tvgo_cht_app.R;
import com.obtario.tvgo_cht_app.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelDetailFragment extends Fragment implements ChannelAdapter.ItemClickListener {

    /**
     * Argument keys that onCreate reads: the type code sent with each request and the name shown
     * in the toolbar.
     */
    public static String typeCodeKey = "typeCode";
    public static String typeNameKey = "typeName";

    public RecyclerView recyclerView;
    public SwipeRefreshLayout swipeRefreshLayout;
    public ImageView noVodImage;
    public ChannelAdapter adapter;
    public SwipeRefreshLayout.OnRefreshListener refreshListener;
    public AbstractResultListener dataCallback;
    public ChannelAdapter.ItemClickListener itemListener;
    public List<ChannelItem> items;
    /**
     * Holds numfound from the latest successful reply; loadVideos stops appending once the list
     * passes it.
     */
    public int totalCount;
    /**
     * JSON replies are logged only when both this and FeatureFlags.DEBUG are true.
     */
    public static Boolean DEBUG = false;
    public Toast toast;
    public ChannelService channelService;
    public String typeCode;
    public String typeName;
    public OnLoadMoreListener loadMoreListener;
    /**
     * Kept so that a full reload can cancel it; each append replaces it without cancelling.
     */
    public JsonRequestTask pageTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            this.typeCode = arguments.getString(typeCodeKey);
            this.typeName = getArguments().getString(typeNameKey);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_channel, container, false);

        // Host calls are made only when isAdded() holds, and they cast the host to MainActivity.
        if (this.isAdded()) {
            DeviceUtils.setNormalMode(getActivity());
            ((MainActivity) getActivity()).updateToolbar(true, true, this.typeName, 0);
            ((MainActivity) getActivity()).showLoadingDialog();
            ((MainActivity) getActivity()).resetControlState(true);
        }


        this.recyclerView = (RecyclerView) rootView.findViewById(R.id.channel_recyclerView);
        this.swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.channel_swipeRefreshLayout);
        this.noVodImage = (ImageView) rootView.findViewById(R.id.text_no_vod);

        // onDestroyView clears these listeners, so each new view builds fresh ones.
        if (this.refreshListener == null) {
            this.refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A pull discards the loaded list and reloads from the first row.
                    loadVideos(false);
                }
            };
        }
        this.swipeRefreshLayout.setOnRefreshListener(this.refreshListener);
        this.swipeRefreshLayout.setColorSchemeResources(R.color.Swipe1, R.color.Swipe2, R.color.Swipe3);

        if (this.dataCallback == null){
            this.dataCallback = new AbstractResultListener() {
                @Override
                public void onData(int apiType, JSONObject data) {
                    if (data != null) {
                        if (FeatureFlags.DEBUG && ChannelDetailFragment.DEBUG) {
                            Logger.t("ChannelDetailFragment");
                            Logger.json(data.toString());
                        }
                        // Only the list request that loadVideos tags with 22 changes the grid;
                        // data for other types is ignored, leaving the dialog and spinner as they
                        // are.
                        if (apiType == 22) {
                            // items is null after clearItems, so a reload starts a new list here,
                            // while an append keeps adding to the current one.
                            if (items == null) items = new ArrayList<ChannelItem>();

                            try {
                                JSONObject status = data.getJSONObject("status");
                                // A missing or null code becomes an empty string, so only an exact
                                // "00000" adds rows; any other code leaves items as they were.
                                String code = status.isNull("code")?"":status.optString("code");
                                if (status != null && code.equals("00000")) {

                                    // A missing or null numfound counts as 0, which blocks any
                                    // further append.
                                    totalCount = data.isNull("numfound")?0:data.optInt("numfound");
                                    // A missing results array throws here and is caught below, so
                                    // nothing is added.
                                    JSONArray results = data.getJSONArray("results");

                                    for (int i = 0; i < results.length(); i++) {
                                        JSONObject video = results.optJSONObject(i);
                                        String videoName = "";
                                        String videoCode = "";
                                        String videoDesc = "";
                                        String imageCode = "";
                                        // An entry that is not an object still adds an item, with
                                        // every field empty.
                                        if (video != null) {
                                            videoName = (video.isNull("videoname"))?"":video.optString("videoname");
                                            videoCode = (video.isNull("videocode"))?"":video.getString("videocode");
                                            JSONArray despList = video.optJSONArray("despList");
                                            // Only the first description entry is used.
                                            if(despList != null && despList.length() > 0){
                                                JSONObject desp = (JSONObject)despList.get(0);
                                                videoDesc = (desp.isNull("desp"))?"":desp.getString("desp");
                                            }
                                            JSONArray images = video.optJSONArray("images");
                                            if (images != null) {
                                                // The last image of type "01" wins: with images
                                                // 01/A, 02/B, 01/C the code is C, and with none it
                                                // stays empty.
                                                for (int j = 0; j < images.length(); j++) {
                                                    JSONObject image = (JSONObject) images.get(j);
                                                    String imageType = (image.isNull("imagetype"))?"":image.optString("imagetype");
                                                    if (imageType.equals("01")) {
                                                        imageCode = (image.isNull("imagecode"))?"":image.optString("imagecode");
                                                    }
                                                }
                                            }
                                        }
                                        ChannelItem item = new ChannelItem();
                                        item.type = 0;
                                        item.name = videoName;
                                        item.subName = null;
                                        item.imageCode = imageCode;
                                        item.code = videoCode;
                                        // This holds the whole page array, not this entry, and is
                                        // passed on to the player as episodes.
                                        item.results = results;
                                        item.description = videoDesc;
                                        item.playRecord = null;
                                        items.add(item);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // An empty list shows the placeholder and leaves the grid as it was.
                            if (items == null || (items.size() <= 0)) {
                                noVodImage.setVisibility(View.VISIBLE);
                            } else {
                                noVodImage.setVisibility(View.GONE);

                                // The first non-empty reply builds the adapter and grid. Later
                                // replies hand over the current list, which a reload replaces with
                                // a new object, and then redraw.
                                if (adapter == null) {
                                    if (loadMoreListener == null) {
                                        loadMoreListener = new OnLoadMoreListener() {
                                            @Override
                                            public void onLoadMore(int position) {
                                                // Reaching the end asks for the next page;
                                                // loadVideos returns early once all found rows are
                                                // in.
                                                loadVideos(true);
                                            }
                                        };
                                    }
                                    int spanNumber = 3;
                                    adapter = new ChannelAdapter(items, itemListener, loadMoreListener);
                                    recyclerView.setHasFixedSize(true);
                                    // Three columns, passed to both the layout manager and
                                    // ListUtils.setupGrid.
                                    recyclerView.setLayoutManager(new GridLayoutManager(ChannelDetailFragment.this.getContext(), spanNumber));
                                    ListUtils.setupGrid(spanNumber, 5, true, recyclerView);

                                    recyclerView.setAdapter(adapter);
                                } else {
                                    adapter.items = items;
                                    adapter.notifyDataSetChanged();
                                }
                            }

                            // Closes the loading dialog opened in onCreateView, but only while the
                            // host still holds this fragment.
                            if (ChannelDetailFragment.this.isAdded()) {
                                ((MainActivity) ChannelDetailFragment.this.getActivity()).dismissLoadingDialog();
                            }
                            setRefreshing(false);
                        }
                    } else {
                        // A null reply closes the dialog, shows a toast such as
                        // "ChannelDetailFragment, onDataReady: [22] exception." and leaves the
                        // screen with a back press.
                        if (ChannelDetailFragment.this.isAdded()) {
                            ((MainActivity) ChannelDetailFragment.this.getActivity()).dismissLoadingDialog();
                            toast = Toast.makeText(ChannelDetailFragment.this.getContext(), "ChannelDetailFragment, onDataReady: [" + apiType + "] exception.", Toast.LENGTH_SHORT);
                            toast.show();
                            ChannelDetailFragment.this.getActivity().onBackPressed();
                        }
                    }
                }
                @Override
                public void onMessage(int apiType, String message) {
                if (message == null) return;
                    // A non-null message for API type 1 restarts the load from the first row;
                    // other messages are ignored.
                    if (apiType == 1) {
                        loadVideos(false);
                    }
                }
                @Override
              public void onError(int apiType, String message) {
                // An error stops the spinner and closes the dialog but keeps the list already
                // shown.
                ListUtils.log("onDataError: ", message);
                setRefreshing(false);
                if (ChannelDetailFragment.this.isAdded()) { ((MainActivity) ChannelDetailFragment.this.getActivity()).dismissLoadingDialog(); }
                }
            };

        }

        // The callback is attached to the service for each new view and detached in onDestroyView.
        getChannelService().listener = dataCallback;
        return rootView;
    }

    /**
     * When append is false, the list and total are cleared, so the request starts at 1. When
     * it is true, paging stops once items.size() + 1 > totalCount. For example, with 150 found, 99
     * loaded asks for start=100, and 150 loaded returns early. If items is still null, it starts
     * at 1.
     */
    public final void loadVideos(Boolean append) {
        if (!append) {
            clearItems();
            // A page still pending would append to the new list.
            if (this.pageTask != null) this.pageTask.cancel(true);
        }else{
            if(this.items != null && (this.items.size()+1) > this.totalCount){
                return;
            }
        }

        int startNum = 1;
        if(this.items != null){
            startNum = this.items.size()+1;
        }

        ChannelService service = getChannelService();
        String typeCode = this.typeCode;
        String accessToken = ApiClient.getAccessToken(service.getContext());
        String deviceCode = service.getDeviceType();
        // Without a token no list request is sent, though the spinner still turns on below.
        if (accessToken != null) {
            ApiResponseHandler handler = new ApiResponseHandler(service);
            // Rows is fixed at 99, so the second page of a type with 150 found asks for
            // start=100&rows=99.
            String params = ListUtils.concat("access_token=", accessToken, "&typecode=", typeCode, "&devicecode=").append(deviceCode).append("&start=")
                    .append(String.valueOf(startNum)).append("&rows=").append(String.valueOf(99)).toString();
            // 22 is the API type that dataCallback checks before it touches the list.
            this.pageTask = new JsonRequestTask(22, handler);
            this.pageTask.execute("https://api.video.example/type/listVideo", params, null);
        } else {
            // No access token yet: remember the request and fetch a token first
            service.logMissingAccessToken("getVideoListOfCertainType");
            service.requestAccessToken();
        }
        // Runs on both branches; only the early return above skips it, and the reply or error
        // callback turns it off.
        setRefreshing(true);
    }

    @Override
    public void onItemClick(int action, int position, ChannelItem item, Object extra) {
        // The player opens only for a logged-in user; otherwise the host shows error dialog 37.
        if(getChannelService().isLoggedIn()) {
            PlayerFragment fragment = PlayerFragment.newInstance(3, 11, ChannelDetailFragment.class.getSimpleName());
            PlayParams params = new PlayParams();
            // Title and video name both take the item's name.
            params.title = params.videoName = item.name;
            params.videoCode = item.code;
            params.contentType = "vod";
            params.imageCode = item.imageCode;
            params.description = item.description;
            params.typeCode = this.typeCode;
            // The user code and service id come from the same ChannelService that runs the
            // requests.
            params.cuid = getChannelService().getUserCode();
            params.playProfile = getChannelService().getChannelServiceId();
            params.episodes = item.results;
            fragment.playerInfo = params;

            if (this.isAdded())
                ((MainActivity) this.getActivity()).showFragment(requireFragmentManager(), fragment, true, false, true, false, true);
        } else {
            if (this.isAdded()) ((MainActivity) this.getActivity()).showErrorDialog(true, 37); // not logged in
        }
    }

    /**
     * Sets items to null rather than empty, so loadVideos starts at row 1 and the next reply
     * builds a new list; the adapter keeps showing its old list until then.
     */
    public final void clearItems() {
        this.items = null;
        this.totalCount = 0;
    }

    /**
     * Created lazily, one per fragment. Each new view re-attaches dataCallback to it.
     */
    public final ChannelService getChannelService() {
        if (this.channelService == null) {
            this.channelService = new ChannelService();
        }
        return this.channelService;
    }

    /**
     * Posting queues the change on the layout's thread. Before onCreateView the layout is null,
     * and the call does nothing.
     */
    public final void setRefreshing(final Boolean refreshing) {
        if (this.swipeRefreshLayout != null) {
            this.swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(refreshing);
                }
            });
        }
    }

    /**
     * The callback is detached first, so replies no longer reach views being torn down. The
     * adapter is cleared and released before the list is dropped, and super runs last.
     */
    @Override
    public void onDestroyView() {
        this.dataCallback = null;
        if (this.channelService != null) {
            this.channelService.listener = null;
        }
        if (this.swipeRefreshLayout != null) {
            this.swipeRefreshLayout.setOnRefreshListener(null);
        }
        this.refreshListener = null;
        if (this.recyclerView != null) {
            this.recyclerView.setAdapter(null);
            this.recyclerView.setLayoutManager(null);
        }
        this.itemListener = null;
        if (this.adapter != null) {
            this.adapter.clear();
            this.adapter.release();
        }
        this.clearItems();
        this.adapter = null;
        if (this.toast != null) {
            this.toast.cancel();
        }
        this.toast = null;
        this.loadMoreListener = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The click listener is set on each resume because onDestroyView clears it; a new adapter
        // takes it when built.
        this.itemListener = this;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load runs here, after onCreateView has attached dataCallback and while the
        // host activity exists.
        this.loadVideos(false);
    }

    /**
     * Stopping releases the adapter and drops the list and total, so the next reply builds a new
     * adapter and sets it on the grid.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.adapter != null) {
            this.adapter.release();
        }
        this.clearItems();
        this.adapter = null;
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
