// Stand-in for the HTTP client's dispatcher (field x.a): hands the work on to okhttp3.Dispatcher, each call seen
// as a d.z.
package d;

import java.util.ArrayList;
import java.util.List;

public class Dispatcher {
    public final okhttp3.Dispatcher dispatcher;

    public Dispatcher(okhttp3.Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /** runningCalls(). */
    public List<z> c() {
        return wrap(dispatcher.runningCalls());
    }

    /** queuedCalls(). */
    public List<z> d() {
        return wrap(dispatcher.queuedCalls());
    }

    private static List<z> wrap(List<okhttp3.Call> calls) {
        List<z> result = new ArrayList<>();
        for (okhttp3.Call call : calls) {
            result.add(new z(call));
        }
        return result;
    }
}
