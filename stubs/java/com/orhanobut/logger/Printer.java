// Stand-in for the logger's Printer (with its LoggerPrinter in the one class): a small own printer that hands each
// entry to the registered AndroidLogAdapter list, which writes it to android.util.Log.
package com.orhanobut.logger;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Printer {
    /** The registered adapters. */
    public final List<AndroidLogAdapter> logAdapters = new ArrayList<>();
    private final ThreadLocal<String> localTag = new ThreadLocal<>();

    public void addAdapter(AndroidLogAdapter adapter) {
        logAdapters.add(adapter);
    }

    /** The tag of the next entry. */
    public Printer t(String tag) {
        if (tag != null) {
            localTag.set(tag);
        }
        return this;
    }

    public void d(Object object) {
        // Arrays are printed by String.valueOf in this stub, giving only their type and hash code,
        // unlike the real logger, which prints the array's elements.
        log(Log.DEBUG, null, String.valueOf(object));
    }

    public void e(String message, Object... args) {
        log(Log.ERROR, null, message, args);
    }

    public void i(String message, Object... args) {
        log(Log.INFO, null, message, args);
    }

    /** Pretty printed. */
    public void json(String json) {
        if (json == null || json.isEmpty()) {
            d("Empty/Null json content");
            return;
        }
        try {
            json = json.trim();
            if (json.startsWith("{")) {
                d(new JSONObject(json).toString(2));
                return;
            }
            if (json.startsWith("[")) {
                d(new JSONArray(json).toString(2));
                return;
            }
            e("Invalid Json");
        } catch (JSONException e) {
            e("Invalid Json");
        }
    }

    /** To every adapter that takes it. */
    private synchronized void log(int priority, Throwable throwable, String message, Object... args) {
        String tag = localTag.get();
        localTag.remove();
        String text = args == null || args.length == 0 ? message : String.format(message, args);
        if (throwable != null) {
            text = (text == null ? "" : text + " : ") + Log.getStackTraceString(throwable);
        }
        if (text == null || text.isEmpty()) {
            text = "Empty/NULL log message";
        }
        for (AndroidLogAdapter adapter : logAdapters) {
            if (adapter.isLoggable(priority, tag)) {
                adapter.log(priority, tag, text);
            }
        }
    }
}
