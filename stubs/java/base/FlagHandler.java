// Stand-in for the logger's log adapter (base.FlagHandler): a small own logger's handler, registered in the printer's
// list c.e.a.e_2.a.b; writes the entries it accepts through its FlagConfiguration.
package base;

public class FlagHandler {
    public final FlagConfiguration configuration;

    public FlagHandler(FlagConfiguration configuration) {
        this.configuration = configuration;
    }

    /** Whether an entry of this priority and tag is written. */
    public boolean handleFlag(int priority, String tag) {
        return true;
    }

    public void log(int priority, String tag, String message) {
        configuration.log(priority, tag, message);
    }
}
