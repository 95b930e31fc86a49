// Stand-in for the JSON library's Primitives (obfuscated c.c.c.c0.t): the primitive-to-wrapper map, filled from
// com.google.gson.internal.Primitives.
package c.c.c.c0;

import com.google.gson.internal.Primitives;

import java.util.HashMap;
import java.util.Map;

public class t {
    /** PRIMITIVE_TO_WRAPPER_TYPE. */
    public static final Map<Class<?>, Class<?>> a = new HashMap<>();

    static {
        for (Class<?> type : new Class<?>[] {boolean.class, byte.class, char.class, double.class, float.class,
                int.class, long.class, short.class, void.class}) {
            a.put(type, Primitives.wrap(type));
        }
    }
}
