/*
 * Callback for configuration work: status text with a completion flag, and JSON payloads tagged
 * with an id.
 */
package app.callback;

import org.json.JSONObject;

public interface ConfigListener {
    void onStatus(String status,boolean isComplete);
    void onJsonData(JSONObject json,int id);

}
