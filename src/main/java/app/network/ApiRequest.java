/*
 * Holds the inputs of one configuration request and hands a parsed JSON reply to its listener;
 * WgResponseCallback reads requestTag for logging and calls notifyCallback with the result or
 * null.
 */
package app.network;

import app.callback.ConfigListener;
import app.model.DeviceInfo;

import com.orhanobut.logger.Logger;

import org.json.JSONObject;

public class ApiRequest extends NamedObject {
    public String subId;
    public String authResponse;
    public DeviceInfo appInfo;
    public ConfigListener callback;
    public String apiUrl;

    public final String requestTag;

    public ApiRequest (String url, String subId, String authResponse, DeviceInfo appInfo, ConfigListener callback){
        // Taken once from getName() so every later log line for this request carries the same tag.
        this.requestTag = getName();
        this.subId = subId;
        this.authResponse = authResponse;
        this.appInfo = appInfo;
        this.callback = callback;
        this.apiUrl = url;
        Logger.d("apiUrl: " + apiUrl
                + "\nsubId: " + subId
                + "\nchtAuthResp: " + this.authResponse
                + "\nappInfo is null: " + (this.appInfo == null));
    }

    /**
     * A null listener makes this a no-op; otherwise the JSON, which may be null, is passed with
     * the fixed code 0.
     */
    public static void notifyCallback(ApiRequest request, JSONObject json) {
        if (request.callback != null) {
            request.callback.onJsonData(json, 0);
        }
    }
}
