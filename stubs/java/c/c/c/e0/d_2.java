// Stand-in for the JSON library's MalformedJsonException (obfuscated c.c.c.e0.d_2;
// com.google.gson.stream.MalformedJsonException is final): thrown by c.c.c.e0.a_2.z() in its place.
package c.c.c.e0;

import java.io.IOException;

public class d_2 extends IOException {
    public d_2(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
