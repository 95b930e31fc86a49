/*
 * Runs one HTTP request off the main thread. doInBackground takes the URL and body from the
 * execute arguments, writes the body, and reads a 200 reply line by line into one string.
 * onPostExecute then hands that string and the request id to the listener on the main thread.
 * Outside debug builds a failure yields an empty string; in debug builds it yields text starting
 * with "Exception Occurs". Missing arguments cancel the task, so the listener is not called.
 */
package app.network;

import android.os.AsyncTask;

import app.callback.ResponseListener;
import app.config.FeatureFlags;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class StringRequestTask extends AsyncTask {
    public String tagName;
    public ResponseListener listener;
    public int requestId;

    @Override
    public Object doInBackground(Object[] params) {
        URL urlObject = null;
        HttpURLConnection client = null;
        OutputStream os = null;
        OutputStreamWriter osw = null;
        BufferedWriter bw = null;
        BufferedReader br = null;
        InputStreamReader isr = null;
        String result = "";

        // Every argument must be a String, or Arrays.copyOf throws ArrayStoreException before the
        // try blocks below.
        String[] args = Arrays.copyOf(params, params.length, String[].class);
        String url = null;
        String data = "";

        try {
            url = args[0];
            data = args[1];
        } catch (Exception e) {
            // With fewer than two arguments, indexing throws; cancel(true) makes AsyncTask call
            // onCancelled instead of onPostExecute, so the listener gets nothing.
            cancel(true);
            return null;
        }
        try {
            urlObject = new URL(url);
            client = (HttpURLConnection) urlObject.openConnection();
            // Timeouts are in milliseconds: 15 s to connect, 10 s between reads.
            client.setReadTimeout(10000);
            client.setConnectTimeout(15000);
            client.setRequestMethod("GET");
            client.setDoInput(true);
            client.setDoOutput(true);

            os = client.getOutputStream();
            osw = new OutputStreamWriter(os, "UTF-8");
            bw = new BufferedWriter(osw);

            // The writers are closed once the body is sent; finally closes them again, which has
            // no effect on an already closed stream.
            bw.write(data);
            bw.flush();
            bw.close();
            osw.close();
            os.close();

            // getResponseCode sends the request and blocks until the status line arrives.
            if (client.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // the failure text is only returned in debug builds
                if (FeatureFlags.DEBUG) {
                    String failure = "Api Fail: HTTP Code " + client.getResponseCode();
                    String logMessage = "[" + this.requestId + "]" + failure;
                    result = "Exception Occurs, " + failure;
                }
            } else {
                isr = new InputStreamReader(client.getInputStream());
                br = new BufferedReader(isr);
                String line;
                // readLine drops line breaks, so a multi-line body is joined into one line, e.g.
                // "{\n}" becomes "{}".
                while ((line = br.readLine()) != null) {
                    result = result + line;
                }

                isr.close();
                br.close();
            }
        } catch (Exception e) {
            // the exception text is only returned in debug builds
            if (FeatureFlags.DEBUG) {
                result = "Exception Occurs: " + e.toString();
                String logMessage = "[" + this.requestId + "]" + result;
            }
            // Like a non-200 reply, an exception reaches the listener as result (empty outside
            // debug builds).
        } finally {
            try {
                if (client != null) {
                    if (os != null) {
                        os.close();
                    }
                    if (osw != null) {
                        osw.close();
                    }
                    if (bw != null) {
                        bw.close();
                    }
                    if (isr != null) {
                        isr.close();
                    }
                    if (br != null) {
                        br.close();
                    }
                    client.disconnect();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                // A failed close overwrites result in every build, even a body that was read in
                // full.
                result = "Exception Occurs: " + ioe.toString();
            }
        }
        return result;
    }

    @Override
    public void onPostExecute(Object result) {
        super.onPostExecute(result);
        String resultString = (String)result;

        if (this.listener != null){
            this.listener.onStringResponse(this.requestId, resultString);
        }
    }

    /**
     * The listener may be null, in which case the result is dropped.
     */
    public StringRequestTask(int requestID, ResponseListener responseListener){
        this.tagName = "RequestStringAsyncTask";
        this.requestId = requestID;
        this.listener = responseListener;
    }
}
