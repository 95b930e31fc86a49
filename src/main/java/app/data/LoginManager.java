/*
 * Runs a two-stage login. An XML status arrives through onStatus and is forwarded once as a form
 * post, together with device details and a stored subscriber id. The JSON reply comes back through
 * onJsonData, which stores the user's details in the default SharedPreferences. The instance
 * passes itself as the ConfigListener to the tasks and requests it starts, so both callbacks land
 * here. Outcomes go to the outer listener through notifyListener with status 0, 1 or 2.
 */
package app.data;

import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.callback.ConfigListener;
import app.helper.ApiClient;
import app.model.DeviceInfo;
import app.network.ApiRequest;
import app.network.WgCallTask;
import app.network.WgReloginTask;
import app.network.WgResponseCallback;

import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class LoginManager implements ConfigListener {
    public ChannelService appContext;
    public ConfigListener listener;
    public DeviceInfo apConfig;
    public Handler handler;
    public Runnable runnable;
    /**
     * Set just before the first requestChtAuth call and never cleared here, so later statuses that
     * carry a result only run the relogin or failure steps.
     */
    public boolean chtRequested = false;

    public LoginManager(ConfigListener listener) {
        this.listener = listener;
    }

    /**
     * Lazily created and then reused; every preference read and write below goes through this one
     * instance's context.
     */
    public final ChannelService getAppContext() {
        if (appContext != null) return appContext;
        appContext = new ChannelService();
        return appContext;
    }

    /**
     * Built once from the ChannelService and then shared by every request and task this class
     * starts.
     */
    public final DeviceInfo getApConfig() {
        if (apConfig != null) return apConfig;
        apConfig = getAppContext().buildDeviceInfo();
        return apConfig;
    }

    @Override
    public void onStatus(String status, boolean isComplete) {
        Logger.t("LoginManager");
        Logger.d("CHT response: " + status);
        if (status != null) {
            boolean isRelogin = false;
            // A relogin response carries a marker before the actual XML payload.
            if (status.contains("<relogin>")) {
                // 9 is the length of the marker, so only the text after it is parsed; for example
                // "abc<relogin><r/>" leaves "<r/>".
                status = status.substring(status.indexOf("<relogin>") + 9);
                isRelogin = true;
            }
            try {
                HashMap<String, String> hashMap = ApiClient.parseXml(status);
                // A status without a result key, or one whose parse throws, falls through to the
                // isComplete check below.
                if (hashMap.containsKey("result")) {
                    boolean isSuccess = "success".equals(hashMap.get("result"));
                    if (isSuccess) {
                        if (isRelogin) {
                            new WgReloginTask(status, getApConfig(), this)
                                    .execute("https://login.example/authapp/chtauthresp.do");
                        }
                    } else {
                        // Any result other than success, including a null value, counts as a
                        // failure here.
                        getAppContext().incrementLaunchCount();
                    }
                    // The first status that carries a result returns here without notifying the
                    // listener, even when isComplete is true; the outcome then arrives later
                    // through onJsonData.
                    if (!chtRequested) {
                        chtRequested = true;
                        requestChtAuth(status);
                        return;
                    }
                }
            } catch (XmlPullParserException | IOException e) {
                e.printStackTrace();
            }
        }
        // Status 1 tells the listener the status stream ended without this call starting a new
        // form post.
        if (isComplete) {
            notifyListener(null, 1);
        }
    }

    /**
     * Reads UserSubId, or an empty string if it was never stored, and posts the status as
     * chtAuthResp. The post is skipped while a request with the same name is running or queued, so
     * repeated calls do not duplicate it; in that case no callback fires.
     */
    public final void requestChtAuth(String status) {
        String userSubId = PreferenceManager.getDefaultSharedPreferences(getAppContext().getContext())
                .getString("UserSubId", "");
        ApiRequest request = new ApiRequest("https://login.example/authapp/logon.do", userSubId, status,
                getApConfig(), this);
        // If the URL or status is empty, or the app info is missing, the request's callback gets
        // null with code 0 and nothing is posted.
        if (!TextUtils.isEmpty(request.apiUrl) && !TextUtils.isEmpty(request.authResponse) && request.appInfo != null) {
            if (!HttpClient.isConnectionPresent(request.getName())) {
                HashMap<String, String> formParams = new HashMap<>();
                formParams.put("apVersion", request.appInfo.versionCode);
                formParams.put("apCode", request.appInfo.packageName);
                formParams.put("subid", request.subId);
                formParams.put("chtAuthResp", request.authResponse);
                HashMap<String, String> headerParams = new HashMap<>();
                headerParams.put("ClientChannelCode", "cht");
                headerParams.put("ClientServiceCode", "tvgo_4g");
                headerParams.put("ClientPlatformCode", "wap");
                headerParams.put("ClientRemoteAddr", request.appInfo.ipAddress);
                headerParams.put("ClientAPType", "AP");
                // The request's name is also the OkHttp tag that isConnectionPresent checked
                // above.
                HttpClient.postForm(request.apiUrl, formParams, headerParams, request.getName(),
                        new WgResponseCallback(request));
            }
        } else {
            ConfigListener requestListener = request.callback;
            if (requestListener != null) {
                requestListener.onJsonData(null, 0);
            }
        }
    }

    @Override
    public void onJsonData(JSONObject jsonData, int code) {
        Logger.t("LoginManager");
        Logger.i("WG response.");
        if (jsonData != null) {
            Logger.t("LoginManager");
            Logger.json(jsonData.toString());
            try {
                // Missing or JSON-null fields fall back to defaults: empty strings, IsGuestUser
                // true and ChtFrequency 120000.
                String resultCode = jsonData.isNull("ResultCode") ? "" : jsonData.getString("ResultCode");
                if (resultCode.equals("success")) {
                    String reloginStatus = jsonData.isNull("relogin") ? "" : jsonData.getString("relogin");
                    // A relogin reply returns before saveLastTime and notifyListener, so the outer
                    // listener hears nothing for it.
                    if (reloginStatus.equals("relogin")) return;
                    // Stored user data is cleared first; each field below is then written, using
                    // the defaults above for any field the reply lacks.
                    getAppContext().clearUserData();
                    String chtUserId = jsonData.isNull("ChannelUserId") ? "" : jsonData.getString("ChannelUserId");
                    String chtServiceId = jsonData.isNull("ChannelServiceId") ? "" : jsonData.getString("ChannelServiceId");
                    String userType = jsonData.isNull("UserPrivilege") ? "" : jsonData.getString("UserPrivilege");
                    String subId = jsonData.isNull("SubId") ? "" : jsonData.getString("SubId");
                    boolean isGuest = Boolean.parseBoolean(jsonData.isNull("IsGuestUser") ? "true" : jsonData.getString("IsGuestUser"));
                    int chtFreq = jsonData.isNull("ChtFrequency") ? 120000 : jsonData.getInt("ChtFrequency");
                    Logger.i("subId: " + subId);
                    ChannelService ctx = getAppContext();
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx.getContext()).edit();
                    editor.putBoolean("isGuestUser", Boolean.valueOf(isGuest));
                    editor.apply();
                    ChannelService ctx2 = getAppContext();
                    SharedPreferences.Editor editor2 = PreferenceManager.getDefaultSharedPreferences(ctx2.getContext()).edit();
                    editor2.putString("UserCode", chtUserId);
                    editor2.apply();
                    ChannelService ctx3 = getAppContext();
                    SharedPreferences.Editor editor3 = PreferenceManager.getDefaultSharedPreferences(ctx3.getContext()).edit();
                    editor3.putString("ChannelServiceId", chtServiceId);
                    editor3.apply();
                    ChannelService ctx4 = getAppContext();
                    SharedPreferences.Editor editor4 = PreferenceManager.getDefaultSharedPreferences(ctx4.getContext()).edit();
                    editor4.putString("UserType", userType);
                    editor4.apply();
                    ChannelService ctx5 = getAppContext();
                    PreferenceManager.getDefaultSharedPreferences(ctx5.getContext()).edit().putInt("ChtFrequency", chtFreq).apply();
                    // UserSubId is written only for non-guest users; for guests it is not written
                    // here, and requestChtAuth reads that key on the next attempt.
                    if (!isGuest) {
                        ChannelService ctx6 = getAppContext();
                        SharedPreferences.Editor editor6 = PreferenceManager.getDefaultSharedPreferences(ctx6.getContext()).edit();
                        editor6.putString("UserSubId", subId);
                        editor6.apply();
                    }
                } else {
                    // On any non-success code, the stored subscriber id is read before the data is
                    // cleared. A fresh logon task is then started with it, and that task reports
                    // back to this object.
                    String logonSubId = getAppContext().getUserSubId();
                    getAppContext().clearUserData();
                    new WgCallTask(logonSubId, getApConfig(), this)
                            .execute("https://login.example/authapp/logon.do");
                }
                // Reached from both the success and the retry branch, but skipped when a JSON read
                // throws, because the catch comes after it.
                getAppContext().saveLastTime();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Status 0 is sent with the reply even when reading it failed part way; a null reply
            // sends status 2 instead.
            notifyListener(jsonData, 0);
        } else {
            Logger.t("LoginManager");
            Logger.e("onWGProcessCompleted: result null");
            notifyListener(null, 2);
        }
    }

    /**
     * A null listener is allowed; the result is then dropped.
     */
    public final void notifyListener(JSONObject result, int status) {
        ConfigListener listener = this.listener;
        if (listener != null) {
            listener.onJsonData(result, status);
        }
    }
}
