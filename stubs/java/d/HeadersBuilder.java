// Stand-in for the HTTP client's Headers.Builder (field a0.a_2.c_4): hands the work on to the headers of an
// okhttp3.Request.Builder.
package d;

public class HeadersBuilder {
    final okhttp3.Request.Builder builder;

    HeadersBuilder(okhttp3.Request.Builder builder) {
        this.builder = builder;
    }

    /** add(name, value). */
    public HeadersBuilder a(String name, String value) {
        builder.addHeader(name, value);
        return this;
    }
}
