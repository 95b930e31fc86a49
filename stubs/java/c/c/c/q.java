// Stand-in for the JSON library's JsonElement / JsonNull (obfuscated c.c.c.q, q.a = JsonNull.INSTANCE): holds the
// com.google.gson element.
package c.c.c;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

public class q {
    /** JsonNull.INSTANCE. */
    public static final q a = new q(JsonNull.INSTANCE);
    public final JsonElement element;

    public q(JsonElement element) {
        this.element = element;
    }
}
