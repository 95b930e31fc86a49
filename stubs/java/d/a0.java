// Stand-in for the HTTP client's Request (obfuscated d.a0) and its Builder (a0.a_2): hands the work on to
// okhttp3.Request.
package d;

public class a0 {
    /** The tag of the request. */
    public final Object e;
    public final okhttp3.Request request;

    public a0(okhttp3.Request request) {
        this.request = request;
        this.e = request.tag();
    }

    /** newBuilder(). */
    public a_2 c() {
        a_2 builder = new a_2(request.newBuilder());
        builder.e = e;
        return builder;
    }

    /** Stand-in for Request.Builder. */
    public static class a_2 {
        /** The tag to set. */
        public Object e;
        /** The headers. */
        public final HeadersBuilder c_4;
        final okhttp3.Request.Builder builder;

        public a_2() {
            this(new okhttp3.Request.Builder());
        }

        a_2(okhttp3.Request.Builder builder) {
            this.builder = builder;
            this.c_4 = new HeadersBuilder(builder);
        }

        /** url(url). */
        public a_2 a(String url) {
            builder.url(url);
            return this;
        }

        /** method(method, body). */
        public a_2 a(String method, r body) {
            builder.method(method, body.body);
            return this;
        }

        /** build(). */
        public a0 a() {
            builder.tag(e);
            return new a0(builder.build());
        }
    }
}
