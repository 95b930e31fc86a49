// Stand-in for the HTTP client (obfuscated OkHttpClient, d.x): hands the work on to okhttp3.OkHttpClient 4.12.
package d;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class x {
    /** The dispatcher of the client (running and queued calls). */
    public final Dispatcher a;
    public final OkHttpClient client;

    public x(b_2 builder) {
        for (final v interceptor : builder.e) {
            builder.builder.addInterceptor(chain -> {
                try {
                    return interceptor.a(new d.i0.f.f(chain)).response;
                } catch (UncheckedIOException e) {
                    throw e.getCause();
                }
            });
        }
        client = builder.builder.build();
        a = new Dispatcher(client.dispatcher());
    }

    /** newCall(request). */
    public e_2 a(a0 request) {
        return new z(client.newCall(request.request));
    }

    /** Stand-in for OkHttpClient.Builder. */
    public static class b_2 {
        /** Application interceptors. */
        public final List<v> e = new ArrayList<>();
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        /** connectTimeout. */
        public b_2 a(long timeout, TimeUnit unit) {
            builder.connectTimeout(timeout, unit);
            return this;
        }

        /** readTimeout. */
        public b_2 b(long timeout, TimeUnit unit) {
            builder.readTimeout(timeout, unit);
            return this;
        }

        /** dispatcher(dispatcher). */
        public b_2 a(Dispatcher dispatcher) {
            builder.dispatcher(dispatcher.dispatcher);
            return this;
        }

        /** writeTimeout. */
        public b_2 c(long timeout, TimeUnit unit) {
            builder.writeTimeout(timeout, unit);
            return this;
        }
    }
}
