/*
 * Logger adapter that prints nothing: isLoggable answers false for every priority and tag,
 * whatever format strategy it holds.
 */
package app.config;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.FormatStrategy;

import com.obtario.tvgo_cht_app.core.TvGoApp;

public class SilentLogAdapter extends AndroidLogAdapter {
    @Override
    public boolean isLoggable(int priority, String tag) {
        return false;
    }

    public SilentLogAdapter(TvGoApp app, FormatStrategy formatStrategy) {
        super(formatStrategy);
    }
}
