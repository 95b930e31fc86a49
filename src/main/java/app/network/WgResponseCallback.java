package app.network;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import com.orhanobut.logger.Logger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class WgResponseCallback implements Callback {
    public final ApiRequest request;

    public WgResponseCallback(ApiRequest request) {
        this.request = request;
    }

    @Override
    public void onResponse(Call call, Response response) {
        JSONObject json = null;
        try {
            if (response.isSuccessful()) {
                // string() consumes the body, so it is read only once; a missing body becomes "",
                // which fails to parse and leaves json null.
                String jsonData = response.body() == null ? "" : response.body().string();

                Logger.t(request.requestTag);
                Logger.d(request.getName() + "\n" + "success: " +  response.isSuccessful()  + "(" + response.code() + ")");
                Logger.t(request.requestTag);
                Logger.json(jsonData);
                try {
                    json = new JSONObject(jsonData);
                } catch (JsonSyntaxException | IllegalStateException | JSONException |
                        NullPointerException ex) {
                    ex.printStackTrace();
                    Logger.t(request.requestTag);
                    Logger.e(ex.toString());
                }
            } else {
                Logger.t(request.requestTag);
                Logger.e(String.valueOf(response.code()));
            }
        } catch (IOException ex) {
            // the body could not be read in full: json stays null
        } finally {
            if (response.body() != null) {
                response.close();
            }
        }
        // Runs after the finally block, so the response is already closed when the callback sees
        // the result; a non-success code, an unparsable or unreadable body arrives as null.
        ApiRequest.notifyCallback(request, json);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Logger.t(request.requestTag);
        Logger.e(e.toString());
        // Transport failures reach the callback as null, the same as a non-success code.
        ApiRequest.notifyCallback(request, null);
    }

}
