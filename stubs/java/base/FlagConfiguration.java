// Stand-in for the logger's format strategy (base.FlagConfiguration): a small own logger's output format; c.e.a.g is
// the one the app builds.
package base;

public interface FlagConfiguration {
    /** Writes one log entry. */
    void log(int priority, String tag, String message);
}
