/*
 * Front end for the media backend: it builds form-encoded requests for stream URLs, shelf and
 * episode lists, EPG, images, tokens and the IP-country check. Each call creates a fresh
 * ApiResponseHandler with this service as its listener, so replies return through onMessage,
 * onData and onError. There, token replies, the region result and the streaming configuration are
 * saved to default SharedPreferences before being passed to the outer listener. Calls that need an
 * access token request one when none is stored and do not send the original request afterwards.
 * Stored user, launch-count and last-update state is read from and written to the same
 * preferences.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.callback.ResultListener;
import app.helper.ApiClient;
import app.model.DeviceInfo;
import app.network.ConfigDownloadTask;
import app.network.JsonRequestTask;
import app.network.StringRequestTask;
import app.push.PushClient;
import app.util.ActivityHelper;

import com.obtario.tvgo_cht_app.core.TvGoApp;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelService implements ResultListener {
    /**
     * Outer listener that gets every callback after local handling. It may be null, in which case
     * results are only stored.
     */
    public ResultListener listener;
    public Context context;
    /**
     * Guards the read-increment-write of the launch count together with the synchronized methods.
     */
    public ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Collects package name and version, the first non-loopback IPv4 address, fixed client codes,
     * the OS codename, the device model and the subscriber id. Anything that fails to load is left
     * as the DeviceInfo default.
     */
    public DeviceInfo buildDeviceInfo() {
        DeviceInfo deviceInfo = new DeviceInfo();
        Context context = getContext();
        // Without a context, packageName and versionCode stay null.
        if (context != null) {
            try {
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                deviceInfo.versionCode = String.valueOf(packageInfo.versionCode);
                deviceInfo.packageName = context.getPackageName();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        String ipAddress = "";
        try {
            findAddress:
            for (NetworkInterface networkInterface : java.util.Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress inetAddress : java.util.Collections.list(networkInterface.getInetAddresses())) {
                    if (!inetAddress.isLoopbackAddress()) {
                        String ip = inetAddress.getHostAddress();
                        // Address text containing a colon is IPv6 and is skipped, so only IPv4
                        // addresses are used.
                        if (!(ip.indexOf(':') >= 0)) {
                            ipAddress = ip;
                            break findAddress;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // No usable address; the empty default is kept
        }
        deviceInfo.ipAddress = ipAddress;
        // These fixed codes overwrite the identical defaults already set in DeviceInfo.
        deviceInfo.hardwareCode = "Z014";
        deviceInfo.clientCode = "C00001P00005A";
        deviceInfo.osVersion = Build.VERSION.CODENAME;
        deviceInfo.deviceModel = ActivityHelper.getDeviceName(getContext());
        try {
            // Reading the subscriber id needs phone-state permission. Without it the
            // SecurityException is caught and subscriberId stays null.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceInfo.subscriberId = tm.getSubscriberId();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return deviceInfo;
    }


    @Override
    public void onMessage(int id, String data) {
        // Cases follow request ids: 1 is the access token, 2 the auth token, 30 the IP-country
        // reply. The empty-data returns in cases 1, 2 and 27 also stop forwarding to the outer
        // listener.
        switch(id) {

            case 1:
                if (TextUtils.isEmpty(data)) {
                    return;
                }
                if(data.contains("access_token")) {
                    Context context = getContext();
                    // The token is everything after "access_token=", which is 13 characters, up to
                    // the end of the reply. For example, "access_token=abc" stores "abc".
                    String accessToken = data.substring(data.indexOf("access_token=") + 13);
                    SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    prefEditor.putString("accessToken", accessToken);
                    prefEditor.apply();
                }
                break;
            case 2:
                if (TextUtils.isEmpty(data)) {
                    return;
                }
                if(data.contains("auth_token")) {
                    Context context = getContext();
                    // Same parsing as case 1, skipping the 11 characters of "auth_token=".
                    String authToken = data.substring(data.indexOf("auth_token=") + 11);
                    SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    prefEditor.putString("authToken", authToken);
                    prefEditor.apply();
                }
                break;
            // Case 27 only keeps empty replies from reaching the outer listener.
            case 27:
                if (TextUtils.isEmpty(data)) {
                    return;
                }
                break;
            case 30:
                if (!TextUtils.isEmpty(data)) {
                    // The region counts as illegal only when a non-empty value after "success:"
                    // differs from "taiwan". "success:taiwan" gives false and "success:other"
                    // gives true. A reply without the marker, or just "success:", splits to one
                    // part and gives false. Empty data leaves the flag as it was.
                    String[] replyParts = data.split("success:");
                    TvGoApp.illegalRegion = !(replyParts.length <= 1 || TextUtils.isEmpty(replyParts[1]) || replyParts[1].equals("taiwan"));
                }
                break;
        }
        if (this.listener != null) {
            this.listener.onMessage(id, data);
        }
    }

    @Override
    public void onData(int id, JSONObject json) {
        if (json == null) {
            return;
        }
        // The JSON is stored as a string first, so applyStreamingProtocol finds a non-empty config
        // and parses it right away instead of downloading.
        if (id == 28) {
            Context context = getContext();
            String config = json.toString();
            SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            prefEditor.putString("StreamingProtocolConfiguration", config);
            prefEditor.apply();
            applyStreamingProtocol();
        }
        if (this.listener != null) {
            this.listener.onData(id, json);
        }
    }

    @Override
    public void onError(int id, String data) {
        if (this.listener != null) {
            this.listener.onError(id, data);
        }
    }

    /**
     * A new handler per call means its retry counters start at five.
     */
    public void requestAccessToken() {
        ApiResponseHandler apiResponseHandler = new ApiResponseHandler(this);
        apiResponseHandler.requestAccessToken();
    }

    public void requestAuthToken() {
        String accessToken = ApiClient.getAccessToken( getContext());
        String userCode = ApiClient.getUserCode( getContext());
        // With no token or no user code, an access-token request is sent instead, and the auth
        // request is not repeated later. userCode must not be null here.
        if (accessToken == null || userCode.isEmpty()) {
            logMissingAccessToken("getAuthToken");
            requestAccessToken();
            return;
        }
        ApiResponseHandler apiResponseHandler = new ApiResponseHandler(this);
        apiResponseHandler.requestAuthToken(accessToken, userCode);
    }

    /**
     * Requests a playable URL under id 24. Free-text ids and the device name are Uri.encode'd,
     * while the MAC address, type and device code are appended as given.
     */
    public void requestStreamUrl(String channelId, String programId, String type, String cuid, String csid) {
        String accessToken = ApiClient.getAccessToken( getContext());
        String deviceCode = getDeviceType();
        // The rtsp choice follows the IsUsingOtherProtocol flag that applyStreamingProtocol sets.
        String protocol = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("IsUsingOtherProtocol", false)
                ? "rtsp" : "http";
        final String mediatype = "01";
        WifiManager wm = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
        String macAddr = wm.getConnectionInfo().getMacAddress();
        String deviceName = ActivityHelper.getDeviceName(getContext());

        String params;
        // When the last IP-country check marked the region illegal, no request is sent. Instead,
        // (30, "") goes through onMessage, which leaves the flag alone and forwards it to the
        // listener.
        if (TvGoApp.illegalRegion) {
            onMessage(30, "");
        } else if (accessToken != null) {
            params = new StringBuilder().append("access_token=").append(accessToken)
                    .append("&devicecode=").append(deviceCode)
                    .append("&protocol=").append(protocol)
                    .append("&mediatype=").append(mediatype)
                    .append("&filekey=").append(Uri.encode(channelId))
                    .append("&channelcode=").append(Uri.encode(programId))
                    .append("&urltype=").append(type)
                    .append("&bitrate=").append("mobileSmil")
                    .append("&cuid=").append(Uri.encode(cuid))
                    .append("&csid=").append(Uri.encode(csid))
                    .append("&regdevicecode=").append(macAddr)
                    .append("&regdevicename=").append(Uri.encode(deviceName))
                    .toString();
            new JsonRequestTask(24, new ApiResponseHandler(this)).execute("https://media-backend.example/streaming/queryurl", params, null);
        } else {
            logMissingAccessToken("getMediaUrl");
            requestAccessToken();
        }
    }

    /**
     * indexFrom and indexTo are sent unchanged as start and rows. The reply comes back under id
     * 20.
     */
    public void fetchShelfVideos(String shelfCode, int indexFrom, int indexTo) {
        String accessToken = ApiClient.getAccessToken(getContext());
        String deviceCode = getDeviceType();
        if(accessToken == null) {
            logMissingAccessToken("getVideoListOfCertainShelf");
            requestAccessToken();
        } else {
            ApiResponseHandler apiResponseHandler = new ApiResponseHandler(this);
            String params = new StringBuilder().append("access_token=").append(accessToken)
                    .append("&devicecode=").append(deviceCode)
                    .append("&shelfcode=").append(shelfCode)
                    .append("&start=").append(String.valueOf(indexFrom))
                    .append("&rows=").append(String.valueOf(indexTo))
                    .toString();
            // Shelf List Video
            new JsonRequestTask(20, apiResponseHandler).execute("https://media-backend.example/shelf/listVideo", params, null);
        }
    }

    public final String getDeviceType() {
        return ActivityHelper.isTablet(getContext()) ? "tablet" : "mobile";
    }


    /**
     * Always asks for start 1 and rows 1000 with the given sort order, under id 10. The token
     * check comes first, so a missing token starts a token fetch even when episodeCode is null.
     */
    public void fetchEpisodeVideos(String episodeCode, int sortOrder) {
        String accessToken = ApiClient.getAccessToken( getContext());
        String deviceType = getDeviceType();
        if (accessToken == null) {
            logMissingAccessToken("getVideoListOfCertainEpisode");
            requestAccessToken();
        } else if (episodeCode == null) {
            logMissingCode("getVideoListOfCertainEpisode");
        } else {
            ApiResponseHandler apiResponseHandler = new ApiResponseHandler(this);
            String params = new StringBuilder().append("access_token=").append(accessToken)
                    .append("&devicecode=").append(deviceType)
                    .append("&episodecode=").append(episodeCode)
                    .append("&start=").append(String.valueOf(1))
                    .append("&rows=").append(String.valueOf(1000))
                    .append("&sortorder=").append(String.valueOf(sortOrder))
                    .toString();
            // Episode List Video
            new JsonRequestTask(10, apiResponseHandler).execute("https://media-backend.example/episode/listvideo", params, null);
        }
    }

    /*******************
     Loggings
     ******************/

    //Logging
    public final void logMissingAccessToken(String id) {
        String message = id + ", Null AccessToken.";
    }

    public final void logMissingAuthToken(String id) {
        String message = id + ", Null AuthToken.";
    }

    public final void logMissingCode(String id) {
        String message = id + ", Null code.";
    }

    /**
     * Asks for today's EPG under id 6, with the same day as start and end. filetype is added only
     * when fileType is non-null.
     */
    public void fetchEpg(String channelCode, String fileType) {
        Locale locale = Locale.TAIWAN;
        // The locale only affects formatting symbols. The date comes from the device's default
        // time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", locale);
        String today = dateFormat.format(new Date());
        String accessToken = ApiClient.getAccessToken( getContext());
        if (accessToken == null) {
            logMissingAccessToken("getChannelEPG");
            requestAccessToken();
        } else if (channelCode == null) {
            logMissingCode("getChannelEPG");
        } else {
            ApiResponseHandler apiResponseHandler = new ApiResponseHandler(this);
            if (fileType != null) {
                String params = new StringBuilder().append("access_token=").append(accessToken)
                        .append("&channelcode=").append(channelCode)
                        .append("&startdate=").append(today)
                        .append("&enddate=").append(today)
                        .append("&filetype=").append(fileType)
                        .toString();

                // Channel Epg
                new JsonRequestTask(6, apiResponseHandler).execute("https://media-backend.example/channel/queryepg", params, null);
            } else {
                String params = new StringBuilder().append("access_token=").append(accessToken)
                        .append("&channelcode=").append(channelCode)
                        .append("&startdate=").append(today)
                        .append("&enddate=").append(today)
                        .toString();
                // Channel Epg
                new JsonRequestTask(6, apiResponseHandler).execute("https://media-backend.example/channel/queryepg", params, null);
            }
        }
    }

    /**
     * Builds a resize URL at fixed 300 by 500 with the token embedded, or returns null when no
     * token is stored. Unlike the fetch methods, it does not start a token request.
     */
    public String getImageUrl(String imagecode) {
        String url = null;
        String accessToken = ApiClient.getAccessToken(TvGoApp.appContext);
        if (accessToken != null) {
            url = new StringBuilder().append("https://media-backend.example/image/resize?access_token=").append(accessToken)
                    .append("&imagecode=").append(imagecode)
                    .append("&width=").append(String.valueOf(300))
                    .append("&height=").append(String.valueOf(500))
                    .toString();
        } else {
            logMissingAccessToken("getImage");
        }
        return url;
    }

    public final Context getContext() {
        if (context == null) {
            context = TvGoApp.appContext;
        }
        return context;
    }

    public String getChannelServiceId() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("ChannelServiceId", "");
    }

    /**
     * Logged in means a non-empty user code and a user type other than "0".
     */
    public boolean isLoggedIn() {
        return !getUserCode().equals("") && !ApiClient.getUserType(getContext()).equals("0");
    }

    public String getUserCode() {
        return ApiClient.getUserCode(getContext());
    }

    public String getUserSubId() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("UserSubId", "");
    }
    /**
     * Reads under the read lock. Because the method is also synchronized, it never overlaps
     * incrementLaunchCount on the same instance.
     */
    public synchronized int getLaunchCount() {
        lock.readLock().lock();
        try {
            return PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("NumberOfTimesRecorded", 0);
        } finally {
            lock.readLock().unlock();
        }
    }

    public synchronized void incrementLaunchCount() {
        lock.writeLock().lock();
        try {
            // The read and write happen under the write lock, so concurrent calls on this instance
            // do not lose an increment. apply updates the in-memory value at once and writes to
            // disk later.
            int numberOfTimesRecorded = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("NumberOfTimesRecorded", 0) + 1;
            SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            prefEditor.putInt("NumberOfTimesRecorded", numberOfTimesRecorded);
            prefEditor.apply();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Only identity keys are removed. Tokens, the launch count and the streaming settings remain.
     */
    public void clearUserData() {
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        prefEditor.remove("ChannelServiceId");
        prefEditor.remove("UserCode");
        prefEditor.remove("UserType");
        prefEditor.remove("UserSubId");
        prefEditor.apply();
    }

    /**
     * The reply arrives at onMessage as id 30, which sets the illegalRegion flag that
     * requestStreamUrl checks.
     */
    public void fetchIpCountry() {
        ApiResponseHandler apiResponseHandler = new ApiResponseHandler(this);
        new StringRequestTask(30, apiResponseHandler).execute("http://media-backend.example/api/getipcountry", "");
    }

    /**
     * Returns true when no time is stored or the stored text cannot be parsed. Otherwise it
     * compares calendar days in the default time zone. For example, a stored time from late
     * yesterday gives false even if it was an hour ago.
     */
    public boolean wasUpdatedToday() {
        String timeStr = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("lastTime", null);
        Date oldDate = null;
        Date newDate = null;
        boolean updatedToday = false;
        if (StringUtils.isBlank(timeStr)) {
            newDate = new Date();
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
            try {
                oldDate = dateFormat.parse(timeStr);
                newDate = new Date();
            } catch (ParseException e) {
                e.printStackTrace();
                newDate = new Date();
            }
        }

        // newDate is set on every path above, so only oldDate decides which branch applies.
        if (oldDate == null && newDate != null) {
            // No usable stored time counts as today
            updatedToday = true;
        }
        if (oldDate != null && newDate != null) {
            updatedToday = DateUtils.isSameDay(newDate,oldDate);
        }

        return updatedToday;
    }

    /**
     * Writes the same pattern that wasUpdatedToday parses. Changing one pattern without the other
     * makes every stored time unparseable, which then reads as today.
     */
    public void saveLastTime() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
        String currentDateTime = simpleDateFormat.format(new Date());
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        prefEditor.putString("lastTime", currentDateTime);
        prefEditor.apply();
    }

    /**
     * With no stored config, a download is started using a handler that reports back here.
     * Otherwise IsUsingOtherProtocol is set to true for the first rtsp entry whose "ua" appears in
     * the system user agent. The flag is never cleared here.
     */
    public void applyStreamingProtocol() {
        String configStr = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("StreamingProtocolConfiguration", "");
        if (configStr.equals("")) {
            ApiResponseHandler apiResponseHandler = new ApiResponseHandler(this);
            new ConfigDownloadTask(apiResponseHandler.getContext(), apiResponseHandler).execute("http://config-host.example/VideoStoreAPP/streaming_configuration.txt");
        } else {
            try {
                JSONObject config = new JSONObject(configStr);
                JSONArray configurations = config.isNull("configuration") ? null : config.getJSONArray("configuration");
                if (configurations != null) {
                    String userAgent = System.getProperty("http.agent");
                    String cfgu = null;
                    String cfgp = null;
                    for (int i = 0; i < configurations.length(); i++) {
                        JSONObject entry = (JSONObject) configurations.get(i);
                        cfgu = entry.isNull("ua") ? "" : entry.getString("ua");
                        cfgp = entry.isNull("protocol") ? "" : entry.getString("protocol");
                        // A missing "ua" becomes "", which every agent contains, so an rtsp entry
                        // without "ua" matches all devices. A null http.agent throws, and the
                        // exception is caught below.
                        if (userAgent.contains(cfgu) && cfgp.equals("rtsp")) {
                            SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                            prefEditor.putBoolean("IsUsingOtherProtocol", true);
                            prefEditor.apply();
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Push is disabled only when push_state is stored as false; the default is enabled. Logged-in
     * users upload their userId, and others upload Build.SERIAL.
     */
    public void registerPush(final String userId, final Boolean isLoggedIn) {
        Boolean disablePush = !PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("push_state", true);
        final RegionConfig config = RegionConfig.INSTANCE;
        // The region code is cached in the shared RegionConfig instance, so once it is set, later
        // calls skip the lookup.
        if (config.regionCode == null) {
            try {
                config.regionCode = config.regionConfig() == null || config.regionConfig().isNull("regionCode")
                        ? null : config.regionConfig().getString("regionCode");
                // A blank or absent region code falls back to the built-in default JSON.
                if (StringUtils.isBlank(config.regionCode)) {
                    JSONObject json = null;
                    try {
                        json = new JSONObject("{\n"
                                + "\"regionName\":\"臺灣\",\n"
                                + "\"regionCode\":\"TW\",\n"
                                + "\"timeZone\":\"GMT+08:00\",\n"
                                + "\"languageName\":\"中文\",\n"
                                + "\"languageCode\":\"zh\"\n"
                                + "}");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    config.regionCode = json.getString("regionCode");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        final String regionCode = config.regionCode;
        final String timeZoneID = TimeZone.getDefault().getID();

        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one. The upload runs 600 ms later on that thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isLoggedIn) {
                    PushClient.getInstance().uploadUserInfo(userId, true, disablePush, regionCode, timeZoneID);
                } else {
                    PushClient.getInstance().uploadUserInfo(Build.SERIAL, false, disablePush, regionCode, timeZoneID);
                }
            }
        }, 600);
    }
}
