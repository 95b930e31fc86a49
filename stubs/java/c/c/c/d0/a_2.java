// Stand-in for the JSON library's TypeToken (obfuscated c.c.c.d0.a_2): hands the work on to
// com.google.gson.reflect.TypeToken.
package c.c.c.d0;

import com.google.gson.reflect.TypeToken;

public class a_2<T> {
    public final TypeToken<T> typeToken;

    public a_2(Class<T> type) {
        this.typeToken = TypeToken.get(type);
    }
}
