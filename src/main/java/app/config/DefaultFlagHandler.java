package app.config;

import base.FlagConfiguration;
import base.FlagHandler;

import com.obtario.tvgo_cht_app.core.TvGoApp;

public class DefaultFlagHandler extends FlagHandler {
    @Override
    public boolean handleFlag(int id, String flag) {
        return false;
    }

    public DefaultFlagHandler(TvGoApp app, FlagConfiguration configuration) {
        super(configuration);
    }
}
