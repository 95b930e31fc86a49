// Stand-in for the HTTP client's Call under its readable name; d.e_2 is the same thing (e_2 extends Call), d.z the
// call itself over okhttp3.Call.
package d;

public interface Call {
}
