/*
 * Drives the player screen end to end through MainActivity. Each test opens a list, taps a tile
 * and waits until a PlayerFragment's VideoView holds a URL containing an expected part. It then
 * checks the requests the Backend recorded and the views the fragment changed. Playback is
 * simulated by preparing a MediaPlayer for the view's URL and calling the view's prepared and
 * error listeners by hand. The main looper is advanced to fire timed work such as the 8 s record
 * report and the 5 s control hiding. The backend's streaming configuration and
 * TvGoApp.illegalRegion are shared statics, so reset puts them back after every test.
 */
package com.obtario.tvgo_cht_app;

import static com.obtario.tvgo_cht_app.PersonalFragmentTest.call;
import static com.obtario.tvgo_cht_app.PersonalFragmentTest.current;
import static com.obtario.tvgo_cht_app.PersonalFragmentTest.main;
import static com.obtario.tvgo_cht_app.PersonalFragmentTest.paths;
import static com.obtario.tvgo_cht_app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;

import com.obtario.tvgo_cht_app.activity.MainActivity;
import com.obtario.tvgo_cht_app.core.TvGoApp;
import com.obtario.tvgo_cht_app.fragment.ChannelFragment;
import com.obtario.tvgo_cht_app.fragment.FreeFragment;
import com.obtario.tvgo_cht_app.fragment.LiveFragment;
import com.obtario.tvgo_cht_app.fragment.PersonalFragment;
import com.obtario.tvgo_cht_app.fragment.PlayerFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import backend.Backend;

/**
 * The player opened from the lists. Playback runs on Robolectric's media player stand-in: the test prepares a
 * ShadowMediaPlayer for the URL the VideoView was given and hands it to the view's prepared / error listeners.
 */
@RunWith(AppTestRunner.class)
public class PlayerFragmentTest {

    /**
     * Captured when the test instance is built, so a test that overwrites streamingConfiguration
     * can have the starting value restored.
     */
    private final String configuration = Backend.start().streamingConfiguration;

    @After
    public void reset() {
        // Without these two restores, an rtsp configuration or the illegal-region flag would carry
        // into later tests run in the same process.
        Backend.start().streamingConfiguration = configuration;
        TvGoApp.illegalRegion = false;
    }

    /** Taps tile i of the list the fragment of the given class shows, once it has that many tiles. */
    private static void tap(MainActivity activity, Class<?> list, int i) {
        // All three conditions are needed: the list fragment becomes current before its view
        // exists, and the adapter fills the RecyclerView later. Tapping earlier would hit a null
        // view or a missing child.
        waitFor(() -> list.isInstance(current(activity)) && tiles(activity) != null && tiles(activity).getChildCount() > i);
        tiles(activity).getChildAt(i).performClick();
    }

    private static RecyclerView tiles(MainActivity activity) {
        // Returns null while the fragment has no view yet, which the waiting caller treats as not
        // ready.
        return current(activity).getView() == null ? null : find((ViewGroup) current(activity).getView());
    }

    /**
     * Depth-first search in child order, so a layout holding several lists always yields the
     * earliest one.
     */
    private static RecyclerView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // A RecyclerView is returned without searching inside it. Other ViewGroups are
            // searched recursively, and plain views give null.
            RecyclerView found = child instanceof RecyclerView ? (RecyclerView) child
                    : child instanceof ViewGroup ? find((ViewGroup) child) : null;
            if (found != null) return found;
        }
        return null;
    }

    private static PlayerFragment playing(MainActivity activity, String urlPart) {
        // Checking the URL as well as the fragment type lets a caller wait for a newly chosen item
        // even while a PlayerFragment is already current.
        waitFor(() -> current(activity) instanceof PlayerFragment && url((PlayerFragment) current(activity)).contains(urlPart));
        return (PlayerFragment) current(activity);
    }

    private static String url(PlayerFragment player) {
        // The view has no URI until the fragment sets one; mapping null to an empty string makes
        // the contains check fail quietly instead of throwing.
        String url = shadowOf(player.videoView).getVideoURIString();
        return url == null ? "" : url;
    }

    /** The media player stand-in prepared for the view's URL and handed to its prepared listener. */
    private static MediaPlayer prepare(PlayerFragment player) throws Exception {
        // Registers a 7,200,000 ms (two-hour) media with zero preparation delay for exactly this
        // URL, so the player below can be given that source and prepared at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(player)), new ShadowMediaPlayer.MediaInfo(7200000, 0));
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(url(player));
        mp.prepare();
        // The view gets the same two-hour length, so position and seek-bar arithmetic done through
        // the view matches the player.
        shadowOf(player.videoView).setDuration(7200000);
        // Calling the listener the fragment installed on the view makes the fragment's prepared
        // handling run against this player, including the size listener the first test reads back
        // from it.
        shadowOf(player.videoView).getOnPreparedListener().onPrepared(mp);
        // ShadowVideoView does not follow the player it hands out: starting the view stands for the player's start.
        player.videoView.start();
        return mp;
    }

    /**
     * Scans from the end, so the newest request with that path is returned; a missing request
     * fails the test instead of returning null.
     */
    private static Backend.Req last(String path) {
        List<Backend.Req> all = Backend.start().requests();
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).path.equals(path)) return all.get(i);
        throw new AssertionError("no " + path);
    }

    private static void waitForToast(Predicate<String> text) {
        // Only the latest toast is tested, so an earlier matching toast that was followed by
        // another does not end the wait.
        waitFor(() -> ShadowToast.getLatestToast() != null && text.test(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anEpisodeAsksItsRecordThenItsUrlResumesThereAndReportsTheRecordEvery8s() throws Exception {
        // Seeds a play record of 1:02:05 for the first episode before the activity starts, giving
        // the player a position to resume from.
        call("u-j12", "http://api.videohost.example/user/addPlayRecord", "videocode=vd-drama01-01&duration=1:02:05");
        MainActivity activity = main("u-j12");
        // Request count before navigation, so paths(before) lists only the requests caused by this
        // test's own actions.
        int before = Backend.start().requests().size();
        activity.controlBarDrama(null);
        tap(activity, ChannelFragment.class, 0);
        PlayerFragment player = playing(activity, "/media/vod/vd-drama01-01.mp4?play_token=");

        List<String> asked = paths(before);
        // The play record must be asked for before the stream URL.
        assertTrue(asked.indexOf("/user/queryPlayRecord") < asked.indexOf("/streaming/queryurl"));
        assertEquals("u-j12", last("/streaming/queryurl").params.get("cuid"));
        assertEquals("http", last("/streaming/queryurl").params.get("protocol"));
        MediaPlayer mp = prepare(player);
        // MediaPlayer has no getter for this listener, so it is read by reflection. The resume
        // position is asserted only after the listener fires with 640x360 and the looper is idled.
        MediaPlayer.OnVideoSizeChangedListener sized = ReflectionHelpers.getField(mp, "mOnVideoSizeChangedListener");
        sized.onVideoSizeChanged(mp, 640, 360);
        shadowOf(Looper.getMainLooper()).idle();
        // 1:02:05 is 3,600,000 + 120,000 + 5,000 = 3,725,000 ms, so playback resumed exactly at
        // the stored record.
        assertEquals(3725000, mp.getCurrentPosition());

        // 3,730,000 ms is 1:02:10. Advancing 8 s lets the periodic report fire. The backend keeps
        // it as 01:02:10, while the request itself carried 1:02:10 with no leading zero on the
        // hour.
        player.videoView.seekTo(3730000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        waitFor(() -> "01:02:10".equals(Backend.start().playRecords("u-j12").get("vd-drama01-01")));
        assertEquals("1:02:10", last("/user/addPlayRecord").params.get("duration"));
    }

    @Test
    public void choosingFromTheEpisodeOrChannelListPlaysTheChoiceAndTheProgramListShowsTheGuide() throws Exception {
        MainActivity activity = main("u-j12-lists");
        activity.controlBarDrama(null);
        tap(activity, ChannelFragment.class, 0);
        PlayerFragment drama = playing(activity, "vd-drama01-01");
        // Twelve episode rows are expected. Tapping the third (index 2) must switch to episode 03
        // and ask for that episode's play record.
        assertEquals(12, drama.programRecyclerView.getChildCount());
        drama.programRecyclerView.getChildAt(2).performClick();
        playing(activity, "vd-drama01-03");
        assertEquals("vd-drama01-03", last("/user/queryPlayRecord").params.get("videocode"));

        activity.live(null);
        tap(activity, LiveFragment.class, 1);
        // Live tile 1 plays channel ch002, and its guide is requested by that channel code.
        PlayerFragment live = playing(activity, "/media/live/ch002.mp4");
        assertEquals("ch002", last("/channel/queryepg").params.get("channelcode"));
        live.programListButton.performClick();
        assertEquals(View.VISIBLE, live.episodeRecyclerView.getVisibility());
        // Counts guide rows whose item is enabled; exactly one programme is expected to be marked
        // this way.
        int onAir = 0;
        for (int i = 0; i < live.episodeRecyclerView.getChildCount(); i++) {
            TextView line = live.episodeRecyclerView.getChildAt(i).findViewById(R.id.item_episode_label);
            // Each guide row reads as a start time in HH:mm, a space, then the programme name.
            assertTrue(line.getText().toString().matches("\\d\\d:\\d\\d .+"));
            if (Boolean.TRUE.equals(live.episodeAdapter.items.get(i).enabled)) onAir++;
        }
        assertEquals(1, onAir);
        live.channelListButton.performClick();
        // The channel list reuses the same RecyclerView, now with eight rows. Choosing index 3
        // plays ch004 and hides the list again.
        assertEquals(8, live.episodeRecyclerView.getChildCount());
        live.episodeRecyclerView.getChildAt(3).performClick();
        playing(activity, "/media/live/ch004.mp4");
        assertEquals(View.GONE, live.episodeRecyclerView.getVisibility());
    }

    @Test
    public void controlsPlayPauseGoFullScreenSeekSwitchTabsHideAfter5sAndShare() throws Exception {
        MainActivity activity = main("u-j12-controls");
        activity.controlBarDrama(null);
        tap(activity, ChannelFragment.class, 0);
        PlayerFragment player = playing(activity, "vd-drama01-01");
        prepare(player);
        assertEquals(View.VISIBLE, player.miniPlayButton.getVisibility());
        assertEquals(View.VISIBLE, player.controlWindow.getVisibility());

        // playButton is expected to pause, and the separate miniPlayButton to resume.
        player.playButton.performClick();
        assertFalse(player.videoView.isPlaying());
        player.miniPlayButton.performClick();
        assertTrue(player.videoView.isPlaying());
        player.fullScreenButton.performClick();
        assertFalse(player.isNormalScreen);
        player.fullScreenButton.performClick();
        assertTrue(player.isNormalScreen);
        // The tracking callbacks are called by hand as a drag would call them. Progress 25 on a
        // 0–100 bar is a quarter of 7,200,000 ms, which gives 1,800,000 ms.
        player.seekBar.setProgress(25);
        player.onStartTrackingTouch(player.seekBar);
        player.onStopTrackingTouch(player.seekBar);
        assertEquals(1800000, player.videoView.getCurrentPosition());
        // The description and episode tabs switch which of the two panes is visible.
        player.despTab.performClick();
        assertEquals(View.VISIBLE, player.despScrollView.getVisibility());
        assertEquals(View.GONE, player.refreshLayout.getVisibility());
        player.episodesTab.performClick();
        assertEquals(View.VISIBLE, player.refreshLayout.getVisibility());

        // With no further input, the control window is hidden once 5 s of looper time pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, player.controlWindow.getVisibility());

        player.thumbsButton.performClick();
        // The share goes through a chooser, so the ACTION_SEND intent is read from the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The share text puts the title with episode number, the description and a link on
        // separate lines, followed by an image resize URL for the drama's image.
        assertTrue(text.startsWith("晨光之城 第1集\n一座小城裡三代人的故事。\nhttps://www.facebook.com/example\n"));
        assertTrue(text.contains("/image/resize?") && text.contains("imagecode=img-drama"));
    }

    @Test
    public void aFavouriteIsAddedAndADuplicateCountsAsAddedButAGuestGetsDialog38() throws Exception {
        MainActivity activity = main("u-j12-fav");
        activity.controlBarAnime(null);
        tap(activity, ChannelFragment.class, 0);
        PlayerFragment player = playing(activity, "vd-anime01-01");

        // The first tap shows an adding toast at once, then the added toast when the backend
        // replies.
        player.favoriteButton.performClick();
        assertEquals(activity.getString(R.string.dialog_vod_is_adding), ShadowToast.getTextOfLatestToast());
        waitForToast(activity.getString(R.string.dialog_added_2_favorite)::equals);
        int toasts = ShadowToast.shownToastCount();
        // A repeat tap adds two more toasts, and the second is added again. The duplicate counts
        // as success while the backend still holds a single entry.
        player.favoriteButton.performClick();
        waitFor(() -> ShadowToast.shownToastCount() == toasts + 2);
        assertEquals(activity.getString(R.string.dialog_added_2_favorite), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("vd-anime01-01"), Backend.start().favourites("u-j12-fav"));

        // An empty UserCode makes the next tap treat the user as a guest, who gets the login
        // dialog.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("UserCode", "").apply();
        player.favoriteButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_login_to_use_copy_write), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void aPlaybackErrorAsksCheckRejectedAndToastsItsAnswerOrTheNetworkErrorOffline() throws Exception {
        // Seeds a favourite, so the first tile of the personal list is this documentary.
        call("u-j12-err", "http://api.videohost.example/user/addFavoriteVideo", "videocode=vd-doc-001");
        MainActivity activity = main("u-j12-err");
        activity.findViewById(R.id.main_control_bar_favorite).performClick();
        tap(activity, PersonalFragment.class, 0);
        PlayerFragment player = playing(activity, "vd-doc-001");
        // "play_token=" is 11 characters long, so this keeps everything after it, which is the
        // token the player was given.
        String token = url(player).substring(url(player).indexOf("play_token=") + 11);

        MediaPlayer mp = prepare(player);
        // An unknown error makes the player ask checkrejected with this user and token. A
        // not-rejected answer ends in the generic playback-error toast.
        shadowOf(player.videoView).getOnErrorListener().onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        waitForToast(activity.getString(R.string.dialog_playback_error)::equals);
        assertEquals("u-j12-err", last("/checkrejected").params.get("cuid"));
        assertEquals(token, last("/checkrejected").params.get("playtoken"));

        // the same user starts the video on another device: this player's token is no longer the latest
        call("u-j12-err", "http://media-backend.example/streaming/queryurl", "filekey=vd-doc-001&cuid=u-j12-err");
        // Once the other device has fetched a newer URL, the same error now ends in the rejected
        // toast.
        mp = prepare(player);
        shadowOf(player.videoView).getOnErrorListener().onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        waitForToast(activity.getString(R.string.dialog_rejected)::equals);

        // Position of the latest checkrejected request. It is unchanged after the offline error,
        // so no check is made without a network.
        int checks = paths(0).lastIndexOf("/checkrejected");
        mp = prepare(player);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the player sees as offline; it then shows the
        // network-error toast directly.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(player.videoView).getOnErrorListener().onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        waitForToast(activity.getString(R.string.dialog_error_network)::equals);
        assertEquals(checks, paths(0).lastIndexOf("/checkrejected"));
    }

    @Test
    public void theStreamUrlIsAskedOverRtspWhenConfiguredAndNotAtAllInAnIllegalRegion() {
        // One entry with ua TvGo and protocol rtsp. The app stores IsUsingOtherProtocol once it
        // has read this, and the test waits for that before tapping.
        Backend.start().streamingConfiguration = "{\"configuration\":[{\"ua\":\"TvGo\",\"protocol\":\"rtsp\"}]}";
        MainActivity activity = main(null);
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("IsUsingOtherProtocol", false));
        activity.free(null);
        int before = Backend.start().requests().size();
        // Free tile 1 is vd-free-002. With no user logged in (main(null)), no play record is asked
        // for.
        tap(activity, FreeFragment.class, 1);
        playing(activity, "rtsp://media-backend.example/vod/vd-free-002.mp4?play_token=");
        assertEquals("rtsp", last("/streaming/queryurl").params.get("protocol"));
        assertFalse(paths(before).contains("/user/queryPlayRecord"));

        // With the region flag set, tapping a channel shows the illegal-region dialog and never
        // asks for a stream URL. Confirming the dialog leaves the live list current.
        TvGoApp.illegalRegion = true;
        activity.live(null);
        before = Backend.start().requests().size();
        tap(activity, LiveFragment.class, 1);
        String illegal = activity.getString(R.string.illegal_region);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && illegal.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(paths(before).contains("/streaming/queryurl"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(activity) instanceof LiveFragment);
    }

    @Test
    public void theProgramListShowsAProgramWithoutAStartTime() {
        // A guide reply whose only programme has an end time but no start time; the row must still
        // appear and end with the name.
        Backend.start().replies.put("/channel/queryepg", "{\"status\":{\"code\":\"00000\"},\"results\":[{\"channelcode\":"
                + "\"ch001\",\"epgs\":[{\"name\":\"晨間新聞\",\"endtime\":\"09:00:00\"}]}]}");
        MainActivity activity = main(null);
        tap(activity, LiveFragment.class, 0);
        PlayerFragment live = playing(activity, "/media/live/ch001.mp4");
        live.programListButton.performClick();
        assertEquals(1, live.episodeRecyclerView.getChildCount());
        TextView line = live.episodeRecyclerView.getChildAt(0).findViewById(R.id.item_episode_label);
        assertTrue(line.getText().toString().endsWith("晨間新聞"));
    }

    @Test
    public void requestsCarryingTheUsersTokensGoOverHttps() throws Exception {
        // Triggers each request that carries the user's tokens: the record query on open, the
        // record report after 8 s, the favourite add, and checkrejected on error. Each must arrive
        // marked secure.
        MainActivity activity = main("u-j12-tls");
        int before = Backend.start().requests().size();
        activity.controlBarDrama(null);
        tap(activity, ChannelFragment.class, 0);
        PlayerFragment player = playing(activity, "vd-drama01-01");
        MediaPlayer mp = prepare(player);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        player.favoriteButton.performClick();
        shadowOf(player.videoView).getOnErrorListener().onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        List<String> paths = List.of("/user/queryPlayRecord", "/user/addPlayRecord", "/user/addFavoriteVideo", "/checkrejected");
        waitFor(() -> paths(before).containsAll(paths));
        for (String path : paths) assertTrue(path, last(path).secure);
    }
}
