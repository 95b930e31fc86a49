// Stand-in for the HTTP client's Response under its readable names; d.c0 is the same thing (c0 implements Response)
// over okhttp3.Response.
package d;

public interface Response {
    boolean isSuccessful();

    ResponseBody body();

    int code();

    void close();
}
