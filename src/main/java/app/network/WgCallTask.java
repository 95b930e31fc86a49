/*
 * Posts the app's version, package name and sub id as a form body to the URL given to execute,
 * then parses the reply as JSON and passes it to the ConfigListener on the main thread. sendPost
 * does the blocking HTTP exchange and returns the body of a 200 reply or an empty string.
 * doInBackground builds the body and parses the reply, and onPostExecute delivers it. Any failure
 * along the way, including a reply that is not a JSON object, reaches the callback as null.
 */
package app.network;

import android.os.AsyncTask;

import app.callback.ConfigListener;
import app.model.DeviceInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

public class WgCallTask extends AsyncTask {
    public String subId;
    public ConfigListener callback;
    public DeviceInfo appInfo;

    @Override
    public Object doInBackground(Object[] params) {
        // All arguments must be Strings; only the first, the URL, is used.
        String[] args = Arrays.copyOf(params, params.length, String[].class);
        String data = "";
        JSONObject result = null;
        try {
            String url = args[0];
            // The sub id is added without URL encoding, so it must not contain characters such as
            // & or = that would split the form fields.
            data = "apVersion=" + appInfo.versionCode + "&apCode=" + appInfo.packageName + "&subid=" + subId

                    + "&channelcode=tcc&servicecode=tablet&platformcode=web";
            // An empty reply from sendPost makes the JSONObject constructor throw, so result stays
            // null.
            result = new JSONObject(sendPost(url, data));
        } catch (Exception ex) {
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

        // callback is used without a null check, so it must be set; it receives null on any
        // failure.
        callback.onJsonData(resultObj, 0);
    }

    public WgCallTask(String subId, DeviceInfo appInfo, ConfigListener callback) {
        this.subId = subId;
        this.appInfo = appInfo;
        this.callback = callback;
    }

    /**
     * Blocks on the network, so it must run off the main thread, as it does when called from
     * doInBackground.
     */
    public String sendPost(String url, String data){
        OutputStream os = null;
        OutputStreamWriter osw = null;
        BufferedWriter bw = null;
        BufferedReader br = null;
        InputStreamReader isr = null;
        String result = "";
        HttpURLConnection client = null;
        // Forwards the runtime's http.agent system property as the User-Agent header.
        String userAgent = System.getProperty("http.agent");

        try{
            URL url_object = new URL(url);
            client = (HttpURLConnection) url_object.openConnection();
            client.setReadTimeout(10000);
            client.setConnectTimeout(15000);
            client.setRequestMethod("POST");
            client.setRequestProperty("User-Agent", userAgent);
            client.setRequestProperty("ClientAPType", "OpAppSdkAP");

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
            String failure = "Exception Occurs when call WG: " + ex.toString();
            // Like a non-200, a network exception returns "" and the callback gets null.
        } finally {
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
                ioe.printStackTrace();
            }
        }
        return result;
    }
}
