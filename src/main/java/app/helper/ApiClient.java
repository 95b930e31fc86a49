/*
 * Static helpers for the push client and app screens: reading stored user values from default
 * SharedPreferences, POSTing form data over one shared OkHttp client, and reporting push messages
 * as read or received. readMessage and receiveMessage build a token and request-number form, post
 * it to the production base URL through postForm, and turn the reply into a JSONObject. They
 * return null on any failure, which callers use as the signal to retry. The remaining methods
 * format durations, rebuild path-plus-query strings, parse HH:MM:SS times and flatten simple XML
 * into a map.
 */
package app.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.push.PushClient;

import app.push2.HeaderInterceptor;

import java.io.IOException;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ApiClient {
    public static final String MODE_DEVELOPMENT = "dev";
    public static final String MODE_PRODUCTION = "production";


    /**
     * Stays null until the first postForm call builds it; every later call reuses the same client,
     * timeouts and interceptor.
     */
    public static OkHttpClient client = null;


    /**
     * Returns null when no access token has been stored, unlike getUserType and getUserCode, which
     * default to an empty string.
     */
    public static String getAccessToken(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("accessToken", null);
    }

    public static String getAuthToken(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("authToken", null);
    }


    public static String getUserType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("UserType", "");
    }

    public static String appVersionName;
    public static String appPackageName;
    public static String getUserCode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("UserCode", "");
    }

    /**
     * The comparison is exact and case-sensitive, so "get" counts as having a body, and a null
     * method throws NullPointerException.
     */
    public static boolean methodHasBody(String method) {
        return !method.equals("GET") && !method.equals("HEAD");
    }


    /**
     * Each map entry becomes one url-encoded form field. Any non-2xx status closes the response
     * and throws IOException, so callers only ever see a successful body.
     */
    public static String postForm(String url, HashMap<String, String> postData)
            throws IOException {
        FormBody.Builder formBuilder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : postData.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            // form-encode names and values
            formBuilder.add(name, value);
        }
        FormBody body = formBuilder.build();

        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.method("POST", body);

        Request request = builder.build();
        if (client == null) {
            // Connect times out after 15 s, and reads and writes after 45 s each; these settings
            // are fixed once the shared client exists.
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            clientBuilder.connectTimeout(15000L, TimeUnit.MILLISECONDS);
            clientBuilder.readTimeout(45000L, TimeUnit.MILLISECONDS);
            clientBuilder.writeTimeout(45000L, TimeUnit.MILLISECONDS);

            HeaderInterceptor headerInterceptor = new HeaderInterceptor(null);
            clientBuilder.interceptors().add(headerInterceptor);
            client = clientBuilder.build();
        }
        Response response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
        // The whole body is read into memory as a string, which also consumes the response.
        return response.body().string();
    }

    /**
     * Turns milliseconds into H:MM:SS. For example, 3,725,000 gives hours 1, leaving 125,000; then
     * minutes 2, leaving 5,000; then seconds 5, so the result is "1:02:05". Zero hours gives
     * "00:", but other hours are not padded.
     */
    public static String formatDuration(long duration) {
        int hours = (int) (duration / (1000 * 60 * 60));
        duration %= (1000 * 60 * 60);
        int minutes = (int) duration / (1000 * 60);
        // Subtracting the whole minutes leaves the same remainder as a modulo would, so only the
        // seconds are left.
        duration -= minutes * (1000 * 60);
        int seconds = (int) duration / 1000;

        String hoursText = "00:";
        if (hours > 0) {
            hoursText = hours + ":";
        }

        StringBuilder minutesText = new StringBuilder();
        if (minutes < 10) {
            minutesText.append("0");
        }
        minutesText.append(minutes);

        String secondsText;
        if (seconds < 10) {
            secondsText = "0" + seconds;
        } else {
            secondsText = "" + seconds;
        }

        return hoursText + minutesText + ":" + secondsText;
    }

    public static String getFullUrl(HttpUrl url) {
        String fullUrl = url.encodedPath();
        if (url.encodedQuery() != null) {
            fullUrl += "?" + url.encodedQuery();
        }
        return fullUrl;
    }

    public static Date parseTime(String time) {
        // The hour pattern accepts 00 to 29. Because GregorianCalendar is lenient by default,
        // "25:00:00" rolls over to 01:00 the next day. The date part comes from the current day.
        if (time.matches("^[0-2][0-9]:[0-5][0-9]:[0-5][0-9]$")) {
            String[] parts = time.split(":");
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
            calendar.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
            calendar.set(Calendar.SECOND, Integer.parseInt(parts[2]));
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime();
        } else {
            throw new IllegalArgumentException(time + " is not a valid time, expecting HH:MM:SS format");
        }
    }


    /**
     * Returns null on network errors, non-2xx replies or a reply that is not a JSON object,
     * because the catch covers all of them.
     */
    public static JSONObject readMessage(String token, String requestNumber) {
        String mode = ApiClient.MODE_PRODUCTION;

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", token);
        params.put("requestNumber", requestNumber);
        String url = ApiClient.getBaseUrl(mode) + "/pushclient/read";

        if (PushClient.debugEnabled) {
            String urlLog = "read url: " + url;
            String paramsLog = "read params, token: " + token + " / requestNumber: " + requestNumber;
        }

        try {
            // process result
            return new JSONObject(postForm(url, params));

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Any mode other than the two constants returns null, so callers concatenating a path would
     * get a string starting with "null".
     */
    public static String getBaseUrl(String mode) {
        String url = null;
        if (ApiClient.MODE_DEVELOPMENT.equals(mode)) {
            url = "http://192.168.1.104:9000";  // dev
        }  else if (ApiClient.MODE_PRODUCTION.equals(mode)) {
            url = "https://push-server.example";
        }

        return url;
    }


    /**
     * Same flow as readMessage but posts to the receive endpoint; ReceiveTask and RetryReceiveTask
     * treat a null result as a failed attempt.
     */
    public static JSONObject receiveMessage(String token, String requestNumber) {
        String mode = ApiClient.MODE_PRODUCTION;

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", token);
        params.put("requestNumber", requestNumber);
        String url = ApiClient.getBaseUrl(mode) + "/pushclient/receive";

        if (PushClient.debugEnabled) {
            String urlLog = "receive url: " + url;
            String paramsLog = "receive params, token: " + token + " / requestNumber: " + requestNumber;
        }

        try {
            // process result
            return new JSONObject(postForm(url, params));

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    // maps each element name to the text that follows it
    public static HashMap<String, String> parseXml(String xml) throws IOException, XmlPullParserException {
        // Namespace awareness makes getName return the local name without a prefix.
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(xml));
        HashMap<String, String> result = new HashMap<String, String>();

        String name = "";
        String value = "";
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    break;

                case XmlPullParser.END_TAG:
                    // An end tag does not clear name, so a text node after it can still pair with
                    // the last start tag.
                    break;
                case XmlPullParser.TEXT:
                    value = parser.getText();
                    break;
                default:
                    break;
            }

            // A pair is stored once both the name and the text are non-empty, then both are
            // cleared. Whitespace between tags counts as text, so in "<a>\n<b>x</b></a>" a maps to
            // "\n" and b to "x". Text with no pending name waits for the next start tag. A
            // repeated element name overwrites the earlier value.
            if ((!name.equals("")) && (!value.equals(""))) {
                result.put(name, value);
                name = "";
                value = "";
            }
            eventType = parser.next();
        }
        return result;
    }

}
