/*
 * Shows a three-column grid of entries for one category, chosen by an index argument, and loads
 * them page by page from a JSON web service. loadChannels builds each request. Replies reach
 * DataListener, which parses them into channelItems, updates totalCount and creates or refreshes
 * the ChannelAdapter. A swipe-to-refresh starts again from the first page, while the adapter's
 * load-more callback appends the next page. Tapping an entry opens a detail fragment for movies or
 * a player for other categories, but only for a logged-in user. onStop and onDestroyView drop the
 * list and adapter, so the next reply builds them again.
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
import app.data.ApiResponseHandler;
import app.data.ChannelService;
import app.callback.AbstractResultListener;
import app.callback.OnLoadMoreListener;
import app.config.FeatureFlags;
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

public class ChannelFragment extends Fragment implements ChannelAdapter.ItemClickListener
{

    //
    // ---------------------------------------------------------------------------------------------

    public static Boolean debugEnabled = false;

    /**
     * Argument key for the integer index that onCreate maps to a category string.
     */
    public static String categoryIndexKey = "categoryIndex";

    /**
     * Set only in onCreate from the argument index. It stays null when there are no arguments or
     * the index is not one of the six mapped values. Compared with "movie" to choose the request,
     * the parsed fields and the click target.
     */
    public String                         category;
    /**
     * Created lazily by getDataLoader; go through that method, which never returns null, rather
     * than reading the field.
     */
    public ChannelService                 dataLoader;
    public AbstractResultListener         dataListener;
    public ChannelAdapter                 adapter;
    public SwipeRefreshLayout             swipeRefreshLayout;
    public SwipeRefreshLayout.OnRefreshListener refreshListener;
    public RecyclerView                   recyclerView;
    public ChannelAdapter.ItemClickListener itemClickListener;
    public ImageView                      noVodImage;
    /**
     * Null means no page is held yet; loadChannels then starts at offset 1, and onData starts a
     * new list.
     */
    public List<ChannelItem> channelItems;
    /**
     * Total reported by the server as numfound; compared with the list size to decide whether
     * another page may be appended.
     */
    public int totalCount;
    public Toast toast;
    public OnLoadMoreListener loadMoreListener;


    // ---------------------------------------------------------------------------------------------
    //
    // root: util & general
    //
    // ---------------------------------------------------------------------------------------------

    public final void resetList()
    {
        // Clearing the list makes the next request start at offset 1 and makes onData begin a new
        // list instead of appending.
        this.channelItems = null;
        this.totalCount = 0;
    }

    public final void setRefreshing(Boolean refreshing)
    {
        if (swipeRefreshLayout != null)
        {
            // Posted rather than set directly so the change runs on the view's UI thread; the
            // Runnable reads swipeRefreshLayout only when it runs.
            swipeRefreshLayout.post(new RefreshingSetter(this, refreshing));
        }
    }

    public final ChannelService getDataLoader()
    {
        if (this.dataLoader == null)
        {
            this.dataLoader = new ChannelService();
        }

        return this.dataLoader;
    }

    // ---------------------------------------------------------------------------------------------
    //
    // root: lifecycle
    //
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        if (arguments != null)
        {
            // A missing key yields 0, which falls into the default case.
            int categoryIndex = arguments.getInt(categoryIndexKey);
            String category;

            switch(categoryIndex)
            {
                case 23:
                    category = "drama";
                    break;
                case 24:
                    category = "anime";
                    break;
                case 25:
                    category = "entertainment";
                    break;
                case 26:
                    category = "life";
                    break;
                case 27:
                    category = "family";
                    break;
                case 31:
                    category = "movie";
                    break;
                default:
                    // Returns without assigning, so category keeps its previous value, which is
                    // null on a new instance.
                    return;
            }

            this.category = category;
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Releasing and dropping the adapter here means the next onData call builds a new adapter
        // and attaches it to the RecyclerView again.
        if (this.adapter != null)
        {
            this.adapter.release();
        }

        this.resetList();
        this.adapter = null;
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The adapter created in DataListener.onData takes this field as its click listener, which
        // is how taps reach onItemClick.
        this.itemClickListener = this;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Initial load: a non-append call resets the list and fetches from the first page.
        this.loadChannels(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_channel, container, false);

        // The MainActivity calls need an attached fragment. The loading dialog shown here is
        // dismissed by DataListener after data or an error.
        if (this.isAdded())
        {
            DeviceUtils.setNormalMode(this.getActivity());
            ((MainActivity)this.getActivity()).updateToolbar(false, false, null, 0);
            ((MainActivity)this.getActivity()).setCircularIcon(R.drawable.icon_channel);
            ((MainActivity)this.getActivity()).showLoadingDialog();

            ((MainActivity)this.getActivity()).resetControlState(true);
        }

        this.recyclerView = (RecyclerView) rootView.findViewById(R.id.channel_recyclerView);
        this.swipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.channel_swipeRefreshLayout);
        this.noVodImage = (ImageView) rootView.findViewById(R.id.text_no_vod);

        // Reuses a listener that already exists from an earlier view; otherwise creates one and
        // stores it in the field.
        this.swipeRefreshLayout.setOnRefreshListener((refreshListener == null)? (refreshListener = new RefreshListener(this)) : this.refreshListener);

        this.swipeRefreshLayout.setColorSchemeResources(
                R.color.Swipe1,
                R.color.Swipe2,
                R.color.Swipe3);

        // Same reuse pattern as the refresh listener, so the loader keeps one DataListener across
        // views until onDestroyView clears it.
        this.dataListener = (this.dataListener == null)?
                (this.dataListener = new DataListener(this)) : this.dataListener;

        // Routes the loader's responses to DataListener, which builds the list and the
        // adapter.
        this.getDataLoader().listener = this.dataListener;

        return rootView;
    }

    /**
     * With append true, fetches the page after the items already held; with false, clears them and
     * starts over. Replies arrive at DataListener through the loader's listener set in
     * onCreateView.
     */
    public final void loadChannels(Boolean append) {
        if(append) {
            // Stops when the next offset would pass the server's total. Example: 99 items with
            // totalCount 120 gives 100 > 120, which is false, so the next page is fetched; with
            // 120 items, 121 > 120 and the method returns. If no list is held, this check is
            // skipped.
            if (this.channelItems != null && this.channelItems.size() + 1 > this.totalCount) {
                return;
            }
        } else {
            this.resetList();
        }
        // Movies request a list of types with no paging parameters; every other category requests
        // episodes with start and rows.
        if (this.category.equals("movie")) {
            ChannelService loader = this.getDataLoader();
            String token = ApiClient.getAccessToken(loader.getContext());
            String deviceCode = loader.getDeviceType();
            if (token != null) {
                ApiResponseHandler handler = new ApiResponseHandler(loader);
                // Parameters are joined as a plain query string, with the token and device code
                // inserted as they are.
                String params = "access_token=" + token + "&devicecode=" + deviceCode;
                // The request types 29 here and 11 below must match the types checked in
                // DataListener.onData, or the response is ignored.
                new JsonRequestTask(29, handler).execute("https://service.example/type/listImage", params, null);
            } else {
                // no token yet: remember the request and fetch a token first
                loader.logMissingAccessToken("getClassListOfMovie");
                loader.requestAccessToken();
            }
        } else {
            // The offset is one-based: 1 for a fresh load, otherwise one past the items already
            // held, so 99 items give start 100.
            int start = this.channelItems == null ? 1 : this.channelItems.size() + 1;
            ChannelService loader = this.getDataLoader();
            String category = this.category;
            String token = ApiClient.getAccessToken(loader.getContext());
            if (token != null && category != null) {
                ApiResponseHandler handler = new ApiResponseHandler(loader);
                // Each page asks for up to 99 rows.
                String params = "access_token=" + token + "&categorycode=" + category + "&start=" + String.valueOf(start)
                        + "&rows=" + String.valueOf(99);
                new JsonRequestTask(11, handler).execute("https://service.example/episodeCategory/listEpisode", params, null);
            } else if (token == null) {
                // no token yet: remember the request and fetch a token first
                loader.logMissingAccessToken("getEpisodeListOfCertainCategory");
                loader.requestAccessToken();
            } else {
                // Reached when a token exists but category is null; the loader records the method
                // name and nothing is requested.
                loader.logMissingCode("getEpisodeListOfCertainCategory");
            }
        }
        // Turns on the refresh spinner after a request is set up. DataListener turns it off in
        // onError and after parsing data.
        this.setRefreshing(true);
    }
    //
    // ---------------------------------------------------------------------------------------------
    //
    // cell: event
    //
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onItemClick(int action, int position, ChannelItem item, Object extra)
    {
        // Taps are handled only for a logged-in user; otherwise, if the fragment is attached, an
        // error dialog with code 37 is shown.
        boolean logined = this.getDataLoader().isLoggedIn();

        if (logined)
        {
            switch (category)
            {
                case "movie":
                {
                    ChannelDetailFragment fragment = new ChannelDetailFragment();
                    Bundle args = new Bundle();

                    // Movie entries carry the code and name that onData read from typecode and
                    // typename.
                    args.putString(ChannelDetailFragment.typeCodeKey, item.code);
                    args.putString(ChannelDetailFragment.typeNameKey, item.name);

                    fragment.setArguments(args);

                    // Checked after the fragment is built, because showFragment needs the hosting
                    // MainActivity and requireFragmentManager needs an attached fragment.
                    if(!this.isAdded()) return;
                    ((MainActivity)this.getActivity()).showFragment(requireFragmentManager(), fragment, true, true, true, false, false);
                    break;
                }
                default:
                {
                    // Drama passes 7 as the first argument and every other non-movie category
                    // passes 8; this class's simple name is the third argument.
                    PlayerFragment fragment = PlayerFragment.newInstance(category.equals("drama") ? 7 : 8, 12, ChannelFragment.class.getSimpleName());
                    PlayParams params = new PlayParams();
                    params.contentCode = item.code;
                    params.title = params.videoName = item.name;
                    params.description = item.description;
                    params.category = this.category;
                    // The user code comes from the loader at the time of the tap, not from the
                    // list entry.
                    params.cuid = this.getDataLoader().getUserCode();
                    fragment.playerInfo = params;
                    if(!this.isAdded()) return;
                    ((MainActivity)this.getActivity()).showFragment(requireFragmentManager(), fragment, true, false, true, false, true);
                    break;
                }
            }
        }
        else
        {
            if(this.isAdded()) {
                ((MainActivity) this.getActivity()).showErrorDialog(true, 37);
            }
        }
    }

    // Entry point used by the listener classes to trigger a load.
    public static void loadChannelsFrom(ChannelFragment fragment, Boolean append)
    {
        fragment.loadChannels(append);
    }

    @Override
    public void onDestroyView()
    {
        // Clears every listener, adapter and list reference tied to the view before calling
        // super.onDestroyView(). The adapter is unregistered before it is released.
        this.dataListener = null;

        if (this.swipeRefreshLayout != null)
        {
            this.swipeRefreshLayout.setOnRefreshListener(null);
        }

        this.refreshListener = null;

        if (this.recyclerView != null)
        {
            // Detached here; the next onData call finds a null adapter and sets up both the
            // adapter and the layout manager on the new view.
            this.recyclerView.setAdapter(null);
            this.recyclerView.setLayoutManager(null);
        }

        this.itemClickListener = null;

        if (this.adapter != null)
        {
            this.adapter.clear();
            this.adapter.release();
        }

        this.resetList();
        this.adapter = null;

        // Cancels any toast shown by onData for a null reply, so it does not stay on screen after
        // the view is gone.
        if(this.toast != null) {
            this.toast.cancel();
        }
        this.toast = null;
        this.loadMoreListener = null;
        super.onDestroyView();
    }

    /**
     * Swipe-to-refresh handler: a non-append load clears the list and fetches again from offset 1.
     */
    public static class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

        public final ChannelFragment fragment;

        public RefreshListener(ChannelFragment channelFragment) {
            this.fragment = channelFragment;
        }

        @Override
        public void onRefresh() {
            ChannelFragment.loadChannelsFrom(this.fragment, false);
        }
    }

    /**
     * Runnable posted by setRefreshing; it holds the requested state until the UI thread runs it.
     */
    public static class RefreshingSetter implements Runnable {

        public final ChannelFragment fragment;
        public final Boolean refreshing;

        public RefreshingSetter(ChannelFragment channelFragment, Boolean refreshing) {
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

    /**
     * Load-more callback from the adapter. The position is ignored, and the next page is
     * appended.
     */
    public static class LoadMoreListener implements OnLoadMoreListener {

        public final ChannelFragment fragment;

        public LoadMoreListener(ChannelFragment channelFragment) {
            this.fragment = channelFragment;
        }

        @Override
        public void onLoadMore(int position) {
            ChannelFragment.loadChannelsFrom(this.fragment, true);
        }
    }

    /**
     * Receives results for this fragment's requests and writes straight into the fragment's fields
     * and views.
     */
    public static class DataListener extends AbstractResultListener {

        public final ChannelFragment fragment;

        public DataListener(ChannelFragment channelFragment) {
            this.fragment = channelFragment;
        }

        @Override
        public void onError(int apiType, String message) {
            ListUtils.log("onDataError: ", message);
            // Turns off the spinner even when the fragment is detached; the dialog needs the
            // activity, so it is dismissed only when attached.
            this.fragment.setRefreshing(false);
            if (this.fragment.isAdded()) {
                ((MainActivity) this.fragment.getActivity()).dismissLoadingDialog();
            }
        }

        @Override
        public void onMessage(int apiType, String message) {
            if (message != null) {
                // Only a non-null message of api type 1 triggers a reload from the first page;
                // other messages are ignored.
                if (apiType == 1) {
                    ChannelFragment.loadChannelsFrom(this.fragment, false);
                }
            }
        }

        @Override
        public void onData(int apiType, JSONObject json) {
            if (json != null) {
                if (FeatureFlags.DEBUG && ChannelFragment.debugEnabled.booleanValue()) {
                    Logger.t("ChannelFragment");
                    Logger.json(json.toString());
                }
                // Replies of the two request types sent by loadChannels are parsed; any other type
                // leaves the list and views unchanged.
                if (apiType == 11 || apiType == 29) {
                    // Null after a fresh load or resetList, so a new list is started; when
                    // appending, the new page is added to the existing list.
                    if (this.fragment.channelItems == null) {
                        this.fragment.channelItems = new ArrayList<>();
                    }
                    try {
                        JSONObject status = json.getJSONObject("status");
                        if (status != null) {
                            // Entries are read only when the status code equals "00000". A missing
                            // code becomes an empty string, fails the match and leaves the list as
                            // it was.
                            if ((status.isNull("code") ? "" : status.optString("code")).equals("00000")) {
                                // Every matching reply replaces totalCount with numfound; a null
                                // value gives 0, which makes loadChannels refuse further appends.
                                this.fragment.totalCount = json.isNull("numfound") ? 0 : json.optInt("numfound");
                                JSONArray results = json.getJSONArray("results");
                                for (int i = 0; i < results.length(); i++) {
                                    String imageCode = "";
                                    String description = "";
                                    String code = "";
                                    String name = "";
                                    JSONObject entry = results.optJSONObject(i);
                                    if (entry != null) {
                                        // Field names depend on the category: movies read typename
                                        // and typecode, and other categories read episodename and
                                        // episodecode plus a description.
                                        switch (this.fragment.category) {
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
                                                    // Only the first entry of despList supplies the
                                                    // description.
                                                    JSONObject desp = (JSONObject) despList.get(0);
                                                    description = desp.isNull("desp") ? "" : desp.getString("desp");
                                                }
                                                break;
                                        }
                                        JSONArray images = entry.optJSONArray("images");
                                        if (images != null) {
                                            // Keeps the image code of the last image whose
                                            // imagetype is "01". With types "01", "02", "01", the
                                            // third image's code is used; with none, imageCode
                                            // stays empty.
                                            for (int j = 0; j < images.length(); j++) {
                                                JSONObject image = (JSONObject) images.get(j);
                                                if ((image.isNull("imagetype") ? "" : image.optString("imagetype")).equals("01")) {
                                                    imageCode = image.isNull("imagecode") ? "" : image.optString("imagecode");
                                                }
                                            }
                                        }
                                    }
                                    // An item is added for every result position, even one that is
                                    // not an object, in which case all its strings stay empty.
                                    List<ChannelItem> list = this.fragment.channelItems;
                                    ChannelItem channelItem = new ChannelItem();
                                    channelItem.type = 0;
                                    channelItem.name = name;
                                    channelItem.subName = null;
                                    channelItem.imageCode = imageCode;
                                    channelItem.code = code;
                                    // Every item built from this reply holds the same whole
                                    // results array.
                                    channelItem.results = results;
                                    channelItem.description = description;
                                    channelItem.playRecord = null;
                                    list.add(channelItem);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A parse failure stops reading the remaining entries, keeps the items
                        // already added and still updates the views below.
                        e.printStackTrace();
                    }
                    // The placeholder image is shown while the list is empty, for example when no
                    // results came back or the status did not match.
                    if (this.fragment.channelItems == null || this.fragment.channelItems.size() <= 0) {
                        this.fragment.noVodImage.setVisibility(View.VISIBLE);
                    } else {
                        this.fragment.noVodImage.setVisibility(View.GONE);
                    }
                    ChannelAdapter adapter = this.fragment.adapter;
                    // First reply after a new view or after onStop: builds the adapter with the
                    // current list, the click listener and a load-more listener, then attaches it
                    // to a three-column grid.
                    if (adapter == null) {
                        if (this.fragment.loadMoreListener == null) {
                            this.fragment.loadMoreListener = new LoadMoreListener(this.fragment);
                        }
                        this.fragment.adapter = new ChannelAdapter(this.fragment.channelItems, this.fragment.itemClickListener, this.fragment.loadMoreListener);
                        this.fragment.recyclerView.setHasFixedSize(true);
                        this.fragment.recyclerView.setLayoutManager(new GridLayoutManager(this.fragment.getContext(), 3));
                        ListUtils.setupGrid(3, 5, true, this.fragment.recyclerView);
                        this.fragment.recyclerView.setAdapter(this.fragment.adapter);
                    } else {
                        // The existing adapter is given the current list reference, which after a
                        // fresh load is a new list object.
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
                // Null JSON on an attached fragment dismisses the dialog, shows a short toast
                // naming the api type and goes back through onBackPressed. The toast is stored so
                // onDestroyView can cancel it.
                this.fragment.toast = Toast.makeText(this.fragment.getContext(), "ChannelFragment, onDataReady: [" + apiType + "] exception.", Toast.LENGTH_SHORT);
                this.fragment.toast.show();
                this.fragment.getActivity().onBackPressed();
            }
        }
    }
}
