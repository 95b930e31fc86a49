package app.push2;

import app.helper.ApiClient;
import d.a0;
import d.c0;
import d.i0.f.f;
import d.v;

public final class HeaderInterceptor implements v {

    public HeaderInterceptor(ApiClient cosConfig) {}

    @Override
    public c0 a(v.a_2 chain) {
        a0.a_2 b = ((f) chain).f.c();
        b.c_4.a("User-Agent", System.getProperty("http.agent"));
        b.c_4.a("x-appcode", ApiClient.cachedToken);
        b.c_4.a("x-appversion", ApiClient.cachedUserCode);
        a0 request = b.a();
        return ((f) chain).a(request);
    }
}
