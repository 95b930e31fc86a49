/*
 * Runs the video player screen: it configures its layout from caller arguments and drives a
 * request chain through a ChannelService whose results return via PlayerDataCallback. The caller
 * name, operatingType and playerEpisodesType choose the orientation mode, the visible buttons and
 * tabs, and the grid spans. refreshPanels is the central entry point: depending on
 * isFromEpisodeList, channelCode, operatingType and playRecord, it fetches episodes, the EPG, the
 * stream URL or the saved resume point. It does nothing until playerInfo is set. loadVideo
 * attaches MediaPlayer listeners that start playback, seek to the resume point, start several
 * periodic Handler tasks and react to errors. onDestroyView removes all of these again.
 */
package com.obtario.tvgo_cht_app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import app.adapter.EpisodeAdapter;
import app.adapter.ProgramAdapter;
import app.callback.AbstractResultListener;
import app.config.FeatureFlags;
import app.data.ApiResponseHandler;
import app.data.ChannelService;
import app.data.OrientationLock;
import app.decoration.GridSpacingItemDecoration;
import app.helper.ApiClient;
import app.model.ChannelEntry;
import app.model.ChannelItem;
import app.model.PlayParams;
import app.network.JsonRequestTask;
import app.network.StringRequestTask;
import app.util.DeviceUtils;

import com.orhanobut.logger.Logger;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.obtario.tvgo_cht_app.R;
import com.obtario.tvgo_cht_app.activity.MainActivity;
import com.obtario.tvgo_cht_app.core.TvGoApp;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as its own listener for both adapters, the seek bar, the tab group, button
 * clicks and seek bar touches.
 */
public class PlayerFragment extends Fragment implements EpisodeAdapter.ItemListener,
                                                 ProgramAdapter.ItemListener,
                                                 SeekBar.OnSeekBarChangeListener,
                                                 RadioGroup.OnCheckedChangeListener,
                                                 View.OnClickListener,
                                                 View.OnTouchListener {
    /**
     * Seek logging in loadVideo runs only when both this flag and FeatureFlags.DEBUG are true.
     */
    public static final Boolean DEBUG = false;
    /**
     * Installed as the service listener in onCreateView and nulled in onStop and onDestroyView.
     * The rejection check in the error listener sends nothing while it is null.
     */
    public AbstractResultListener dataCallback;
    public ProgressBar loadingBar;
    public VideoView videoView;
    public ProgramAdapter.ItemListener programListener;
    public EpisodeAdapter.ItemListener episodeListener;
    public RecyclerView programRecyclerView;
    public RecyclerView episodeRecyclerView;
    public SwipeRefreshLayout refreshLayout;
    /**
     * Column count of the program grid; operatingType 8 changes it to 1 before the grid is built.
     */
    public int gridSpan = 6;
    public int episodeSpan = 1;
    /**
     * Id of the list button pressed last, so toggleEpisodeList hides the list only on a second
     * press of the same button.
     */
    public int lastControlId;
    /**
     * State shared with PlayerDataCallback: what to play, the resume point, and the episodes, EPG
     * and channel arrays.
     */
    public PlayParams playerInfo;
    public ProgramAdapter programAdapter;
    public EpisodeAdapter episodeAdapter;
    /**
     * Caller name read from arguments. It must be non-null, because the String switches in
     * onActivityCreated and refreshPanels throw on null.
     */
    public String parentFragment;
    /**
     * Resume offset set by loadVideo. It is applied once the video size is known and reset to 0
     * when that seek completes.
     */
    public int seekToMillis = 0;
    /**
     * The defaults here are overwritten in onCreate whenever arguments exist; a missing key then
     * yields 0 from getInt, not these values.
     */
    public int operatingType = 7;
    public int playerEpisodesType = 11;
    /**
     * Position taken at the previous stall check; 0 means no sample has been taken yet.
     */
    public long lastPosition = 0;
    public Handler controlHandler;
    public Handler playRecordHandler = new Handler();
    public Handler orientationHandler = new Handler();
    public Handler progressHandler;
    /**
     * Selects the episode-fetch branch of refreshPanels.
     */
    public Boolean isFromEpisodeList = false;
    /**
     * Controls whether refreshPanels shows the loading dialog and whether an episode-detail result
     * calls refreshPanels again.
     */
    public Boolean needRefresh = true;
    public Boolean fullScreenPanelShown = false;
    public Boolean isNormalScreen = true;
    /**
     * Allows one rejection check per prepared stream: the error path clears it when the check
     * runs, and onPrepared sets it again.
     */
    public Boolean isPlayingFlag = true;
    /**
     * Set in onPause. The next play request then reloads through refreshPanels instead of calling
     * start() on a stopped VideoView.
     */
    public Boolean isPausedByUser = false;
    /**
     * Set when the user pauses with a play button; while it is set, setPlaying(true) does nothing.
     */
    public Boolean isPauseRequested = false;
    /**
     * True from onPrepared until the first error. Only that first error runs the network and
     * rejection check.
     */
    public Boolean canSeek = true;
    /**
     * Gates applying seekToMillis; cleared on error and on completion.
     */
    public Boolean canPlayVideo = false;
    public Runnable hideControlsTask, playRecordTask, orientationTask;
    public ChannelService playbackController;
    /**
     * Text following "play_token=" in the decoded stream URL, sent along with the rejection check.
     */
    public String playToken = "";
    /**
     * Text of the last toast shown by the error paths, used to suppress repeats; starting at ""
     * lets the first message through.
     */
    public String lastErrorMessage = "";

    public RelativeLayout videoPanel;
    public RelativeLayout operatingPanel;
    public RelativeLayout toolBarPanel;
    public RelativeLayout fullScreenPanel;
    public RelativeLayout backgroundPanel;
    public RelativeLayout controlWindow;
    public SeekBar seekBar;
    public TextView
            durationText,
            currentTimeText;
    public ScrollView despScrollView;
    public TextView titleText,
            despText;
    public ImageView noVodText;
    public RadioGroup tabGroup;
    public RadioButton
            episodesTab,
            despTab;
    public ImageButton
            playButton,
            miniPlayButton,
            fullScreenButton,
            backButton,
            programListButton,
            channelListButton,
            episodesListButton,
            thumbsButton,
            favoriteButton;
    public Toast toast;
    public AlertDialog.Builder dialogBuilder;
    public SwipeRefreshLayout.OnRefreshListener refreshListener;
    public View.OnSystemUiVisibilityChangeListener systemUiListener;

    /**
     * These arguments are read back in onCreate and drive the layout and request choices.
     */
    public static PlayerFragment newInstance(int operatingType, int playerEpisodesType, String caller) {
        PlayerFragment fragment = new PlayerFragment();
        Bundle args = new Bundle();
        args.putString("parentFragment", caller);
        args.putInt("operatingType", operatingType);
        args.putInt("playerEpisodesType", playerEpisodesType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            parentFragment = getArguments().getString("parentFragment");
            operatingType = getArguments().getInt("operatingType");
            playerEpisodesType = getArguments().getInt("playerEpisodesType");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Channel-type callers get the mini player without the full-screen panel. Every other
        // caller starts with the full-screen panel and no mini play button. The views used here
        // were bound in onCreateView, which runs before this method.
        switch (parentFragment) {
            case "ChannelFragment":
            case "FreeFragment":
            case "ChannelDetailFragment":
                OrientationLock.getInstance().applyOrientation(32, getActivity());
                if(isAdded())
                    OrientationLock.getInstance().updateListener(true, false, getActivity());
                fullScreenPanel.setVisibility(View.GONE);
                break;
            default:
                OrientationLock.getInstance().applyOrientation(33, getActivity());
                if(isAdded())
                    OrientationLock.getInstance().updateListener(true, true, getActivity());
                miniPlayButton.setVisibility(View.GONE);
                fullScreenPanel.setVisibility(View.VISIBLE);
        }

        setToolBarVisible(false);
        updateTabs();

        // A swipe sets isFromEpisodeList so refreshPanels refetches episodes, and clears
        // needRefresh so no loading dialog appears and no playback chain restarts.
        if (refreshListener == null)
            refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    isFromEpisodeList = true;
                    needRefresh = false;
                    refreshPanels();
                }
            };
        refreshLayout.setOnRefreshListener(refreshListener);

        // Color shown during swipe-to-refresh
        refreshLayout.setColorSchemeResources(R.color.Swipe1, R.color.Swipe2, R.color.Swipe3);

        // The episodes tab is hidden for types 9 and 3 and the operating panel for type 10; types
        // 7 and 8 start in episode-list mode with 6 or 1 grid columns.
        switch (operatingType) {
            case 7:
                isFromEpisodeList = true;
                gridSpan = 6;
                break;
            case 8:
                isFromEpisodeList = true;
                gridSpan = 1;
                break;
            case 9:
                episodesTab.setVisibility(View.GONE);
                break;
            case 3:
                episodesTab.setVisibility(View.GONE);
                break;
            case 10:
                operatingPanel.setVisibility(View.GONE);
                break;
        }
        // Type 12 uses three episode columns. Type 13 uses one column, hides the seek bar and
        // shows the loading dialog until data arrives.
        switch (playerEpisodesType) {
            case 12:
                episodeSpan = 3;
                break;
            case 13:
                episodeSpan = 1;
                seekBar.setVisibility(View.GONE);
                if(isAdded())
                    ((MainActivity) getActivity()).showLoadingDialog();
                break;
        }

        // Starts the first request chain; this does nothing unless the caller already set
        // playerInfo.
        refreshPanels();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Every listener registered below is removed one by one in onDestroyView.
        View view = inflater.inflate(R.layout.fragment_player, container, false);
        videoPanel = (RelativeLayout) view.findViewById(R.id.player_videoView_panel);
        operatingPanel = (RelativeLayout) view.findViewById(R.id.player_operating_panel);
        toolBarPanel = (RelativeLayout) view.findViewById(R.id.player_toolBar_panel);
        fullScreenPanel = (RelativeLayout) view.findViewById(R.id.player_full_screen_panel);
        controlWindow = (RelativeLayout) view.findViewById(R.id.player_control_window);
        backgroundPanel = (RelativeLayout) view.findViewById(R.id.player_bg);
        seekBar = (SeekBar) view.findViewById(R.id.player_seek_bar);
        durationText = (TextView) view.findViewById(R.id.player_duration_time_pro);
        currentTimeText = (TextView) view.findViewById(R.id.player_current_time_pro);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.player_swipeRefreshLayout);
        programRecyclerView = (RecyclerView) view.findViewById(R.id.player_recyclerView);
        episodeRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView_player_episodes);
        despText = (TextView) view.findViewById(R.id.player_desp_content);
        titleText = (TextView) view.findViewById(R.id.player_title);
        despScrollView = (ScrollView) view.findViewById(R.id.player_desp_scrollView);
        videoView = (VideoView) view.findViewById(R.id.player_videoView);
        loadingBar = (ProgressBar) view.findViewById(R.id.player_loading);
        tabGroup = (RadioGroup) view.findViewById(R.id.player_radioGroup);
        episodesTab = (RadioButton) view.findViewById(R.id.player_episodes);
        despTab = (RadioButton) view.findViewById(R.id.player_desp);
        playButton = (ImageButton) view.findViewById(R.id.player_btn_play);
        miniPlayButton = (ImageButton) view.findViewById(R.id.player_btn_mini_play);
        fullScreenButton = (ImageButton) view.findViewById(R.id.player_btn_fullScreen);
        backButton = (ImageButton) view.findViewById(R.id.player_btn_back);
        programListButton = (ImageButton) view.findViewById(R.id.player_btn_program_list);
        channelListButton = (ImageButton) view.findViewById(R.id.player_btn_channel_list);
        episodesListButton = (ImageButton) view.findViewById(R.id.player_btn_episodes_list);
        thumbsButton = (ImageButton) view.findViewById(R.id.player_btn_thumbs);
        favoriteButton = (ImageButton) view.findViewById(R.id.player_btn_favorite);
        noVodText = (ImageView) view.findViewById(R.id.text_no_vod);

        tabGroup.setOnCheckedChangeListener(this);
        playButton.setOnClickListener(this);
        fullScreenButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        programListButton.setOnClickListener(this);
        channelListButton.setOnClickListener(this);
        episodesListButton.setOnClickListener(this);
        thumbsButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);
        backgroundPanel.setOnClickListener(this);
        controlWindow.setOnClickListener(this);
        miniPlayButton.setOnClickListener(this);
        seekBar.setOnTouchListener(this);
        seekBar.setOnSeekBarChangeListener(this);

        // The service is created once per fragment instance and survives view recreation. Its
        // listener routes results to PlayerDataCallback and so back into this fragment.
        if (playbackController == null) {
            playbackController = new ChannelService();
            if (dataCallback == null)
                dataCallback = new PlayerDataCallback(this);
            playbackController.listener = dataCallback;
        }
        // Registers the decor-view listener that reapplies fullscreen or normal mode after the
        // system bars reappear.
        setSystemUiListener(true);
        return view;
    }

    /**
     * Needs both the service and playerInfo, and returns silently without them.
     */
    public final void refreshPanels() {
        if (playbackController == null || playerInfo == null)
            return;

        String description = playerInfo.description;
        if (description == null)
            description = "";
        despText.setText(description);
        Boolean buttonsFound = backButton != null && programListButton != null &&
                channelListButton != null && episodesListButton != null && thumbsButton != null && favoriteButton != null;
        // All optional buttons are hidden and then shown per caller. LiveFragment gets back,
        // program list and channel list. ChannelFragment gets back, share and favorite, plus the
        // episode-list button only for drama or anime. EventDetailFragment gets back, share and
        // favorite, and other callers get share and favorite. backButton is never hidden here.
        if (buttonsFound) {
            programListButton.setVisibility(View.GONE);
            channelListButton.setVisibility(View.GONE);
            episodesListButton.setVisibility(View.GONE);
            thumbsButton.setVisibility(View.GONE);
            favoriteButton.setVisibility(View.GONE);

            switch (parentFragment) {
                case "LiveFragment":
                    backButton.setVisibility(View.VISIBLE);
                    programListButton.setVisibility(View.VISIBLE);
                    channelListButton.setVisibility(View.VISIBLE);
                    break;
                case "ChannelFragment":
                    String category = playerInfo.category;
                    if(category != null && ("drama".equals(category) || "anime".equals(category)))
                        episodesListButton.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.VISIBLE);
                    thumbsButton.setVisibility(View.VISIBLE);
                    favoriteButton.setVisibility(View.VISIBLE);
                    break;
                case "EventDetailFragment":
                    backButton.setVisibility(View.VISIBLE);
                    thumbsButton.setVisibility(View.VISIBLE);
                    favoriteButton.setVisibility(View.VISIBLE);
                    break;
                default:
                    thumbsButton.setVisibility(View.VISIBLE);
                    favoriteButton.setVisibility(View.VISIBLE);
            }
        }

        // Branches are tried in order. For example, with isFromEpisodeList false, channelCode
        // null, operatingType 7 and playRecord null, it sends the play-record query;
        // PlayerDataCallback then stores the resume point and requests the stream URL.
        if (isFromEpisodeList) {
            if(playerInfo.contentCode != null) {
                if(needRefresh && isAdded())
                    ((MainActivity) getActivity()).showLoadingDialog();
                String category = playerInfo.category;
                // Categories "entertainment" and "life" fetch with 1; every other category,
                // including null, fetches with 0.
                if(!"entertainment".equals(category) && !"life".equals(category))
                    playbackController.fetchEpisodeVideos(playerInfo.contentCode, 0);
                else
                    playbackController.fetchEpisodeVideos(playerInfo.contentCode, 1);
            }
        } else if (playerInfo.channelCode != null) {
            playbackController.fetchEpg(playerInfo.channelCode, null);
        } else if (operatingType == 9) {
            PlayParams info = playerInfo;
            playbackController.requestStreamUrl(info.videoCode, "", info.contentType, info.cuid, info.playProfile);
        } else {
            String playRecord = playerInfo.playRecord;
            // A known resume point skips the server query and goes straight to the stream URL
            // request.
            if (playRecord != null && !playRecord.isEmpty()) {
                PlayParams info = playerInfo;
                playbackController.requestStreamUrl(info.videoCode, "", info.contentType, info.cuid, info.playProfile);
            } else {
                // Ask the server where the user stopped watching this video
                ChannelService service = playbackController;
                String videoCode = playerInfo.videoCode;
                String accessToken = ApiClient.getAccessToken(service.getContext());
                String authToken = ApiClient.getAuthToken(service.getContext());
                String deviceCode = service.getDeviceType();
                // Both tokens are needed. If the access token is missing, only it is requested;
                // otherwise the auth token is requested. Nothing is sent in either of those cases.
                if (accessToken != null && authToken != null) {
                    ApiResponseHandler handler = new ApiResponseHandler(service);
                    String params = "access_token=" + accessToken + "&auth_token=" + authToken
                            + "&videocode=" + videoCode + "&devicecode=" + deviceCode;
                    // Tag 27 is the same tag PlayerDataCallback.onData handles by storing
                    // playRecord and requesting the stream URL.
                    new JsonRequestTask(27, handler)
                            .execute("https://api.videohost.example/user/queryPlayRecord", params, null);
                } else if (accessToken == null) {
                    service.logMissingAccessToken("getVideoPlayRecord");
                    service.requestAccessToken();
                } else {
                    service.logMissingAuthToken("getVideoPlayRecord");
                    service.requestAuthToken();
                }
            }
        }
    }

    /**
     * Types 9 and 3 force the episodes tab off, so the description is always shown for them. The
     * checked tab decides which of the list and the description is visible and gets the highlight
     * colours.
     */
    public final void updateTabs() {
        if (operatingType == 9 || operatingType == 3)
            episodesTab.setChecked(false);
        Boolean viewsFound = refreshLayout != null && despScrollView != null &&
                episodesTab != null && despTab != null;
        if (viewsFound) {
            if (episodesTab.isChecked()) {
                refreshLayout.setVisibility(View.VISIBLE);
                despScrollView.setVisibility(View.GONE);
                despTab.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                episodesTab.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                despTab.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.player_unChoice));
                episodesTab.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.player_choice));
            } else {
                refreshLayout.setVisibility(View.GONE);
                despScrollView.setVisibility(View.VISIBLE);
                despTab.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                episodesTab.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                despTab.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.player_choice));
                episodesTab.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.player_unChoice));
            }
        }
    }

    /**
     * Returns an empty list unless status.code is "00000", and otherwise always exactly one item.
     * A missing results or despList array throws JSONException, which is caught, so the result is
     * an empty list.
     */
    public final List<ChannelItem> parseEventDetail(JSONObject result) {
        List<ChannelItem> items = new ArrayList<>();
        if (result != null) {
            try {
                JSONObject status = result.getJSONObject("status");
                if (status != null) {
                    String statusCode = status.isNull("code") ? "" : status.optString("code");
                    if (statusCode.equals("00000")) {
                        JSONArray results = result.getJSONArray("results");
                        String imageCode = "", videoName = "", videoCode = "", description = "", playRecord = "";
                        JSONObject resultItem;
                        // When results has no first object, the item is still built, with empty
                        // name, code, description and play record.
                        if (results != null && (resultItem = results.optJSONObject(0)) != null) {
                            videoName = resultItem.isNull("videoname") ? "" : resultItem.optString("videoname");
                            videoCode = resultItem.isNull("videocode") ? "" : resultItem.getString("videocode");
                            playRecord = resultItem.isNull("playrecord") ? "" : resultItem.optString("playrecord");
                            JSONArray despList = resultItem.getJSONArray("despList");
                            if (despList != null) {
                                // The description comes from the despList entry whose title
                                // matches the fixed label; if several match, the last one wins.
                                for (int j = 0; j < despList.length(); j++) {
                                    JSONObject desp = (JSONObject) despList.get(j);
                                    String despTitle = desp.isNull("title") ? "" : desp.optString("title");
                                    if (despTitle.equals("長簡介")){
                                        description = desp.isNull("desp") ? "" : desp.optString("desp");
                                    }
                                }
                            }

                            JSONArray images = resultItem.optJSONArray("images");
                            if (images != null) {
                                imageCode = "";
                                // The image code comes from the last image whose imagetype is
                                // "01", and stays "" if none match.
                                for (int j = 0; j < images.length(); j++) {
                                    JSONObject image = (JSONObject) images.get(j);
                                    String imageType = image.isNull("imagetype") ? "" : image.optString("imagetype");
                                    if (imageType.equals("01")){
                                        imageCode = image.isNull("imagecode") ? "" : image.optString("imagecode");
                                    }
                                }
                            }
                        } else {
                            playRecord = "";
                            videoCode = "";
                            videoName = "";
                            description = "";
                        }
                        ChannelItem item = new ChannelItem();
                        item.type = 2;
                        item.name = videoName;
                        item.subName = null;
                        item.imageCode = (imageCode);
                        item.code = videoCode;
                        // Holds the whole results array, which PlayerDataCallback stores as
                        // playerInfo.episodes.
                        item.results = results;
                        item.description = (description);
                        item.playRecord = (playRecord);
                        items.add(item);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Showing the panel hides the mini play button. Type 13 also hides the big play button and
     * turns the duration text white. Hiding the panel reverses the mini button and also hides the
     * episode list.
     */
    public void setFullScreenPanel(Boolean shown) {
        fullScreenPanelShown = shown;
        if (shown) {
            if (miniPlayButton != null)
                miniPlayButton.setVisibility(View.GONE);
            if (fullScreenPanel != null) {
                fullScreenPanel.setVisibility(View.VISIBLE);

                if (playerEpisodesType == 13) {
                    if (playButton != null)
                        playButton.setVisibility(View.INVISIBLE);
                    if (durationText != null)
                        durationText.setTextColor(ContextCompat.getColor(TvGoApp.appContext, R.color.white));
                }
            }
        } else {
            if (miniPlayButton != null)
                miniPlayButton.setVisibility(View.VISIBLE);
            if (fullScreenPanel != null)
                fullScreenPanel.setVisibility(View.GONE);
            if (episodeRecyclerView != null)
                episodeRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Showing the in-player toolbar hides the activity toolbar, and hiding it restores the
     * activity toolbar titled with playerInfo.title, or "" when there is none.
     */
    public void setToolBarVisible(Boolean shown) {
        if (toolBarPanel != null) {
            String videoName = playerInfo == null || playerInfo.title == null ? "" : playerInfo.title;
            if (shown) {
                if (isAdded())
                    ((MainActivity) getActivity()).updateToolbar(false, false, null, 0);
                toolBarPanel.setVisibility(View.VISIBLE);
            } else {
                if (isAdded())
                    ((MainActivity) getActivity()).updateToolbar(true, true, videoName, 2);
                toolBarPanel.setVisibility(View.GONE);
            }
        }
    }

    public RelativeLayout getVideoPanel() {
        return videoPanel;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * For case 35 the value is a MotionEvent, and any action except ACTION_UP shows the controls
     * and restarts their timer. For case 4 the value is the chosen JSON item.
     */
    @Override
    public void onEpisodeItemInteraction(int operationType, int selectedItemPosition, List<ChannelEntry> channelList, Object value) {
        // Touch or item click in the episode list
        if (value != null) {
            switch (operationType) {
                case 35:
                    if(MotionEvent.ACTION_UP != ((MotionEvent) value).getAction())
                        showControls(true);
                    break;
                case 4:
                    JSONObject result = (JSONObject)value;
                    // Type 13 lists channels: the chosen channel code is stored and refreshPanels
                    // fetches that channel's EPG, unless isFromEpisodeList sends it down the
                    // episode branch.
                    if (playerEpisodesType == 13) {
                        episodeRecyclerView.setVisibility(View.GONE);
                        PlayParams info = playerInfo;
                        if (info != null) {
                            String channelCode = result.isNull("channelcode") ? "" : result.optString("channelcode");
                            String channelName = result.isNull("channelname") ? "" : result.optString("channelname");
                            info.setChannelCode(channelCode);
                            info.videoName = channelName;
                            needRefresh = true;
                            refreshPanels();
                        }
                    } else {
                        playEpisode(result);
                    }
                    break;
            }
        }
    }

    @Override
    public void onProgramItemInteraction(int operationType, int selectedItemPosition, List<ChannelEntry> programList, Object value) {
        // List item click
        if(value != null)
            playEpisode((JSONObject)value);
    }

    /**
     * Clearing playRecord makes refreshPanels ask the server for the new video's resume point
     * instead of reusing the old one.
     */
    public final void playEpisode(JSONObject result){
        episodeRecyclerView.setVisibility(View.GONE);
        if(playerInfo != null && result != null) {
            String videoCode = "", videoName = "";
            videoCode = result.isNull("videocode") ? "" : result.optString("videocode");
            videoName = result.isNull("videoname") ? "" : result.optString("videoname");
            playerInfo.videoCode = videoCode;
            playerInfo.videoName = videoName;
            playerInfo.playRecord = null;
            needRefresh = true;
            refreshPanels();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        updateTabs();
    }

    /**
     * The hide task is created once and reposted on each call after any pending copy is removed,
     * so every interaction restarts the 5-second timer. When it fires it also hides the episode
     * list.
     */
    public void showControls(Boolean show) {
        if (controlWindow != null) {
            if (show) {
                // Show screen pop menu
                if (controlHandler == null)
                    controlHandler = new Handler();
                if (hideControlsTask != null)
                    controlHandler.removeCallbacks(hideControlsTask);
                else
                    hideControlsTask = new Runnable() {
                        @Override
                        public void run() {
                            if (controlWindow != null) {
                                controlWindow.setVisibility(View.GONE);
                                episodeRecyclerView.setVisibility(View.GONE);
                            }
                        }
                    };
                controlHandler.postDelayed(hideControlsTask, 5000);
                controlWindow.setVisibility(View.VISIBLE);
            } else {
                controlWindow.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Every click first shows the controls; the control window's own click then hides them
        // again.
        showControls(true);

        switch (v.getId()) {
            case R.id.player_bg:
                showControls(true);
                break;
            case R.id.player_control_window:
                showControls(false);
                break;
            case R.id.player_btn_play:
            case R.id.player_btn_mini_play:
                // The three branches are: playing means pause and remember that the user asked for
                // it; paused by onPause means reload; otherwise start. The icons follow the
                // result.
                updateLoadingIndicator();
                if (videoView != null) {
                    Boolean playing = true;
                    if (videoView.isPlaying()) {
                        isPauseRequested = true;
                        videoView.pause();
                        playing = false;
                    } else if (isPausedByUser) {
                        refreshPanels();
                        isPausedByUser = false;
                    } else {
                        videoView.start();
                        isPauseRequested = false;
                    }
                    updatePlayButtons(playing);
                }
                break;
            case R.id.player_btn_back:
                if (isAdded())
                    getActivity().onBackPressed();
                break;
            case R.id.player_btn_program_list:
                // Rebuilds the adapter with numbered episodes and then replaces its items with EPG
                // entries. The net effect is the program guide, toggled by this button.
                if (parentFragment != null && parentFragment.equals("LiveFragment")) {
                    setupEpisodeList();
                    setupChannelList(false);
                    toggleEpisodeList(v.getId());
                }
                break;
            case R.id.player_btn_channel_list:
                if (parentFragment != null && parentFragment.equals("LiveFragment")) {
                    setupChannelList(true);
                    toggleEpisodeList(v.getId());
                }
                break;
            case R.id.player_btn_episodes_list:
                if (parentFragment != null && parentFragment.equals("ChannelFragment"))
                    toggleEpisodeList(v.getId());
                break;
            case R.id.player_btn_thumbs:
                shareVideo();
                break;
            case R.id.player_btn_favorite:
                // Requires a logged-in user (otherwise error dialog 38), a playerInfo and a
                // non-empty videoCode. The tag-13 answer is toasted by PlayerDataCallback.
                if (!playbackController.isLoggedIn()) {
                    if (isAdded())
                        ((MainActivity) getActivity()).showErrorDialog(false, 38);
                    break;
                }
                if (playbackController == null)
                    break;
                PlayParams info = playerInfo;
                if (info == null)
                    break;
                String videoCode = info.videoCode;
                if (videoCode == null || videoCode.isEmpty())
                    break;
                if (isAdded()) {
                    toast = Toast.makeText(getContext(), getResources().getText(R.string.dialog_vod_is_adding), Toast.LENGTH_SHORT);
                    toast.show();
                }
                ChannelService service = playbackController;
                String accessToken = ApiClient.getAccessToken(service.getContext());
                String authToken = ApiClient.getAuthToken(service.getContext());
                if (accessToken != null && authToken != null) {
                    ApiResponseHandler handler = new ApiResponseHandler(service);
                    String params = "access_token=" + accessToken + "&auth_token=" + authToken + "&videocode=" + videoCode;
                    new JsonRequestTask(13, handler)
                            .execute("https://api.videohost.example/user/addFavoriteVideo", params, null);
                } else if (accessToken == null) {
                    service.logMissingAccessToken("addUserFavoriteVideo");
                    service.requestAccessToken();
                } else {
                    service.logMissingAuthToken("addUserFavoriteVideo");
                    service.requestAuthToken();
                }
                break;
            case R.id.player_btn_fullScreen:
                if (fullScreenButton != null && videoView != null) {
                    // Both states fill the parent and are centred and pinned top and bottom;
                    // leaving full screen also pins left and right. The icon swaps and
                    // isNormalScreen flips.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    if (isNormalScreen) {
                        videoView.setLayoutParams(layoutParams);
                        fullScreenButton.setImageResource(R.drawable.player_fullscreen_open_button_aa);
                    } else {
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                        videoView.setLayoutParams(layoutParams);
                        fullScreenButton.setImageResource(R.drawable.player_fullscreen_exit_button_aa);
                    }
                    isNormalScreen = !isNormalScreen;
                }
                break;
        }
    }

    /**
     * While playing, the stall checks are cancelled and the loading bar hidden. Otherwise a stall
     * check is posted to run in 2 seconds.
     */
    public final void updateLoadingIndicator() {
        if (videoView != null) {
            if (videoView.isPlaying()) {
                if (progressHandler != null)
                    progressHandler.removeCallbacksAndMessages(null);
                if (loadingBar != null)
                    loadingBar.setVisibility(View.GONE);
            } else {
                if (progressHandler == null)
                    progressHandler = new Handler();
                progressHandler.postDelayed(progressUpdater, 2000);
            }
        }
    }

    /**
     * onPause calls this with false. A true value is ignored after a user pause, and after onPause
     * it reloads through refreshPanels.
     */
    public void setPlaying(Boolean playing) {
        if (videoView != null) {
            Boolean playBtnState;
            if (!playing) {
                videoView.pause();
                playBtnState = false;
            } else {
                if (isPauseRequested)
                    return;
                if (isPausedByUser) {
                    refreshPanels();
                    isPausedByUser = false;
                } else
                    videoView.start();
                playBtnState = true;
            }
            updatePlayButtons(playBtnState);
        }
    }

    /**
     * false shows the play icons and true shows the pause icons on both buttons.
     */
    public final void updatePlayButtons(Boolean playBtnState) {
        if (miniPlayButton != null && playButton != null) {
            if (!playBtnState) {
                miniPlayButton.setImageResource(R.drawable.player_mini_play_button);
                playButton.setImageResource(R.drawable.player_play_button_aa);
            } else {
                miniPlayButton.setImageResource(R.drawable.player_mini_pause_button);
                playButton.setImageResource(R.drawable.player_pause_button_aa);
            }
        }
    }

    /**
     * Opens the Facebook share dialog with a fixed content link, the image URL the service builds
     * from imageCode, and the video name and description. Empty strings are used when playerInfo
     * is null.
     */
    public void shareVideo() {
        String title = "", imageUrl;
        String description;
        if (playerInfo != null) {
            description = playerInfo.description;
            title = playerInfo.videoName;
            imageUrl = playbackController.getImageUrl(playerInfo.imageCode);
        } else {
            imageUrl = "";
            description = "";
        }
        ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
        builder.setContentUrl(Uri.parse("https://www.facebook.com/example"));
        builder.setImageUrl(Uri.parse(imageUrl));
        builder.setContentTitle(title);
        builder.setContentDescription(description);
        ShareDialog.show(this, builder.build());
    }

    /**
     * Returning false leaves the touch to the seek bar's own handling; this only keeps the
     * controls visible.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if(MotionEvent.ACTION_UP != event.getAction())
            showControls(true);
        return false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    /**
     * Stops the periodic seek bar refresh so it cannot move the thumb while the user drags.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        controlHandler.removeCallbacks(seekUpdater);
    }

    /**
     * Progress is a percentage of whole seconds. For example, a duration of 125400 ms is 125 s;
     * progress 40 gives 0.4 × 125 = 50, so the player seeks to 50000 ms. The refresh restarts 100
     * ms later.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        controlHandler.removeCallbacks(seekUpdater);
        int duration = videoView.getDuration();
        int progress = seekBar.getProgress();
        int seconds = duration / 1000;
        int seekTo = (int) (progress / 100.0 * seconds) * 1000;
        videoView.seekTo(seekTo);
        controlHandler.postDelayed(seekUpdater, 100);
    }

    /**
     * Self-reposting tasks check their handler field before rescheduling, so nulling
     * controlHandler and progressHandler here stops the seek and stall loops. The view listeners
     * are dropped so the views no longer call this fragment.
     */
    @Override
    public void onDestroyView() {
        dataCallback = null;
        if (refreshLayout != null)
            refreshLayout.setOnRefreshListener(null);
        refreshListener = null;
        if (programRecyclerView != null) {
            programRecyclerView.setAdapter(null);
            programRecyclerView.setLayoutManager(null);
        }
        programListener = null;
        if (episodeRecyclerView != null) {
            episodeRecyclerView.setAdapter(null);
            episodeRecyclerView.setLayoutManager(null);
        }
        episodeListener = null;
        if (toast != null)
            toast.cancel();
        toast = null;
        if (programAdapter != null)
            programAdapter.listener = null;
        programAdapter = null;
        if (episodeAdapter != null)
            episodeAdapter.listener = null;
        episodeAdapter = null;
        if (controlHandler != null && hideControlsTask != null)
            controlHandler.removeCallbacksAndMessages(null);
        controlHandler = null;
        hideControlsTask = null;
        if (playRecordHandler != null && playRecordTask != null)
            playRecordHandler.removeCallbacksAndMessages(null);
        playRecordHandler = null;
        playRecordTask = null;
        if (orientationHandler != null && orientationTask != null)
            orientationHandler.removeCallbacksAndMessages(null);
        orientationHandler = null;
        orientationTask = null;
        if (progressHandler != null && progressUpdater != null)
            progressHandler.removeCallbacksAndMessages(null);
        progressHandler = null;
        progressUpdater = null;
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.setOnErrorListener(null);
            videoView.setOnPreparedListener(null);
            videoView.setOnCompletionListener(null);
            videoView = null;
        }
        setSystemUiListener(false);
        systemUiListener = null;
        seekBar.setOnTouchListener(null);
        backgroundPanel.setOnClickListener(null);
        playButton.setOnClickListener(null);
        thumbsButton.setOnClickListener(null);
        backButton.setOnClickListener(null);
        controlWindow.setOnClickListener(null);
        favoriteButton.setOnClickListener(null);
        miniPlayButton.setOnClickListener(null);
        seekBar.setOnSeekBarChangeListener(null);
        fullScreenButton.setOnClickListener(null);
        programListButton.setOnClickListener(null);
        channelListButton.setOnClickListener(null);
        episodesListButton.setOnClickListener(null);
        tabGroup.setOnCheckedChangeListener(null);
        super.onDestroyView();
    }

    /**
     * Stops the stream, drops the adapters so setup methods build fresh ones, and cancels the
     * periodic play-record report.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (videoView != null) {
            videoView.stopPlayback();
        }
        programAdapter = null;
        episodeAdapter = null;
        dataCallback = null;
        schedulePlayRecordReport(false);
    }

    /**
     * Clears the resume point so the next load asks the server, and marks the pause as the user's
     * so a play press reloads instead of resuming.
     */
    @Override
    public void onPause() {
        super.onPause();
        updateLoadingIndicator();
        setPlaying(false);
        playerInfo.playRecord = null;
        isPausedByUser = true;
    }

    /**
     * Adapters created after this point receive the fragment as their item listener.
     */
    @Override
    public void onResume() {
        super.onResume();
        episodeListener = this;
        programListener = this;
    }

    /**
     * The program grid shows episode names. The no-VOD image appears when that list is empty,
     * except for types 9 and 3. The adapter is created once, never for type 10, and later calls
     * only swap its items.
     */
    public final void setupProgramList() {
        List<ChannelEntry> programList = buildEpisodeList(false);

        if(operatingType != 9 && operatingType != 3 && programList.size() <= 0)
            noVodText.setVisibility(View.VISIBLE);
        else
            noVodText.setVisibility(View.GONE);

        if (programAdapter == null) {
            if (operatingType != 10) {
                programAdapter = new ProgramAdapter(programList, operatingType, programListener);
                programRecyclerView.setHasFixedSize(true);
                programRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), gridSpan));
                programRecyclerView.addItemDecoration(new GridSpacingItemDecoration(gridSpan, 8, true));
                programRecyclerView.setAdapter(programAdapter);
            }
        } else {
            programAdapter.items = programList;
            programAdapter.notifyDataSetChanged();
        }
        setRefreshing(false);
    }

    /**
     * Labels are numbered "1", "2", and so on. Type 11 never gets an episode adapter.
     */
    public final void setupEpisodeList() {
        Boolean numbered = true;
        if (episodeAdapter == null) {
            if (playerEpisodesType != 11) {
                episodeAdapter = new EpisodeAdapter(buildEpisodeList(numbered), playerEpisodesType, episodeListener);
                episodeRecyclerView.setHasFixedSize(true);
                episodeRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), episodeSpan));
                episodeRecyclerView.addItemDecoration(new GridSpacingItemDecoration(episodeSpan, 8, true));
                episodeRecyclerView.setAdapter(episodeAdapter);
            }
        } else {
            episodeAdapter.items = buildEpisodeList(numbered);
            episodeAdapter.shortLabels = numbered;
            episodeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A true flag lists channel names and false lists EPG entries; shortLabels follows the flag on
     * reuse.
     */
    public final void setupChannelList(Boolean forChannelList) {
        if (episodeAdapter == null) {
            if (playerEpisodesType != 11) {
                episodeAdapter = new EpisodeAdapter(buildChannelList(forChannelList), playerEpisodesType, episodeListener);
                episodeRecyclerView.setHasFixedSize(true);
                episodeRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), episodeSpan));
                episodeRecyclerView.addItemDecoration(new GridSpacingItemDecoration(episodeSpan, 8, true));
                episodeRecyclerView.setAdapter(episodeAdapter);
            }
        } else {
            episodeAdapter.items = buildChannelList(forChannelList);
            episodeAdapter.shortLabels = forChannelList;
            episodeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Pressing the same button again toggles the list; pressing a different button always shows
     * it. For example, program, program, channel gives shown, hidden, shown.
     */
    public final void toggleEpisodeList(int currentId) {
        if (episodeRecyclerView != null) {
            if (currentId == lastControlId) {
                if (episodeRecyclerView.getVisibility() == View.VISIBLE)
                    episodeRecyclerView.setVisibility(View.GONE);
                else {
                    episodeRecyclerView.setVisibility(View.VISIBLE);
                }
            } else {
                episodeRecyclerView.setVisibility(View.VISIBLE);
            }
            lastControlId = currentId;
        }
    }

    /**
     * Posted to the view's queue so the change applies on the UI thread after any pending layout.
     */
    public final void setRefreshing(final Boolean refreshing) {
        if (refreshLayout == null)
            return;
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(refreshing);
            }
        });
    }

    public final List<ChannelEntry> buildChannelList(Boolean forChannelList) {
        List<ChannelEntry> channelList = new ArrayList<>();
        if (playerInfo != null) {
            // Each channel entry carries the whole channels array, and null elements are skipped.
            if (forChannelList) {
                JSONArray channels = playerInfo.channels;
                if (channels != null) {
                    for (int i = 0; i < channels.length(); i++) {
                        JSONObject item = channels.optJSONObject(i);
                        if (item != null) {
                            String channelName = item.isNull("channelname") ? "":
                                    item.optString("channelname");
                            ChannelEntry channel = new ChannelEntry();
                            channel.id = channelName;
                            channel.items = channels;
                            channel.enabled = null;
                            channelList.add(channel);
                        }
                    }
                }
            } else {
                JSONArray programs = playerInfo.epgs;
                if (programs != null) {
                    for (int i = 0; i < programs.length(); i++) {
                        JSONObject item = programs.optJSONObject(i);
                        if (item != null) {
                            String programName = item.isNull("name") ? "" :
                                    item.optString("name");
                            String programBegin = item.isNull("starttime") ? "" :
                                    item.optString("starttime");
                            String programEnd = item.isNull("endtime") ? "" :
                                    item.optString("endtime");
                            // An entry is enabled only when now lies strictly between parsable
                            // start and end times. Its label is the first five characters of
                            // starttime plus the name: a starttime beginning "21:30" with name
                            // "News" gives "21:30 News".
                            Date programBeginDate = programBegin.isEmpty() ? null : ApiClient.parseTime(programBegin);
                            Date programEndDate = programEnd.isEmpty() ? null : ApiClient.parseTime(programEnd);
                            Date today = new Date();
                            Boolean isOnAir = programBeginDate != null && programEndDate != null && today.after(programBeginDate) && today.before(programEndDate);
                            programBegin = programBegin.isEmpty() ? "" : programBegin.substring(0, 5);
                            String epgName = "" + programBegin + " " + programName;
                            ChannelEntry channel = new ChannelEntry();
                            channel.id = epgName;
                            channel.items = null;
                            channel.enabled = isOnAir;
                            channelList.add(channel);
                        }
                    }
                }
            }
        }
        return channelList;
    }

    public final List<ChannelEntry> buildEpisodeList(Boolean numbered) {
        List<ChannelEntry> epList = new ArrayList<>();
        PlayParams info = playerInfo;
        if (info != null) {
            JSONArray episodes = info.episodes;
            if (episodes != null) {
                for (int j = 0; j < episodes.length(); j++) {
                    // Numbered mode, or type 7, labels every index including null elements.
                    // Otherwise entries use videoname and null elements are skipped.
                    if (numbered || operatingType == 7) {
                        String episodeName = "" + (j + 1);
                        ChannelEntry episode = new ChannelEntry();
                        episode.id = episodeName;
                        episode.items = episodes;
                        episode.enabled = null;
                        epList.add(episode);
                    } else {
                        JSONObject item = episodes.optJSONObject(j);
                        if (item != null) {
                            String episodeName = item.isNull("videoname") ? "":
                                    item.optString("videoname");
                            ChannelEntry episode = new ChannelEntry();
                            episode.id = episodeName;
                            episode.items = episodes;
                            episode.enabled = null;
                            epList.add(episode);
                        }
                    }
                }
            }
        }
        return epList;
    }

    /**
     * Sets up the resume offset and title, then the URI and the player listeners. A non-empty
     * playRecord must have three colon-separated parts: "01:02:03" gives (3600 + 120 + 3) × 1000 =
     * 3723000 ms.
     */
    public static void loadVideo(final PlayerFragment fragment, VideoView videoView, String url) {
        PlayParams info = fragment.playerInfo;
        if (info != null) {
            String videoName = info.videoName;
            if (videoName == null)
                videoName = "";
            String watchedTime = fragment.playerInfo.playRecord;
            int seekMillis;
            // The play record is stored as hh:mm:ss
            if (watchedTime != null && !watchedTime.isEmpty()) {
                String hh = watchedTime.split(":")[0];
                String mm = watchedTime.split(":")[1];
                String ss = watchedTime.split(":")[2];
                seekMillis = (Integer.valueOf(hh) * 60 * 60 + Integer.valueOf(mm) * 60 + Integer.valueOf(ss)) * 1000;
            } else {
                seekMillis = 0;
            }
            fragment.seekToMillis = seekMillis;
            fragment.titleText.setText(videoName);
        }

        try {
            // The token is everything after "play_token=". If the marker is absent, indexOf gives
            // -1 and the token becomes the text from index 10 onward.
            String playUrl = URLDecoder.decode(url, "UTF-8");
            fragment.playToken = playUrl.substring(playUrl.indexOf("play_token=") + 11);
            videoView.setVideoURI(Uri.parse(playUrl));
        } catch (UnsupportedEncodingException | NullPointerException | IllegalStateException e) {
            videoView.stopPlayback();
            return;
        }
        // The loading bar stays visible until onPrepared, an error or completion changes it.
        fragment.loadingBar.setVisibility(View.VISIBLE);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                try {
                    fragment.loadingBar.setVisibility(View.GONE);

                    if (!fragment.fullScreenPanelShown)
                        fragment.miniPlayButton.setVisibility(View.VISIBLE);

                    // After a user pause the stream is prepared but not started; the next play
                    // press reloads it.
                    if (mediaPlayer != null && !fragment.isPausedByUser) {
                        if (fragment.progressHandler == null)
                            fragment.progressHandler = new Handler();
                        fragment.progressHandler.removeCallbacks(fragment.progressUpdater);
                        fragment.progressHandler.postDelayed(fragment.progressUpdater, 2000);
                        mediaPlayer.setScreenOnWhilePlaying(true);
                        fragment.showControls(true);
                        // Relies on showControls, just above, having created controlHandler.
                        fragment.controlHandler.postDelayed(fragment.seekUpdater, 100);
                        fragment.updatePlayButtons(true);
                        fragment.schedulePlayRecordReport(true);

                        // Reports the position once right away; the scheduled task then repeats it
                        // every 8 seconds.
                        reportPlayRecord(fragment);

                        fragment.isPlayingFlag = true;
                        fragment.canSeek = fragment.canPlayVideo = true;
                        // The resume seek waits for a non-zero video size. Seek completion removes
                        // this listener and zeroes seekToMillis, so later size changes never seek
                        // again.
                        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                            @Override
                            public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
                                if(width != 0 && height != 0) {
                                    if (fragment.seekToMillis > 0 && fragment.canPlayVideo) {
                                        mediaPlayer.seekTo(fragment.seekToMillis);
                                        if (FeatureFlags.DEBUG && DEBUG) {
                                            Logger.t("PlayerFragment");
                                            Logger.d("seekTo: " + fragment.seekToMillis);
                                        }
                                    }
                                }
                            }
                        });
                        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                            @Override
                            public void onSeekComplete(MediaPlayer mp) {
                                mp.setOnVideoSizeChangedListener(null);
                                fragment.seekToMillis = 0;
                            }
                        });
                        mediaPlayer.start();
                    }
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Returning true marks the error as handled, so the MediaPlayer does not go on to call the
        // completion listener.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                try {
                    fragment.loadingBar.setVisibility(View.VISIBLE);

                    if (mp != null) {
                        fragment.updatePlayButtons(false);
                        fragment.schedulePlayRecordReport(false);
                        mp.setScreenOnWhilePlaying(false);
                        mp.stop();

                        // Connectivity is checked off the UI thread. Offline gives a network toast
                        // with the same repeat rule. Online, the first error since prepare sends a
                        // tag-27 rejection check for non-free callers, and onMessage turns the
                        // answer into a toast.
                        if (fragment.canSeek) {
                            new AsyncTask<Void, Void, Boolean>() {
                                @Override
                                protected Boolean doInBackground(Void... voids) {
                                    return DeviceUtils.isNetworkConnected(TvGoApp.appContext);
                                }

                                @Override
                                protected void onPostExecute(Boolean connected) {
                                    super.onPostExecute(connected);
                                    if (!connected) {
                                        String errorMsg = fragment.getString(R.string.dialog_error_network);
                                        if (fragment.lastErrorMessage == null || fragment.lastErrorMessage.equals(errorMsg))
                                            ;
                                        else {
                                            fragment.lastErrorMessage = errorMsg;
                                            if (fragment.isAdded()) {
                                                fragment.toast = Toast.makeText(fragment.getContext(), errorMsg, Toast.LENGTH_SHORT);
                                                fragment.toast.show();
                                            }
                                        }
                                    } else if (fragment.isPlayingFlag && !fragment.parentFragment.equals("FreeFragment")) {
                                        fragment.isPlayingFlag = false;
                                        if (fragment.playerInfo != null && fragment.dataCallback != null) {
                                            ApiResponseHandler handler = new ApiResponseHandler(fragment.dataCallback);
                                            String params = "cuid=" + fragment.playerInfo.cuid + "&playtoken=" + fragment.playToken;
                                            StringRequestTask task = new StringRequestTask(27, handler);
                                            task.execute("https://api.videohost.example/checkrejected", params);
                                        }
                                    }
                                }
                            }.execute();
                        }

                        fragment.canSeek = false;
                        fragment.canPlayVideo = false;
                    }
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
                return true;
            }
        });

        // The play icon is restored, reporting stops and the loading bar is left visible; the
        // first updatePlayButtons call is overridden by the second.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                try {
                    fragment.loadingBar.setVisibility(View.VISIBLE);
                    fragment.updatePlayButtons(true);

                    if (mp != null) {
                        fragment.updatePlayButtons(false);
                        fragment.schedulePlayRecordReport(false);
                        mp.setScreenOnWhilePlaying(false);
                        mp.stop();
                        fragment.canPlayVideo = false;
                    }
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    // Reports the play record every 8 seconds while enabled
    public final void schedulePlayRecordReport(final Boolean enabled) {
        // Never runs for type 9 or type 13. A single task is created and kept. Each call first
        // removes any pending copy, so at most one is queued; false only cancels, and true queues
        // the next run 8 seconds later.
        if (operatingType == 9)
            return;
        if (playerEpisodesType == 13)
            return;
        if (playRecordTask == null) {
            playRecordTask = new Runnable() {
                @Override
                public void run() {
                    reportPlayRecord(PlayerFragment.this);
                    schedulePlayRecordReport(enabled);
                }
            };
        }
        if (playRecordHandler == null)
            playRecordHandler = new Handler();
        playRecordHandler.removeCallbacks(playRecordTask);
        if (enabled)
            playRecordHandler.postDelayed(playRecordTask, 8000);
    }

    /**
     * The builder is created once and reused, with its message and button replaced on each call.
     * The dialog cannot be dismissed without pressing confirm.
     */
    public static void showConfirmDialog(PlayerFragment fragment, String errorMsg, DialogInterface.OnClickListener clickListener) {
        if (fragment.isAdded()) {
            if (fragment.dialogBuilder == null)
                fragment.dialogBuilder = new AlertDialog.Builder(fragment.getContext());

            AlertDialog.Builder builder = fragment.dialogBuilder;
            builder.setCancelable(false);
            builder.setMessage(errorMsg);
            builder.setPositiveButton(fragment.getResources().getString(R.string.dialog_confirm), clickListener);

            if (fragment.dialogBuilder != null)
                fragment.dialogBuilder.show();
        }
    }

    /**
     * Sends the current position, formatted by ApiClient, under tag 16. It sends nothing for type
     * 13 or 9, without a service, playerInfo or videoCode, or while the video is not playing.
     */
    public static void reportPlayRecord(PlayerFragment fragment) {
        if (fragment.playerEpisodesType == 13
                || fragment.operatingType == 9)
            return;

        ChannelService playbackController = fragment.playbackController;
        if (playbackController == null || fragment.playerInfo == null)
            return;
        String videoCode = fragment.playerInfo.videoCode;
        if (videoCode == null || videoCode.isEmpty())
            return;
        VideoView videoView = fragment.videoView;
        if (videoView == null || !videoView.isPlaying())
            return;
        String duration = ApiClient.formatDuration(fragment.videoView.getCurrentPosition());
        String accessToken = ApiClient.getAccessToken(playbackController.getContext());
        String authToken = ApiClient.getAuthToken(playbackController.getContext());
        if (accessToken != null && authToken != null) {
            ApiResponseHandler handler = new ApiResponseHandler(playbackController);
            String params = "access_token=" + accessToken + "&auth_token=" + authToken
                    + "&videocode=" + videoCode + "&duration=" + duration;
            new JsonRequestTask(16, handler)
                    .execute("https://api.videohost.example/user/addPlayRecord", params, null);
        } else if (accessToken == null) {
            playbackController.logMissingAccessToken("addUserPlayRecord");
            playbackController.requestAccessToken();
        } else if (authToken == null) {
            playbackController.logMissingAuthToken("addUserPlayRecord");
            playbackController.requestAuthToken();
        } else {
            playbackController.logMissingCode("addUserPlayRecord");
        }
    }

    /**
     * Runs 3 seconds after the last trigger, since a pending update is replaced. It applies
     * fullscreen mode in landscape and normal mode in portrait.
     */
    public static void scheduleOrientationUpdate(final PlayerFragment fragment) {
        if(fragment.isAdded()) {
            if(fragment.orientationTask == null) {
                fragment.orientationTask = new Runnable() {
                    @Override
                    public void run() {
                        if(fragment.isAdded()) {
                            if (fragment.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                DeviceUtils.setFullscreenMode(fragment.getActivity());
                            } else {
                                DeviceUtils.setNormalMode(fragment.getActivity());
                            }
                        }
                    }
                };
            }
            fragment.orientationHandler.removeCallbacks(fragment.orientationTask);
            fragment.orientationHandler.postDelayed(fragment.orientationTask, 3000);
        }
    }

    /**
     * Without an activity, neither registering nor clearing happens.
     */
    public final void setSystemUiListener(Boolean enabled) {
        Activity activity = getActivity();
        View decorView = null;
        if (activity != null)
            decorView = activity.getWindow().getDecorView();
        else
            return;

        if(enabled) {
            if(systemUiListener == null)
                systemUiListener = new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // Fires only when the fullscreen flag is cleared, that is, when the system
                        // bars have become visible again.
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            PlayerFragment.scheduleOrientationUpdate(PlayerFragment.this);
                        }
                    }
                };
            decorView.setOnSystemUiVisibilityChangeListener(systemUiListener);
        } else {
            decorView.setOnSystemUiVisibilityChangeListener(null);
        }
    }

    /**
     * Every 2 seconds the position is compared with the last sample: unchanged shows the loading
     * bar, changed hides it. For example, 5000 then 5000 shows it, and 5000 then 7000 hides it.
     */
    public Runnable progressUpdater =
        new Runnable() {
            @Override
            public void run() {
                long position = videoView.getCurrentPosition();

                if(lastPosition == 0)
                    lastPosition = position;
                if(lastPosition == position) {
                    if (loadingBar != null && loadingBar.getVisibility() != View.VISIBLE)
                        loadingBar.setVisibility(View.VISIBLE);
                } else {
                    if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE)
                        loadingBar.setVisibility(View.GONE);
                }

                lastPosition = position;

                if (progressHandler != null)
                    progressHandler.postDelayed(this, 2000);
            }
        };

    /**
     * Every 100 ms the time labels and seek bar are refreshed. Type 13 shows fixed texts instead
     * of times.
     */
    public Runnable seekUpdater =
        new Runnable() {
            @Override
            public void run() {
                long duration = videoView.getDuration();
                long currentPos = videoView.getCurrentPosition();
                String durationStr = "ve";
                if (playerEpisodesType != 13)
                    durationStr = " / " + ApiClient.formatDuration(duration);
                durationText.setText(durationStr);

                String currentTimeStr = "Li";
                if(playerEpisodesType != 13)
                    currentTimeStr = "" + ApiClient.formatDuration(currentPos);
                currentTimeText.setText(currentTimeStr);

                // Computed in whole seconds: 50 s of 125 s gives 40.0, so progress is 40.
                int currentSeconds = (int)(currentPos / 1000);
                int durationSeconds = (int)(duration / 1000);
                Double percent = (double) currentSeconds / (double) durationSeconds * 100.0;
                int progress = percent.intValue();
                seekBar.setProgress(progress);

                if (controlHandler != null)
                    controlHandler.postDelayed(this, 100);
            }
        };

}
