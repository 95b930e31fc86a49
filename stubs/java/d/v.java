// Stand-in for the HTTP client's Interceptor (obfuscated d.v) and its Chain (v.a_2, made by d.i0.f.f): d.x hands
// each one on to okhttp3 as an okhttp3.Interceptor.
package d;

public interface v {
    /** intercept(chain). */
    c0 a(a_2 chain);

    /** Stand-in for Interceptor.Chain. */
    interface a_2 {
    }
}
