/*
 * Tests PersonalFragment's favourite and play-record lists for a signed-in user against the shared
 * Backend. main starts MainActivity, waits for its first sign-in answer, then writes a user into
 * the default SharedPreferences, so lists fetched afterwards are fetched for that user. Test data
 * is seeded separately with call, which fetches its own access and auth tokens and posts to a user
 * endpoint as another client would. Backend keeps requests and data from earlier tests, so each
 * test uses its own user code and inspects only the requests recorded after a baseline index, via
 * paths.
 */
package com.obtario.tvgo_cht_app;

import static com.obtario.tvgo_cht_app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import com.obtario.tvgo_cht_app.activity.MainActivity;
import com.obtario.tvgo_cht_app.fragment.PersonalFragment;
import com.obtario.tvgo_cht_app.fragment.PlayerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;

/** The personal lists (favourites, play records) for a signed-in user. */
@RunWith(AppTestRunner.class)
public class PersonalFragmentTest {

    /** MainActivity once its sign-in check has answered (as for a guest); then the test stores a signed-in user. */
    static MainActivity main(String userCode) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The key lastTime is polled as the sign that the guest check has answered; the user
        // fields are written only after it.
        waitFor(() -> prefs.contains("lastTime"));
        if (userCode != null) {
            // apply updates the in-memory preferences at once, so the activity reads the new user
            // on its next lookup; a null user code leaves the guest state as answered.
            prefs.edit().putString("UserCode", userCode).putString("UserType", "1")
                    .putString("ChannelServiceId", "svc-1").putBoolean("isGuestUser", false).apply();
        }
        // Clears the introduction overlay so later clicks reach the control bar.
        activity.findViewById(R.id.main_introduction).performClick();
        return activity;
    }

    static Fragment current(MainActivity activity) {
        return activity.findFragment(activity.getSupportFragmentManager());
    }

    /** The same user on another device: a call to the backend replacement with fresh tokens. */
    static String call(String user, String url, String params) throws Exception {
        // The reply is split on "=" and the second part is kept, so it must be a single key=value
        // pair; "access_token=abc" gives "abc".
        String at = post("http://media-backend.example/application/getaccesstoken",
                "grant_type=authorization_code&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET").split("=")[1];
        String aut = post("http://media-backend.example/application/getauthtoken", "access_token=" + at + "&usercode=" + user).split("=")[1];
        // Appends the caller's parameters after both tokens, so params needs no leading "&".
        return post(url, "access_token=" + at + "&auth_token=" + aut + "&" + params);
    }

    /**
     * setDoOutput makes this a POST with a form body. The output stream is closed before the reply
     * is read, and an error status makes getInputStream throw, which fails the test.
     */
    private static String post(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static List<String> paths(int from) {
        List<Backend.Req> all = Backend.start().requests();
        // from must be at most the current request count, or subList throws.
        return all.subList(from, all.size()).stream().map(r -> r.path).collect(Collectors.toList());
    }

    private static PersonalFragment openList(MainActivity activity, int button, int tiles) {
        activity.findViewById(button).performClick();
        // The list loads asynchronously, so the test waits for both the fragment type and an exact
        // tile count; a list that never reaches that count fails the test in waitFor.
        waitFor(() -> current(activity) instanceof PersonalFragment
                && ((PersonalFragment) current(activity)).recyclerView.getChildCount() == tiles);
        return (PersonalFragment) current(activity);
    }

    private static void addFavourites(String user, String... codes) throws Exception {
        // Each code is one separate call with fresh tokens, so codes are stored in argument order.
        for (String code : codes) call(user, "http://api.videohost.example/user/addFavoriteVideo", "videocode=" + code);
    }

    @Test
    public void favouritesComeAfterAnAuthTokenAndTheCheckedOnesAreDeletedAfterConfirm() throws Exception {
        addFavourites("u-j11", "vd-drama01-01", "vd-drama01-02", "vd-drama01-03");
        MainActivity activity = main("u-j11");
        int before = Backend.start().requests().size();
        PersonalFragment list = openList(activity, R.id.main_control_bar_favorite, 3);
        List<String> asked = paths(before);
        // The auth token must be asked before the favourite list is requested.
        assertTrue(asked.indexOf("/application/getauthtoken") < asked.indexOf("/user/listFavoriteVideo"));

        activity.findViewById(R.id.toolbar_btn_edit).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_btn_del).getVisibility());
        assertEquals(View.VISIBLE, list.recyclerView.getChildAt(0).findViewById(R.id.item_channel_check).getVisibility());
        // Tile 0 is checked once, and tile 1 is checked and then unchecked, so one code is left.
        // It is the last added favourite, so the list shows the newest first.
        list.recyclerView.getChildAt(0).performClick();
        list.recyclerView.getChildAt(1).performClick();
        list.recyclerView.getChildAt(1).performClick();
        assertEquals(Collections.singletonList("vd-drama01-03"), list.selectedCodes);

        activity.findViewById(R.id.toolbar_btn_del).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_del_vod), shadowOf(confirm).getMessage().toString());
        // Confirming deletes the checked code on the backend and reloads two tiles; edit mode
        // ends, the delete button hides and checkboxes disappear.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.recyclerView.getChildCount() == 2);
        assertEquals(Arrays.asList("vd-drama01-01", "vd-drama01-02"), Backend.start().favourites("u-j11"));
        assertFalse(list.adapter.editing);
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar_btn_del).getVisibility());
        assertEquals(View.GONE, list.recyclerView.getChildAt(0).findViewById(R.id.item_channel_check).getVisibility());
    }

    @Test
    public void aGuestGetsDialog38AndNoList() {
        MainActivity activity = main(null);
        int before = Backend.start().requests().size();
        // For a guest the history button shows the login dialog and never requests play records.
        activity.findViewById(R.id.main_control_bar_history).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_login_to_use_copy_write), shadowOf(dialog).getMessage().toString());
        assertFalse(paths(before).contains("/user/listPlayRecord"));
    }

    @Test
    public void cancelOrNothingCheckedLeavesEditModeAndDeletesNothing() throws Exception {
        addFavourites("u-j11-cancel", "vd-anime01-01");
        MainActivity activity = main("u-j11-cancel");
        PersonalFragment list = openList(activity, R.id.main_control_bar_favorite, 1);

        activity.findViewById(R.id.toolbar_btn_edit).performClick();
        list.recyclerView.getChildAt(0).performClick();
        activity.findViewById(R.id.toolbar_btn_del).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Cancel ends edit mode, resets the selection to null rather than an empty list, and
        // unchecks the box.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(list.adapter.editing);
        assertNull(list.selectedCodes);
        assertFalse(((CheckBox) list.recyclerView.getChildAt(0).findViewById(R.id.item_channel_check)).isChecked());

        // Delete with nothing checked shows no new dialog, since the latest is still the cancelled
        // one, and leaves edit mode.
        activity.findViewById(R.id.toolbar_btn_edit).performClick();
        activity.findViewById(R.id.toolbar_btn_del).performClick();
        assertSame(confirm, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(list.adapter.editing);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_btn_edit).getVisibility());
        // Neither path removed anything on the backend.
        assertEquals(Collections.singletonList("vd-anime01-01"), Backend.start().favourites("u-j11-cancel"));
    }

    @Test
    public void backFromThePlayerListsEachRecordOnce() throws Exception {
        call("u-j11-back", "http://api.videohost.example/user/addPlayRecord", "videocode=vd-life01-01&duration=00:00:30");
        // The baseline is taken before main, so the first listing on opening is counted too.
        int before = Backend.start().requests().size();
        MainActivity activity = main("u-j11-back");
        PersonalFragment list = openList(activity, R.id.main_control_bar_history, 1);
        list.recyclerView.getChildAt(0).performClick();
        waitFor(() -> current(activity) instanceof PlayerFragment);

        activity.onBackPressed();
        // Returning from the player lists again; exactly two list requests and a single item show
        // the reload replaced the list rather than appending to it.
        waitFor(() -> current(activity) instanceof PersonalFragment
                && ((PersonalFragment) current(activity)).recyclerView.getChildCount() > 0
                && paths(before).stream().filter(p -> p.equals("/user/listPlayRecord")).count() == 2);
        assertEquals(1, ((PersonalFragment) current(activity)).items.size());
    }

    @Test
    public void userListsAndDeletesGoOverHttps() throws Exception {
        addFavourites("u-j11-tls", "vd-drama01-01");
        call("u-j11-tls", "http://api.videohost.example/user/addPlayRecord", "videocode=vd-life01-01&duration=00:00:30");
        MainActivity activity = main("u-j11-tls");
        // Seeding calls happen before the baseline, so they are left out of the check below.
        int before = Backend.start().requests().size();
        for (int button : new int[] {R.id.main_control_bar_favorite, R.id.main_control_bar_history}) {
            PersonalFragment list = openList(activity, button, 1);
            activity.findViewById(R.id.toolbar_btn_edit).performClick();
            list.recyclerView.getChildAt(0).performClick();
            activity.findViewById(R.id.toolbar_btn_del).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Deleting the only item empties each list, which shows the no-videos view.
            waitFor(() -> list.noVodView.getVisibility() == View.VISIBLE);
        }
        List<Backend.Req> all = Backend.start().requests();
        // A TreeSet of "path secure" strings collapses repeats; any request made without TLS would
        // add a "false" entry and make the sets differ.
        assertEquals(new java.util.TreeSet<>(Arrays.asList("/user/delFavoriteVideoList true", "/user/delPlayRecordList true",
                "/user/listFavoriteVideo true", "/user/listPlayRecord true")), all.subList(before, all.size()).stream()
                .filter(r -> r.path.startsWith("/user/")).map(r -> r.path + " " + r.secure).collect(Collectors.toCollection(java.util.TreeSet::new)));
    }
}
