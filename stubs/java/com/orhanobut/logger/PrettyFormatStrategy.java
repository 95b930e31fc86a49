// Stand-in for the logger's PrettyFormatStrategy and its Builder: a small own format that writes the thread, the
// calling methods and the message through its LogcatLogStrategy.
package com.orhanobut.logger;

public class PrettyFormatStrategy implements FormatStrategy {
    private final int methodCount;
    private final int methodOffset;
    private final boolean showThreadInfo;
    private final LogcatLogStrategy logStrategy;
    private final String tag;

    private PrettyFormatStrategy(Builder builder) {
        methodCount = builder.methodCount;
        methodOffset = builder.methodOffset;
        showThreadInfo = builder.showThreadInfo;
        logStrategy = builder.logStrategy;
        tag = builder.tag;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public void log(int priority, String onceOnlyTag, String message) {
        String logTag = onceOnlyTag == null || onceOnlyTag.isEmpty() || onceOnlyTag.equals(tag) ? tag : tag + "-" + onceOnlyTag;
        if (showThreadInfo) {
            logStrategy.log(priority, logTag, "Thread: " + Thread.currentThread().getName());
        }
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        int caller = 0;
        while (caller < trace.length && (trace[caller].getClassName().startsWith("com.orhanobut.logger.")
                || trace[caller].getClassName().startsWith("java.lang.Thread")
                || trace[caller].getClassName().startsWith("dalvik."))) {
            caller++;
        }
        // Lists the nearest caller first, where the logger prints the outermost of the counted
        // methods first and indents each nearer one.
        for (int i = caller + methodOffset; i < caller + methodOffset + methodCount && i < trace.length; i++) {
            logStrategy.log(priority, logTag, trace[i].getClassName() + "." + trace[i].getMethodName()
                    + " (" + trace[i].getFileName() + ":" + trace[i].getLineNumber() + ")");
        }
        // Writes the message as one entry with no box borders, unlike the logger, which draws a
        // frame and cuts long messages into chunks of about 4000 bytes.
        logStrategy.log(priority, logTag, message);
    }

    public static class Builder {
        private int methodCount = 2;
        private int methodOffset = 0;
        private boolean showThreadInfo = true;
        private LogcatLogStrategy logStrategy;
        private String tag = "PRETTY_LOGGER";

        private Builder() {
        }

        public Builder methodCount(int methodCount) {
            this.methodCount = methodCount;
            return this;
        }

        public Builder methodOffset(int methodOffset) {
            this.methodOffset = methodOffset;
            return this;
        }

        public Builder showThreadInfo(boolean showThreadInfo) {
            this.showThreadInfo = showThreadInfo;
            return this;
        }

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public PrettyFormatStrategy build() {
            if (logStrategy == null) {
                logStrategy = new LogcatLogStrategy();
            }
            return new PrettyFormatStrategy(this);
        }
    }
}
