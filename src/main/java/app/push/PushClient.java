/*
 * Registers this device's push token and user attributes with a backend, keeping all state in
 * static fields and one SharedPreferences file. init stores the context and app key, wraps the
 * default uncaught-exception handler, records package and version, and then starts token
 * registration through RegistrationIntentService, or stores an error text if Play services is
 * missing. uploadUserInfo fills the user fields and runs "event_upload". That step posts through
 * RegisterTask only when a value changed or the last post was on another day, then starts a retry
 * thread for each queued receive or read entry. init must run first, because most paths
 * dereference context.
 */
package app.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;

import com.obtario.wgpushsdk.gcm.RegistrationIntentService;

import app.helper.ApiClient;
import app.push2.PushListStore;
import app.util.ListUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang3.time.DateUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PushClient {

    /**
     * Set once by init; getInstance returns null until then.
     */
    public static PushClient instance;
    /**
     * Set only by init; handleEvent and reportException dereference it, so calling them before
     * init throws.
     */
    public static Context context;
    /**
     * Filled lazily by getPreferences; the first Context passed decides the file, and later calls
     * reuse it.
     */
    public static SharedPreferences preferences;
    public static PushCallback callback;
    public static String appKey;
    public static String timezone;
    public static String region;
    public static String userId;
    /**
     * member and disablePush stay null until uploadUserInfo; event_upload unboxes them in
     * comparisons and in putBoolean, so null values throw NullPointerException there.
     */
    public static Boolean member;
    public static Boolean disablePush;
    public static Boolean debugEnabled = false;

    /**
     * Turns the throwable into full stack-trace text and posts its class name, that trace, the
     * stored token (empty string if absent) and userId through BugReportTask, in the index order
     * that task reads.
     */
    public static void reportException(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String stackTrace = sw.toString();
        pw.close();

        new BugReportTask().execute(new String[]{e.getClass().getName(), stackTrace, getPreferences(PushClient.context).getString("registration_id", ""), PushClient.userId});
    }

    /**
     * Only the first non-null entry whose string form equals message is removed; with no match the
     * array comes back unchanged. Example: ["a","b","a"] minus "a" gives ["b","a"].
     */
    public static JSONArray removeString(JSONArray jsonArray, String message) {
        for (int i = 0; i < jsonArray.length(); ++i) {
            if (jsonArray.isNull(i) || !jsonArray.optString(i).equals(message)) {
                continue;
            }
            // JSONArray.remove exists only from API 19 (KitKat), so older releases go through
            // removeAt.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                jsonArray.remove(i);
            } else {
                removeAt(i, jsonArray);
            }
            break;
        }
        return jsonArray;
    }

    /**
     * Builds a new array holding only the JSONObject elements, then drops the i-th of those; the
     * input array is not modified. The index counts among objects only: [obj0, "x", obj1] with i=1
     * keeps obj0 and drops obj1, giving [obj0]. An out-of-range i returns all objects.
     */
    public static JSONArray removeAt(int i, JSONArray jsonArray) {
        int len = jsonArray.length();
        ArrayList<JSONObject> objects = new ArrayList<>(len);
        for (int index = 0; index < len; ++index) {
            JSONObject jsonObject = jsonArray.optJSONObject(index);
            if (jsonObject != null) {
                objects.add(jsonObject);
            }
        }
        if (objects.size() > 0
                && objects.size() > i
                && i >= 0) {
            objects.remove(i);
        }
        JSONArray resultQueue = new JSONArray();
        for (JSONObject object : objects) {
            resultQueue.put(object);
        }
        return resultQueue;
    }

    /**
     * Dispatches on the event string; any unknown string falls through to default and does
     * nothing.
     */
    public static void handleEvent(String event) {
        switch (event) {
            case "event_set_appInfo": {
                String packageName = context.getApplicationContext().getPackageName();
                String versionName = null;
                // If the package lookup fails, versionName stays null and is still written to
                // ApiClient.
                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    versionName = packageInfo.versionName;
                } catch (Exception e) {
                }
                ApiClient.appPackageName = packageName;
                ApiClient.appVersionName = versionName;
                break;
            }
            case "event_register": {
                // 0 is ConnectionResult.SUCCESS, so only a fully available Play services starts
                // token registration.
                int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
                SharedPreferences.Editor editor;
                if (resultCode == 0) {
                    // On success control returns at once, so any stored registration_error is left
                    // untouched here.
                    Intent intent = new Intent(context, RegistrationIntentService.class);
                    // From Android O, starting a service from the background needs
                    // startForegroundService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(intent);
                    } else {
                        context.startService(intent);
                    }
                    return;
                } else if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    String errorStr = "GooglePlayServices_error_resultCode: " + resultCode;
                    editor = getPreferences(context).edit().putString("registration_error", errorStr);
                } else {
                    editor = getPreferences(context).edit().putString("registration_error", "This device is not supported.");
                }
                editor.apply();
                break;
            }
            case "event_upload":
                // Without a token, the stored error (or the default text) goes to the callback and
                // the key is cleared by writing null. The method returns before posting or
                // draining any queue.
                String token = getPreferences(context).getString("registration_id", null);
                if (token == null || token.isEmpty()) {
                    String errorStr = getPreferences(context).getString("registration_error", "This device is not supported.");
                    notifyCallback(errorStr);
                    getPreferences(context).edit().putString("registration_error", null).apply();
                    return;
                }

                //check 違う日にちだったらPostをする
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM d HH:mm:ss zzz yyyy", Locale.ENGLISH);
                Date date = null;
                try {
                    date = dateFormat.parse(getPreferences(context).getString("AIR_PUSH_LAST_REGISTER_DATE", null));
                } catch (ParseException | NullPointerException e) {
                    e.printStackTrace();
                }
                String lastRegion = getPreferences(context).getString("AIR_PUSH_LAST_REGISTER_REGION", null);
                String lastUserId = getPreferences(context).getString("AIR_PUSH_LAST_REGISTER_USER_ID", null);
                String lastTimezone = getPreferences(context).getString("AIR_PUSH_LAST_REGISTER_TIMEZONE", null);
                boolean lastMember = getPreferences(context).getBoolean("AIR_PUSH_LAST_REGISTER_IS_MEMBER", false);
                boolean lastDisablePush = getPreferences(context).getBoolean("AIR_PUSH_LAST_REGISTER_DISABLE_PUSH", false);

                // The post is skipped only when all of these hold: same calendar day, a non-empty
                // stored userId equal to the current one, equal region and timezone, and equal
                // member and disablePush. The "" + prefix turns null into "null", so null on both
                // sides counts as equal. Example: the same values last posted yesterday still give
                // canRegister true.
                boolean canRegister = true;
                if (null != date && DateUtils.isSameDay(new Date(), date)
                        && !TextUtils.isEmpty(lastUserId) && lastUserId.equals(PushClient.userId) // AND userId
                        && ("" + region).equals("" + lastRegion)
                        && ("" + timezone).equals("" + lastTimezone)
                        && lastMember == member
                        && lastDisablePush == disablePush
                ) {
                    canRegister = false;
                }
                if (PushClient.debugEnabled) {
                    // debug messages, built but not written anywhere
                    String canRegisterLog = "canRegister: " + canRegister;
                    String dateLog = "date: " + new Date() + " / last: " + date;
                    StringBuilder regionLog = new StringBuilder();
                    regionLog.append("region: ");
                    ListUtils.append(regionLog, PushClient.region, "", " / last: ", lastRegion);
                    regionLog.append("").toString();
                    String userIdLog = "userid: " + PushClient.userId + " / last: " + lastUserId;
                    StringBuilder timezoneLog = new StringBuilder();
                    timezoneLog.append("timezone: ");
                    ListUtils.append(timezoneLog, timezone, "", " / last: ", lastTimezone);
                    timezoneLog.append("").toString();
                    String memberLog = "member: " + member + " / last: " + lastMember;
                    String disablePushLog = "disablePush: " + disablePush + " / last: " + lastDisablePush;
                    String tokenLog = "token: " + getPreferences(context).getString("registration_id", null);
                }

                //POSTする
                if (canRegister) {
                    // The array order must match the indices RegisterTask reads (0 token through 5
                    // timezone); String.valueOf turns a null Boolean into "null".
                    new RegisterTask().execute(new String[]{token, PushClient.userId, String.valueOf(PushClient.member), String.valueOf(disablePush), PushClient.region, PushClient.timezone});
                    //最後にPOSTした時間を保存
                    SimpleDateFormat lastRegisterDateFormat = new SimpleDateFormat("EEE MMM d HH:mm:ss zzz yyyy", Locale.ENGLISH);
                    // The date and values are saved right after the task starts, before any
                    // response, so a failed post still suppresses another post that day unless a
                    // value changes.
                    getPreferences(context).edit().putString("AIR_PUSH_LAST_REGISTER_DATE", lastRegisterDateFormat.format(new Date())).apply();
                    getPreferences(context).edit().putString("AIR_PUSH_LAST_REGISTER_REGION", PushClient.region).apply();
                    getPreferences(context).edit().putString("AIR_PUSH_LAST_REGISTER_USER_ID", PushClient.userId).apply();
                    getPreferences(context).edit().putString("AIR_PUSH_LAST_REGISTER_TIMEZONE", PushClient.timezone).apply();
                    getPreferences(context).edit().putBoolean("AIR_PUSH_LAST_REGISTER_IS_MEMBER", PushClient.member).apply();
                    getPreferences(context).edit().putBoolean("AIR_PUSH_LAST_REGISTER_DISABLE_PUSH", PushClient.disablePush).apply();
                }

                //check push receive queue
                JSONArray receiveQueue = PushListStore.loadReceivePushList();
                if (PushClient.debugEnabled) {
                    ListUtils.concat("retryReceive, qSize: ").append(receiveQueue.length()).toString();
                }
                if (!receiveQueue.isNull(0) && receiveQueue.length() > 0) {
                    for (int i = 0; i < receiveQueue.length(); i++) {
                        String message = "";
                        if (!receiveQueue.isNull(i)) {
                            message = receiveQueue.optString(i);
                        }
                        if (PushClient.debugEnabled) {
                            ListUtils.log("retryReceive: ", message);
                        }
                        if (!TextUtils.isEmpty(message)) {
                            Runnable task = new RetryReceiveTask(message, receiveQueue);
                            new Thread(task).start();
                        }
                    }
                }

                //check push read queue
                JSONArray readQueue = PushListStore.loadReadPushList();
                if (PushClient.debugEnabled) {
                    ListUtils.concat("retryRead, qSize: ").append(readQueue.length()).toString();
                }
                if (!readQueue.isNull(0) && readQueue.length() > 0) {
                    for (int i = 0; i < readQueue.length(); i++) {
                        String message = "";
                        if (!readQueue.isNull(i)) {
                            message = readQueue.optString(i);
                        }
                        if (!TextUtils.isEmpty(message)) {
                            Runnable task = new RetryReadTask(message, readQueue);
                            new Thread(task).start();
                        }
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * Null or empty messages are ignored; otherwise a ReceiveTask runs on a new thread. send does
     * the same with ReadTask.
     */
    public static void sendInBackground(String message) {
        if (message == null || message.isEmpty()) {
            return;
        }
        Runnable task = new ReceiveTask(message);
        new Thread(task).start();
    }

    /**
     * Compares each entry's optString form and skips nulls; the result is boxed as Boolean.
     */
    public static Boolean containsString(JSONArray jsonArray, String message) {
        for (int i = 0; i < jsonArray.length(); i++) {
            if (jsonArray.isNull(i)) {
                continue;
            }
            if (jsonArray.optString(i).equals(message)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first call has any effect, so later calls with another key or context return the
     * existing instance unchanged. context and appKey must be set before setAppInfo, which checks
     * them, and before event_register, which uses context.
     */
    synchronized public static PushClient init(String appKey, Context context) {
        if (PushClient.instance == null) {
            PushClient.instance = new PushClient();

            PushClient.context = context;
            PushClient.appKey = appKey;

            // Set Uncaught Exception handler
            Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
            // The previous default handler goes to CrashReporter, which is installed as the new
            // process-wide default.
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(oldHandler));

            PushClient.instance.setAppInfo();
            PushClient.handleEvent("event_register");
        }
        return PushClient.instance;
    }

    /**
     * Records app info only when both context and a non-empty app key are present.
     */
    public final void setAppInfo() {
        if (PushClient.context == null) {
            return;
        }
        if (TextUtils.isEmpty(PushClient.appKey)) {
            return;
        }
        PushClient.handleEvent("event_set_appInfo");
    }

    public void setCallback(PushCallback callback) {
        PushClient.callback = callback;
    }

    /**
     * Does nothing when no callback is set. Upload errors and register failures both reach the app
     * through this method.
     */
    public static void notifyCallback(String errorMessage) {
        if (PushClient.callback != null) {
            PushClient.callback.onError(errorMessage);
        }
    }

    public void setDebugEnabled(Boolean enabled) {
        PushClient.debugEnabled = enabled;
    }

    /**
     * The fields are assigned before handleEvent because event_upload reads them from static
     * state, not from parameters.
     */
    public void uploadUserInfo(String userId, Boolean member, Boolean disablePush, String region, String timezone) {
        PushClient.userId = userId;
        PushClient.member = member;
        PushClient.disablePush = disablePush;
        PushClient.region = region;
        PushClient.timezone = timezone;

        PushClient.handleEvent("event_upload");
    }

    public void send(String message) {
        if (message == null || message.isEmpty()) {
            return;
        }
        Runnable task = new ReadTask(message);
        new Thread(task).start();
    }

    synchronized public static PushClient getInstance() {
        return instance;
    }

    /**
     * The preferences file is named by this class's canonical name, app.push.PushClient. After the
     * first call, the context argument is ignored.
     */
    public static SharedPreferences getPreferences(Context context) {
        if (preferences == null) {
            PushClient.preferences = context.getSharedPreferences(PushClient.class.getCanonicalName(), Context.MODE_PRIVATE);
        }
        return PushClient.preferences;
    }

    public interface PushCallback {
        public void onMessage(Bundle msgData);

        public void onError(String errorMessage);
    }

    /**
     * Expects a String[] of four: exception class, stack trace, token, userId. With raw AsyncTask,
     * execute(String[]) passes that array itself as params, so the cast holds. The parsed response
     * is discarded, and any failure is only printed.
     */
    public static class BugReportTask extends AsyncTask {

        @Override
        public Object doInBackground(Object[] params) {
            String bug = ((String[]) params)[0];
            String message = ((String[]) params)[1];
            String token = ((String[]) params)[2];
            String userId = ((String[]) params)[3];

            HashMap<String, String> postData = new HashMap<>();
            postData.put("bug", bug);
            postData.put("message", message);
            postData.put("token", token);
            postData.put("userId", userId);

            String url = ApiClient.getBaseUrl("production") + "/pushclient/bug";

            if (PushClient.debugEnabled) {
                String urlLog = "bugReport url: " + url;
                StringBuilder paramsLog = new StringBuilder();
                paramsLog.append("bugReport params, bug: ");
                paramsLog.append(bug);
                paramsLog.append(" / message: ");
                ListUtils.append(paramsLog, message, " / token: ", token, " / userId: ");
                paramsLog.append(userId).toString();
            }

            try {
                new JSONObject(ApiClient.postForm(url, postData));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Expects six strings in the order handleEvent builds them. Returns the parsed response, or
     * null on any exception.
     */
    public static class RegisterTask extends AsyncTask {

        @Override
        public Object doInBackground(Object[] params) {
            String token = ((String[]) params)[0];
            String userId = ((String[]) params)[1];
            String member = ((String[]) params)[2];
            String disablePush = ((String[]) params)[3];
            String region = ((String[]) params)[4];
            String timezone = ((String[]) params)[5];

            // If either region or timezone is empty, both keys are left out of the form; both
            // branches send tokenType "fcm".
            if (TextUtils.isEmpty(region) || TextUtils.isEmpty(timezone)) {
                HashMap<String, String> postData = new HashMap<>();
                postData.put("token", token);
                postData.put("userId", userId);
                postData.put("member", member);
                postData.put("disablePush", disablePush);
                postData.put("tokenType", "fcm");

                String url = ApiClient.getBaseUrl("production") + "/pushclient/register";

                if (PushClient.debugEnabled) {
                    String urlLog = "register url: " + url;
                    StringBuilder paramsLog = new StringBuilder();
                    paramsLog.append("register params, token: ");
                    paramsLog.append(token);
                    paramsLog.append(" / userId: ");
                    ListUtils.append(paramsLog, userId, " / member: ", member, " / disablePush: ");
                    paramsLog.append(disablePush).toString();
                }

                try {
                    return new JSONObject(ApiClient.postForm(url, postData));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                HashMap<String, String> postData = new HashMap<>();
                postData.put("token", token);
                postData.put("userId", userId);
                postData.put("member", member);
                postData.put("disablePush", disablePush);
                postData.put("region", region);
                postData.put("timezone", timezone);
                postData.put("tokenType", "fcm");

                String url = ApiClient.getBaseUrl("production") + "/pushclient/register";

                if (PushClient.debugEnabled) {
                    String urlLog = "register url: " + url;
                    StringBuilder paramsLog = new StringBuilder();
                    paramsLog.append("register params, token: ");
                    paramsLog.append(token);
                    paramsLog.append(" / userId: ");
                    ListUtils.append(paramsLog, userId, " / member: ", member, " / disablePush: ");
                    ListUtils.append(paramsLog, disablePush, " / region: ", region, " / timezone: ");
                    paramsLog.append(timezone).toString();
                }
                try {
                    return new JSONObject(ApiClient.postForm(url, postData));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Object object) {
            JSONObject response = (JSONObject) object;
            super.onPostExecute(response);

            String errorMessage;
            if (response != null) {
                try {
                    errorMessage = response.getString("status");
                } catch (org.json.JSONException e) {
                    e.printStackTrace();
                    errorMessage = e.toString();
                }
                if (errorMessage.contains("success")) {
                    return;
                }
            } else {
                errorMessage = "register error: network_error.";
            }

            notifyCallback(errorMessage);
        }
    }
}
