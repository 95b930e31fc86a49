/*
 * Keeps one shared OrientationEventListener that turns sensor angles into requested screen
 * orientations for an activity. updateListener creates the listener on first use and enables it.
 * Otherwise it disables and drops it, so the next call builds a new one for whatever activity and
 * flags are passed then. The locked field and the system auto-rotate setting decide which branch
 * the listener takes on each reading.
 */
package app.data;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.OrientationEventListener;

public class OrientationLock {
    /**
     * While true, only the landscape-only mode makes the listener change orientation.
     */
    public Boolean locked = true;
    public OrientationEventListener orientationListener;
    public static OrientationLock instance;

    public static synchronized OrientationLock getInstance() {
        if (instance == null) {
            instance = new OrientationLock();
        }
        return instance;
    }

    public Boolean isRotationLocked(Context context) {
        // Auto-rotate counts as locked unless the setting is exactly 1; a missing setting reads as
        // 0, so it counts as locked.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 1;
    }

    /**
     * Codes 31 to 34 select portrait, user-chosen, landscape and reverse landscape; any other code
     * leaves the orientation unchanged.
     */
    public void applyOrientation(int mode, Activity activity) {
        switch (mode) {
            case 31:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 32:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                break;
            case 33:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 34:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            default:
                return;
        }
    }

    public void updateListener(Boolean enabled, Boolean landscapeOnly, Activity activity) {
        if (orientationListener == null) {
            // The activity and both flags are captured when the listener is built; later calls
            // that only enable it keep the first values.
            orientationListener = new OrientationEventListener(activity) {
                @Override
                public void onOrientationChanged(int i) {
                    // A reading near 270 (261 to 279) requests landscape and one near 90 (81 to
                    // 99) requests reverse landscape.
                    if (landscapeOnly) {
                        if (i > 0 && isInRange(i, 270, 10)) {
                            applyOrientation(33, activity);
                        }
                        if (i > 0 && isInRange(i, 90, 10)) {
                            applyOrientation(34, activity);
                            return;
                        }
                        return;
                    }
                    if (!locked) {
                        if (isRotationLocked(activity)) {
                            if (i > 0 && isInRange(i, 270, 10)) {
                                // If the screen is already landscape, only readings from 271 to
                                // 279 request it again; otherwise any reading from 261 to 279
                                // does.
                                if (activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE || i > 270) {
                                    applyOrientation(33, activity);
                                }
                            }
                            if (i > 0 && isInRange(i, 90, 10)) {
                                // Mirrors the 270 case: when already landscape, only 81 to 89
                                // request reverse landscape.
                                if (activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE || i < 90) {
                                    applyOrientation(34, activity);
                                }
                            }
                            // Near 0 means 1 to 9 here, since i must be positive; portrait is
                            // requested only when the screen is not already portrait.
                            if (i <= 0 || !isInRange(i, 0, 10) || activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                return;
                            }
                            applyOrientation(31, activity);
                            return;
                        }
                        // With auto-rotate on, a near-upright reading hands orientation back to
                        // the user's setting.
                        if (i <= 0 || !isInRange(i, 0, 10)) {
                            return;
                        }
                        applyOrientation(32, activity);
                    }
                }

                // Open interval: isInRange(x, 90, 10) is true only for 81 through 99.
                public final boolean isInRange(int rangeValues, int maxValue, int delta) {
                    return rangeValues > maxValue - delta && rangeValues < maxValue + delta;
                }
            };
        }
        if (enabled) {
            orientationListener.enable();
        } else {
            orientationListener.disable();
            // Set to null so the next enabling call builds a fresh listener bound to that call's
            // activity and flags.
            orientationListener = null;
        }
    }
}
