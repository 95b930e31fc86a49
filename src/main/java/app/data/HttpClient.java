/*
 * Sends asynchronous form-encoded POST requests through one lazily built OkHttp client and lets
 * callers ask whether a request with a given tag is still in flight. postForm builds the body and
 * optionally tags the request. It then sends it on the shared client, or on a per-call client that
 * shares the shared client's dispatcher and adds headers through HeaderInterceptor. Because that
 * dispatcher is shared, isConnectionPresent sees tagged calls from both paths, which lets callers
 * skip sending a duplicate request.
 */
package app.data;

import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpClient {
    /**
     * Shared client, created on the first getClient call and reused afterwards; its dispatcher
     * also serves the header-bearing clients built in postForm.
     */
    public static OkHttpClient client;

    public static OkHttpClient getClient() {
        if (client == null) {
            OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
            // Connect timeout is 60 s, read and write timeouts 59 s; postForm repeats these values
            // for the clients it builds with headers.
            httpClientBuilder.connectTimeout(60000L, TimeUnit.MILLISECONDS);
            httpClientBuilder.readTimeout(59000L, TimeUnit.MILLISECONDS);
            httpClientBuilder.writeTimeout(59000L, TimeUnit.MILLISECONDS);
            client = httpClientBuilder.build();
            return client;
        }
        return client;
    }

    /**
     * Queues the request and returns at once; the response or failure reaches callback on an
     * OkHttp dispatcher thread. A null formParams or headerParams is allowed.
     */
    public static void postForm(String url, HashMap<String, String> formParams, HashMap<String, String> headerParams, Object tag, Callback callback) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        if (formParams != null && formParams.size() > 0) {
            for (Map.Entry<String, String> entry : formParams.entrySet()) {
                // Entries with a null or empty key or value are dropped, so {a=1, b=""} posts only
                // a=1; an empty or null map gives an empty body.
                if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    formBuilder.add(key, value);
                }
            }
        }
        FormBody body = formBuilder.build();
        Request postRequest;
        // The tag is what isConnectionPresent later matches against, so untagged requests are
        // never found by it.
        if (tag == null) {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.method("POST", body);
            postRequest = requestBuilder.build();
        } else {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.tag(tag);
            requestBuilder.method("POST", body);
            postRequest = requestBuilder.build();
        }
        OkHttpClient clientConn;
        if (headerParams == null) {
            clientConn = getClient();
        } else {
            // Timeouts are set again here because this builder starts from OkHttp defaults, not
            // from the shared client's settings.
            OkHttpClient.Builder headerClientBuilder = new OkHttpClient.Builder();
            headerClientBuilder.connectTimeout(60000L, TimeUnit.MILLISECONDS);
            headerClientBuilder.readTimeout(59000L, TimeUnit.MILLISECONDS);
            headerClientBuilder.writeTimeout(59000L, TimeUnit.MILLISECONDS);
            headerClientBuilder.dispatcher(getClient().dispatcher());
            HeaderInterceptor headerInterceptor = new HeaderInterceptor(headerParams);
            // Added as an application interceptor, so the headers are applied once per call, ahead
            // of any redirects or retries.
            headerClientBuilder.interceptors().add(headerInterceptor);
            clientConn = headerClientBuilder.build();
        }
        clientConn.newCall(postRequest).enqueue(callback);
    }

    /**
     * Scans running calls, then queued calls, for a request whose tag equals the given one, and
     * returns true if either list has a match. tag.equals is called, so tag must not be null. The
     * lists are snapshots, so a call can start or finish right after the check.
     */
    public static Boolean isConnectionPresent(Object tag) {
        boolean isRunning = false;
        boolean isWaiting = false;
        Iterator<Call> runningCalls = getClient().dispatcher().runningCalls().iterator();
        while (runningCalls.hasNext()) {
            if (tag.equals(runningCalls.next().request().tag())) {
                isRunning = true;
                break;
            }
        }
        Iterator<Call> queuedCalls = getClient().dispatcher().queuedCalls().iterator();
        while (queuedCalls.hasNext()) {
            if (tag.equals(queuedCalls.next().request().tag())) {
                isWaiting = true;
                break;
            }
        }
        return isRunning || isWaiting;
    }

    /**
     * Adds each header pair with a non-empty name and value to every request passing through.
     * addHeader appends, so a name already on the request gets a second value rather than being
     * replaced.
     */
    public static final class HeaderInterceptor implements Interceptor {
        public HashMap<String, String> header;

        public HeaderInterceptor(HashMap<String, String> header) {
            this.header = header;
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request.Builder requestBuilder = chain.request().newBuilder();
            for (Map.Entry<String, String> entry : this.header.entrySet()) {
                if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                    String key = entry.getKey();
                    String val = entry.getValue();
                    requestBuilder.addHeader(key, val);
                }
            }
            Request request = requestBuilder.build();
            return chain.proceed(request);
        }
    }
}
