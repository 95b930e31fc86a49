// Stand-in for the HTTP client's ResponseBody (field c0.g, Response.body()): hands the work on to
// okhttp3.ResponseBody.
package d;

import java.io.IOException;
import java.io.UncheckedIOException;

public class ResponseBody {
    public final okhttp3.ResponseBody body;

    public ResponseBody(okhttp3.ResponseBody body) {
        this.body = body;
    }

    /** string(). */
    public String k() throws IOException {
        return body.string();
    }

    /** string(), a read failure thrown unchecked. */
    public String string() {
        try {
            return k();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
