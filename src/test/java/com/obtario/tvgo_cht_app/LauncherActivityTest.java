/*
 * Drives LauncherActivity through its startup paths against the shared Backend from
 * Backend.start(): online start, tapping to toggle controls, no network, a foreign country, a push
 * message id in the launch extras, token requests over HTTPS, and a dropped country request. Each
 * test builds a fresh activity with setup(). It then either polls with waitFor until background
 * replies have landed, or idles the main looper, and reads the next started intent or the latest
 * dialog. Backend data and TvGoApp.illegalRegion are static and outlive a test, so resetRegion
 * undoes the country mapping after each one.
 */
package com.obtario.tvgo_cht_app;

import static com.obtario.tvgo_cht_app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import com.obtario.tvgo_cht_app.activity.LauncherActivity;
import com.obtario.tvgo_cht_app.activity.MainActivity;
import com.obtario.tvgo_cht_app.core.TvGoApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.data.ApiResponseHandler;
import app.helper.ApiClient;
import backend.Backend;

@RunWith(AppTestRunner.class)
public class LauncherActivityTest {

    /**
     * Runs after every test, even those that never added a mapping, so a foreign answer or the
     * illegal-region flag cannot leak into later tests in the same JVM.
     */
    @After
    public void resetRegion() {
        Backend.start().ipCountries.remove("127.");
        TvGoApp.illegalRegion = false;
    }

    /**
     * Robolectric hands out each recorded started intent once, so a second call in the same test
     * returns the following intent or null.
     */
    private static Intent nextStarted(LauncherActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void onlineLauncherGetsTokenAndCountryThenOpensMain() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The launcher fills its version label from the app build before any network work.
        assertEquals("v.2.7.2 (236)", ((TextView) activity.findViewById(R.id.version)).getText().toString());

        // Token and country replies arrive asynchronously, and the launcher finishes only after it
        // has started MainActivity, so the test polls for finishing before reading the intent.
        waitFor(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // Shows the access token fetched during launch was stored where ApiClient reads it back.
        assertNotNull(ApiClient.getAccessToken(activity));
    }

    @Test
    public void tapTogglesControls() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Advances the looper clock by one second so delayed tasks posted during startup have run
        // before the initial hidden state is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, activity.controlsView.getVisibility());
        activity.findViewById(R.id.fullscreen_content).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, activity.controlsView.getVisibility());
        activity.findViewById(R.id.fullscreen_content).performClick();
        // No idling here, so hiding on the second tap happens at once, unlike showing.
        assertEquals(View.GONE, activity.controlsView.getVisibility());
    }

    @Test
    public void offlineShowsErrorDialogWhoseRetryChecksAgainAndCancelFinishes() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the launcher shows the no-connection dialog instead of requesting
        // tokens.
        shadowOf(cm).setActiveNetworkInfo(null);
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(first).getMessage().toString().contains(activity.getString(R.string.noconnection)));

        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Retry checks again while the network is still absent and builds a new dialog, so the
        // test waits for the latest dialog to change identity.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(second.isShowing());

        second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Lets the cancel handler's finish run before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void foreignCountryShowsIllegalRegionWhoseConfirmOpensMain() {
        // Addresses starting with 127. now get a foreign country from the lookup; resetRegion
        // removes the entry.
        Backend.start().ipCountries.put("127.", "japan");
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity activity = controller.get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.illegal_region), shadowOf(dialog).getMessage().toString());
        // The foreign answer also sets the static flag that resetRegion clears.
        assertTrue(TvGoApp.illegalRegion);

        // Confirming the warning still continues to MainActivity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void pushMessageIdInLaunchExtrasIsReportedAsRead() {
        // Backend keeps reads from earlier tests, so the test counts from this baseline index
        // rather than from an empty list.
        int before = Backend.start().reads().size();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class)
                .putExtra("pushMsgId", "msg-42");
        Robolectric.buildActivity(LauncherActivity.class, intent).setup();
        waitFor(() -> Backend.start().reads().size() > before);
        // The first new read report carries the extra's value under requestNumber.
        assertEquals("msg-42", Backend.start().reads().get(before).get("requestNumber"));
    }

    @Test
    public void accessAndAuthTokensAreAskedOverHttps() {
        // Only requests recorded after this index are inspected below, skipping those from earlier
        // tests.
        int mark = AppTestRunner.quietRequestCount();
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        waitFor(activity::isFinishing);
        // Asks for an auth token directly, with the launcher's stored access token, which adds a
        // second /application/ request.
        new ApiResponseHandler(null).requestAuthToken(ApiClient.getAccessToken(activity), "u1");
        // Exactly two are expected: the launcher's access-token request and this auth-token
        // request.
        waitFor(() -> Backend.start().requests().stream().skip(mark).filter(r -> r.path.startsWith("/application/")).count() == 2);
        // Each one must be marked secure, and a failure message names the offending path.
        Backend.start().requests().stream().skip(mark).filter(r -> r.path.startsWith("/application/"))
                .forEach(r -> assertTrue(r.path, r.secure));
    }

    @Test
    public void aFailedCountryRequestStillOpensMain() {
        // DROP makes the country request fail; the launcher must still move on to MainActivity.
        Backend.start().replies.put("/api/getipcountry", Backend.DROP);
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        waitFor(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }
}
