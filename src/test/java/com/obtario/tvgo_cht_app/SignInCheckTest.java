/*
 * Drives MainActivity's sign-in check under Robolectric and asserts on the requests the local
 * backend recorded, the default preferences, and the dialogs, toasts and fragments that follow.
 * start() builds and resumes the activity after storing the request index from which sent() reads,
 * so each test sees only its own requests even though one backend serves the whole JVM. Tests set
 * replies on the backend before start() or before a pause/resume, and resetBackend() restores the
 * sign-in ones afterwards. Replies arrive on background threads, so the tests poll with waitFor,
 * which also drains the main looper, and move the looper's clock with idleFor to reach the timed
 * checks.
 */
package com.obtario.tvgo_cht_app;

import static com.obtario.tvgo_cht_app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.obtario.tvgo_cht_app.activity.MainActivity;
import com.obtario.tvgo_cht_app.fragment.LiveFragment;
import com.obtario.tvgo_cht_app.fragment.PlayerFragment;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import org.apache.commons.codec.binary.Hex;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.data.HttpClient;
import backend.Backend;

/** The sign-in check MainActivity runs on resume, against the backend replacement's sign-in stand-in. */
@RunWith(AppTestRunner.class)
public class SignInCheckTest {
    /**
     * Backend.start() returns the one running instance, so the reply fields set in these tests are
     * shared with every other test in this JVM.
     */
    private final Backend backend = Backend.start();
    /**
     * Index in backend.requests() where this activity's requests begin; start() sets it, and
     * sent() and the https test skip everything before it.
     */
    private int seen;

    @After
    public void resetBackend() {
        // Puts the four sign-in replies back to the data file's answers, so a reply set by one
        // test never reaches the next.
        backend.resetSignIn();
    }

    private static SharedPreferences prefs(MainActivity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /** Requests to host+path made since the last call of start() / this mark. */
    private List<Backend.Req> sent(String hostPath) {
        // requests() returns a copy, so each call of sent() is a snapshot; the waits below call
        // sent() again on every poll to see later requests.
        List<Backend.Req> all = backend.requests();
        // Host and path are joined without a separator, so callers pass for example
        // login.example/auth/AuthCS.
        return all.subList(seen, all.size()).stream()
                .filter(r -> (r.host + r.path).equals(hostPath)).collect(Collectors.toList());
    }

    /**
     * Kept so a test can pause() and resume() the same activity instance to run its resume check
     * again.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start() {
        // Read before setup() so that requests sent while the activity is created and resumed are
        // counted.
        seen = AppTestRunner.quietRequestCount();
        // setup() runs create, start, resume and visible, so the first sign-in check begins here.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static void idleFor(long seconds) {
        // Advances the main looper's clock and runs every task that falls due, reaching delayed or
        // periodic checks without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static AlertDialog errorDialog(MainActivity activity) {
        // Waits until the activity's alertDialog is both set and showing; if that never happens,
        // waitFor fails the test after 15 seconds.
        waitFor(() -> activity.alertDialog != null && activity.alertDialog.isShowing());
        return activity.alertDialog;
    }

    private static String text(AlertDialog dialog, int button) {
        // Android hides a dialog button that was given no text, so null here means the dialog has
        // no such button.
        return dialog.getButton(button).getVisibility() == View.VISIBLE ? dialog.getButton(button).getText().toString() : null;
    }

    @Test
    public void resumeChecksSignInThroughAuthCsAndWgLogonAndStoresTheUser() throws Exception {
        // The permission and the subscriber id let the activity read an id to send, and the logon
        // reply sets every field that the check stores.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("466920123456789");
        backend.logonReply = "{\"ResultCode\":\"success\",\"ChannelUserId\":\"u1\",\"ChannelServiceId\":\"s1\","
                + "\"UserPrivilege\":\"1\",\"SubId\":\"sub1\",\"IsGuestUser\":\"false\",\"ChtFrequency\":60000}";
        MainActivity activity = start();
        waitFor(() -> !activity.loginDialog.isShowing());
        assertTrue(shadowOf(activity.loginDialog).hasBeenDismissed());
        // get(0) is the first AuthCS call since start().
        Backend.Req authCs = sent("login.example/auth/AuthCS").get(0);
        assertEquals("Z014", authCs.params.get("serviceId"));
        // The imsi header must hex-decode and then DES-decrypt, with the same key bytes, back to
        // the subscriber id set above.
        Cipher des = Cipher.getInstance("DES");
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec("YOUR_KEY".getBytes(), "DES"));
        assertEquals("466920123456789", new String(des.doFinal(Hex.decodeHex(authCs.headers.get("imsi")))));
        Backend.Req logon = sent("login.example/authapp/logon.do").get(0);
        // The AuthCS reply body is passed on to logon.do unchanged, as the backend built it from
        // its default result.
        assertEquals("<AuthCS><result>success</result></AuthCS>", logon.params.get("chtAuthResp"));
        assertEquals("com.obtario.tvgo_cht_app", logon.params.get("apCode"));
        assertEquals("cht", logon.headers.get("clientchannelcode"));
        assertEquals("tvgo_4g", logon.headers.get("clientservicecode"));
        assertEquals("AP", logon.headers.get("clientaptype"));
        // Each logon field lands under its own key: ChannelUserId u1 becomes UserCode, and
        // UserPrivilege 1 becomes UserType. The defaults passed to the getters differ from the
        // expected values, so a missing key fails.
        SharedPreferences p = prefs(activity);
        assertFalse(p.getBoolean("isGuestUser", true));
        assertEquals("u1", p.getString("UserCode", ""));
        assertEquals("s1", p.getString("ChannelServiceId", ""));
        assertEquals("1", p.getString("UserType", ""));
        assertEquals("sub1", p.getString("UserSubId", ""));
        assertEquals(60000, p.getInt("ChtFrequency", 0));
        assertTrue(activity.getDataManager().isLoggedIn());
        assertTrue(activity.getDataManager().wasUpdatedToday());
        // A successful check never creates an error dialog.
        assertEquals(null, activity.alertDialog);
    }

    @Test
    public void logonErrorCodesOpenTheirDialogOnceAndTheWgResendStoresAGuest() {
        // Only the app's own logon fails. wgLogonReply keeps the data's answer, so the WG resend
        // still succeeds and stores a guest.
        backend.logonReply = "{\"ResultCode\":\"fail\",\"ErrorCode\":\"WG.016\"}";
        MainActivity activity = start();
        // WG.016 opens a dialog with Subscribe and Cancel buttons.
        AlertDialog subscribe = errorDialog(activity);
        assertEquals(activity.getString(R.string.dialog_error_code_016), shadowOf(subscribe).getMessage().toString());
        assertEquals(activity.getString(R.string.dialog_subscribe), text(subscribe, AlertDialog.BUTTON_POSITIVE));
        assertEquals(activity.getString(R.string.dialog_cancel), text(subscribe, AlertDialog.BUTTON_NEGATIVE));
        // The resend is recognised by channelcode=tcc, and waiting for it also gives its reply
        // time to be stored.
        waitFor(() -> !sent("login.example/authapp/logon.do").stream()
                .filter(r -> "tcc".equals(r.params.get("channelcode"))).collect(Collectors.toList()).isEmpty());
        // Index 1 is the resend, since the app's own logon is index 0.
        Backend.Req resend = sent("login.example/authapp/logon.do").get(1);
        assertEquals("OpAppSdkAP", resend.headers.get("clientaptype"));
        waitFor(() -> prefs(activity).contains("isGuestUser"));
        assertTrue(prefs(activity).getBoolean("isGuestUser", false));
        subscribe.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the dismissal posted by the click before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(subscribe.isShowing());

        // Another code has only OK; the same code again stays silent.
        backend.logonReply = "{\"ResultCode\":\"fail\",\"ErrorCode\":\"WG.011\"}";
        // Pausing and resuming reruns the resume check on the same activity.
        controller.pause().resume();
        AlertDialog failed = errorDialog(activity);
        assertEquals(activity.getString(R.string.dialog_error_code_011), shadowOf(failed).getMessage().toString());
        assertEquals(activity.getString(R.string.dialog_confirm), text(failed, AlertDialog.BUTTON_POSITIVE));
        // WG.011 has only a confirm button.
        assertEquals(null, text(failed, AlertDialog.BUTTON_NEGATIVE));
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Counted after OK was clicked, so the next check's requests can be told apart from
        // earlier ones.
        int logons = sent("login.example/authapp/logon.do").size();
        controller.pause().resume();
        // The repeated WG.011 still sends the logon and its resend, two more requests, but opens
        // no dialog, so alertDialog stays null.
        waitFor(() -> sent("login.example/authapp/logon.do").size() >= logons + 2 && !activity.loginDialog.isShowing());
        assertEquals(null, activity.alertDialog);
    }

    @Test
    public void failedAuthCsAndUnreadableLogonOpenRetryDialogsThatCheckAgain() {
        // An empty AuthCS result counts as a failed AuthCS: dialog 201 opens and no logon is sent
        // at all.
        backend.authCsResult = "";
        MainActivity activity = start();
        AlertDialog noAuth = errorDialog(activity);
        assertEquals(activity.getString(R.string.dialog_error_code_201), shadowOf(noAuth).getMessage().toString());
        assertEquals(activity.getString(R.string.dialog_retry), text(noAuth, AlertDialog.BUTTON_POSITIVE));
        assertTrue(sent("login.example/authapp/logon.do").isEmpty());

        // Retry reruns the whole check from AuthCS, so the count reaches 2, and the unparseable
        // logon reply then opens dialog 202.
        backend.authCsResult = "success";
        backend.logonReply = "not json";
        noAuth.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Compares object identity so the 201 dialog still held in the field is not mistaken for
        // the new one.
        waitFor(() -> activity.alertDialog != null && activity.alertDialog != noAuth);
        assertEquals(2, sent("login.example/auth/AuthCS").size());
        AlertDialog noLogon = activity.alertDialog;
        assertEquals(activity.getString(R.string.dialog_error_code_202), shadowOf(noLogon).getMessage().toString());
        assertEquals(activity.getString(R.string.dialog_cancel), text(noLogon, AlertDialog.BUTTON_NEGATIVE));

        // With the replies restored, Retry on 202 also starts again from AuthCS, making a third
        // call, and stores the guest.
        backend.resetSignIn();
        noLogon.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> prefs(activity).contains("isGuestUser") && !activity.loginDialog.isShowing());
        assertEquals(3, sent("login.example/auth/AuthCS").size());
    }

    @Test
    public void loginProcessBroadcastChecksAgainIgnoringRepeatsForThreeSecondsAndAGuestLeavesThePlayer() {
        MainActivity activity = start();
        waitFor(() -> !activity.loginDialog.isShowing());
        // Two broadcasts in a row start only one check, so AuthCS is called twice in all: once on
        // resume and once here.
        activity.sendBroadcast(new Intent("LOGIN_PROCESS"));
        activity.sendBroadcast(new Intent("LOGIN_PROCESS"));
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> !activity.loginDialog.isShowing());
        assertEquals(2, sent("login.example/auth/AuthCS").size());

        // A guest found while a channel plays (not opened from Free) is sent back to Live.
        LiveFragment live = (LiveFragment) activity.findFragment(activity.getSupportFragmentManager());
        // Clicking the first row of the live list switches the screen to PlayerFragment.
        waitFor(() -> live.recyclerView.getChildCount() > 0);
        live.recyclerView.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findFragment(activity.getSupportFragmentManager()) instanceof PlayerFragment);
        // Moves the looper clock past the three-second window, so the next broadcast is accepted
        // and makes the third AuthCS call.
        idleFor(3);
        activity.sendBroadcast(new Intent("LOGIN_PROCESS"));
        // The default replies describe a guest, so the check sends the player back to Live and
        // shows a toast.
        waitFor(() -> activity.findFragment(activity.getSupportFragmentManager()) instanceof LiveFragment);
        assertEquals(3, sent("login.example/auth/AuthCS").size());
        assertEquals(activity.getString(R.string.dialog_user_identity_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void periodicChecksRunTheReloginPathAndTheSessionCheck() {
        MainActivity activity = start();
        waitFor(() -> !activity.loginDialog.isShowing());
        // Set after the first check has finished, so only the periodic relogin is refused.
        backend.chtAuthRespReply = "{\"ResultCode\":\"fail\"}";

        // Each ChtFrequency ms (120000 by default) AuthCS is asked again and its success goes to chtauthresp.do;
        // the session check each minute does nothing while the stored day is today.
        idleFor(60);
        // At one minute the session check runs, but with today's day stored it neither shows the
        // dialog nor calls AuthCS.
        assertFalse(activity.loginDialog.isShowing());
        // At two minutes the default ChtFrequency of 120000 ms has passed, so AuthCS is asked
        // again and its reply is posted to chtauthresp.do.
        idleFor(60);
        waitFor(() -> !sent("login.example/authapp/chtauthresp.do").isEmpty());
        assertEquals("<AuthCS><result>success</result></AuthCS>",
                sent("login.example/authapp/chtauthresp.do").get(0).params.get("chtAuthResp"));
        // A refused relogin resends the WG logon.
        waitFor(() -> sent("login.example/authapp/logon.do").size() == 2);
        assertEquals("tcc", sent("login.example/authapp/logon.do").get(1).params.get("channelcode"));
        // There are still only two AuthCS calls, the one on resume and the periodic one; the WG
        // resend adds none.
        assertEquals(2, sent("login.example/auth/AuthCS").size());

        // Once the stored day has passed, the session check runs the full check with the dialog.
        waitFor(() -> prefs(activity).contains("UserCode"));
        // Backdating lastTime makes the next minute's session check run the full check, giving a
        // third AuthCS and a third logon.do.
        prefs(activity).edit().putString("lastTime", "2000-01-01 00:00:00").commit();
        idleFor(60);
        waitFor(() -> sent("login.example/auth/AuthCS").size() == 3 && !activity.loginDialog.isShowing());
        assertEquals(3, sent("login.example/authapp/logon.do").size());
    }

    @Test
    public void refusedAuthCsIsCountedAndRetriedFromThePortalOnTheNextCheck() {
        // A refused AuthCS is counted in NumberOfTimesRecorded, and the login dialog still closes.
        backend.authCsResult = "refused";
        MainActivity activity = start();
        waitFor(() -> prefs(activity).getInt("NumberOfTimesRecorded", 0) == 1 && !activity.loginDialog.isShowing());

        backend.resetSignIn();
        controller.pause().resume();
        // The count is already cleared when resume() returns, before any reply has arrived.
        assertFalse(prefs(activity).contains("NumberOfTimesRecorded"));
        waitFor(() -> !activity.loginDialog.isShowing());
        // A late reply of an earlier test may still arrive: count from here.
        int portal = sent("auth-portal.example/pass/AuthCS").size();
        // One second after resume, exactly one more portal AuthCS call must have been made,
        // followed by chtauthresp.do.
        idleFor(1);
        waitFor(() -> !sent("login.example/authapp/chtauthresp.do").isEmpty());
        assertEquals(portal + 1, sent("auth-portal.example/pass/AuthCS").size());
    }

    @Test
    public void everySignInCallGoesOverHttps() {
        // A stored count of 1 sends the check to the portal AuthCS one second after start, and the
        // refused relogin adds the WG resend.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("NumberOfTimesRecorded", 1).commit();
        backend.chtAuthRespReply = "{\"ResultCode\":\"fail\"}";
        MainActivity activity = start();
        waitFor(() -> !activity.loginDialog.isShowing());
        idleFor(1);
        waitFor(() -> sent("login.example/authapp/logon.do").size() == 2);
        assertEquals(1, sent("auth-portal.example/pass/AuthCS").size());
        assertEquals(1, sent("login.example/authapp/chtauthresp.do").size());
        // Req.secure is true only for requests taken on the backend's https server, and every
        // sign-in host request since start() must have it.
        backend.requests().stream().skip(seen).filter(r -> r.host.endsWith("login.example") || r.host.startsWith("auth-portal"))
                .forEach(r -> assertTrue(r.host + r.path, r.secure));
    }

    @Test
    public void reloginSendsTheWholeAuthResponse() {
        // The body holds &, = and +. Sent unencoded, the backend's parser would split the value at
        // & and =, so equality proves the whole response was form-encoded.
        String auth = "<AuthCS><result>success</result><token>a&amp;b=c+d</token></AuthCS>";
        // replies overrides AuthCS by path for every host and is answered as-is with status 200.
        backend.replies.put("/auth/AuthCS", auth);
        MainActivity activity = start();
        waitFor(() -> !activity.loginDialog.isShowing());
        // After 120 seconds the default ChtFrequency is reached, and the relogin posts the AuthCS
        // reply.
        idleFor(120);
        waitFor(() -> !sent("login.example/authapp/chtauthresp.do").isEmpty());
        assertEquals(auth, sent("login.example/authapp/chtauthresp.do").get(0).params.get("chtAuthResp"));
    }

    @Test
    public void aLogonWithHeadersIsFoundByItsTagWhileRunning() throws Exception {
        CountDownLatch checked = new CountDownLatch(1);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("ClientAPType", "AP");
        // The callback blocks in onResponse until the latch opens, so the call is still running
        // when its tag is looked up.
        HttpClient.postForm("https://login.example/authapp/logon.do", new HashMap<>(), headers, "logon-1", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    checked.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                response.close();
            }
        });
        try {
            assertTrue(HttpClient.isConnectionPresent("logon-1"));
        } finally {
            // Released in finally so the blocked OkHttp thread is freed even when the assertion
            // fails.
            checked.countDown();
        }
    }

    @Test
    public void aFailedWgResendReachesTheCheck() {
        MainActivity activity = start();
        waitFor(() -> !activity.loginDialog.isShowing());
        backend.chtAuthRespReply = "{\"ResultCode\":\"fail\"}";
        // DROP closes the connection with no reply, so the WG resend after the relogin refused at
        // 120 s fails as a network error and the check shows 202.
        backend.replies.put("/authapp/logon.do", Backend.DROP);
        idleFor(120);
        assertEquals(activity.getString(R.string.dialog_error_code_202), shadowOf(errorDialog(activity)).getMessage().toString());
    }

    @Test
    public void aLogonReplyCutOffWhileReadReachesTheCheck() {
        // CUT sends 200 with a 64-byte length and then closes, so reading the logon body fails
        // partway and the check shows 202.
        backend.replies.put("/authapp/logon.do", Backend.CUT);
        MainActivity activity = start();
        assertEquals(activity.getString(R.string.dialog_error_code_202), shadowOf(errorDialog(activity)).getMessage().toString());
    }
}
