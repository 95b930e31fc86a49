/*
 * Gives empty bodies for the raw-response and config callbacks. Subclasses must still implement
 * ResultListener's onError, onData and onMessage, which this abstract class leaves undefined.
 */
package app.callback;

import org.json.JSONObject;

public abstract class AbstractResultListener implements ResponseListener, ResultListener, ConfigListener {

    @Override
    public void onJsonResponse(int id, JSONObject json) {
    }

    @Override
    public void onStringResponse(int id, String text) {
    }

    @Override
    public void onStatus(String status, boolean isComplete) {
    }

    @Override
    public void onJsonData(JSONObject json, int id) {
    }
}
