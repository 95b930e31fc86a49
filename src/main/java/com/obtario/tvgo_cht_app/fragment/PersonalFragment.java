/*
 * Shows the signed-in user's favorite videos or play history as a three-column grid, with
 * pull-to-refresh, paged loading, multi-select deletion and playback. onCreate picks the category
 * from the fragment arguments. onCreateView registers a result listener on the shared
 * ChannelService and requests an auth token, and the arrival of that token starts the first page
 * load. Each request goes out through a JsonRequestTask tagged with a numeric type, and the reply
 * comes back through the listener's onData, which builds ChannelItems and creates or refreshes the
 * adapter. In edit mode, checkbox clicks collect video codes, onEditClicked confirms and sends the
 * delete, and the delete's reply ends editing and reloads from the first page.
 */
package com.obtario.tvgo_cht_app.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import app.adapter.ChannelAdapter;
import app.callback.AbstractResultListener;
import app.callback.OnLoadMoreListener;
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
import org.json.JSONObject;

// [PersonalFragment] :
// 個人化
public class PersonalFragment  extends Fragment implements ChannelAdapter.ItemClickListener {

    /**
     * Views are looked up again in every onCreateView, so they belong to the current view and are
     * never reused across view recreation.
     */
    public RecyclerView recyclerView;
    public SwipeRefreshLayout swipeRefreshLayout;
    public ImageView noVodView;

    /**
     * The list being shown. It is null before the first reply and after clearItems; onData creates
     * it lazily and appends every video it parses.
     */
    public List<ChannelItem> items;
    public ChannelAdapter adapter;
    /**
     * The adapter takes this value when it is constructed, so the fragment sets it to itself in
     * onResume and clears it in onDestroyView.
     */
    public ChannelAdapter.ItemClickListener adapterListener;

    /**
     * Created lazily by getLoader. Its listener field is the only route by which request replies
     * reach this fragment.
     */
    public ChannelService loader;
    public AbstractResultListener dataCallback;

    /**
     * Argument key read in onCreate; its integer value decides whether this instance lists
     * favorites or play records.
     */
    public static String categoryKey = "categoryIndex";
    /**
     * Only "favorite" and "record" are assigned. Every branch that compares it treats anything
     * other than "record" as favorites.
     */
    public String category;

    /**
     * Codes ticked in edit mode. Null means nothing is selected; the field is reset to null after
     * a delete is confirmed or cancelled, and on refresh.
     */
    public ArrayList<String> selectedCodes;
    public String lastResponse;
    /**
     * Set from "numfound" in each list reply and compared with items.size() to decide whether
     * another page exists.
     */
    public int totalCount;

    public SwipeRefreshLayout.OnRefreshListener refreshListener;

    /**
     * Built once, just before the first adapter is created, and handed to it so that scrolling
     * near the end calls loadPage(true).
     */
    public OnLoadMoreListener loadMoreListener;
    public Toast toast;
    /**
     * Kept so onDestroyView can dismiss a delete confirmation that is still open when the view
     * goes away.
     */
    public AlertDialog dialog;


    /**
     * Every request path and the static getLoaderOf go through here, so they all share one service
     * instance and therefore one listener.
     */
    public final ChannelService getLoader() {
        if (loader == null) {
            loader = new ChannelService();
        }
        return loader;
    }

    /**
     * Resetting totalCount along with items means the next loadPage starts again from index 1.
     */
    public final void clearItems() {
        items = null;
        totalCount = 0;
    }

    /**
     * Posting the change puts it on the view's message queue, so it runs on the UI thread after
     * any pending layout. It can therefore be called from reply callbacks and from onCreateView
     * before the layout is measured.
     */
    public final void setRefreshing (Boolean refreshing) {
        if (swipeRefreshLayout != null) {
            // The check above applies only when this is called; the runnable reads the field again
            // when it runs.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(refreshing);
                }
            });
        }
    }

    /**
     * Sends one list request of up to 99 rows. Nothing is returned: the rows arrive later in
     * onData as type 15 for records or type 12 for favorites. A full reload (false) first clears
     * the list. A load-more (true) appends after the items already held.
     */
    public final void loadPage(Boolean loadMoreOnly) {

        int nextStart = 1;

        // For a load-more, stop once every known row is present. For example, with totalCount 120,
        // 99 items give 100 > 120, which is false, so the request continues; 120 items give 121 >
        // 120, so it returns.
        if (loadMoreOnly) {
            if (items != null && items.size() + 1 > this.totalCount) {
                // Already loaded complete.
                return;
            }
        } else {
            clearItems();
        }

        // The start index is 1-based. The first page starts at 1, and after 99 items the next
        // start is 100.
        if (items != null) {
            nextStart += items.size();
        }

        // Start index at 1
        int start = nextStart;
        int rows = 99;

        // Favorites and records call different endpoints with different request types. The
        // favorites request also sends the user type. Apart from that, both branches follow the
        // same token checks.
        if (category.equals("record")) {
            // [播放記錄]:
            ChannelService service = getLoader();
            String accessToken = ApiClient.getAccessToken(service.getContext());
            String authToken = ApiClient.getAuthToken(service.getContext());
            String deviceCode = service.getDeviceType();
            // A request is sent only when both tokens exist. Otherwise the missing token is logged
            // and requested again, and no list reply follows until a later token message triggers
            // another load.
            if (accessToken != null && authToken != null) {
                ApiResponseHandler handler = new ApiResponseHandler(service);
                // The type key is sent with an empty value. Start and rows set the paging window
                // worked out above.
                String params = "access_token=" + accessToken + "&auth_token=" + authToken + "&type="
                        + "&devicecode=" + deviceCode + "&start=" + start + "&rows=" + rows;
                new JsonRequestTask(15, handler).execute("https://api.video.example/user/listPlayRecord", params, null);
            } else if (accessToken == null) {
                service.logMissingAccessToken("getUserPlayRecord");
                service.requestAccessToken();
            } else {
                service.logMissingAuthToken("getUserPlayRecord");
                service.requestAuthToken();
            }
        }
        else {
            // [收藏視頻]:
            ChannelService service = getLoader();
            String accessToken = ApiClient.getAccessToken(service.getContext());
            String authToken = ApiClient.getAuthToken(service.getContext());
            String userType = ApiClient.getUserType(service.getContext());
            String deviceCode = service.getDeviceType();
            if (accessToken != null && authToken != null) {
                ApiResponseHandler handler = new ApiResponseHandler(service);
                String params = "access_token=" + accessToken + "&auth_token=" + authToken + "&type="
                        + "&usertype=" + userType + "&devicecode=" + deviceCode
                        + "&start=" + String.valueOf(start) + "&rows=" + String.valueOf(rows);
                // Type 12 is the value onData checks to route this reply into the favorites and
                // records parser.
                new JsonRequestTask(12, handler).execute("https://api.video.example/user/listFavoriteVideo", params, null);
            } else if (accessToken == null) {
                service.logMissingAccessToken("getUserFavoriteVideos");
                service.requestAccessToken();
            } else {
                service.logMissingAuthToken("getUserFavoriteVideos");
                service.requestAuthToken();
            }
        }

        // The spinner is turned on even when no request went out because a token was missing. In
        // that case only a later reply or onError turns it off.
        setRefreshing(true);
    }

    /**
     * Does nothing until the list has been attached at least once. Otherwise it flips the
     * adapter's editing flag and redraws every row so the checkboxes appear or disappear.
     */
    public final void setEditing(Boolean willEdit) {
        if (recyclerView != null && adapter != null) {
            adapter.editing = willEdit;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Called with true to enter edit mode and false to leave it. Leaving with a selection does not
     * end editing here; it opens a confirmation instead, and the delete reply (type 14 or 17) ends
     * editing in onData.
     */
    public void onEditClicked(Boolean willEdit) {
        if (!willEdit) {
            if (selectedCodes != null && selectedCodes.size() > 0) {
                // 確定刪除影片?
                if (isAdded() && !getActivity().isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    String deleteMessage = getResources().getString(R.string.dialog_del_vod);
                    builder.setMessage(deleteMessage);
                    // The confirm button shows the loading dialog, sends a delete for the selected
                    // codes to the endpoint matching the category, clears the selection, and
                    // returns the device to normal mode.
                    builder.setPositiveButton(getResources().getString(R.string.dialog_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (isAdded()) {
                                ((MainActivity) getActivity()).showLoadingDialog();
                            }
                            if (category.equals("record")) {
                                // [刪除播放記錄]:
                                ChannelService service = getLoader();
                                // The task receives the list object itself. Setting selectedCodes
                                // to null further down only drops the fragment's reference, not
                                // the list the task holds.
                                ArrayList<String> codes = selectedCodes;
                                String accessToken = ApiClient.getAccessToken(service.getContext());
                                String authToken = ApiClient.getAuthToken(service.getContext());
                                if (accessToken != null && authToken != null) {
                                    ApiResponseHandler handler = new ApiResponseHandler(service);
                                    // The params string ends with an empty videocode key, and the
                                    // codes travel to the task separately as its third argument.
                                    String params = "access_token=" + accessToken + "&auth_token=" + authToken + "&videocode=";
                                    new JsonRequestTask(17, handler).execute("https://api.video.example/user/delPlayRecordList", params, codes);
                                } else if (accessToken == null) {
                                    service.logMissingAccessToken("delUserPlayRecords");
                                    service.requestAccessToken();
                                } else {
                                    service.logMissingAuthToken("delUserPlayRecords");
                                    service.requestAuthToken();
                                }
                            } else {
                                // [刪除收藏影片]:
                                ChannelService service = getLoader();
                                ArrayList<String> codes = selectedCodes;
                                String accessToken = ApiClient.getAccessToken(service.getContext());
                                String authToken = ApiClient.getAuthToken(service.getContext());
                                if (accessToken != null && authToken != null) {
                                    ApiResponseHandler handler = new ApiResponseHandler(service);
                                    String params = "access_token=" + accessToken + "&auth_token=" + authToken + "&videocode=";
                                    new JsonRequestTask(14, handler).execute("https://api.video.example/user/delFavoriteVideoList", params, codes);
                                } else if (accessToken == null) {
                                    service.logMissingAccessToken("delUserFavoriteVideos");
                                    service.requestAccessToken();
                                } else {
                                    service.logMissingAuthToken("delUserFavoriteVideos");
                                    service.requestAuthToken();
                                }
                            }
                            selectedCodes = null;
                            if (isAdded()) {
                                DeviceUtils.setNormalMode(getActivity());
                            }
                            // Here dialog is the callback's DialogInterface parameter, which
                            // shadows the field of the same name.
                            dialog.dismiss();
                        }
                    });
                    // Cancelling clears the selection and then calls onEditClicked(false) again.
                    // With no selection, that second call hides the edit buttons and turns editing
                    // off.
                    builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            selectedCodes = null;
                            onEditClicked(false);
                            if (isAdded()) {
                                DeviceUtils.setNormalMode(getActivity());
                            }
                            dialog.dismiss();
                        }
                    });
                    dialog = builder.create();
                    dialog.show();
                }
                // Returning here leaves the adapter in edit mode while the confirmation is open or
                // the delete is pending.
                return;
            } else if (isAdded()) {
                // If there's no current selection, then close it.
                ((MainActivity) getActivity()).setEditButtonsVisible(false);
            }
        } else if (isAdded()) {
            // Let the selector show.
            ((MainActivity) getActivity()).setEditButtonsVisible(true);
        }
        // Reached when entering edit mode or leaving it with nothing selected, after the toolbar
        // edit buttons have been shown or hidden to match.
        setEditing(willEdit);
    }

    //-- STATIC ---------------------------------------------------------------

    public static ChannelService getLoaderOf(PersonalFragment fragment) {
        // Static forwarders, used from anonymous callbacks, that call the instance methods on the
        // given fragment.
        return fragment.getLoader();
    }

    public static void loadPageFor(PersonalFragment fragment, Boolean loadMoreOnly) {
        fragment.loadPage(loadMoreOnly);
    }

    public static void setEditingFor(PersonalFragment fragment, Boolean willEdit) {
        fragment.setEditing(willEdit);
    }

    //=======================================
    // App Life Cycle
    //---------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Index 29 selects favorites and 28 selects records. Any other value, or missing
        // arguments, leaves category unset.
        Bundle args = getArguments();
        if (args != null) {
            int index = args.getInt(categoryKey);
            switch (index) {
                case 29:
                    category = "favorite";
                    break;
                case 28:
                    category = "record";
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Setting this in onResume puts it in place before the first list reply, since replies
        // only arrive after the view has been created.
        adapterListener = this;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The list loads when the auth token asked in onCreateView arrives (onMessage 2); a load
        // here as well listed every video twice on returning from the player.
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Runs the same setup on every view creation, including on return from the player. The
        // loading dialog shown here is dismissed when list data, an error, or a failed login check
        // arrives.
        View view = inflater.inflate(R.layout.fragment_personal,container,false);

        if (isAdded()) {
            DeviceUtils.setNormalMode(getActivity());

            ((MainActivity) getActivity()).updateToolbar(true, false, null, 1);

            ((MainActivity) getActivity()).setCircularIcon(R.drawable.icon_personalized);

            ((MainActivity) getActivity()).showLoadingDialog();
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.personal_recyclerView);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.personal_swipeRefreshLayout);
        noVodView = (ImageView) view.findViewById(R.id.text_no_vod);

        // The refresh listener is created only once per view because onDestroyView nulls it. A
        // pull clears the selection, leaves edit mode and reloads from the first page.
        if (refreshListener == null) {
            refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    selectedCodes = null;
                    onEditClicked(false);
                    loadPage(false);
                }
            };
        }
        swipeRefreshLayout.setOnRefreshListener(refreshListener);
        swipeRefreshLayout.setColorSchemeResources(R.color.Swipe1, R.color.Swipe2, R.color.Swipe3);

        // Only a logged-in user gets a listener and a token request. Otherwise the loading dialog
        // is removed and an error dialog is shown, and nothing loads.
        if (getLoader().isLoggedIn()) {
            if (dataCallback == null) {
                // Handles every reply for this service. Messages drive the token steps, onData
                // handles list and delete results, and onError only resets the busy indicators.
                dataCallback = new AbstractResultListener() {
                    @Override
                    public void onMessage(int apiType, String msgContent) {
                        if (msgContent != null) {
                            // A type 2 message means the auth token has arrived. It is the only
                            // trigger for the first page load, and each time it comes it reloads
                            // from the start.
                            if (apiType == 2) {
                                // auth_token received
                                lastResponse = msgContent;
                                loadPage(false);
                            } else if (apiType == 1) {
                                // A type 1 message is answered with another auth token request,
                                // which leads to a type 2 message and then a load.
                                getLoaderOf(PersonalFragment.this).requestAuthToken();
                            }
                        }
                    }
                    @Override
                    public void onData(int apiType, JSONObject resultObj) {
                        // A null result object is treated as a failure and goes to the else branch
                        // below.
                        if (resultObj != null) {
                            // [收藏視頻] (12) / [播放記錄] (15)
                            if (apiType == 12 ||
                                    apiType == 15) {
                                // For a full reload the list was cleared by loadPage, so a new one
                                // is made. For a load-more, the new rows are appended to the
                                // existing list.
                                if (items == null) {
                                    items = new ArrayList<>();
                                }
                                try {
                                    // Each entry in results contributes the videos found under
                                    // other.videos. An entry without either one adds nothing, and
                                    // any missing string becomes "".
                                    JSONArray results = resultObj.isNull("results") ? null : resultObj.optJSONArray("results");
                                    if (results != null) {
                                        // totalCount counts the entries in results as reported by
                                        // the server, while items grows by one for each video
                                        // inside those entries.
                                        totalCount = resultObj.isNull("numfound") ? 0 : resultObj.optInt("numfound");
                                        for (int i = 0; i < results.length(); i++) {
                                            JSONObject entry = (JSONObject) results.get(i);
                                            // [other - videos]
                                            JSONObject other = entry.optJSONObject("other");
                                            if (other != null) {
                                                JSONArray videos = other.isNull("videos") ? null : other.optJSONArray("videos");
                                                if (videos != null) {
                                                    for (int j = 0; j < videos.length(); j++) {
                                                        JSONObject video = (JSONObject) videos.get(j);
                                                        // videoname, videocode
                                                        String title = video.isNull("videoname") ? "" : video.optString("videoname");
                                                        String code = video.isNull("videocode") ? "" : video.optString("videocode");
                                                        String playRecord = video.isNull("playrecord") ? "" : video.optString("playrecord");

                                                        // images - (01:imagecode), the last match is used
                                                        JSONArray images = video.isNull("images") ? null : video.optJSONArray("images");
                                                        // When several images have type "01", the loop keeps
                                                        // overwriting, so the last one wins. With no match
                                                        // the code stays "".
                                                        String imageCode = "";
                                                        if (images != null) {
                                                            for (int k = 0; k < images.length(); k++) {
                                                                JSONObject image = (JSONObject) images.get(k);
                                                                String imageType = image.isNull("imagetype") ? "" : image.optString("imagetype");
                                                                if (imageType.equals("01")) {
                                                                    imageCode = image.isNull("imagecode") ? "" : image.optString("imagecode");
                                                                }
                                                            }
                                                        }
                                                        // Each video becomes a type 2 item that carries the
                                                        // entry's whole videos array along with its own
                                                        // name, code, image and play record.
                                                        ChannelItem item = new ChannelItem();
                                                        item.type = 2;
                                                        item.name = title;
                                                        item.subName = null;
                                                        item.imageCode = imageCode;
                                                        item.code = code;
                                                        item.results = videos;
                                                        item.description = null;
                                                        item.playRecord = playRecord;
                                                        items.add(item);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // A failed cast or element read stops parsing at that point.
                                    // Items already added stay in the list and are still shown
                                    // below.
                                    e.printStackTrace();
                                }
                                // A list that is null or empty shows the no-video image and leaves
                                // any existing adapter as it is.
                                if (items != null && items.size() > 0) {
                                    noVodView.setVisibility(View.GONE);
                                    // The first reply after the adapter is reset creates it and
                                    // configures the grid (three columns, spacing set up by
                                    // ListUtils). Later replies reuse it.
                                    if (adapter == null) {
                                        if (loadMoreListener == null) {
                                            loadMoreListener = new OnLoadMoreListener() {
                                                @Override
                                                public void onLoadMore(int position) {
                                                    loadPageFor(PersonalFragment.this, true);
                                                }
                                            };
                                        }
                                        adapter = new ChannelAdapter(items, adapterListener, loadMoreListener);
                                        recyclerView.setHasFixedSize(true);
                                        recyclerView.setLayoutManager(new GridLayoutManager(PersonalFragment.this.getContext(), 3));
                                        ListUtils.setupGrid(3, 8, true, recyclerView);
                                        recyclerView.setAdapter(adapter);
                                    }
                                    else {
                                        // The adapter is given the current list object, because a
                                        // full reload replaced items with a new list.
                                        adapter.items = items;
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                                else {
                                    noVodView.setVisibility(View.VISIBLE);
                                }
                                if (PersonalFragment.this.isAdded()) {
                                    ((MainActivity) PersonalFragment.this.getActivity()).dismissLoadingDialog();
                                }
                                setRefreshing(false);
                            }
                            // [刪除收藏影片] (14) / [刪除播放記錄] (17)
                            else if (apiType == 14 ||
                                    apiType == 17) {
                                // After a successful delete, the fragment leaves edit mode, hides
                                // the edit buttons and reloads from index 1, so the deleted rows
                                // disappear.
                                setEditingFor(PersonalFragment.this, false);
                                if (PersonalFragment.this.isAdded()) {
                                    ((MainActivity) PersonalFragment.this.getActivity()).setEditButtonsVisible(false);
                                }
                                loadPage(false);
                            }
                        }
                        else {
                            // A null result shows a toast naming the request type and then
                            // navigates back with onBackPressed.
                            if (PersonalFragment.this.isAdded()) {
                                ((MainActivity) PersonalFragment.this.getActivity()).dismissLoadingDialog();
                                String message = "PersonalFragment, onDataReady: [" + apiType + "] exception.";
                                toast = Toast.makeText(PersonalFragment.this.getContext(), message, Toast.LENGTH_SHORT);
                                toast.show();
                                PersonalFragment.this.getActivity().onBackPressed();
                            }
                        }
                    }
                    @Override
                    public void onError(int apiType, String errMessage) {
                        // Only the busy indicators are reset. The list and the edit state are left
                        // as they were.
                        setRefreshing(false);
                        if (PersonalFragment.this.isAdded()) {
                            ((MainActivity) PersonalFragment.this.getActivity()).dismissLoadingDialog();
                        }
                    }
                };
            }
            // This replaces any listener another screen had set on the shared service, so from
            // here on the replies come to this fragment.
            getLoader().listener = dataCallback;
            // Request auth_token if logged in.
            getLoader().requestAuthToken();
        }
        else {
            if (isAdded()) {
                ((MainActivity) getActivity()).dismissLoadingDialog();
            }
            setRefreshing(false);
            if (isAdded()) {
                ((MainActivity) getActivity()).showErrorDialog(true, 38);
            }
        }

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();

        if (adapter != null) {
            adapter.release();
        }
        // Dropping the list and the adapter means the next reply after a restart rebuilds both
        // from scratch.
        clearItems();
        adapter = null;
    }

    @Override
    public void onDestroyView() {

        // Detaching from the loader keeps replies that arrive after the view is gone from touching
        // views that no longer exist.
        dataCallback = null;
        if (loader != null) {
            loader.listener = null;
        }
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(null);
        }
        refreshListener = null;

        // The RecyclerView is detached from its adapter and layout manager before the adapter is
        // cleared and released.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView.setLayoutManager(null);
        }

        adapterListener = null;
        if (adapter != null) {
            adapter.clear();
            adapter.release();
        }
        clearItems();
        adapter = null;

        // Closes a delete confirmation that was left open so it does not outlive the view.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        if (toast != null) {
            toast.cancel();
        }
        toast = null;

        loadMoreListener = null;

        // The base call runs last, after every listener and view reference has been cleared.
        super.onDestroyView();
    }

    //=======================================
    // ChannelAdapter.ItemClickListener
    //---------------------------------------

    @Override
    public void onItemClick(int action, int position, ChannelItem item, Object view) {
        // The adapter reports the action code: 5 opens the player for the item and 6 toggles it in
        // the delete selection.
        switch (action) {
            case 5: {
                // Launch PlayerFragment
                if (isAdded()) {
                    // The player receives the item's name, code, play record and image, together
                    // with the user code and service id from the loader.
                    PlayerFragment playerFragment = PlayerFragment.newInstance(10, 11, PersonalFragment.class.getSimpleName());
                    PlayParams params = new PlayParams();
                    params.title = params.videoName = item.name;
                    params.videoCode = item.code;
                    params.playRecord = item.playRecord;
                    params.imageCode = item.imageCode;
                    params.contentType = "vod";
                    // This reads the loader field directly rather than going through getLoader.
                    params.cuid = loader.getUserCode();
                    params.playProfile = loader.getChannelServiceId();
                    playerFragment.playerInfo = params;
                    ((MainActivity) getActivity()).showFragment(requireFragmentManager(), playerFragment, true, false, true, false, true);
                }
            } break;
            // Both the view and the item must be non-null. The view is treated as the row's
            // checkbox, and its checked state after the click decides whether the code is added or
            // removed.
            case 6: {
                if (view != null && item != null) {
                    if (selectedCodes == null) {
                        selectedCodes = new ArrayList<>();
                    }
                    // Add or remove selections
                    String code = item.code != null ? item.code : "";
                    // A missing item code is stored as "". A code can be added more than once, and
                    // remove takes out only its first occurrence.
                    CheckBox checkBox = (CheckBox) view;
                    if (checkBox.isChecked()) {
                        selectedCodes.add(code);
                    } else {
                        selectedCodes.remove(code);
                    }
                }
            } break;
        }
    }
}
