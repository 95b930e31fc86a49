// Stand-in for the HTTP client's real call (obfuscated RealCall, d.z): hands the work on to okhttp3.Call.
package d;

import java.io.IOException;

public class z implements e_2 {
    /** The request of the call. */
    public final a0 d_4;
    public final okhttp3.Call call;

    public z(okhttp3.Call call) {
        this.call = call;
        this.d_4 = new a0(call.request());
    }

    /** enqueue(callback). */
    public void a(final f callback) {
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call c, IOException e) {
                callback.a(z.this, e);
            }

            @Override
            public void onResponse(okhttp3.Call c, okhttp3.Response response) throws IOException {
                callback.a(z.this, new c0(response));
            }
        });
    }

    /** execute(). */
    public c0 a() throws IOException {
        return new c0(call.execute());
    }
}
