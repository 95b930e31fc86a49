// Stand-in for the JSON library's JsonSyntaxException under its obfuscated name (c.c.c.w): the same thing as
// c.c.c.JsonSyntaxException.
package c.c.c;

public class w extends JsonSyntaxException {
    public w(Throwable cause) {
        super(cause);
    }
}
