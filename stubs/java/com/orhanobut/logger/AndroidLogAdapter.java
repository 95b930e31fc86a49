// Stand-in for the logger's AndroidLogAdapter: registered with Logger.addLogAdapter; writes the entries it accepts
// through its FormatStrategy.
package com.orhanobut.logger;

public class AndroidLogAdapter {
    private final FormatStrategy formatStrategy;

    public AndroidLogAdapter(FormatStrategy formatStrategy) {
        this.formatStrategy = formatStrategy;
    }

    /** Whether an entry of this priority and tag is written. */
    public boolean isLoggable(int priority, String tag) {
        return true;
    }

    public void log(int priority, String tag, String message) {
        formatStrategy.log(priority, tag, message);
    }
}
