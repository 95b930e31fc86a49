/*
 * Turns raw network replies into ResultListener callbacks and refreshes tokens when the backend
 * reports token errors. Request tasks hand replies to onJsonResponse or onStringResponse with the
 * request id. JSON replies, except id 28, are judged by their status block: code "00000" goes to
 * onData, "EA001" and "EA002" start a new access-token or auth-token request, and anything else
 * goes to onError as "msg(code)". Token requests use this same handler as their callback, with ids
 * 1 and 2, and ChannelService.onMessage reads those ids as token replies. The retry counters
 * belong to each instance, so they only limit refreshes started by the same handler.
 */
package app.data;

import android.content.Context;

import app.callback.ResponseListener;
import app.callback.ResultListener;
import app.helper.ApiClient;
import app.network.StringRequestTask;

import com.obtario.tvgo_cht_app.core.TvGoApp;

import org.json.JSONObject;

public class ApiResponseHandler implements ResponseListener {

    /**
     * Up to five refresh attempts per handler for each token type, counted down by the EA001 and
     * EA002 branches.
     */
    private static final int MAX_ACCESSTOKEN_FAILURE = 5;
    private static final int MAX_AUTHTOKEN_FAILURE = 5;

    public ResultListener listener;
    public int accessRetries = MAX_ACCESSTOKEN_FAILURE;
    public int authRetries = MAX_AUTHTOKEN_FAILURE;
    /**
     * Filled lazily by getContext. Assign it before use to override the app-wide context.
     */
    public Context context;


    public ApiResponseHandler(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * Sends the authorization-code grant as a form body under request id 1, with this handler as
     * the callback.
     */
    public void requestAccessToken() {
        new StringRequestTask(
                1,
                this).execute(
                        "https://media-backend.example/application/getaccesstoken",
                        "grant_type=authorization_code&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET");
    }

    @Override
    public void onJsonResponse(int id, JSONObject json) {
        // A null JSON reply means the request produced no usable answer, so the listener gets a
        // generic error.
        if (json == null) {
            if (this.listener != null) {
                this.listener.onError(id, "api error");
            }
        } else if (id == 28) {
            if (this.listener != null) {
                this.listener.onData(id, json);
            }
        } else {
            JSONObject statusObject = null;
            try {
                // A missing or null "status" leaves statusObject null, and the reply is then
                // reported through exception_msg below.
                statusObject = json.isNull("status") ? null : json.optJSONObject("status");
                if (statusObject != null) {
                    // A missing code becomes "" and falls to the default branch. With no msg
                    // either, the error text is just "()".
                    String errorCode = statusObject.isNull("code") ? "" : statusObject.getString("code");
                    String errorMessage = statusObject.isNull("msg") ? "" : statusObject.getString("msg");
                    switch (errorCode) {
                        case "00000":
                            // Success
                            if (this.listener != null) {
                                this.listener.onData(id, json);
                            }
                            // A success restores both counters, so a later token failure again
                            // gets five attempts.
                            accessRetries = MAX_ACCESSTOKEN_FAILURE;
                            authRetries = MAX_AUTHTOKEN_FAILURE;
                            return;
                        case "EA001":
                            // Fetch a new access token while retries are left
                            if (accessRetries > 0) {
                                requestAccessToken();
                                accessRetries--;
                                return;
                            } else if (this.listener != null) {
                                this.listener.onError(id, errorMessage + "(" + errorCode + ")");
                                return;
                            } else {
                                return;
                            }
                        case "EA002":
                            // Fetch a new auth token while retries are left
                            if (authRetries > 0) {
                                // Uses the stored access token and user code to ask for a new auth
                                // token under id 2.
                                requestAuthToken(ApiClient.getAccessToken(getContext()), ApiClient.getUserCode(getContext()));
                                authRetries--;
                                return;
                            } else if (this.listener != null) {
                                this.listener.onError(id, errorMessage + "(" + errorCode + ")");
                                return;
                            } else {
                                return;
                            }
                        default:
                            if (this.listener != null) {
                                this.listener.onError(id, errorMessage + "(" + errorCode + ")");
                                return;
                            } else {
                                return;
                            }
                    }
                } else if (this.listener != null) {
                    this.listener.onError(id, json.optString("exception_msg"));
                }
            } catch (Exception e) {
                if (this.listener != null) {
                    this.listener.onError(id, e.toString());
                }
            }
        }
    }

    /**
     * Falls back to the app-wide static context the first time, then keeps returning that cached
     * value.
     */
    public final Context getContext() {
        if(context == null){
            context = TvGoApp.appContext;
        }
        return context;
    }

    @Override
    public void onStringResponse(int id, String text) {
        if(listener != null) {
            // Any text containing "Exception" anywhere counts as an error. Text must not be null
            // while a listener is set.
            if (text.contains("Exception")) {
                listener.onError(id, text);
            } else {
                listener.onMessage(id, text);
            }
        }

    }

    public void requestAuthToken(String accessToken, String userCode) {
        // Values are appended without URL encoding, so they must already be form-safe.
        String params = "access_token=" + accessToken + "&usercode=" + userCode;
        new StringRequestTask(2, this).execute("https://media-backend.example/application/getauthtoken", params);
    }

}
