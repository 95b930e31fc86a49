package app.data;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.view.OrientationEventListener;

import app.config.FeatureFlags;

public class OrientationLock {
    public Boolean locked = true;
    public OrientationEventListener orientationListener;
    public static OrientationLock instance;
    public static Boolean debugEnabled = false;

    public static synchronized OrientationLock getInstance() {
        if (instance == null) {
            debugEnabled.booleanValue();
            instance = new OrientationLock();
        }
        return instance;
    }

    public Boolean isRotationLocked(Context context) {
        return Settings.System.getInt(context.getContentResolver(), "accelerometer_rotation", 0) != 1;
    }

    public void applyOrientation(int mode, Activity activity) {
        switch (mode) {
            case 31:
                if (FeatureFlags.DEBUG) debugEnabled.booleanValue();
                activity.setRequestedOrientation(1);
                break;
            case 32:
                if (FeatureFlags.DEBUG) debugEnabled.booleanValue();
                activity.setRequestedOrientation(2);
                break;
            case 33:
                if (FeatureFlags.DEBUG) debugEnabled.booleanValue();
                activity.setRequestedOrientation(0);
                break;
            case 34:
                if (FeatureFlags.DEBUG) debugEnabled.booleanValue();
                activity.setRequestedOrientation(8);
                break;
            default:
                return;
        }
    }

    public void updateListener(Boolean enabled, Boolean landscapeOnly, Activity activity) {
        if (orientationListener == null) {
            orientationListener = new OrientationEventListener(activity) {
                @Override
                public void onOrientationChanged(int i) {
                    if (landscapeOnly) {
                        if (FeatureFlags.DEBUG && debugEnabled) {
                            String str = "orientationEventListener isLandSpaceOnly, 270 to landScape or 90 to reverse landSpace. " + i;
                        }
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
                            if (FeatureFlags.DEBUG && debugEnabled) {
                                String str2 = "orientationEventListener isLocked screen, go landscape, reverse landscape or portrait. " + i;
                            }
                            if (i > 0 && isInRange(i, 270, 10)) {
                                if (activity.getResources().getConfiguration().orientation != 2 || i > 270) {
                                    applyOrientation(33, activity);
                                }
                            }
                            if (i > 0 && isInRange(i, 90, 10)) {
                                if (activity.getResources().getConfiguration().orientation != 2 || i < 90) {
                                    applyOrientation(34, activity);
                                }
                            }
                            if (i <= 0 || !isInRange(i, 0, 10) || activity.getResources().getConfiguration().orientation == 1) {
                                return;
                            }
                            applyOrientation(31, activity);
                            return;
                        }
                        if (FeatureFlags.DEBUG && debugEnabled) {
                            String str3 = "orientationEventListener !isLocked screen, portrait now, if 0, go user. " + i;
                        }
                        if (i <= 0 || !isInRange(i, 0, 10)) {
                            return;
                        }
                        applyOrientation(32, activity);
                    }
                }

                public final boolean isInRange(int rangeValues, int maxValue, int delta) {
                    return rangeValues > maxValue - delta && rangeValues < maxValue + delta;
                }
            };
        }
        if (enabled) {
            orientationListener.enable();
        } else {
            orientationListener.disable();
            orientationListener = null;
        }
    }
}
