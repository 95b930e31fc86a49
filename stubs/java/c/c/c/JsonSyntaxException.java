// Stand-in for the JSON library's JsonSyntaxException (com.google.gson.JsonSyntaxException is final); c.c.c.w is the
// same thing under its obfuscated name (w extends JsonSyntaxException).
package c.c.c;

public class JsonSyntaxException extends RuntimeException {
    public JsonSyntaxException(Throwable cause) {
        super(cause);
    }
}
