// Stand-in for the logger's Logger facade: its static calls go to the one Printer.
package com.orhanobut.logger;

public final class Logger {
    /** The printer; public here so that a test can see the registered adapters. */
    public static final Printer printer = new Printer();

    public static void addLogAdapter(AndroidLogAdapter adapter) {
        printer.addAdapter(adapter);
    }

    /** The tag of the next entry on this thread. */
    public static Printer t(String tag) {
        return printer.t(tag);
    }

    public static void d(Object object) {
        printer.d(object);
    }

    public static void e(String message, Object... args) {
        printer.e(message, args);
    }

    public static void i(String message, Object... args) {
        printer.i(message, args);
    }

    public static void json(String json) {
        printer.json(json);
    }
}
