// Stand-in for the HTTP client's interceptor chain (obfuscated RealInterceptorChain, d.i0.f.f): hands the work on to
// okhttp3.Interceptor.Chain.
package d.i0.f;

import d.a0;
import d.c0;
import d.v;

import java.io.IOException;
import java.io.UncheckedIOException;

import okhttp3.Interceptor;

public class f implements v.a_2 {
    /** The request of the chain. */
    public final a0 f;
    /** Connection parts of the chain, handed back to a(...); okhttp3 keeps them itself. */
    public final Object b = null, c_4 = null, d = null;
    public final Interceptor.Chain chain;

    public f(Interceptor.Chain chain) {
        this.chain = chain;
        this.f = new a0(chain.request());
    }

    /** proceed(request); a failure is thrown unchecked, d.x hands it back to okhttp3 as the IOException. */
    public c0 a(a0 request) {
        try {
            return new c0(chain.proceed(request.request));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** proceed(request, ...) with the connection parts okhttp3 keeps itself. */
    public c0 a(a0 request, Object streamAllocation, Object codec, Object connection) {
        return a(request);
    }
}
