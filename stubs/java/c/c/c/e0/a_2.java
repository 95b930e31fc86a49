// Stand-in for the JSON library's JsonReader (obfuscated c.c.c.e0.a_2): a com.google.gson.stream.JsonReader whose
// lenient flag is the field b.
package c.c.c.e0;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.MalformedJsonException;

import java.io.IOException;
import java.io.Reader;

public class a_2 extends JsonReader {
    /** lenient. */
    public boolean b;

    public a_2(Reader in) {
        super(in);
    }

    /** isLenient(). */
    public boolean p() {
        return b;
    }

    /** peek(), with the lenient flag b. */
    public b_2 z() throws IOException {
        setLenient(b);
        try {
            return b_2.valueOf(peek().name());
        } catch (MalformedJsonException e) {
            throw new d_2(e);
        }
    }
}
