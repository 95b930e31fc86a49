package app.callback;

import org.json.JSONObject;

public abstract class AbstractResultListener implements ResponseListener, ResultListener, ConfigListener {

    @Override
    public void onJsonResponse(int i, JSONObject jsonObject) {
    }

    @Override
    public void onStringResponse(int i, String s) {
    }

    @Override
    public void onStatus(String s, boolean b) {
    }

    @Override
    public void onJsonData(JSONObject jsonObject, int i) {
    }
}
