// Stand-in for the JSON library's TypeAdapter (returned by c.c.c.e_2.a(TypeToken)): hands the work on to
// com.google.gson.TypeAdapter.
package c.c.c;

import java.io.IOException;

public class TypeAdapter<T> {
    public final com.google.gson.TypeAdapter<T> adapter;

    public TypeAdapter(com.google.gson.TypeAdapter<T> adapter) {
        this.adapter = adapter;
    }

    /** read(reader). */
    public T a(c.c.c.e0.a_2 reader) throws IOException {
        return adapter.read(reader);
    }
}
