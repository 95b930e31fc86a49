/*
 * Runs LauncherActivity, follows the intent it starts into MainActivity, waits until LiveFragment
 * lists channels, then prints them and saves a PNG of the window. Native graphics mode makes the
 * drawing produce real pixels.
 */
package com.obtario.tvgo_cht_app;

import static com.obtario.tvgo_cht_app.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.obtario.tvgo_cht_app.activity.LauncherActivity;
import com.obtario.tvgo_cht_app.activity.MainActivity;
import com.obtario.tvgo_cht_app.fragment.LiveFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: the host's part of starting the app. Runs TvGoApp and LauncherActivity, opens
 * MainActivity when the launcher asks for it, waits for the live list, prints the screen reached and saves a
 * screenshot to target/screenshots/start.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The launcher is expected to finish itself once it has started the next screen.
        waitFor(launcher::isFinishing);
        // The intent the launcher started is passed to MainActivity unchanged, so MainActivity
        // gets the launcher's extras.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        System.out.println("Launcher opened " + next.getComponent().getShortClassName());

        // visible() attaches and lays out the window; without it the decor view has no size to
        // draw.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_layout) instanceof LiveFragment
                && ((LiveFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_layout)).recyclerView.getChildCount() > 0);
        LiveFragment live = (LiveFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_layout);
        System.out.println("Screen reached: MainActivity / LiveFragment with " + live.channelList.size() + " channels");
        for (int i = 0; i < live.channelList.size(); i++) {
            System.out.println("  " + live.channelList.get(i).name + " - " + live.channelList.get(i).subName);
        }

        View root = main.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so this relies on the laid-out window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/start.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }
}
