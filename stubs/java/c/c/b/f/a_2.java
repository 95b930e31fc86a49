// Stand-in for Firebase's RemoteMessage (obfuscated c.c.b.f.a_2): a data message.
package c.c.b.f;

import java.util.Map;

public class a_2 {
    public final Map<String, String> data;

    public a_2(Map<String, String> data) {
        this.data = data;
    }

    /** getData(). */
    public Map<String, String> b() {
        return data;
    }
}
