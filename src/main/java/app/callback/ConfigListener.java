package app.callback;

import org.json.JSONObject;

public interface ConfigListener {
    void onStatus(String key,boolean b);
    void onJsonData(JSONObject json,int id);

}
