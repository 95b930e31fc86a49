// Stand-in for the JSON library's Gson (obfuscated c.c.c.e_2): hands the work on to com.google.gson.Gson 2.11.
package c.c.c;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Type;

public class e_2 {
    /** lenient: off, as in a default Gson. */
    public final boolean i = false;
    public final Gson gson = new Gson();

    /** getAdapter(typeToken). */
    public <T> TypeAdapter<T> a(c.c.c.d0.a_2<T> typeToken) {
        return new TypeAdapter<>(gson.getAdapter(typeToken.typeToken));
    }

    /** newJsonWriter(writer). */
    public JsonWriter a(Writer writer) throws IOException {
        return gson.newJsonWriter(writer);
    }

    /** toJson(jsonElement, writer). */
    public void a(q jsonElement, JsonWriter writer) {
        gson.toJson(jsonElement.element, writer);
    }

    /** toJson(src, typeOfSrc, writer). */
    public void a(Object src, Type typeOfSrc, JsonWriter writer) {
        gson.toJson(src, typeOfSrc, writer);
    }
}
