/*
 * Receives processed results tagged by request id: error text, JSON data or plain messages.
 */
package app.callback;

import org.json.JSONObject;

public interface ResultListener {

    void onError(int id, String text);
    void onData(int id, JSONObject json);
    void onMessage(int id, String text);
}
