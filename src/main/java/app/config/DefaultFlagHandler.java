package app.config;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.FormatStrategy;

import com.obtario.tvgo_cht_app.core.TvGoApp;

public class DefaultFlagHandler extends AndroidLogAdapter {
    @Override
    public boolean isLoggable(int priority, String tag) {
        return false;
    }

    public DefaultFlagHandler(TvGoApp app, FormatStrategy formatStrategy) {
        super(formatStrategy);
    }
}
