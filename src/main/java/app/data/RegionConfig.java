/*
 * Holds a single lazily parsed copy of the region JSON stored under the using_region preference,
 * reading it through TvGoApp's context when no context was set.
 */
package app.data;

import android.content.Context;
import android.preference.PreferenceManager;

import com.obtario.tvgo_cht_app.core.TvGoApp;

import org.json.JSONException;
import org.json.JSONObject;

public enum RegionConfig {
    INSTANCE;

    public JSONObject regionConfig;
    public String regionCode;
    public Context appContext;

    /**
     * Parses once and caches the result; if the preference is absent or is not valid JSON, this
     * returns null and tries again on the next call.
     */
    public final JSONObject regionConfig() {
        if (this.regionConfig == null) {
            if (this.appContext == null) {
                this.appContext = TvGoApp.appContext;
            }
            if (PreferenceManager.getDefaultSharedPreferences(this.appContext).getString("using_region", null) != null) {
                try {
                    if (this.appContext == null) {
                        this.appContext = TvGoApp.appContext;
                    }
                    String usingRegion = PreferenceManager.getDefaultSharedPreferences(this.appContext).getString("using_region", null);
                    this.regionConfig = new JSONObject(usingRegion);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return this.regionConfig;
    }
}
