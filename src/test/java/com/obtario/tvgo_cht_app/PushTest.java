/*
 * Exercises the push client and crash reporting against the recording Backend. initPush starts
 * PushClient as the app does, and runRegistration runs the registration service it queued to
 * obtain a token. deliver feeds a data message into GCMIntentService, and registerPush triggers
 * the delayed user-info upload. PushClient keeps its state in static fields, and the tests also
 * change the default uncaught-exception handler, push-server availability and a
 * GoogleApiAvailability result. That is why setUp saves and tearDown restores all of these.
 * Receipts and reads the server does not acknowledge are kept in PushListStore queues and sent
 * again by a later upload.
 */
package com.obtario.tvgo_cht_app;

import static com.obtario.tvgo_cht_app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.RemoteMessage;
import com.obtario.tvgo_cht_app.activity.LauncherActivity;
import com.obtario.tvgo_cht_app.activity.MainActivity;
import com.obtario.tvgo_cht_app.core.GCMIntentService;
import com.obtario.tvgo_cht_app.core.TvGoApp;
import com.obtario.wgpushsdk.gcm.RegistrationIntentService;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.data.ChannelService;
import app.push.PushClient;
import app.push2.PushListStore;
import backend.Backend;

/** Push messages, push registration and upload, crash reports. */
@RunWith(AppTestRunner.class)
public class PushTest {
    private final Backend backend = Backend.start();
    private TvGoApp app;
    private Thread.UncaughtExceptionHandler savedHandler;

    @Before
    public void setUp() {
        app = (TvGoApp) RuntimeEnvironment.getApplication();
        // Kept so tearDown can restore it; the crash test installs its own handler, and the
        // bug-posting handler is chained in front of whatever handler is current.
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void tearDown() {
        backend.pushServerDown = false;
        // 0 is ConnectionResult.SUCCESS, so later tests see Play services as available again.
        GoogleApiAvailability.getInstance().result = 0;
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
        resetPushClient();
    }

    /** PushClient keeps its state in statics across tests: clear it. */
    private static void resetPushClient() {
        PushClient.instance = null;
        PushClient.context = null;
        PushClient.preferences = null;
        PushClient.callback = null;
        PushClient.userId = null;
        PushClient.member = null;
        PushClient.disablePush = null;
    }

    /** Starts the push client afresh as TvGoApp.onCreate does. */
    private void initPush() {
        // Clearing the statics first makes init build a new client instead of reusing an earlier
        // one. Clearing started services lets runRegistration see only the service queued by this
        // init.
        resetPushClient();
        shadowOf(app).clearStartedServices();
        PushClient.init(app.getString(R.string.push), app).setCallback(app);
    }

    /** Does the system's part: runs the service PushClient asked to start; returns the token it stored. */
    private String runRegistration() {
        // The next started service must be the registration service. Running startCommand here
        // completes its work before the token is read back under registration_id.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(RegistrationIntentService.class, started).create().startCommand(0, 1);
        String token = PushClient.getPreferences(app).getString("registration_id", null);
        assertNotNull(token);
        return token;
    }

    private static void deliver(String pushMsgId, String message) {
        // Each field ends up on the notification's intent, and the icon name is derived from the
        // id so it can be matched per message.
        Map<String, String> data = new HashMap<>();
        data.put("pushMsgId", pushMsgId);
        data.put("action", "open");
        data.put("message", message);
        data.put("push_icon", "icon-" + pushMsgId);
        // A fresh service is created for each delivery, and onMessageReceived is called directly
        // with the data map.
        Robolectric.buildService(GCMIntentService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    /** As MainActivity.onPostCreate: ChannelService.registerPush, whose upload runs 600 ms later. */
    private static void registerPush() {
        // A new ChannelService reads the current user code and login state. Advancing the looper
        // 600 ms lets the delayed upload run.
        ChannelService service = new ChannelService();
        service.registerPush(service.getUserCode(), service.isLoggedIn());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static Map<String, String> find(List<Map<String, String>> records, String key, String value) {
        for (Map<String, String> r : records) {
            if (value.equals(r.get(key))) {
                return r;
            }
        }
        return null;
    }

    /**
     * Counts requests to the path whose requestNumber is the given message id, which is the number
     * of times that receipt was tried.
     */
    private int attempts(String path, String requestNumber) {
        int n = 0;
        for (Backend.Req r : backend.requests()) {
            n += path.equals(r.path) && requestNumber.equals(r.params.get("requestNumber")) ? 1 : 0;
        }
        return n;
    }

    /**
     * For example, numbered("rc", 3) gives ["rc0", "rc1", "rc2"].
     */
    private static JSONArray numbered(String prefix, int count) {
        JSONArray a = new JSONArray();
        for (int i = 0; i < count; i++) {
            a.put(prefix + i);
        }
        return a;
    }

    @Test
    public void dataMessageBecomesNotificationOpeningLauncherAndIsReceipted() {
        initPush();
        String token = runRegistration();
        deliver("pm-13", "New episodes tonight");

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification n = null;
        for (Notification posted : shadowOf(manager).getAllNotifications()) {
            // The last notification with a content intent wins; the registration service's
            // foreground notice has none, so it is skipped.
            n = posted.contentIntent != null ? posted : n; // not the registration service's foreground notice
        }
        assertNotNull(manager.getNotificationChannel(n.getChannelId()));
        assertEquals(app.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New episodes tonight", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LauncherActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("pm-13", open.getStringExtra("pushMsgId"));
        assertEquals("open", open.getStringExtra("action"));
        assertEquals("New episodes tonight", open.getStringExtra("message"));
        assertEquals("icon-pm-13", open.getStringExtra("push_icon"));

        // Both the receipt and the read must reach the backend, and both pending lists must then
        // be empty, so acknowledged ids are removed.
        waitFor(() -> find(backend.receipts(), "requestNumber", "pm-13") != null
                && find(backend.reads(), "requestNumber", "pm-13") != null
                && PushListStore.loadReceivePushList().length() == 0 && PushListStore.loadReadPushList().length() == 0);
        assertEquals(token, find(backend.receipts(), "requestNumber", "pm-13").get("token"));
    }

    /** Delivers a message while the push server is down and waits until both receipts were tried four times. */
    private void deliverUnacknowledged(String pushMsgId) throws InterruptedException {
        deliver(pushMsgId, "Down");
        // Waits for at least four tries of each, then sleeps 300 ms so that a fifth try would have
        // arrived before the exact count of four is asserted.
        waitFor(() -> attempts("/pushclient/receive", pushMsgId) >= 4 && attempts("/pushclient/read", pushMsgId) >= 4);
        Thread.sleep(300);
        assertEquals(4, attempts("/pushclient/receive", pushMsgId));
        assertEquals(4, attempts("/pushclient/read", pushMsgId));
    }

    @Test
    public void unacknowledgedReceiptsAreTriedFourTimesAndKeptInBoundedQueues() throws Exception {
        initPush();
        runRegistration();
        // Pre-filled queues: 10 receive ids (rc0–rc9) and 9 read ids (rd0–rd8).
        PushListStore.saveReceivePushList(numbered("rc", 10));
        PushListStore.saveReadPushList(numbered("rd", 9));
        backend.pushServerDown = true;
        deliverUnacknowledged("pm-down1");
        // 10 + pm-down1 gives 11 receive ids, and 9 + 1 gives 10 read ids.
        assertEquals(11, PushListStore.loadReceivePushList().length());
        assertEquals(10, PushListStore.loadReadPushList().length());

        // A second failure adds pm-down2 while the lengths stay at 11 and 10. The oldest entries,
        // rc0 and rd0, are dropped from the front and the new id is appended at the end.
        deliverUnacknowledged("pm-down2");
        JSONArray receive = PushListStore.loadReceivePushList();
        assertEquals(11, receive.length());
        assertEquals("rc1", receive.get(0));
        assertEquals("pm-down2", receive.get(10));
        JSONArray read = PushListStore.loadReadPushList();
        assertEquals(10, read.length());
        assertEquals("rd1", read.get(0));
        assertEquals("pm-down2", read.get(9));
    }

    @Test
    public void mainActivityBecomesCallbackAndUploadsUserInfoWithTheToken() {
        initPush();
        String token = runRegistration();
        int before = backend.registrations().size();
        // Building MainActivity makes it the PushClient callback in place of the app set by
        // initPush. 600 ms later its upload is sent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSame(main, PushClient.callback);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitFor(() -> backend.registrations().size() > before);
        Map<String, String> sent = backend.registrations().get(before);
        assertEquals(token, sent.get("token"));
        // A guest is identified by the device serial, with member and disablePush false, region
        // TW, the default time zone and token type fcm.
        assertEquals(Build.SERIAL, sent.get("userId"));
        assertEquals("false", sent.get("member"));
        assertEquals("false", sent.get("disablePush"));
        assertEquals("TW", sent.get("region"));
        assertEquals(TimeZone.getDefault().getID(), sent.get("timezone"));
        assertEquals("fcm", sent.get("tokenType"));
        Backend.Req request = null;
        for (Backend.Req r : backend.requests()) {
            request = r.path.equals("/pushclient/register") && token.equals(r.params.get("token")) ? r : request;
        }
        // The last register request carrying this token is expected to send the package name, app
        // version and user agent as headers.
        assertEquals(app.getPackageName(), request.headers.get("x-appcode"));
        assertEquals("2.7.2", request.headers.get("x-appversion"));
        assertEquals("TvGoTest", request.headers.get("user-agent"));
    }

    @Test
    public void userInfoIsUploadedOnceADayUnlessAValueChanges() {
        initPush();
        runRegistration();
        int before = backend.registrations().size();
        registerPush();
        waitFor(() -> backend.registrations().size() == before + 1);

        // A second call on the same day with nothing changed uploads nothing. Turning push_state
        // off changes disablePush, so the third call uploads again with disablePush true, for
        // before + 2 in all.
        registerPush();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("push_state", false).apply();
        registerPush();
        waitFor(() -> backend.registrations().size() >= before + 2);
        assertEquals(before + 2, backend.registrations().size());
        assertEquals("true", backend.registrations().get(before + 1).get("disablePush"));

        // Stores the last register date as one day earlier, in Date.toString's format, so the next
        // call counts as a new day and uploads a third time.
        Date yesterday = new Date(System.currentTimeMillis() - 24 * 3600 * 1000L);
        PushClient.getPreferences(app).edit().putString("AIR_PUSH_LAST_REGISTER_DATE",
                new SimpleDateFormat("EEE MMM d HH:mm:ss zzz yyyy", Locale.ENGLISH).format(yesterday)).apply();
        registerPush();
        waitFor(() -> backend.registrations().size() == before + 3);
    }

    @Test
    public void uploadRetriesStoredReceiptsAndReads() {
        initPush();
        runRegistration();
        // Ids left over from earlier failures. The upload started by registerPush sends both and
        // empties both lists.
        PushListStore.saveReceivePushList(new JSONArray().put("late-rc"));
        PushListStore.saveReadPushList(new JSONArray().put("late-rd"));
        registerPush();
        waitFor(() -> find(backend.receipts(), "requestNumber", "late-rc") != null
                && find(backend.reads(), "requestNumber", "late-rd") != null
                && PushListStore.loadReceivePushList().length() == 0 && PushListStore.loadReadPushList().length() == 0);
    }

    @Test
    public void registrationAndUploadErrorsReachTheCallback() {
        List<String> errors = new ArrayList<>();
        PushClient.PushCallback recorder = new PushClient.PushCallback() {
            @Override
            public void onMessage(Bundle msgData) {
            }

            @Override
            public void onError(String str) {
                errors.add(str);
            }
        };
        int before = backend.registrations().size();
        GoogleApiAvailability.getInstance().result = 2; // Play services must be updated
        initPush();
        // With Play services unavailable, init queues no registration service.
        assertNull(shadowOf(app).getNextStartedService());
        PushClient.getInstance().setCallback(recorder);
        registerPush();
        // The result code reaches the callback as an error, and no registration_error is stored.
        assertEquals(Collections.singletonList("GooglePlayServices_error_resultCode: 2"), errors);
        assertFalse(PushClient.getPreferences(app).contains("registration_error"));

        GoogleApiAvailability.getInstance().result = 0;
        initPush();
        runRegistration();
        PushClient.getInstance().setCallback(recorder);
        // With the push server down, the upload fails with a network error passed to the callback,
        // and the backend records no registration.
        backend.pushServerDown = true;
        registerPush();
        waitFor(() -> errors.size() == 2);
        assertEquals("register error: network_error.", errors.get(1));
        assertEquals(before, backend.registrations().size());
    }

    @Test
    public void uncaughtExceptionIsPostedThenHandedToThePreviousHandler() throws Exception {
        List<Throwable> handedOn = Collections.synchronizedList(new ArrayList<>());
        // Collects what reaches the handler that was in place before initPush, so the test can
        // check the exception is passed on.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        initPush();
        registerPush();
        // Thrown on a separate thread so the default uncaught-exception handler runs; join waits
        // for that to finish.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("test crash");
        });
        crashing.start();
        crashing.join();

        assertEquals("test crash", handedOn.get(0).getMessage());
        // The bug report is expected to carry the exception's class name, its message and the
        // device serial.
        waitFor(() -> !backend.bugs().isEmpty() && backend.bugs().get(backend.bugs().size() - 1).get("message").contains("test crash"));
        Map<String, String> bug = backend.bugs().get(backend.bugs().size() - 1);
        assertEquals(IllegalStateException.class.getName(), bug.get("bug"));
        assertEquals(Build.SERIAL, bug.get("userId"));
    }

    @Test
    public void aNullUserIdAfterTodaysRegistrationIsUploadedAgain() {
        initPush();
        runRegistration();
        registerPush();
        // After today's registration the serial is stored as the last user id. Uploading with a
        // null user id removes that entry, so the next upload is not skipped as unchanged.
        assertEquals(Build.SERIAL, PushClient.getPreferences(app).getString("AIR_PUSH_LAST_REGISTER_USER_ID", null));
        PushClient.getInstance().uploadUserInfo(null, false, false, "TW", TimeZone.getDefault().getID());
        assertFalse(PushClient.getPreferences(app).contains("AIR_PUSH_LAST_REGISTER_USER_ID"));
    }
}
