/*
 * A Runnable that, on whichever thread runs it, sends one auth check through AuthRequest. It uses
 * the LoginManager's AP config and the flag true, and reports to the given ConfigListener.
 */
package app.data;

import app.callback.ConfigListener;
import app.network.AuthRequest;

public class AuthCheckTask implements Runnable {
    public final ConfigListener listener;
    public final LoginManager params;

    public AuthCheckTask(LoginManager params, ConfigListener listener) {
        this.params = params;
        this.listener = listener;
    }

    @Override
    public void run() {
        new AuthRequest(
                "https://auth-portal.example/pass/AuthCS",
                params.getApConfig(),
                true,
                listener
        ).request();
    }
}
