// Stand-in for the HTTP client's Response (obfuscated d.c0), also seen as d.Response: hands the work on to
// okhttp3.Response.
package d;

public class c0 implements Response {
    /** The body, null if none. */
    public final ResponseBody g;
    /** The status code. */
    public final int c_4;
    public final okhttp3.Response response;

    public c0(okhttp3.Response response) {
        this.response = response;
        this.g = response.body() == null ? null : new ResponseBody(response.body());
        this.c_4 = response.code();
    }

    /** isSuccessful(). */
    public boolean h() {
        return response.isSuccessful();
    }

    @Override
    public boolean isSuccessful() {
        return h();
    }

    @Override
    public ResponseBody body() {
        return g;
    }

    @Override
    public int code() {
        return c_4;
    }

    @Override
    public void close() {
        response.close();
    }

    @Override
    public String toString() {
        return response.toString();
    }
}
