// Stand-in for the logger's printer (obfuscated c.e.a.f, also c.e.a.Logger.logWriter under readable names): a small
// own logger that hands each entry to the registered base.FlagHandler list, which writes it to android.util.Log.
package c.e.a;

import android.util.Log;

import base.FlagHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class f {
    /** The registered handlers. */
    public final List<FlagHandler> b = new ArrayList<>();
    private final ThreadLocal<String> localTag = new ThreadLocal<>();

    /** t(tag): the tag of the next entry. */
    public f b(String tag) {
        if (tag != null) {
            localTag.set(tag);
        }
        return this;
    }

    /** d(object). */
    public void a(Object object) {
        a(Log.DEBUG, null, String.valueOf(object));
    }

    /** d(message, args). */
    public void b(String message, Object... args) {
        a(Log.DEBUG, null, message, args);
    }

    /** e(message, args). */
    public void a(String message, Object... args) {
        a(Log.ERROR, null, message, args);
    }

    /** json(json): pretty printed. */
    public void a(String json) {
        if (json == null || json.isEmpty()) {
            a((Object) "Empty/Null json content");
            return;
        }
        try {
            json = json.trim();
            if (json.startsWith("{")) {
                a((Object) new JSONObject(json).toString(2));
                return;
            }
            if (json.startsWith("[")) {
                a((Object) new JSONArray(json).toString(2));
                return;
            }
            a("Invalid Json", new Object[0]);
        } catch (JSONException e) {
            a("Invalid Json", new Object[0]);
        }
    }

    /** log(priority, throwable, message, args): to every handler that takes it. */
    public synchronized void a(int priority, Throwable throwable, String message, Object... args) {
        String tag = localTag.get();
        localTag.remove();
        String text = args == null || args.length == 0 ? message : String.format(message, args);
        if (throwable != null) {
            text = (text == null ? "" : text + " : ") + Log.getStackTraceString(throwable);
        }
        if (text == null || text.isEmpty()) {
            text = "Empty/NULL log message";
        }
        for (FlagHandler handler : b) {
            if (handler.handleFlag(priority, tag)) {
                handler.log(priority, tag, text);
            }
        }
    }

    public f tag(String tag) {
        return b(tag);
    }

    public void debug(Object object) {
        a(object);
    }

    public void json(String json) {
        a(json);
    }

    public void error(String message, Object... args) {
        a(message, args);
    }
}
