// Stand-in for the JSON library's JsonToken (obfuscated c.c.c.e0.b_2): the constants of
// com.google.gson.stream.JsonToken.
package c.c.c.e0;

public enum b_2 {
    BEGIN_ARRAY, END_ARRAY, BEGIN_OBJECT, END_OBJECT, NAME, STRING, NUMBER, BOOLEAN, NULL, END_DOCUMENT
}
