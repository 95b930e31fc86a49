// Stand-in for the HTTP client's Callback under its readable names: the same thing as d.f, whose methods it answers
// with onFailure / onResponse.
package d;

import java.io.IOException;

public interface Callback extends f {
    void onResponse(Call call, Response response);

    void onFailure(Call call, IOException e);

    @Override
    default void a(e_2 call, IOException e) {
        onFailure(call, e);
    }

    @Override
    default void a(e_2 call, c0 response) {
        onResponse(call, response);
    }
}
