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
    public static OkHttpClient client;

    public static OkHttpClient getClient() {
        if (client == null) {
            OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
            httpClientBuilder.connectTimeout(60000L, TimeUnit.MILLISECONDS);
            httpClientBuilder.readTimeout(59000L, TimeUnit.MILLISECONDS);
            httpClientBuilder.writeTimeout(59000L, TimeUnit.MILLISECONDS);
            client = httpClientBuilder.build();
            return client;
        }
        return client;
    }

    public static void postForm(String str, HashMap<String, String> formParams, HashMap<String, String> headerParams, Object tag, Callback callback) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        if (formParams != null && formParams.size() > 0) {
            for (Map.Entry<String, String> entry : formParams.entrySet()) {
                if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (key == null) {
                        throw new NullPointerException("name == null");
                    }
                    if (value == null) {
                        throw new NullPointerException("value == null");
                    }
                    formBuilder.add(key, value);
                }
            }
        }
        FormBody body = formBuilder.build();
        Request postRequest;
        if (tag == null) {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(str);
            requestBuilder.method("POST", body);
            postRequest = requestBuilder.build();
        } else {
            Request.Builder requestBuilder2 = new Request.Builder();
            requestBuilder2.url(str);
            requestBuilder2.tag(tag);
            requestBuilder2.method("POST", body);
            postRequest = requestBuilder2.build();
        }
        OkHttpClient clientConn;
        if (headerParams == null) {
            clientConn = getClient();
        } else {
            OkHttpClient.Builder builder2 = new OkHttpClient.Builder();
            builder2.connectTimeout(60000L, TimeUnit.MILLISECONDS);
            builder2.readTimeout(59000L, TimeUnit.MILLISECONDS);
            builder2.writeTimeout(59000L, TimeUnit.MILLISECONDS);
            builder2.dispatcher(getClient().dispatcher());
            HeaderInterceptor headerInterceptor = new HeaderInterceptor(headerParams);
            builder2.interceptors().add(headerInterceptor);
            clientConn = builder2.build();
        }
        clientConn.newCall(postRequest).enqueue(callback);
    }

    public static Boolean isConnectionPresent(Object tag) {
        Boolean isRunning = false;
        Boolean isWaiting = false;
        Iterator it = getClient().dispatcher().runningCalls().iterator();
        while (it.hasNext()) {
            if (tag.equals(((Call) it.next()).request().tag())) {
                isRunning = true;
                break;
            }
        }
        Iterator it2 = getClient().dispatcher().queuedCalls().iterator();
        while (it2.hasNext()) {
            if (tag.equals(((Call) it2.next()).request().tag())) {
                isWaiting = true;
                break;
            }
        }
        return Boolean.valueOf(isRunning.booleanValue() || isWaiting.booleanValue());
    }

    public static final class HeaderInterceptor implements Interceptor {
        public HashMap<String, String> header;

        public HeaderInterceptor(HashMap<String, String> header) {
            this.header = header;
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request.Builder requestBuilder = chain.request().newBuilder();
            for (Map.Entry<String, String> stringStringEntry : this.header.entrySet()) {
                if (!TextUtils.isEmpty(stringStringEntry.getKey()) && !TextUtils.isEmpty(stringStringEntry.getValue())) {
                    String key = stringStringEntry.getKey();
                    String val = stringStringEntry.getValue();
                    requestBuilder.addHeader(key, val);
                }
            }
            Request request = requestBuilder.build();
            return chain.proceed(request);
        }
    }
}
