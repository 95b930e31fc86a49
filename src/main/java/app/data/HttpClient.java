package app.data;

import android.text.TextUtils;

import d.a0;
import d.c0;
import d.r;
import d.u;
import d.v;
import d.x;
import d.z;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HttpClient {
    public static x client;

    static {
        Boolean.valueOf(false);
    }

    public static x getClient() {
        if (client == null) {
            x.b_2 httpClientBuilder = new x.b_2();
            httpClientBuilder.a(60000L, TimeUnit.MILLISECONDS);
            httpClientBuilder.b(59000L, TimeUnit.MILLISECONDS);
            httpClientBuilder.c(59000L, TimeUnit.MILLISECONDS);
            client = new x(httpClientBuilder);
            return client;
        }
        return client;
    }

    public static void postForm(String str, HashMap<String, String> formParams, HashMap<String, String> headerParams, Object tag, d.f callback) {
        List<String> names = new ArrayList<>();
        List<String> values = new ArrayList<>();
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
                    names.add(u.a(key, " \"':;<=>@[]^`{}|/\\?#&!$(),~", false, false, true, true, null));
                    values.add(u.a(value, " \"':;<=>@[]^`{}|/\\?#&!$(),~", false, false, true, true, null));
                }
            }
        }
        r body = new r(names, values);
        a0 postRequest;
        if (tag == null) {
            a0.a_2 requestBuilder = new a0.a_2();
            requestBuilder.a(str);
            requestBuilder.a("POST", body);
            postRequest = requestBuilder.a();
        } else {
            a0.a_2 requestBuilder2 = new a0.a_2();
            requestBuilder2.a(str);
            requestBuilder2.e = tag;
            requestBuilder2.a("POST", body);
            postRequest = requestBuilder2.a();
        }
        x clientConn;
        if (headerParams == null) {
            clientConn = getClient();
        } else {
            x.b_2 builder2 = new x.b_2();
            builder2.a(60000L, TimeUnit.MILLISECONDS);
            builder2.b(59000L, TimeUnit.MILLISECONDS);
            builder2.c(59000L, TimeUnit.MILLISECONDS);
            builder2.a(getClient().a);
            HeaderInterceptor headerInterceptor = new HeaderInterceptor(headerParams);
            builder2.e.add(headerInterceptor);
            clientConn = new x(builder2);
        }
        ((z) clientConn.a(postRequest)).a(callback);
    }

    public static Boolean isConnectionPresent(Object tag) {
        Boolean isRunning = false;
        Boolean isWaiting = false;
        Iterator it = getClient().a.c().iterator();
        while (it.hasNext()) {
            if (tag.equals(((z) it.next()).d_4.e)) {
                isRunning = true;
                break;
            }
        }
        Iterator it2 = getClient().a.d().iterator();
        while (it2.hasNext()) {
            if (tag.equals(((z) it2.next()).d_4.e)) {
                isWaiting = true;
                break;
            }
        }
        return Boolean.valueOf(isRunning.booleanValue() || isWaiting.booleanValue());
    }

    public static final class HeaderInterceptor implements v {
        public HashMap<String, String> header;

        public HeaderInterceptor(HashMap<String, String> header) {
            this.header = header;
        }

        @Override
        public c0 a(v.a_2 chain) {
            d.i0.f.f chainImpl = (d.i0.f.f) chain;
            a0.a_2 requestBuilder = chainImpl.f.c();
            for (Map.Entry<String, String> stringStringEntry : this.header.entrySet()) {
                if (!TextUtils.isEmpty(stringStringEntry.getKey()) && !TextUtils.isEmpty(stringStringEntry.getValue())) {
                    String key = stringStringEntry.getKey();
                    String val = stringStringEntry.getValue();
                    requestBuilder.c_4.a(key, val);
                }
            }
            a0 request = requestBuilder.a();
            d.i0.f.f chainImpl2 = (d.i0.f.f) chain;
            return chainImpl2.a(request, chainImpl2.b, chainImpl2.c_4, chainImpl2.d);
        }
    }
}
