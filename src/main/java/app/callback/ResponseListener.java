/*
 * Receives raw network replies, either JSON or text, tagged with the id of the request.
 */
package app.callback;

import org.json.JSONObject;

public interface ResponseListener {

    void onJsonResponse(int id, JSONObject json);
    void onStringResponse(int id, String text);
}
