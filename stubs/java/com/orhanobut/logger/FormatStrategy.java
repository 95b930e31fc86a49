// Stand-in for the logger's FormatStrategy: the output format of an AndroidLogAdapter; PrettyFormatStrategy is the
// one the app builds.
package com.orhanobut.logger;

public interface FormatStrategy {
    /** Writes one log entry. */
    void log(int priority, String tag, String message);
}
