/*
 * Shows one drama's details above a paged grid of its videos, and opens a video in the player for
 * logged-in users. onCreate reads the drama from a JSON argument, onCreateView binds the views and
 * points the ChannelService listener at a DataCallback, and onActivityCreated fills the header and
 * requests the first page. Responses come back through DataCallback, which parses each page into
 * ChannelItem entries appended to dramaList and then builds or refreshes the three-column grid
 * adapter. The swipe gesture reloads from the start, the adapter's load-more listener requests the
 * next page, and totalCount from the server bounds how far paging goes.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import app.adapter.ChannelAdapter;
import app.callback.AbstractResultListener;
import app.callback.OnLoadMoreListener;
import app.data.ChannelService;
import app.helper.ImageLoaderHelper;
import app.model.ChannelItem;
import app.model.PlayParams;
import app.util.DeviceUtils;
import app.util.ListUtils;

import com.obtario.tvgo_cht_app.R;
import com.obtario.tvgo_cht_app.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventDetailFragment extends Fragment implements ChannelAdapter.ItemClickListener, View.OnClickListener {

    /**
     * Argument key under which the caller stores the drama as a JSON string for onCreate to read.
     */
    public static String dramaObjectKey = "dramaObject";
    public ChannelAdapter adapter;
    public AbstractResultListener dataCallback;
    public TextView dramaDespView;
    /**
     * Drama parsed in onCreate. While it is null, onActivityCreated fills no header and requests
     * nothing.
     */
    public ChannelItem dramaItem;
    /**
     * Items received so far, in server order. Null means nothing is loaded or paging was reset,
     * and its size sets the next start index.
     */
    public List<ChannelItem> dramaList;
    public ChannelService dramaManager;
    public ImageView dramaIconView;
    public OnLoadMoreListener loadMoreListener;
    public ChannelAdapter.ItemClickListener itemListener;
    public TextView moreContentView;
    public TextView moreTitleView;
    public RecyclerView recyclerView;
    public RelativeLayout moreView;
    public SwipeRefreshLayout.OnRefreshListener refreshListener;
    public SwipeRefreshLayout swipeRefreshLayout;
    public Toast toast;
    public ImageView noVodIconView;
    /**
     * Value of numfound from the last successful response. loadDramaPage compares it with the list
     * size to stop appending.
     */
    public int totalCount;
    /**
     * Copied from the drama in onActivityCreated and passed as the first argument of every
     * fetchShelfVideos call.
     */
    public String videoCode;

    @Override
    public void onActivityCreated(Bundle bundle) {
        // This runs after onCreateView, so the views filled below already exist. videoCode must be
        // set before loadDramaPage, because the fetch reads it.
        super.onActivityCreated(bundle);
        if (this.dramaItem != null) {
            ChannelItem item = this.dramaItem;
            String title = item.name;
            this.videoCode = item.code;
            String description = item.description;
            String iconCode = item.imageCode;
            // The header joins title and description with a line break, while the more panel shows
            // them in separate views.
            String desp = title + "\n" + description;
            this.moreTitleView.setText(title);
            this.moreContentView.setText(description);
            this.dramaDespView.setText(desp);
            ImageLoaderHelper.getInstance().displayImage(this.dramaIconView, iconCode);
            // False clears any earlier list and count, so the first fetch starts at index 1.
            loadDramaPage(false);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A missing or blank argument leaves dramaItem null, so onActivityCreated skips all setup.
        if (getArguments() != null && StringUtils.isNotBlank(getArguments().getString(dramaObjectKey))) {
            // Reads the drama passed in the arguments as JSON
            Gson gson = new Gson();
            String json = getArguments().getString(dramaObjectKey);
            // An empty document gives no drama, and content after the object is rejected.
            this.dramaItem = gson.fromJson(json, ChannelItem.class);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.adapter != null) {
            this.adapter.release();
        }
        // With the adapter nulled and paging cleared, the next response builds a new adapter from
        // a fresh list.
        resetPaging();
        this.adapter = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onData hands itemListener to the adapter when it builds it, so clicks on items reach
        // onItemClick.
        this.itemListener = this;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_event_detial, viewGroup, false);
        // The activity is used only while attached, and the cast requires the host to be a
        // MainActivity.
        if (isAdded()) {
            DeviceUtils.setNormalMode(getActivity());
            ((MainActivity) getActivity()).updateToolbar(true, true, null, 0);
        }
        this.recyclerView = (RecyclerView) view.findViewById(R.id.event_detail_recyclerView);
        this.moreView = (RelativeLayout) view.findViewById(R.id.event_detail_drama_desp_more_view);
        this.swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.event_detail_swipeRefreshLayout);
        this.dramaIconView = (ImageView) view.findViewById(R.id.event_detail_drama_icon);
        this.dramaDespView = (TextView) view.findViewById(R.id.event_detail_drama_desp);
        TextView moreButton = (TextView) view.findViewById(R.id.event_detail_more);
        this.moreTitleView = (TextView) view.findViewById(R.id.event_detail_drama_desp_more_view_top_title);
        this.moreContentView = (TextView) view.findViewById(R.id.event_detail_drama_desp_more_content);
        ImageButton dismissButton = (ImageButton) view.findViewById(R.id.event_detail_btn_dismiss_desp_detail_view);
        this.noVodIconView = (ImageView) view.findViewById(R.id.text_no_vod);
        // Both buttons route to onClick, which tells them apart by view id.
        moreButton.setOnClickListener(this);
        dismissButton.setOnClickListener(this);
        // Each listener is created once and reused when the view is rebuilt. onDestroyView clears them.
        if (this.refreshListener == null) {
            this.refreshListener = new RefreshListener(this);
        }
        this.swipeRefreshLayout.setOnRefreshListener(this.refreshListener);
        this.swipeRefreshLayout.setColorSchemeResources(R.color.Swipe1, R.color.Swipe2, R.color.Swipe3);
        if (this.dataCallback == null) {
            this.dataCallback = new DataCallback(this);
        }
        // Both calls use the one ChannelService from getDramaManager. Its responses go to
        // dataCallback, where an apiType 1 message starts a fresh load. The auth token is asked
        // only when logged in (as PersonalFragment does): for a guest it turns into a new access
        // token whose message reloaded the page already loading, listing every video twice.
        if (getDramaManager().isLoggedIn()) getDramaManager().requestAuthToken();
        // Assigned on every view creation, so a rebuilt view uses the DataCallback made above
        // after onDestroyView cleared the old one.
        getDramaManager().listener = this.dataCallback;
        return view;
    }

    @Override
    public void onItemClick(int action, int position, ChannelItem item, Object extra) {
        // Only action 5 is handled and every other action is ignored. It builds PlayParams from
        // the clicked item and the service's user code and service id, then shows the player.
        // Guests get the error dialog instead.
        if (action == 5) {
            if (getDramaManager().isLoggedIn()) {
                PlayerFragment playerFragment = PlayerFragment.newInstance(10, 11, EventDetailFragment.class.getSimpleName());
                PlayParams playParams = new PlayParams();
                // Title and videoName both take the item name.
                playParams.title = playParams.videoName = item.name;
                playParams.videoCode = item.code;
                playParams.imageCode = item.imageCode;
                playParams.contentType = "vod";
                playParams.cuid = getDramaManager().getUserCode();
                playParams.playProfile = getDramaManager().getChannelServiceId();
                playParams.description = item.description;
                playerFragment.playerInfo = playParams;
                if (isAdded()) {
                    ((MainActivity) getActivity()).showFragment(requireFragmentManager(), playerFragment, true, false, false, false, true);
                }
            } else if (isAdded()) {
                ((MainActivity) getActivity()).showErrorDialog(true, 37);
            }
        }
    }

    /**
     * Static bridge through which the nested listener and callback classes start a load.
     */
    public static void requestLoad(EventDetailFragment fragment, Boolean append) {
        fragment.loadDramaPage(append);
    }

    /**
     * A null list makes the next fetch start at 1 and makes onData create a new list. Until onData
     * passes the new list on, the adapter keeps the old reference.
     */
    public final void resetPaging() {
        this.dramaList = null;
        this.totalCount = 0;
    }

    /**
     * Created lazily and kept, so the token request, the listener, the fetches and the login
     * checks all share one instance.
     */
    public final ChannelService getDramaManager() {
        if (this.dramaManager == null) {
            this.dramaManager = new ChannelService();
        }
        return this.dramaManager;
    }

    public final void loadDramaPage(Boolean append) {
        // Example: with totalCount 150 and 99 items held, 100 is not above 150, so items from 100
        // are fetched. With 150 held, 151 is above 150 and nothing is sent. An append with no list
        // yet still fetches from 1.
        if (append) {
            List<ChannelItem> list = this.dramaList;
            if (list != null && list.size() + 1 > this.totalCount) {
                return;
            }
        } else {
            // A non-append load drops everything held and restarts from index 1.
            resetPaging();
        }
        // The start index is one-based: 1 for an empty list, otherwise one past the last item
        // held.
        getDramaManager().fetchShelfVideos(this.videoCode, (this.dramaList == null ? 1 : this.dramaList.size() + 1), 99);
        // The spinner stays on until onData or onError turns it off.
        setRefreshing(true);
    }

    public final void setMoreViewVisible(Boolean visible) {
        if (this.moreView != null) {
            this.moreView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public final void setRefreshing(Boolean refreshing) {
        if (this.swipeRefreshLayout != null) {
            // View.post queues the change on the UI thread's message queue, so it applies
            // whichever thread calls this method.
            this.swipeRefreshLayout.post(new RefreshingSetter(this, refreshing));
        }
    }

    @Override
    public void onClick(View view) {
        // The more link opens the full-description panel and the dismiss button hides it. Other
        // ids are ignored.
        int id = view.getId();
        if (id == R.id.event_detail_btn_dismiss_desp_detail_view) {
            setMoreViewVisible(false);
        } else if (id == R.id.event_detail_more) {
            setMoreViewVisible(true);
        }
    }

    @Override
    public void onDestroyView() {
        // Clearing the callback and refresh listener makes onCreateView create new ones if the
        // view is rebuilt.
        this.dataCallback = null;
        if (this.swipeRefreshLayout != null) {
            this.swipeRefreshLayout.setOnRefreshListener(null);
        }
        this.refreshListener = null;
        if (this.recyclerView != null) {
            // Detaching adapter and layout manager lets onData attach a new adapter and
            // GridLayoutManager to a recreated RecyclerView.
            this.recyclerView.setAdapter(null);
            this.recyclerView.setLayoutManager(null);
        }
        this.itemListener = null;
        if (this.adapter != null) {
            this.adapter.clear();
            this.adapter.release();
        }
        resetPaging();
        this.adapter = null;
        if (this.toast != null) {
            this.toast.cancel();
        }
        this.toast = null;
        this.loadMoreListener = null;
        // The superclass runs last, after this fragment's own view references are released.
        super.onDestroyView();
    }

    /**
     * Runnable posted by setRefreshing. It reads the fragment's layout field when it runs, not
     * when it is posted.
     */
    public static class RefreshingSetter implements Runnable {
        public final EventDetailFragment fragment;
        public final Boolean visible;

        public RefreshingSetter(EventDetailFragment eventDetailFragment, Boolean visible) {
            this.fragment = eventDetailFragment;
            this.visible = visible;
        }

        @Override
        public void run() {
            SwipeRefreshLayout swipeRefreshLayout;
            boolean refreshing;
            if (this.visible) {
                swipeRefreshLayout = this.fragment.swipeRefreshLayout;
                refreshing = true;
            } else {
                swipeRefreshLayout = this.fragment.swipeRefreshLayout;
                refreshing = false;
            }
            swipeRefreshLayout.setRefreshing(refreshing);
        }
    }

    /**
     * Handed to the adapter. Each load-more request becomes an append, which loadDramaPage ignores
     * once totalCount items are held. The position argument is not used.
     */
    public static class LoadMoreListener implements OnLoadMoreListener {
        public final EventDetailFragment fragment;

        public LoadMoreListener(EventDetailFragment eventDetailFragment) {
            this.fragment = eventDetailFragment;
        }

        @Override
        public void onLoadMore(int position) {
            EventDetailFragment.requestLoad(this.fragment, true);
        }
    }

    /**
     * A swipe reloads from index 1 and discards the current list.
     */
    public static class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        public final EventDetailFragment fragment;

        public RefreshListener(EventDetailFragment eventDetailFragment) {
            this.fragment = eventDetailFragment;
        }

        @Override
        public void onRefresh() {
            EventDetailFragment.requestLoad(this.fragment, false);
        }
    }

    /**
     * Receives the service results for this fragment and writes parsed items straight into its
     * fields.
     */
    public static class DataCallback extends AbstractResultListener {
        public final EventDetailFragment fragment;

        public DataCallback(EventDetailFragment eventDetailFragment) {
            super();
            this.fragment = eventDetailFragment;
        }

        @Override
        public void onError(int apiType, String result) {
            // A failed request always turns the spinner off. The loading dialog is dismissed only
            // while attached, since getActivity is needed for it.
            this.fragment.setRefreshing(false);
            if (this.fragment.isAdded()) {
                ((MainActivity) this.fragment.getActivity()).dismissLoadingDialog();
            }
        }

        @Override
        public void onMessage(int apiType, String result) {
            if (result != null) {
                // Only an apiType 1 message with a non-null result starts a fresh load. All other
                // messages are ignored.
                if (apiType == 1) {
                    EventDetailFragment.requestLoad(this.fragment, false);
                }
            }
        }

        @Override
        public void onData(int apiType, JSONObject resultObj) {
            if (resultObj != null) {
                // The list is created before parsing, so a failed or non-success response still
                // leaves it non-null and empty, which shows the no-video icon.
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
                        // Only code "00000" counts as success. A null code becomes an empty string
                        // and fails, and any failure adds no items and keeps the old totalCount.
                        if (code.equals("00000")) {
                            // A missing or null numfound becomes 0, and an append after that stops
                            // at once because 0 + 1 > 0.
                            this.fragment.totalCount = resultObj.isNull("numfound") ? 0 : resultObj.optInt("numfound");
                            // A missing results array throws JSONException here, after totalCount
                            // has been updated.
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
                                        // When several images have type "01", the last one wins.
                                        for (int j = 0; j < images.length(); j++) {
                                            JSONObject image = (JSONObject) images.get(j);
                                            if ((image.isNull("imagetype") ? "" : image.optString("imagetype")).equals("01")) {
                                                imageCode = image.isNull("imagecode") ? "" : image.optString("imagecode");
                                            }
                                        }
                                    }
                                    // A missing despList leaves the description empty.
                                    JSONArray despList = video.optJSONArray("despList");
                                    if (despList != null) {
                                        // Likewise, the last matching synopsis entry wins.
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
                                // Every entry, even a null one, adds an item. This keeps the list
                                // size in step with server positions, so the next start index
                                // stays aligned.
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
                    // The error is only printed. Items appended before the failing entry stay in
                    // the list.
                    e.printStackTrace();
                }
                // With no items, the no-video icon shows and the adapter is left untouched.
                if (this.fragment.dramaList == null || this.fragment.dramaList.size() <= 0) {
                    this.fragment.noVodIconView.setVisibility(View.VISIBLE);
                } else {
                    this.fragment.noVodIconView.setVisibility(View.GONE);
                    // The first non-empty response builds the adapter and grid, and so does the
                    // first response after onStop or onDestroyView nulled the adapter.
                    if (this.fragment.adapter == null) {
                        if (this.fragment.loadMoreListener == null) {
                            this.fragment.loadMoreListener = new LoadMoreListener(this.fragment);
                        }
                        // The adapter takes itemListener as it stands now, which onResume sets to
                        // this fragment so clicks reach onItemClick.
                        this.fragment.adapter = new ChannelAdapter(this.fragment.dramaList, this.fragment.itemListener, this.fragment.loadMoreListener);
                        this.fragment.recyclerView.setHasFixedSize(true);
                        // Three columns, matching the column count passed to setupGrid.
                        this.fragment.recyclerView.setLayoutManager(new GridLayoutManager(this.fragment.getContext(), 3));
                        ListUtils.setupGrid(3, 8, true, this.fragment.recyclerView);
                        this.fragment.recyclerView.setAdapter(this.fragment.adapter);
                    } else {
                        // Later responses pass the current list reference, which matters after a
                        // refresh replaced the list, then redraw every row.
                        this.fragment.adapter.items = this.fragment.dramaList;
                        this.fragment.adapter.notifyDataSetChanged();
                    }
                }
                // Any non-null response turns the spinner off, whether or not it succeeded.
                this.fragment.setRefreshing(false);
            } else if (this.fragment.isAdded()) {
                ((MainActivity) this.fragment.getActivity()).dismissLoadingDialog();
                // A null result while attached dismisses the dialog and shows a short toast naming the
                // apiType. It then leaves the screen through a back press.
                this.fragment.toast = Toast.makeText(this.fragment.getContext(), "EventDetailFragment, onDataReady: [" + apiType + "] exception.", Toast.LENGTH_SHORT);
                this.fragment.toast.show();
                this.fragment.getActivity().onBackPressed();
            }
        }
    }
}
