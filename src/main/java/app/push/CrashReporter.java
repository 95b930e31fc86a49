/*
 * Reports each uncaught throwable through PushClient, then hands it to the wrapped handler, so the
 * wrapped handler still runs after the report.
 */
package app.push;

public final class CrashReporter implements Thread.UncaughtExceptionHandler {
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashReporter(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        PushClient.reportException(e);
        defaultHandler.uncaughtException(thread, e);
    }
}
