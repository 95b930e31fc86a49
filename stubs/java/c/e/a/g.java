// Stand-in for the logger's PrettyFormatStrategy (obfuscated c.e.a.g) and its Builder (g.b_2): a small own format
// that writes the thread, the calling methods and the message through its c.e.a.d_2.
package c.e.a;

import base.FlagConfiguration;

public class g implements FlagConfiguration {
    public final int methodCount;
    public final int methodOffset;
    public final boolean showThreadInfo;
    public final d_2 logStrategy;
    public final String tag;

    public g(b_2 builder, Object unused) {
        methodCount = builder.a;
        methodOffset = builder.b;
        showThreadInfo = builder.c;
        logStrategy = builder.d;
        tag = builder.e;
    }

    @Override
    public void log(int priority, String onceOnlyTag, String message) {
        String logTag = onceOnlyTag == null || onceOnlyTag.isEmpty() || onceOnlyTag.equals(tag) ? tag : tag + "-" + onceOnlyTag;
        if (showThreadInfo) {
            logStrategy.log(priority, logTag, "Thread: " + Thread.currentThread().getName());
        }
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        int caller = 0;
        while (caller < trace.length && (trace[caller].getClassName().startsWith("c.e.a.")
                || trace[caller].getClassName().startsWith("base.")
                || trace[caller].getClassName().startsWith("java.lang.Thread")
                || trace[caller].getClassName().startsWith("dalvik."))) {
            caller++;
        }
        for (int i = caller + methodOffset; i < caller + methodOffset + methodCount && i < trace.length; i++) {
            logStrategy.log(priority, logTag, trace[i].getClassName() + "." + trace[i].getMethodName()
                    + " (" + trace[i].getFileName() + ":" + trace[i].getLineNumber() + ")");
        }
        logStrategy.log(priority, logTag, message);
    }

    /** Stand-in for PrettyFormatStrategy.Builder. */
    public static class b_2 {
        /** methodCount */
        public int a = 2;
        /** methodOffset */
        public int b = 0;
        /** showThreadInfo */
        public boolean c = true;
        /** logStrategy */
        public d_2 d;
        /** tag */
        public String e = "PRETTY_LOGGER";

        public b_2(Object unused) {
        }
    }
}
