// Stand-in for the JSON library's JsonIOException (obfuscated c.c.c.p; com.google.gson.JsonIOException is final).
package c.c.c;

public class p extends RuntimeException {
    public p(String message) {
        super(message);
    }

    public p(Throwable cause) {
        super(cause);
    }
}
