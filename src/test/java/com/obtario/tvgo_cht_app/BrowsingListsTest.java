/*
 * Drives MainActivity through Robolectric against the shared backend replacement and checks each
 * browsing list. The checks cover the rows shown, the requests sent (read from the backend's
 * request log since a mark), what a tap opens in the player, and how empty, odd, failed or
 * stale-token replies are handled. Tests change the backend through its withdrawn set and per-path
 * replies, which restoreCatalogue and the runner reset after each test. Replies arrive
 * asynchronously, so most steps wait on a condition with waitFor before asserting.
 */
package com.obtario.tvgo_cht_app;

import static com.obtario.tvgo_cht_app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtario.tvgo_cht_app.activity.MainActivity;
import com.obtario.tvgo_cht_app.fragment.ChannelDetailFragment;
import com.obtario.tvgo_cht_app.fragment.ChannelFragment;
import com.obtario.tvgo_cht_app.fragment.EventDetailFragment;
import com.obtario.tvgo_cht_app.fragment.EventFragment;
import com.obtario.tvgo_cht_app.fragment.FreeFragment;
import com.obtario.tvgo_cht_app.fragment.LiveFragment;
import com.obtario.tvgo_cht_app.fragment.PlayerFragment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import app.callback.ResultListener;
import app.data.ApiResponseHandler;
import app.data.ChannelService;
import app.helper.ApiClient;
import app.model.ChannelItem;
import app.model.PlayParams;
import backend.Backend;

/** The browsing lists as MainActivity shows them, against the backend replacement. */
@RunWith(AppTestRunner.class)
public class BrowsingListsTest {

    /**
     * Set by start; the helpers reach fragments and preferences through it, so start must run
     * before them.
     */
    private MainActivity main;

    /**
     * Undoes shared state that tests change: the withdrawn set and a paused image loader, which
     * would otherwise carry into the next test even after a failure.
     */
    @After
    public void restoreCatalogue() {
        Backend.start().withdrawn.clear();
        ImageLoader.getInstance().resume();
    }

    private MainActivity start() {
        // setup drives the activity through create, start, resume and visible, so its first
        // fragment begins loading at once.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return main;
    }

    private <T> T shown(Class<T> type) {
        // Waits until MainActivity's current fragment is of the given type, then returns it cast;
        // tests follow navigation this way.
        waitFor(() -> type.isInstance(main.findFragment(main.getSupportFragmentManager())));
        return type.cast(main.findFragment(main.getSupportFragmentManager()));
    }

    private static RecyclerView rows(RecyclerView list, int count) {
        // Finished means exactly count child rows and a parent SwipeRefreshLayout that is no
        // longer refreshing; the list's parent must be that layout or the cast fails.
        waitFor(() -> list.getChildCount() == count && !((SwipeRefreshLayout) list.getParent()).isRefreshing());
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Parameters of the requests to a path since the mark, in order. */
    private static List<String> sent(String path, String param, int mark) {
        // Only requests from the mark to the current end are read, so earlier steps are left out.
        // Example: with a mark of 10 and 14 logged requests, only requests 10 to 13 count.
        List<String> out = new ArrayList<>();
        List<Backend.Req> all = Backend.start().requests();
        for (Backend.Req r : all.subList(mark, all.size())) {
            if (r.path.equals(path)) out.add(r.params.get(param));
        }
        return out;
    }

    private static int mark() {
        // Uses the runner's quiet count rather than the raw size, so a request still arriving from
        // before the mark is not counted after it.
        return AppTestRunner.quietRequestCount();
    }

    /** The stored user data of a signed-in user, set once the app's own sign-in (answered as a guest) is done. */
    private void signIn() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // Waiting for isGuestUser lets the app's own sign-in write first, so it cannot land later
        // and overwrite these values.
        waitFor(() -> prefs.contains("isGuestUser"));
        // apply updates the in-memory preferences at once, so the next tap already reads user u1
        // with service s1.
        prefs.edit().putString("UserCode", "u1").putString("UserType", "1").putString("ChannelServiceId", "s1")
                .putBoolean("isGuestUser", false).apply();
    }

    private PlayParams player(String parent, int operatingType, int episodesType) {
        // Checks where the player was opened from and the two type codes it got, then returns its
        // play parameters for further checks.
        PlayerFragment player = shown(PlayerFragment.class);
        assertEquals(parent, player.parentFragment);
        assertEquals(operatingType, player.operatingType);
        assertEquals(episodesType, player.playerEpisodesType);
        return player.playerInfo;
    }

    private void assertDialog37() {
        // The latest alert dialog must be showing with the free-trial text, the dialog a guest
        // gets on a tap that needs sign-in.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.dialog_free_trial_copy_write), shadowOf(dialog).getMessage().toString());
    }

    private static void pull(SwipeRefreshLayout layout) {
        // All events go straight to the layout: a press at y 20, moves to 200 and 400, and a
        // release, which is a 380 px downward drag that the callers expect to start a refresh.
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    // ---- live channels

    @Test
    public void liveListShowsChannelsWithNowPlayingInAlternatingRowsAndTapOpensPlayerOnChannel() throws Exception {
        // Taken before start, so the app's first token and list requests fall after it.
        int mark = mark();
        start();
        LiveFragment live = shown(LiveFragment.class);
        RecyclerView list = rows(live.recyclerView, 8);

        // The expected channels come from the backend's stub data file, read from the test's
        // working directory.
        JSONArray channels = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")), "UTF-8"))
                .getJSONObject("channelCategories").getJSONArray("VhIUgjr4LhI10QAPyLJbn3tuzLijzBoiMGJNETSjyyyRF9e0");
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            JSONObject channel = channels.getJSONObject(i);
            codes.add(channel.getString("channelcode"));
            View row = list.getChildAt(i);
            assertEquals(channel.getString("channelname"), text(row, R.id.item_live_name));
            // the now-playing name comes from this channel's own EPG
            assertTrue(channel.getJSONArray("epg").toString().contains("\"" + text(row, R.id.item_live_subname) + "\""));
            // Row i must match row i mod 2 in background; together with the check below that rows
            // 0 and 1 differ, this means backgrounds alternate.
            assertEquals(((ColorDrawable) list.getChildAt(i % 2).getBackground()).getColor(),
                    ((ColorDrawable) row.getBackground()).getColor());
        }
        assertNotEquals(((ColorDrawable) list.getChildAt(0).getBackground()).getColor(),
                ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
        // no token at start: one is asked and the list loads when it comes (once: load-more stops at
        // numfound 8), then the now-playing names one channel after the other
        assertEquals(1, sent("/application/getaccesstoken", "grant_type", mark).size());
        assertEquals(1, sent("/channelCategory/listChannel", "start", mark).size());
        // The now-playing lookups go out one per channel, in list order.
        assertEquals(codes, sent("/channel/nowplaying", "channelcode", mark));
        // The loading dialog must be gone once the list and lookups are done.
        assertFalse(main.loadingDialog.isShowing());

        list.getChildAt(2).performClick();
        // A live tap opens the player with operating type 10 and episodes type 13, on the tapped
        // channel and with all eight channels.
        PlayParams params = player("LiveFragment", 10, 13);
        assertEquals("ch003", params.channelCode);
        assertEquals(8, params.channels.length());
        assertEquals(channels.getJSONObject(2).getString("channelname"), params.videoName);
    }

    @Test
    public void liveNowPlayingBlinksEvery8sAndPullReloadsTheList() {
        start();
        LiveFragment live = shown(LiveFragment.class);
        rows(live.recyclerView, 8);
        int[] visibility = new int[3];
        for (int i = 0; i < 3; i++) {
            // idleFor advances the main looper's clock by 8 s and runs what falls due; samples at
            // 8, 16 and 24 s must read visible, hidden, visible.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
            visibility[i] = live.recyclerView.getChildAt(0).findViewById(R.id.item_live_subname).getVisibility();
        }
        assertEquals(View.VISIBLE, visibility[0]);
        assertEquals(View.INVISIBLE, visibility[1]);
        assertEquals(View.VISIBLE, visibility[2]);

        int mark = mark();
        pull(live.swipeRefreshLayout);
        assertTrue(live.swipeRefreshLayout.isRefreshing());
        rows(live.recyclerView, 8);
        // A refresh loads the first page (start 1) once and repeats the now-playing lookup for all
        // eight channels.
        assertEquals(List.of("1"), sent("/channelCategory/listChannel", "start", mark));
        assertEquals(8, sent("/channel/nowplaying", "channelcode", mark).size());
    }

    @Test
    public void emptyListsShowTheEmptyImage() {
        for (int i = 1; i <= 8; i++) {
            // i from 1 to 8 gives ch001 to ch008, every live channel; with both anime episodes
            // withdrawn too, both catalogues are empty.
            Backend.start().withdrawn.add("ch00" + i);
        }
        Backend.start().withdrawn.add("ep-anime-01");
        Backend.start().withdrawn.add("ep-anime-02");
        start();
        LiveFragment live = shown(LiveFragment.class);
        waitFor(() -> live.noDataView.getVisibility() == View.VISIBLE);
        assertFalse(main.loadingDialog.isShowing());

        // The live list must already show its empty image with the loading dialog closed before
        // the anime grid is opened.
        main.controlBarAnime(null);
        ChannelFragment anime = shown(ChannelFragment.class);
        waitFor(() -> anime.noVodImage.getVisibility() == View.VISIBLE);
        // The empty grid shows its image and no rows at all.
        assertEquals(0, anime.recyclerView.getChildCount());
    }

    // ---- categories and movie types

    @Test
    public void categoryGridsListEachCategoryAndTapsOpenPlayerOrMovieType() {
        start();
        main.channel(null);
        ChannelFragment movie = shown(ChannelFragment.class);
        assertEquals("movie", movie.category);
        // The movie category opens first and shows its three types.
        rows(movie.recyclerView, 3);
        assertEquals("動作片", text(movie.recyclerView.getChildAt(0), R.id.item_channel_name));

        // Category code and the name of its first row, walked in the same order as the page ids 23
        // to 27; every switch passes 17 as its second argument.
        String[][] bar = {{"drama", "晨光之城"}, {"anime", "星際小隊"}, {"entertainment", "週末綜藝秀"}, {"life", "美食日記"},
                {"family", "親子手作"}};
        int[] pages = {23, 24, 25, 26, 27};
        for (int i = 0; i < bar.length; i++) {
            int mark = mark();
            main.switchPage(pages[i], 17);
            ChannelFragment category = shown(ChannelFragment.class);
            assertEquals(bar[i][0], category.category);
            waitFor(() -> category.recyclerView.getChildCount() > 0 && !category.swipeRefreshLayout.isRefreshing());
            assertEquals(bar[i][1], text(category.recyclerView.getChildAt(0), R.id.item_channel_name));
            // The first listEpisode request after each switch names that category and asks for 99
            // rows.
            assertEquals(bar[i][0], sent("/episodeCategory/listEpisode", "categorycode", mark).get(0));
            assertEquals("99", sent("/episodeCategory/listEpisode", "rows", mark).get(0));
        }
        // Pulling the last category shown, family, reloads from start 1 and ends with its single
        // row.
        int pulled = mark();
        ChannelFragment family = shown(ChannelFragment.class);
        pull(family.swipeRefreshLayout);
        assertTrue(family.swipeRefreshLayout.isRefreshing());
        rows(family.recyclerView, 1);
        assertEquals(List.of("1"), sent("/episodeCategory/listEpisode", "start", pulled));

        // Signed in before the tap, so the drama episode opens the player instead of dialog 37.
        signIn();
        main.switchPage(23, 17);
        ChannelFragment drama = shown(ChannelFragment.class);
        rows(drama.recyclerView, 2).getChildAt(0).performClick();
        // An episode tap from a category gives operating type 7 and episodes type 12; cuid carries
        // the stored user code.
        PlayParams episode = player("ChannelFragment", 7, 12);
        assertEquals("ep-drama-01", episode.contentCode);
        assertEquals("drama", episode.category);
        assertEquals("u1", episode.cuid);

        main.controlBarMovie(null);
        int mark = mark();
        rows(shown(ChannelFragment.class).recyclerView, 3).getChildAt(0).performClick();
        ChannelDetailFragment action = shown(ChannelDetailFragment.class);
        // 150 videos in pages of 99: the second page starts at 100 and paging stops at numfound
        rows(action.recyclerView, 150);
        // 150 videos with 99 per page need exactly two requests, starting at 1 and at 100.
        assertEquals(List.of("1", "100"), sent("/type/listVideo", "start", mark));
        assertEquals("ty-action", sent("/type/listVideo", "typecode", mark).get(0));
        // Index 149 is the 150th video, which exists only after the second page has loaded.
        assertEquals("疾風追擊 150", text(action.recyclerView.getChildAt(149), R.id.item_channel_name));

        action.recyclerView.getChildAt(4).performClick();
        // A video tap from a movie type gives operating type 3 and episodes type 11; playProfile
        // carries the stored ChannelServiceId s1.
        PlayParams video = player("ChannelDetailFragment", 3, 11);
        assertEquals("vd-action-005", video.videoCode);
        assertEquals("vod", video.contentType);
        assertEquals("u1", video.cuid);
        assertEquals("s1", video.playProfile);
    }

    @Test
    public void guestTapGetsDialog37WhoseFreeTrialOpensFreeVideos() {
        start();
        main.controlBarDrama(null);
        // No signIn here, so the tap on the second drama row comes from a guest.
        rows(shown(ChannelFragment.class).recyclerView, 2).getChildAt(1).performClick();
        assertDialog37();
        // The tap must not navigate: the category grid stays the current fragment.
        assertTrue(main.findFragment(main.getSupportFragmentManager()) instanceof ChannelFragment);

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs pending main-looper work from the negative button before waiting for the free
        // videos to show.
        shadowOf(Looper.getMainLooper()).idle();
        shown(FreeFragment.class);
    }

    // ---- events

    @Test
    public void eventShelvesOpenTheirDetailWithTheSameValuesAndVideos() {
        start();
        main.event(null);
        EventFragment events = shown(EventFragment.class);
        RecyclerView shelves = rows(events.recyclerView, 3);
        // With mark 0 the whole log of the run is read, so this checks the earliest listShelf
        // request, which must ask for 100 rows.
        assertEquals("100", sent("/shelfCategory/listShelf", "rows", 0).get(0));
        // The first two shelves share a top and the third starts below the first, so shelves lie
        // two to a row.
        assertEquals(shelves.getChildAt(0).getTop(), shelves.getChildAt(1).getTop());
        assertTrue(shelves.getChildAt(2).getTop() > shelves.getChildAt(0).getBottom());

        int mark = mark();
        // Captured before the tap so the detail can be compared with the very entry that was
        // tapped.
        ChannelItem shelf = events.items.get(1);
        shelves.getChildAt(1).performClick();
        EventDetailFragment detail = shown(EventDetailFragment.class);
        assertEquals(shelf.name, detail.dramaItem.name);
        assertEquals("sh100002", detail.dramaItem.code);
        assertEquals(shelf.imageCode, detail.dramaItem.imageCode);
        // The description view joins a title line and the description text with a newline; the
        // more-title view holds the title alone.
        assertEquals("經典重溫\n再看一次的經典。", detail.dramaDespView.getText().toString());
        assertEquals("經典重溫", detail.moreTitleView.getText().toString());
        RecyclerView videos = rows(detail.recyclerView, 4);
        assertEquals(List.of("sh100002"), sent("/shelf/listVideo", "shelfcode", mark));
        // The header image must leave the loading placeholder once the shelf's image arrives.
        waitFor(() -> shadowOf(detail.dramaIconView.getDrawable()).getCreatedFromResId() != R.drawable.icon_loading);

        // The more view starts hidden; the more button shows it and the dismiss button hides it
        // again.
        assertEquals(View.GONE, detail.moreView.getVisibility());
        detail.getView().findViewById(R.id.event_detail_more).performClick();
        assertEquals(View.VISIBLE, detail.moreView.getVisibility());
        detail.getView().findViewById(R.id.event_detail_btn_dismiss_desp_detail_view).performClick();
        assertEquals(View.GONE, detail.moreView.getVisibility());

        // A guest tap on the first video gets dialog 37; after signIn the fourth video opens the
        // player with types 10 and 11.
        videos.getChildAt(0).performClick();
        assertDialog37();
        signIn();
        videos.getChildAt(3).performClick();
        PlayParams video = player("EventDetailFragment", 10, 11);
        assertEquals("vd-classic-04", video.videoCode);
        assertEquals("經典重溫 4", video.videoName);
        assertEquals("s1", video.playProfile);
    }

    // ---- free videos

    @Test
    public void freeVideosArePagedAndPlayWithoutSignIn() {
        start();
        int mark = mark();
        main.free(null);
        // 120 free videos come in two pages, starting at 1 and at 100, both for the free shelf.
        RecyclerView videos = rows(shown(FreeFragment.class).recyclerView, 120);
        assertEquals(List.of("1", "100"), sent("/shelf/listVideo", "start", mark));
        assertEquals("sh000001", sent("/shelf/listVideo", "shelfcode", mark).get(1));

        // No signIn ran, yet the last video opens the player with operating type 9.
        videos.getChildAt(119).performClick();
        PlayParams video = player("FreeFragment", 9, 11);
        assertEquals("vd-free-120", video.videoCode);
        assertEquals("免費短片 120", video.videoName);
    }

    // ---- rules: status codes, tokens

    @Test
    public void statusOtherThan00000EndsTheLoadWithoutRows() {
        // Only the life category is withdrawn, so the live list still loads.
        Backend.start().withdrawn.add("life");
        start();
        // Waiting for the live rows lets the start-up load finish before the category is opened.
        rows(shown(LiveFragment.class).recyclerView, 8);
        main.controlBarLife(null);
        ChannelFragment life = shown(ChannelFragment.class);
        // The failed load must still end both the pull spinner and the loading dialog.
        waitFor(() -> !life.swipeRefreshLayout.isRefreshing() && !main.loadingDialog.isShowing());
        assertEquals(0, life.recyclerView.getChildCount());
    }

    @Test
    public void staleAccessTokenIsRenewedOnEA001AndTheListReloads() {
        // Seeded before the activity starts, so the first listChannel request carries it.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("accessToken", "stale").apply();
        int mark = mark();
        start();
        rows(shown(LiveFragment.class).recyclerView, 8);
        List<String> tokens = sent("/channelCategory/listChannel", "access_token", mark);
        // Two listChannel requests: the first with the stale token and a retry with the renewed
        // one, after a single token request.
        assertEquals(2, tokens.size());
        assertEquals("stale", tokens.get(0));
        assertEquals(ApiClient.getAccessToken(main), tokens.get(1));
        assertEquals(1, sent("/application/getaccesstoken", "grant_type", mark).size());
    }

    // ---- images

    @Test
    public void listImagesShowPlaceholderWhileLoadingThenTheResizedImageInTheirScaleType() {
        // An emptied memory cache with a paused loader holds every image at its placeholder, so
        // the loading state can be checked.
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().pause();
        int mark = mark();
        start();
        main.event(null);
        EventFragment events = shown(EventFragment.class);
        waitFor(() -> events.recyclerView.getChildCount() == 3);
        ImageView image = events.recyclerView.getChildAt(0).findViewById(R.id.item_channel_image);
        assertEquals(R.drawable.icon_loading, shadowOf(image.getDrawable()).getCreatedFromResId());
        // The placeholder is shown FIT_XY, and the loaded image switches to CENTER_CROP.
        assertEquals(ImageView.ScaleType.FIT_XY, image.getScaleType());

        ImageLoader.getInstance().resume();
        waitFor(() -> shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.icon_loading);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        assertEquals(ImageView.ScaleType.CENTER_CROP, image.getScaleType());
        // The loop keeps the last resize request for img-shelf-1 between the two marks.
        Backend.Req request = null;
        int end = mark();
        for (Backend.Req r : Backend.start().requests().subList(mark, end)) {
            if (r.path.equals("/image/resize") && "img-shelf-1".equals(r.params.get("imagecode"))) request = r;
        }
        assertEquals("media-backend.example", request.host);
        assertEquals(ApiClient.getAccessToken(main), request.params.get("access_token"));
        // The resize request carries the current access token and asks for 300 by 500.
        assertEquals("300", request.params.get("width"));
        assertEquals("500", request.params.get("height"));

        // two columns spaced by 8 (edges included): 8 | cell | 4 4 | cell | 8, first row 8 from the top
        View first = events.recyclerView.getChildAt(0), second = events.recyclerView.getChildAt(1);
        // Example: with a 1000 px list, half is 500, so the first cell runs from 8 to 496 and the
        // second starts at 504.
        int half = events.recyclerView.getWidth() / 2;
        assertEquals(8, first.getLeft());
        assertEquals(8, first.getTop());
        assertEquals(half - 4, first.getRight());
        assertEquals(half + 4, second.getLeft());
    }

    // ---- entries lacking an image or a description

    private static String items(List<ChannelItem> list) {
        // Each entry prints as name|imageCode|description and a space; a missing field must be an
        // empty string, since a null would print as null.
        StringBuilder out = new StringBuilder();
        for (ChannelItem item : list) out.append(item.name).append('|').append(item.imageCode).append('|').append(item.description).append(' ');
        return out.toString();
    }

    @Test
    public void eachEntryShowsOnlyItsOwnImageAndDescriptionAndLaterEntriesStay() {
        // Three entries: a with one image and two descriptions, b with empty images and despList,
        // c with neither, then a null element, while numfound says 3.
        String body = "{\"status\":{\"code\":\"00000\"},\"numfound\":3,\"results\":["
                + "{\"shelfname\":\"a\",\"videoname\":\"a\",\"episodename\":\"a\",\"images\":[{\"imagetype\":\"01\",\"imagecode\":\"i\"}],"
                + "\"despList\":[{\"title\":\"簡介\",\"desp\":\"d\"},{\"title\":\"長簡介\",\"desp\":\"d\"}]},"
                + "{\"shelfname\":\"b\",\"videoname\":\"b\",\"episodename\":\"b\",\"images\":[],\"despList\":[]},"
                + "{\"shelfname\":\"c\",\"videoname\":\"c\",\"episodename\":\"c\"},null]}";
        // The same reply serves the category, shelf list and shelf video paths.
        for (String path : new String[] {"/episodeCategory/listEpisode", "/shelfCategory/listShelf", "/shelf/listVideo"}) {
            Backend.start().replies.put(path, body);
        }
        // a keeps i and d, b and c get an empty image and description, and the null result turns
        // into a fourth, all-empty entry.
        String all = "a|i|d b|| c|| || ";
        start();
        main.controlBarDrama(null);
        ChannelFragment drama = shown(ChannelFragment.class);
        waitFor(() -> drama.recyclerView.getChildCount() > 0 && !drama.swipeRefreshLayout.isRefreshing());
        assertEquals(all, items(drama.channelItems));

        main.event(null);
        EventFragment events = shown(EventFragment.class);
        waitFor(() -> events.recyclerView.getChildCount() > 0 && !events.swipeRefreshLayout.isRefreshing());
        // The shelf list stops at three entries and has no entry for the null result.
        assertEquals("a|i|d b|| c|| ", items(events.items));
        events.recyclerView.getChildAt(0).performClick();
        EventDetailFragment detail = shown(EventDetailFragment.class);
        waitFor(() -> detail.recyclerView.getChildCount() > 0 && !detail.swipeRefreshLayout.isRefreshing());
        assertEquals(all, items(detail.dramaList));

        main.free(null);
        FreeFragment free = shown(FreeFragment.class);
        waitFor(() -> free.recyclerView.getChildCount() > 0 && !free.swipeRefreshLayout.isRefreshing());
        assertEquals(all, items(free.videoList));
    }

    // ---- live channels: view rebuilt, odd or failed replies

    @Test
    public void backFromThePlayerBuildsTheLiveListAgain() {
        start();
        main.findViewById(R.id.main_introduction).performClick();
        rows(shown(LiveFragment.class).recyclerView, 8).getChildAt(0).performClick();
        shown(PlayerFragment.class);
        // Back from the player must rebuild the live list with all eight rows.
        main.onBackPressed();
        rows(shown(LiveFragment.class).recyclerView, 8);
    }

    @Test
    public void aChannelPageWithoutResultsShowsTheEmptyImage() {
        // A status of 00000 with numfound 0 and no results array at all.
        Backend.start().replies.put("/channelCategory/listChannel", "{\"status\":{\"code\":\"00000\"},\"numfound\":0}");
        start();
        LiveFragment live = shown(LiveFragment.class);
        // The empty image shows, and both the pull spinner and the loading dialog end.
        waitFor(() -> live.noDataView.getVisibility() == View.VISIBLE && !live.swipeRefreshLayout.isRefreshing()
                && !main.loadingDialog.isShowing());
    }

    @Test
    public void nowPlayingWithoutAProgramShowsTheChannelName() {
        // %s is filled with nothing or with an empty epgs array; either way the single result
        // names ch001 alone.
        String reply = "{\"status\":{\"code\":\"00000\"},\"results\":[{\"channelcode\":\"ch001\"%s}]}";
        Backend.start().replies.put("/channel/nowplaying", String.format(reply, ""));
        start();
        LiveFragment live = shown(LiveFragment.class);
        View row = rows(live.recyclerView, 8).getChildAt(7);
        // Without a programme the now-playing line falls back to the channel name.
        assertEquals(text(row, R.id.item_live_name), text(row, R.id.item_live_subname));
        // With an empty epgs array the pull must still finish with eight rows.
        Backend.start().replies.put("/channel/nowplaying", String.format(reply, ",\"epgs\":[]"));
        pull(live.swipeRefreshLayout);
        rows(live.recyclerView, 8);
    }

    @Test
    public void failedNowPlayingLookupsStillShowTheChannels() {
        // Every now-playing lookup is dropped; the rows still appear, each showing its channel
        // name on the now-playing line.
        Backend.start().replies.put("/channel/nowplaying", Backend.DROP);
        start();
        View row = rows(shown(LiveFragment.class).recyclerView, 8).getChildAt(0);
        assertEquals(text(row, R.id.item_live_name), text(row, R.id.item_live_subname));
    }

    @Test
    public void aTokenRenewedDuringTheNowPlayingLookupsLooksUpEveryChannelAgain() {
        int mark = mark();
        start();
        waitFor(() -> sent("/channel/nowplaying", "channelcode", mark).size() >= 3);
        // Once three lookups have gone out, the stored token is replaced in the middle of the
        // series.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("accessToken", "stale").apply();
        rows(shown(LiveFragment.class).recyclerView, 8);
        List<String> codes = sent("/channel/nowplaying", "channelcode", mark);
        // The last eight lookups cover every channel from ch001 in order, so the series starts
        // over rather than resuming where it was cut off.
        assertEquals(List.of("ch001", "ch002", "ch003", "ch004", "ch005", "ch006", "ch007", "ch008"),
                codes.subList(codes.size() - 8, codes.size()));
    }

    @Test
    public void streamShelfEpisodeGuideAndImageRequestsCarryTheTokenOverHttps() {
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("accessToken", "AT-1").apply();
        int mark = mark();
        // Called directly on a ChannelService, with no activity involved.
        ChannelService service = new ChannelService();
        service.requestStreamUrl("", "ch001", null, "cuid-1", "csid-1");
        service.fetchShelfVideos("shelf-1", 1, 10);
        service.fetchEpisodeVideos("episode-1", 0);
        service.fetchEpg("ch001", null);
        // getImageUrl only builds a URL; the four calls above are the ones that send requests.
        assertTrue(service.getImageUrl("img-1").startsWith("https://"));
        String[] paths = {"/streaming/queryurl", "/shelf/listVideo", "/episode/listvideo", "/channel/queryepg"};
        for (String path : paths) {
            waitFor(() -> sent(path, "access_token", mark).contains("AT-1"));
        }
        List<Backend.Req> all = Backend.start().requests();
        // Every request since the mark must have arrived over a secure connection.
        for (Backend.Req r : all.subList(mark, all.size())) {
            assertTrue(r.path, r.secure);
        }
    }

    @Test
    public void authTokenIsRenewedOnEachEA002OfALongSession() throws Exception {
        List<String> errors = new ArrayList<>();
        ApiResponseHandler handler = new ApiResponseHandler(new ResultListener() {
            @Override
            public void onError(int id, String text) {
                errors.add(text);
            }

            @Override
            public void onData(int id, JSONObject json) {
            }

            @Override
            public void onMessage(int id, String text) {
            }
        });
        // Six rounds of an EA002 followed by a success on request id 12.
        for (int i = 0; i < 6; i++) {
            handler.onJsonResponse(12, new JSONObject("{\"status\":{\"code\":\"EA002\",\"msg\":\"auth_token 無效\"}}"));
            handler.onJsonResponse(12, new JSONObject("{\"status\":{\"code\":\"00000\",\"msg\":\"成功\"}}"));
        }
        // No EA002 may reach onError, in any of the six rounds, not just the first.
        assertEquals(Collections.emptyList(), errors);
    }
}
