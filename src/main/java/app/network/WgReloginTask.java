/*
 * Posts the app's version, package name and URL-encoded auth response to the URL given to execute.
 * It then parses the reply as JSON and passes it to the ConfigListener on the main thread. Unlike
 * WgCallTask, onPostExecute always delivers a JSONObject: on failure it substitutes an empty one.
 * In both cases it adds a "relogin" key that marks the object as coming from this task. sendPost
 * performs the blocking exchange and returns the body of a 200 reply or an empty string.
 */
package app.network;

import android.os.AsyncTask;

import app.callback.ConfigListener;
import app.config.FeatureFlags;
import app.model.DeviceInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class WgReloginTask extends AsyncTask {
    public String authResponse;
    public ConfigListener callback;
    public DeviceInfo appInfo;
    public String tagName;

    @Override
    public Object doInBackground(Object[] params) {
        // All arguments must be Strings; only the first, the URL, is read.
        String[] args = Arrays.copyOf(params, params.length, String[].class);
        String data = "";
        JSONObject result = null;
        try {
            String url = args[0];
            // This debug-only text uses the raw auth response, while the body that is sent uses
            // the encoded one.
            if (FeatureFlags.DEBUG) {
                String log = url + "?"
                        + "apVersion=" + appInfo.versionCode
                        + "&apCode=" + appInfo.packageName
                        + "&chtAuthResp=" + authResponse;
                String logMessage = "url: " + log;
            }
            // Only authResponse is URL-encoded, e.g. a "+" becomes "%2B" so it is not read as a
            // space; a null authResponse or appInfo throws and is caught below, leaving result
            // null.
            data = "apVersion=" + appInfo.versionCode
                    + "&apCode=" + appInfo.packageName
                    + "&chtAuthResp=" + URLEncoder.encode(authResponse, "UTF-8");
            // An empty or non-JSON reply makes the constructor throw, so result stays null.
            result = new JSONObject(sendPost(url, data));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    @Override
    public void onPostExecute(Object result) {
        JSONObject resultObj = (JSONObject)result;
        super.onPostExecute(resultObj);
        if (resultObj != null) {
        }

        // Swapping null for an empty object means a failed call still reaches the callback, as
        // {"relogin":"relogin"}.
        if (resultObj == null) {
            resultObj = new JSONObject();
        }

        try {
            resultObj.put("relogin", "relogin");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // callback must be non-null, since it is called without a check.
        callback.onJsonData(resultObj, 0);
    }

    public WgReloginTask(String authResponse, DeviceInfo appInfo, ConfigListener callback) {
        this.authResponse = authResponse;
        this.appInfo = appInfo;
        this.callback = callback;
        this.tagName = "WGReloginAsyncTask";
    }

    /**
     * Same exchange as WgCallTask.sendPost but without the User-Agent and ClientAPType headers; it
     * blocks, so call it off the main thread.
     */
    public String sendPost(String url, String data){
        OutputStream os = null;
        OutputStreamWriter osw = null;
        BufferedWriter bw = null;
        BufferedReader br = null;
        InputStreamReader isr = null;
        String result = "";
        HttpURLConnection client = null;

        try{
            URL url_object = new URL(url);
            client = (HttpURLConnection) url_object.openConnection();
            // 15 s connect and 10 s read timeouts; a timeout lands in the catch below and the
            // result stays empty.
            client.setReadTimeout(10000);
            client.setConnectTimeout(15000);
            client.setRequestMethod("POST");

            client.setDoInput(true);
            client.setDoOutput(true);

            os = client.getOutputStream();
            osw = new OutputStreamWriter(os, "UTF-8");
            bw = new BufferedWriter(osw);

            bw.write(data);
            bw.flush();
            bw.close();
            osw.close();
            os.close();

            // failures are only described; the caller gets what was read so far
            if (client.getResponseCode() != 200) {
                String failure = "Call WG Fail: HTTP Code " + client.getResponseCode();
            } else {
                isr = new InputStreamReader(client.getInputStream());
                br = new BufferedReader(isr);

                String line;
                while ((line = br.readLine()) != null) {
                    result = result + line;
                }

                isr.close();
                br.close();
            }
        } catch (Exception ex) {
            // There is no cancel here, so onPostExecute always runs and the callback hears about
            // network exceptions too.
            String failure = "Exception Occurs when call WG: " + ex.toString();
        } finally {
            // Close failures in this block are swallowed, so they never change the returned
            // result.
            try{
                if (client != null){
                    if (os != null){
                        os.close();
                    }
                    if (osw != null){
                        osw.close();
                    }
                    if (bw != null){
                        bw.close();
                    }
                    if (isr != null){
                        isr.close();
                    }
                    if (br != null){
                        br.close();
                    }
                    client.disconnect();
                }
            } catch (IOException ioe){
            }
        }
        return result;
    }
}
