// Stand-in for the HTTP client's HttpUrl (obfuscated d.u): hands the work on to okhttp3.HttpUrl.
package d;

import java.nio.charset.Charset;

import okhttp3.HttpUrl;

public class u {
    public final HttpUrl url;

    public u(HttpUrl url) {
        this.url = url;
    }

    /** canonicalize(input, encodeSet, alreadyEncoded, strict, plusIsSpace, asciiOnly, charset). */
    public static String a(String input, String encodeSet, boolean alreadyEncoded, boolean strict,
                           boolean plusIsSpace, boolean asciiOnly, Charset charset) {
        return HttpUrl.Companion.canonicalize$okhttp(input, 0, input.length(), encodeSet, alreadyEncoded, strict,
                plusIsSpace, !asciiOnly, charset);
    }

    /** encodedPath(). */
    public String b() {
        return url.encodedPath();
    }

    /** encodedQuery(). */
    public String d() {
        return url.encodedQuery();
    }
}
