/*
 * Exercises MainActivity's navigation by clicking real views and reading the fragment the activity
 * reports as current. start builds the activity and waits for its login dialog to close. page asks
 * the activity for the current fragment, menu drives the circular menu by button text, shown
 * encodes the visible category buttons as a string, and openChannel reaches the player through the
 * live list. The controller is kept in a field so destroy tears the activity down after every
 * test. Checks cover section switching, back-press order, the one-time introduction overlay,
 * toolbar state and orientation locking.
 */
package com.obtario.tvgo_cht_app;

import static com.obtario.tvgo_cht_app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageButton;

import app.data.OrientationLock;

import com.obtario.tvgo_cht_app.activity.MainActivity;
import com.obtario.tvgo_cht_app.fragment.ChannelFragment;
import com.obtario.tvgo_cht_app.fragment.EventFragment;
import com.obtario.tvgo_cht_app.fragment.FreeFragment;
import com.obtario.tvgo_cht_app.fragment.LiveFragment;
import com.obtario.tvgo_cht_app.fragment.PersonalFragment;
import com.obtario.tvgo_cht_app.fragment.PlayerFragment;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The main screen's control bar, circular menu, categories, introduction, toolbar, back order and orientation. */
@RunWith(AppTestRunner.class)
public class MainNavigationTest {

    private ActivityController<MainActivity> controller;

    @After
    public void destroy() {
        controller.destroy();
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // A login dialog shows during startup; waiting until it is no longer showing lets later
        // clicks and back presses reach the main screen.
        waitFor(() -> !activity.loginDialog.isShowing());
        return activity;
    }

    private static Fragment page(MainActivity activity) {
        return activity.findFragment(activity.getSupportFragmentManager());
    }

    /** Opens the circular menu and taps its button with this text. */
    private static void menu(MainActivity activity, String text) {
        activity.circularIcon.performClick();
        // Fails fast if the tap did not open the menu mask.
        assertEquals(View.VISIBLE, activity.controlBarMaskLayout.getVisibility());
        ArrayList<View> found = new ArrayList<>();
        // Takes the first match in view order, so the text must pick out the intended button
        // before any other view that renders it.
        activity.controlBarMaskLayout.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        // Idling commits the fragment transaction the button started; the mask must then be hidden
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, activity.controlBarMaskLayout.getVisibility());
    }

    /** The category buttons the control bar shows, by their click handler's order in activity_main. */
    private static String shown(MainActivity activity) {
        // buttons and names are parallel arrays, so names[i] labels buttons[i]; for example, with
        // only dramaButton visible the result is "drama".
        ImageButton[] buttons = {activity.movieButton, activity.dramaButton, activity.comicButton, activity.varietyButton,
                activity.lifeButton, activity.paternityButton, activity.historyButton, activity.favoriteButton};
        String[] names = {"movie", "drama", "anime", "variety", "life", "family", "record", "favourite"};
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i].getVisibility() == View.VISIBLE) s.append(s.length() == 0 ? "" : " ").append(names[i]);
        }
        // A hidden scroll container wins over button visibility, giving "(no bar)" even if some
        // buttons are marked visible.
        return activity.controlBarScroll.getVisibility() == View.VISIBLE ? s.toString() : "(no bar)";
    }

    @Test
    public void circularMenuAndControlBarOpenEverySection() {
        MainActivity activity = start();
        assertTrue(page(activity) instanceof LiveFragment);
        assertEquals(View.VISIBLE, activity.controlBarLayout.getVisibility());
        // The live page shows no category bar at all.
        assertEquals("(no bar)", shown(activity));

        activity.circularIcon.performClick();
        // Tapping the mask closes the menu without choosing a section.
        activity.circularIconMask.performClick();
        assertEquals(View.INVISIBLE, activity.controlBarMaskLayout.getVisibility());
        menu(activity, "Events");
        assertTrue(page(activity) instanceof EventFragment);
        assertEquals("(no bar)", shown(activity));
        menu(activity, "Free");
        assertTrue(page(activity) instanceof FreeFragment);

        menu(activity, "Channels");
        ChannelFragment movies = (ChannelFragment) page(activity);
        assertEquals(31, movies.getArguments().getInt(ChannelFragment.categoryIndexKey));
        // Channels opens on the movie button's category, and the bar lists the six channel
        // categories but neither record nor favourite.
        assertEquals("movie drama anime variety life family", shown(activity));
        // The first tap narrows the bar to the tapped button; the second tap restores all six and
        // keeps the same fragment, as assertSame shows.
        activity.dramaButton.performClick();
        Fragment drama = page(activity);
        assertEquals(23, drama.getArguments().getInt(ChannelFragment.categoryIndexKey));
        assertEquals("drama", shown(activity));
        activity.dramaButton.performClick();
        assertSame(drama, page(activity));
        assertEquals("movie drama anime variety life family", shown(activity));
        activity.lifeButton.performClick();
        assertEquals(26, page(activity).getArguments().getInt(ChannelFragment.categoryIndexKey));

        menu(activity, "My videos");
        assertEquals(28, page(activity).getArguments().getInt(PersonalFragment.categoryKey));
        // My videos switches to PersonalFragment, whose argument uses its own key, and the bar
        // offers only record and favourite.
        assertEquals("record favourite", shown(activity));
        activity.favoriteButton.performClick();
        assertEquals(29, page(activity).getArguments().getInt(PersonalFragment.categoryKey));
        assertEquals("favourite", shown(activity));

        menu(activity, "Live");
        assertTrue(page(activity) instanceof LiveFragment);
    }

    /** Taps the first channel of the live list, which opens the player on the back stack. */
    private static PlayerFragment openChannel(MainActivity activity) {
        LiveFragment live = (LiveFragment) page(activity);
        // The live list fills asynchronously from the backend, so the test waits for at least one
        // row before tapping.
        waitFor(() -> live.recyclerView.getChildCount() > 0);
        live.recyclerView.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The cast fails if the tap did not leave a PlayerFragment on top.
        return (PlayerFragment) page(activity);
    }

    @Test
    public void backClosesIntroductionThenMaskThenPopsAndLeavesOnASecondPressWithinTwoSeconds() throws InterruptedException {
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.introductionImage.getVisibility());
        activity.circularIcon.performClick();
        // With both the introduction and the menu open, the first back press closes only the
        // introduction; the second closes the mask.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.introductionImage.getVisibility());
        assertEquals(View.VISIBLE, activity.controlBarMaskLayout.getVisibility());
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, activity.controlBarMaskLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.controlBarLayout.getVisibility());

        openChannel(activity);
        // Back from the player pops its back-stack entry and returns to the live page without
        // finishing.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(activity) instanceof LiveFragment);
        assertFalse(activity.isFinishing());

        // On the root page a first back press only shows the farewell toast.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.main_byeBye), ShadowToast.getTextOfLatestToast());
        // After more than two seconds the earlier press no longer counts, so the next press only
        // warns again and the following one finishes. The sleep uses real time because the looper
        // clock does not move the wall clock.
        Thread.sleep(2100); // the app reads the wall clock
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void introductionShowsOnceOnTheFirstLiveAndChannelVisits() {
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.introductionImage.getVisibility());
        // The first live visit shows the live introduction drawable.
        assertEquals(R.drawable.introduction_live, shadowOf(activity.introductionImage.getDrawable()).getCreatedFromResId());
        activity.introductionImage.performClick();
        assertEquals(View.GONE, activity.introductionImage.getVisibility());

        menu(activity, "Channels");
        assertEquals(View.VISIBLE, activity.introductionImage.getVisibility());
        assertEquals(R.drawable.introduction_menu, shadowOf(activity.introductionImage.getDrawable()).getCreatedFromResId());
        // Back hides the introduction before anything else.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.introductionImage.getVisibility());

        menu(activity, "Live");
        menu(activity, "Channels");
        // A second Channels visit shows nothing, so each page's introduction appears only once.
        assertEquals(View.GONE, activity.introductionImage.getVisibility());
    }

    @Test
    public void toolbarShowsTitleBackEditDeleteAndThumbsAsThePagesAsk() {
        MainActivity activity = start();
        // Dismisses the introduction first so it cannot take the clicks below.
        activity.introductionImage.performClick();
        assertEquals(View.GONE, activity.toolbar.getVisibility());

        menu(activity, "My videos");
        assertEquals(View.VISIBLE, activity.toolbar.getVisibility());
        assertEquals(View.VISIBLE, activity.editButton.getVisibility());
        assertEquals(View.GONE, activity.toolbarBackButton.getVisibility());
        // Edit swaps for delete; delete with nothing chosen swaps back without a dialog being
        // checked here.
        activity.editButton.performClick();
        assertEquals(View.GONE, activity.editButton.getVisibility());
        assertEquals(View.VISIBLE, activity.deleteButton.getVisibility());
        activity.deleteButton.performClick();
        assertEquals(View.VISIBLE, activity.editButton.getVisibility());
        assertEquals(View.GONE, activity.deleteButton.getVisibility());

        menu(activity, "Live");
        assertEquals(View.GONE, activity.toolbar.getVisibility());
        PlayerFragment player = openChannel(activity);
        assertEquals(View.VISIBLE, activity.toolbar.getVisibility());
        // On the player page the toolbar title comes from the player's info, and a back button and
        // thumbs button appear instead of edit.
        assertEquals(player.playerInfo.title, activity.toolbarTitle.getText().toString());
        assertEquals(View.VISIBLE, activity.toolbarBackButton.getVisibility());
        assertEquals(View.VISIBLE, activity.thumbsButton.getVisibility());
        assertEquals(View.GONE, activity.editButton.getVisibility());
        // The toolbar back button pops the player just like a system back press.
        activity.toolbarBackButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(activity) instanceof LiveFragment);
    }

    @Test
    public void playerUnlocksOrientationAndBackInLandscapeLocksPortraitAgain() {
        MainActivity activity = start();
        activity.introductionImage.performClick();
        // Outside the player the screen is locked to portrait.
        assertTrue(OrientationLock.getInstance().locked);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        openChannel(activity);
        assertFalse(OrientationLock.getInstance().locked);
        // Opening the player unlocks the lock, requests landscape and installs an orientation
        // listener.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(OrientationLock.getInstance().orientationListener != null);
        // Switching qualifiers and delivering a configuration change makes the activity behave as
        // if rotated; the 200 ms idle lets delayed work run, after which the control bar is gone.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, activity.controlBarLayout.getVisibility());

        // Back in landscape pops to live, requests portrait again and clears the listener.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(activity) instanceof LiveFragment);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(null, OrientationLock.getInstance().orientationListener);
        // Returns to portrait before changing section; leaving for Events locks the orientation
        // again.
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        menu(activity, "Events");
        assertTrue(OrientationLock.getInstance().locked);
    }
}
