/*
 * Splash screen that starts fullscreen with controls a tap can toggle, checks connectivity on each
 * resume and, when online, asks a ChannelService for an access token. This activity is the
 * service's listener: a result for API type 1 starts an IP-country lookup, and a result for type
 * 30 opens MainActivity, first showing an illegal-region dialog when TvGoApp.illegalRegion is set.
 * Without a network a retry/cancel dialog appears; retry repeats the check and request, and cancel
 * finishes the activity. On resume it also forwards a pushMsgId extra to PushClient and reports
 * the push open to TvGoApp.
 */
package com.obtario.tvgo_cht_app.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import app.callback.ResultListener;
import app.data.ChannelService;
import app.push.PushClient;
import app.util.DeviceUtils;

import com.obtario.tvgo_cht_app.R;
import com.obtario.tvgo_cht_app.core.TvGoApp;

import org.json.JSONObject;

/**
 * Full-screen launcher activity that shows and hides the system UI (i.e.
 * status bar and navigation/system bar) with user interaction.
 */
public class LauncherActivity extends AppCompatActivity implements ResultListener {
    /**
     * Delay between UI widget updates and a change of the status and
     * navigation bar.
     */
    private static final int UI_ANIMATION_DELAY = 300;
    /**
     * Schedules the three UI runnables. Cancelling the pending opposite runnable before posting
     * one keeps a late show from undoing a hide, and a late hide from undoing a show.
     */
    public final Handler handler = new Handler();
    public View fullscreenContent;
    public View controlsView;
    public final Runnable hideSystemUiRunnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            // Sticky immersive mode hides both bars, and a swipe brings them back only for a
            // moment; the layout flags keep the content from resizing as the bars come and go.
            fullscreenContent.setSystemUiVisibility(
                     View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };
    /**
     * True while the action bar and control panel are visible; the content click listener toggles
     * it and hideControlsNow clears it.
     */
    public boolean controlsShown;
    public final Runnable showControlsRunnable = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
            controlsView.setVisibility(View.VISIBLE);
        }
    };
    public ChannelService dataLoader;
    public TextView versionText;
    public AlertDialog.Builder dialogBuilder;
    public Intent launchIntent;
    public final Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            // Goes through the static helper, which just calls hideControlsNow on this activity.
            hideControlsFor(LauncherActivity.this);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        controlsShown = true;
        controlsView = findViewById(R.id.fullscreen_content_controls);
        fullscreenContent = findViewById(R.id.fullscreen_content);
        versionText = findViewById(R.id.version);
        // Kept so onResume can report the push that launched the activity; onNewIntent replaces it
        // when the activity is reused.
        launchIntent = getIntent();
        fullscreenContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlsShown) {
                    hideControlsNow();
                } else {
                    // Showing: setting only the layout flags clears the hide flags so the bars
                    // return, any pending hide is cancelled, and the controls appear after
                    // UI_ANIMATION_DELAY (300 ms).
                    fullscreenContent.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    controlsShown = true;
                    handler.removeCallbacks(hideSystemUiRunnable);
                    handler.postDelayed(showControlsRunnable, UI_ANIMATION_DELAY);
                }
            }
        });
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The version label is a fixed string, not read from package info.
        versionText.setText("v.2.7.2 (236)");
        // Hide the controls shortly after the activity has been created.
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, 100);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this screen repeats the check and the token
        // request. The check runs off the main thread, and onPostExecute returns to it to show the
        // dialog or start the request.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return DeviceUtils.isNetworkConnected(getApplicationContext());
            }

            @Override
            protected void onPostExecute(Boolean networkAvailable) {
                super.onPostExecute(networkAvailable);
                if (!networkAvailable) {
                    showErrorDialog(LauncherActivity.this, getResources()
                            .getString(R.string.noconnection), "");
                } else {
                    dataLoader = new ChannelService();
                    // The listener is set before the request so its results reach onMessage.
                    dataLoader.listener = LauncherActivity.this;
                    dataLoader.requestAccessToken();
                }
            }
        }.execute();

        Bundle extras = getIntent().getExtras();
        // The push id is sent only when the extra exists and PushClient has an instance; otherwise
        // this step is skipped.
        if (extras != null && extras.containsKey("pushMsgId") && PushClient.getInstance() != null) {
            PushClient.getInstance().send(extras.getString("pushMsgId"));
        }

        // launchIntent holds the newest intent from onNewIntent; its extras may be null and are
        // passed on as they are.
        TvGoApp.reportPushOpened(launchIntent.getExtras());
    }


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only stores the intent; onResume, which runs after onNewIntent, uses it for the push
        // report.
        launchIntent = intent;
    }

    public final void openMainActivity() {
        Intent newIntent = new Intent(this, MainActivity.class);
        startActivity(newIntent);
        // Finishing takes the launcher off the back stack, so Back from MainActivity does not come
        // back here.
        finish();
    }

    public final void hideControlsNow() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        controlsView.setVisibility(View.GONE);
        controlsShown = false;
        handler.removeCallbacks(showControlsRunnable);
        // The bars are hidden only after the delay, so the action bar can animate out first.
        handler.postDelayed(hideSystemUiRunnable, UI_ANIMATION_DELAY);
    }

    /**
     * Static so inner listeners can pass an explicit instance. Does nothing once the activity is
     * finishing. With detail empty, the text is the error text, then message, then "()".
     */
    public static void showErrorDialog(final LauncherActivity instance, String message,
                                String detail) {
        if (!instance.isFinishing()) {
            // The builder is reused while it exists and set to null when a button is pressed, so
            // each call overwrites the message and buttons of the last.
            if (instance.dialogBuilder == null) {
                instance.dialogBuilder = new AlertDialog.Builder(instance);
            }
            // Not cancelable: the user must choose retry or cancel to leave the dialog.
            instance.dialogBuilder.setCancelable(false);
            instance.dialogBuilder.setMessage(instance.getResources().getString(
                    R.string.dialog_error_data)
                    + message + "(" + detail + ")");
            instance.dialogBuilder.setPositiveButton(instance.getResources().getString(
                    R.string.dialog_retry), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Retry repeats the connectivity check and token request through loadData.
                    retryLoadFor(instance);
                    dialog.dismiss();
                    instance.dialogBuilder = null;
                }
            });
            instance.dialogBuilder.setNegativeButton(instance.getResources().getString(
                    R.string.dialog_cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    instance.dialogBuilder = null;
                    // Cancel ends the launcher instead of going on to the main screen.
                    instance.finish();
                }

            });
            if (instance.dialogBuilder != null) {
                instance.dialogBuilder.show();
            }
        }
    }

    /**
     * The same check and request as onResume, used by the retry button; each successful check
     * creates a new ChannelService.
     */
    public final void loadData() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return DeviceUtils.isNetworkConnected(getApplicationContext());
            }

            @Override
            protected void onPostExecute(Boolean networkAvailable) {
                super.onPostExecute(networkAvailable);
                if (!networkAvailable) {
                    showErrorDialog(LauncherActivity.this, getResources()
                            .getString(R.string.noconnection), "");
                } else {
                    dataLoader = new ChannelService();
                    dataLoader.listener = LauncherActivity.this;
                    dataLoader.requestAccessToken();
                }
            }
        }.execute();
    }

    /**
     * These static helpers let anonymous listeners reach instance members through an explicit
     * activity reference.
     */
    public static void hideControlsFor(LauncherActivity instance) {
        instance.hideControlsNow();
    }

    public static ChannelService getDataLoader(LauncherActivity instance) {
        // Null until a connectivity check succeeds and creates the loader.
        return instance.dataLoader;
    }

    public static void openMainActivityFor(LauncherActivity instance) {
        instance.openMainActivity();
    }

    public static void retryLoadFor(LauncherActivity instance) {
        instance.loadData();
    }

    @Override
    public void onDestroy() {
        if (dialogBuilder != null) {
            // Drops the builder, which holds a reference to this activity.
            dialogBuilder = null;
        }
        super.onDestroy();
    }

    @Override
    public void onMessage(int apiType, String result) {
        // A null result is ignored and the splash screen stays as it is, with no dialog.
        if (result != null) {
            switch (apiType) {
                case 1:
                    // Type 1 goes on to the next step, an IP-country lookup through the same
                    // loader.
                    dataLoader.fetchIpCountry();
                    break;
                // With TvGoApp.illegalRegion, an illegal_region dialog is shown whose confirm button
                // still opens the main screen; otherwise the main screen opens directly.
                case 30:
                    if (TvGoApp.illegalRegion) {
                        final String errMsg = getString(R.string.illegal_region);
                        final DialogInterface.OnClickListener dismissClick =
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Confirm goes through the static helper, which opens
                                        // MainActivity and finishes the launcher.
                                        openMainActivityFor(LauncherActivity.this);
                                    }
                                };
                        // If the activity is already finishing, no dialog is shown and
                        // MainActivity is not opened for this result.
                        if (!isFinishing()) {
                            if (dialogBuilder == null) {
                                dialogBuilder = new AlertDialog.Builder(this);
                            }
                            dialogBuilder.setCancelable(false);
                            dialogBuilder.setMessage(errMsg);
                            dialogBuilder.setPositiveButton(getResources().getString(R.string.dialog_confirm), dismissClick);

                            if (dialogBuilder != null) {
                                dialogBuilder.show();
                            }
                        }
                    } else {
                        // Without the illegal-region flag, the main screen opens at once.
                        openMainActivity();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onData(int apiType, JSONObject data) {
    }

    @Override
    public void onError(int apiType, String message) {
    }
}
