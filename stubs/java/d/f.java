// Stand-in for the HTTP client's Callback (obfuscated d.f); d.Callback is the same thing under its readable names
// (Callback extends f). Called from okhttp3's callback by d.z.
package d;

import java.io.IOException;

public interface f {
    /** onFailure. */
    void a(e_2 call, IOException e);

    /** onResponse. */
    void a(e_2 call, c0 response) throws IOException;
}
