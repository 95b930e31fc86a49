/*
 * Adds identifying headers to each request that passes through this OkHttp interceptor: the JVM's
 * http.agent property as User-Agent, plus the package name and version name read from ApiClient's
 * static fields.
 */
package app.push2;

import app.helper.ApiClient;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class HeaderInterceptor implements Interceptor {

    public HeaderInterceptor(ApiClient apiClient) {}

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        // Requests are immutable, so a copy with the extra headers is built and sent on down the
        // chain.
        Request.Builder builder = chain.request().newBuilder();
        builder.addHeader("User-Agent", System.getProperty("http.agent"));
        builder.addHeader("x-appcode", ApiClient.appPackageName);
        builder.addHeader("x-appversion", ApiClient.appVersionName);
        Request request = builder.build();
        return chain.proceed(request);
    }
}
