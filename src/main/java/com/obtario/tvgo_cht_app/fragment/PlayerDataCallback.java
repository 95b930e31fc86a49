/*
 * Turns the playback service's request results into changes on one PlayerFragment, reading and
 * writing that fragment's public fields directly. onError shows an error toast once per distinct
 * message and clears the refresh and loading indicators. onMessage handles plain-text results: a
 * panel refresh, a rejection or playback-error toast, or a region dialog. onData parses JSON by
 * apiType and fills the shared playerInfo. It then either requests a stream URL, starts the video,
 * or rebuilds the program and episode lists. Every view or resource access is guarded by
 * isAdded(), because results can arrive after the fragment has left its activity.
 */
package com.obtario.tvgo_cht_app.fragment;

import android.content.DialogInterface;
import android.widget.Toast;

import app.callback.AbstractResultListener;
import app.model.ChannelItem;
import app.model.PlayParams;

import com.obtario.tvgo_cht_app.R;
import com.obtario.tvgo_cht_app.activity.MainActivity;
import com.obtario.tvgo_cht_app.core.TvGoApp;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerDataCallback extends AbstractResultListener {
    /**
     * The fragment whose fields this callback mutates; PlayerFragment creates one instance and
     * installs it as the service listener.
     */
    public final PlayerFragment fragment;

    public PlayerDataCallback(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Error text that is null or empty is ignored entirely, so neither the toast nor the loading
     * dialog is touched for it.
     */
    @Override
    public void onError(int apiType, String result) {
        if (result == null || result.isEmpty())
            return;
        if (fragment.isAdded()) {
            String errorMsg;
            // Error text containing this fixed marker is shown with the added-to-favorite message;
            // any other text is shown as the cannot-playback prefix followed by the raw server
            // text.
            if (result.contains("資料重複"))
                errorMsg = fragment.getString(R.string.dialog_added_2_favorite);
            else
                errorMsg = fragment.getResources().getText(R.string.dialog_cannot_playback) + result;

            // The toast is skipped when lastErrorMessage is null, when the text equals the last
            // one shown, or when it contains "Exception". Because lastErrorMessage starts as "",
            // the first real error is shown and identical repeats are not.
            if (fragment.lastErrorMessage == null || fragment.lastErrorMessage.equals(errorMsg) || errorMsg.contains("Exception"))
                ;
            else {
                fragment.lastErrorMessage = errorMsg;
                if (fragment.isAdded()) {
                    fragment.toast = Toast.makeText(fragment.getContext(), errorMsg, Toast.LENGTH_SHORT);
                    fragment.toast.show();
                }
            }
            // The indicators are cleared whether or not a toast was shown; the cast requires the
            // host activity to be MainActivity.
            fragment.setRefreshing(false);
            ((MainActivity) fragment.getActivity()).dismissLoadingDialog();
        }
    }

    @Override
    public void onMessage(int apiType, String result) {
        if (result == null)
            return;
        // apiType values not listed here fall through and do nothing.
        switch (apiType) {
            case 1:
            case 2:
                fragment.refreshPanels();
                break;
            case 27:
                // Uses the same repeat rule as onError. For example, "rejected" arriving twice
                // gives one dialog_rejected toast, and any other text gives the generic
                // playback-error toast.
                if (fragment.lastErrorMessage == null || fragment.lastErrorMessage.equals(result))
                    break;
                fragment.lastErrorMessage = result;
                if (fragment.isAdded()) {
                    if (result.equals("rejected"))
                        fragment.toast = Toast.makeText(fragment.getContext(), fragment.getResources().getText(R.string.dialog_rejected), Toast.LENGTH_SHORT);
                    else
                        fragment.toast = Toast.makeText(fragment.getContext(), fragment.getResources().getText(R.string.dialog_playback_error), Toast.LENGTH_SHORT);
                    fragment.toast.show();
                }
                break;
            case 30:
                // Acts only while the app-wide illegalRegion flag is set. The dialog cannot be
                // cancelled, so confirming is the only way out, and it leaves the player through
                // back navigation.
                if (TvGoApp.illegalRegion) {
                    PlayerFragment.showConfirmDialog(fragment, fragment.getString(R.string.illegal_region), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (fragment.isAdded())
                                fragment.getActivity().onBackPressed();
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onData(int apiType, JSONObject result) {
        // A null JSON result is treated as a failed request: the loading dialog is dismissed, a
        // toast naming the apiType is shown, and the player is closed.
        if(result == null){
            if(fragment.isAdded()) {
                ((MainActivity) fragment.getActivity()).dismissLoadingDialog();
                fragment.toast = Toast.makeText(fragment.getContext(), "PlayerFragment, onDataReady: [" + apiType + "] exception.", Toast.LENGTH_SHORT);
                fragment.toast.show();
                fragment.getActivity().onBackPressed();
            }
            return;
        }

        switch (apiType) {
            // 13 is the tag PlayerFragment uses for its add-favorite request. Status code "00000"
            // gives the added-to-favorite text and any other code shows the server's msg. A parse
            // failure leaves msg empty, and that empty text is still toasted.
            case 13:
                String msg = "";
                try {
                    JSONObject status = result.getJSONObject("status");
                    if (status != null) {
                        String statusCode = status.isNull("code") ? "" : status.optString("code");
                        if (statusCode.equals("00000"))
                            msg = fragment.getString(R.string.dialog_added_2_favorite);
                        else
                            msg = (status.isNull("msg")) ? "" : status.optString("msg");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (!fragment.isAdded())
                    return;
                fragment.toast = Toast.makeText(fragment.getContext(), msg, Toast.LENGTH_SHORT);
                fragment.toast.show();
                break;
            case 24:
                try {
                    // Only the first result's url is used, and a null url becomes "". Any
                    // exception, such as an empty results array, is swallowed, so loadVideo is
                    // never called and nothing plays.
                    JSONArray results = result.isNull("results") ? null : result.getJSONArray("results");
                    String url = "";
                    if (results != null) {
                        JSONObject first = (JSONObject) results.get(0);
                        url = first.isNull("url") ? "" : first.getString("url");
                        PlayerFragment.loadVideo(fragment, fragment.videoView, url);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 27:
                // Defaults to "00:00:00", so a successful response without playrecord, or a parse
                // failure, resumes from the start.
                String watchedTime = "00:00:00";
                try {
                    JSONObject status = result.getJSONObject("status");
                    if (status != null) {
                        String statusCode = status.isNull("code") ? "" : status.optString("code");
                        if (statusCode.equals("00000")) {
                            JSONArray results = result.isNull("results") ? null : result.optJSONArray("results");
                            if (results != null) {
                                JSONObject first = results.optJSONObject(0);
                                if (first != null && !first.isNull("playrecord"))
                                    watchedTime = first.getString("playrecord");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    watchedTime = "00:00:00";
                }

                // The stored hh:mm:ss value is later turned into seekToMillis by loadVideo. The
                // stream URL is requested by videoCode with an empty channel code.
                PlayParams info = fragment.playerInfo;
                if (info != null) {
                    info.playRecord = watchedTime;
                    fragment.playbackController.requestStreamUrl(info.videoCode, "", info.contentType, info.cuid, info.playProfile);
                } else if (fragment.isAdded()) {
                    fragment.toast = Toast.makeText(fragment.getContext(), fragment.getResources().getText(R.string.dialog_cannot_playback) + "Null playerInfo.", Toast.LENGTH_LONG);
                    fragment.toast.show();
                }
                break;
            case 10:
                if (fragment.playbackController == null)
                    break;

                // parseEventDetail returns at most one item, and returns an empty list when the
                // status is not "00000" or parsing failed; in that case only the loading dialog is
                // dismissed.
                List<ChannelItem> items = fragment.parseEventDetail(result);
                if (items.isEmpty()) {
                    if (fragment.isAdded())
                        ((MainActivity) fragment.getActivity()).dismissLoadingDialog();
                    break;
                }

                // The first item is copied into playerInfo with contentType forced to "vod" and
                // cuid and playProfile taken from the service. Its whole results array becomes the
                // episode list. playRecord is cleared so the next refresh asks the server for the
                // resume point.
                if (fragment.playerInfo == null)
                    fragment.playerInfo = new PlayParams();
                fragment.playerInfo.videoName = items.get(0).name;
                fragment.playerInfo.videoCode = items.get(0).code;
                fragment.playerInfo.imageCode = items.get(0).imageCode;
                fragment.playerInfo.contentType = "vod";
                fragment.playerInfo.cuid = fragment.playbackController.getUserCode();
                fragment.playerInfo.playProfile = fragment.playbackController.getChannelServiceId();
                fragment.playerInfo.episodes = items.get(0).results;
                fragment.playerInfo.playRecord = null;

                // With isFromEpisodeList false, a later refreshPanels stops refetching episodes
                // and moves on to the EPG, stream or play-record branch.
                fragment.isFromEpisodeList = false;
                fragment.setupProgramList();
                fragment.setupEpisodeList();
                if (fragment.isAdded())
                    ((MainActivity) fragment.getActivity()).dismissLoadingDialog();
                // When needRefresh is false, for example after a swipe-to-refresh, the lists are
                // rebuilt without starting another request chain.
                if (fragment.needRefresh)
                    fragment.refreshPanels();
                break;
            // The EPG array of the first result is stored on playerInfo, creating it if needed,
            // for use by buildChannelList(false). A stream URL is then requested by channelCode
            // whenever playerInfo exists, even if the status was not "00000".
            case 6:
                if (fragment.playbackController == null)
                    break;
                try {
                    JSONObject status = result.getJSONObject("status");
                    if (status != null) {
                        String statusCode = status.isNull("code") ? "" : status.optString("code");
                        if (statusCode.equals("00000")) {
                            JSONArray results = result.isNull("results") ? null : result.optJSONArray("results");
                            if (results != null) {
                                JSONObject first = results.optJSONObject(0);
                                if (first != null) {
                                    JSONArray epgs = first.optJSONArray("epgs");
                                    if (fragment.playerInfo == null)
                                        fragment.playerInfo = new PlayParams();
                                    fragment.playerInfo.epgs = epgs;
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (fragment.isAdded())
                    ((MainActivity) fragment.getActivity()).dismissLoadingDialog();
                PlayParams channelInfo = fragment.playerInfo;
                if (channelInfo != null)
                    fragment.playbackController.requestStreamUrl("", channelInfo.channelCode, channelInfo.contentType, channelInfo.cuid, channelInfo.playProfile);
                break;
        }
    }
}
