// Stand-in for the HTTP client's Call (obfuscated d.e_2): the same thing as d.Call; d.z is the call over okhttp3.Call.
package d;

public interface e_2 extends Call {
}
