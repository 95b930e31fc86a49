/*
 * Hosts one fragment container plus the screen chrome around it: a toolbar, a bottom control bar
 * with category buttons, and a circular mask overlay. Button handlers call showFragment, which
 * records a numeric page id for the fragment class, sets the orientation lock, refreshes the
 * control bar and replaces the container. switchPage uses the same path for category changes, and
 * updateControlBar reads currentPageId to decide which category buttons to show. Login is checked
 * by checkAuth on every resume, on a LOGIN_PROCESS broadcast and on two repeating timers; results
 * arrive in onJsonData, which may show an error dialog or fall back to the live page. The
 * Handler/Runnable pairs and dialogs created along the way have their pending work removed and
 * their references dropped in onDestroy.
 */
package com.obtario.tvgo_cht_app.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.callback.ConfigListener;
import app.config.FeatureFlags;
import app.helper.ImageLoaderHelper;
import app.data.AuthCheckTask;
import app.data.ChannelService;
import app.data.LoginManager;
import app.data.OrientationLock;
import app.network.AuthRequest;
import app.push.PushClient;
import app.util.DeviceUtils;
import app.util.ListUtils;

import com.obtario.tvgo_cht_app.R;
import com.obtario.tvgo_cht_app.fragment.ChannelFragment;
import com.obtario.tvgo_cht_app.fragment.EventFragment;
import com.obtario.tvgo_cht_app.fragment.FreeFragment;
import com.obtario.tvgo_cht_app.fragment.LiveFragment;
import com.obtario.tvgo_cht_app.fragment.PersonalFragment;
import com.obtario.tvgo_cht_app.fragment.PlayerFragment;

import org.json.JSONObject;

/**
 * Implements the push callbacks onMessage, onError and onStatus, and overrides onJsonData, whose
 * work is wrapped in runOnUiThread before any view or fragment is touched.
 */
public class MainActivity extends AppCompatActivity implements PushClient.PushCallback, ConfigListener {
    
    /**
     * Stays null until getDataManager is first called, so read it through that method rather than
     * directly.
     */
    public ChannelService dataManager;

    public Toolbar toolbar;
    public TextView toolbarTitle;
    public ImageButton toolbarBackButton;
    public ImageButton thumbsButton;
    public ImageButton editButton;
    public ImageButton deleteButton;

    public RelativeLayout fragmentLayout;
    public RelativeLayout controlBarLayout;
    public RelativeLayout controlBarMaskLayout;
    
    public ImageView circularIcon;
    public ImageView circularIconMask;
    public ImageView whiteBody;
    public ImageView whiteFooter;
    public ImageView leftArrowIcon;
    public ImageView introductionImage;
    public HorizontalScrollView controlBarScroll;
    public ImageButton dramaButton;
    public ImageButton comicButton;
    public ImageButton varietyButton;
    public ImageButton lifeButton;
    public ImageButton paternityButton;
    public ImageButton historyButton;
    public ImageButton favoriteButton;
    public ImageButton movieButton;
    public LinearLayout controlBarContents;

    // Push Notification
    public PushClient.PushCallback pushListener;

    /**
     * Log output in showFragment needs both this flag and FeatureFlags.DEBUG to be true.
     */
    public static Boolean debugEnabled = false;
    /**
     * Category id the control bar last loaded. switchPage compares it with the requested category
     * so it can skip rebuilding a list that is already on screen; channel and personal set it when
     * their pages open.
     */
    public int lastPageId = 14;
    /**
     * Drives updateControlBar's button choice. showFragment writes 17 for ChannelFragment, 18 for
     * Event, 21 for EventDetail, 20 for Free, 16 for Live, 19 for Personal and 22 for Player
     * unless keepPageId is true; switchPage writes category ids into it directly.
     */
    public int currentPageId = 16;
    /**
     * Remembered category pair that switchPage uses when it is passed 30. channel, personal and
     * every switchPage call that does not pass 30 update it; until one of them runs, both values
     * are 0.
     */
    public int pendingPageId;
    public int pendingDetailId;
    /**
     * 14 while the control bar is showing and 15 while the circular mask is showing, as set by
     * setMaskVisible; onBackPressed uses 15 to close the mask before doing anything else.
     */
    public int layoutMode = 14;        // LayoutMode
    /**
     * Simple class name of the fragment that was in the container before the last showFragment;
     * onBackPressed in landscape and onJsonData on success read it.
     */
    public String previousFragmentName;
    /**
     * Time in milliseconds of the last back press that showed the exit toast; a second press
     * within 2000 ms goes on to the default back handling.
     */
    public long lastBackPressTime = 0L;
    public Toast exitToast;

    /**
     * Runs playerLayoutRunnable for schedulePlayerLayout; both fields are nulled in onDestroy.
     */
    public Handler mainHandler = new Handler();
    public Runnable playerLayoutRunnable;

    /**
     * Both spinners are built once on first show and then reused; each show call reinstalls a
     * dismiss listener that restores the screen mode for the current orientation.
     */
    public ProgressDialog loadingDialog;
    public ProgressDialog loginDialog;
    public AlertDialog alertDialog;

    /**
     * Created by the first checkAuth call; its handler and runnable carry the delayed
     * AuthCheckTask posts and are cleared in onDestroy.
     */
    public LoginManager authManager;
    public Handler sessionHandler = new Handler();
    public Runnable sessionCheckRunnable;

    public Handler receiverHandler = new Handler();
    public Runnable loginGuardResetRunnable;
    /**
     * Gate for loginReceiver: true means the next broadcast is handled. Handling sets it to false,
     * and loginGuardResetRunnable sets it back to true 3000 ms later.
     */
    public Boolean loginProcessing = true;

    public Handler layoutHandler = new Handler();
    public Runnable resumePlaybackRunnable;

    /**
     * Drives the repeating checkAuth(false) call, whose period is read from the ChtFrequency
     * preference each time it is scheduled.
     */
    public Handler frequencyHandler = new Handler();
    public Runnable frequencyCheckRunnable;
    /**
     * Last login error code that onJsonData showed, after its +100 offset; the same code arriving
     * again opens no new dialog until a different code has been shown.
     */
    public int lastErrorCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applies the normal screen mode before the layout is inflated; onResume,
        // onWindowFocusChanged and the dialog dismiss listeners apply it again later.
        DeviceUtils.setNormalMode(this);
        setContentView(R.layout.activity_main);

        // All view fields are bound once here. The methods below null-check them and skip their
        // work when a view is missing.
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarBackButton = (ImageButton) findViewById(R.id.toolbar_btn_back);
        thumbsButton = (ImageButton) findViewById(R.id.toolbar_btn_thumbs);
        editButton = (ImageButton) findViewById(R.id.toolbar_btn_edit);
        deleteButton = (ImageButton) findViewById(R.id.toolbar_btn_del);

        fragmentLayout = (RelativeLayout) findViewById(R.id.main_fragment_layout);
        controlBarLayout = (RelativeLayout) findViewById(R.id.main_control_bar);
        controlBarMaskLayout = (RelativeLayout) findViewById(R.id.main_control_bar_mask_layout);

        circularIcon = (ImageView) findViewById(R.id.main_control_bar_circular_icon);
        circularIconMask = (ImageView) findViewById(R.id.main_control_bar_circular_icon_mask);
        whiteBody = (ImageView) findViewById(R.id.main_control_bar_white_body);
        whiteFooter = (ImageView) findViewById(R.id.main_control_bar_white_footer);
        leftArrowIcon = (ImageView) findViewById(R.id.main_control_bar_white_left_arrow);
        introductionImage = (ImageView) findViewById(R.id.main_introduction);

        controlBarScroll = (HorizontalScrollView) findViewById(R.id.main_control_bar_scroll);
        dramaButton = (ImageButton) findViewById(R.id.main_control_bar_drama);
        comicButton = (ImageButton) findViewById(R.id.main_control_bar_comic);
        varietyButton = (ImageButton) findViewById(R.id.main_control_bar_variety);
        lifeButton = (ImageButton) findViewById(R.id.main_control_bar_life);
        paternityButton = (ImageButton) findViewById(R.id.main_control_bar_paternity);
        historyButton = (ImageButton) findViewById(R.id.main_control_bar_history);
        favoriteButton = (ImageButton) findViewById(R.id.main_control_bar_favorite);
        movieButton = (ImageButton) findViewById(R.id.main_control_bar_movie);
        controlBarContents = (LinearLayout) findViewById(R.id.main_control_bar_contents);

        // The toolbar becomes the action bar with the default title and up arrow turned off; the
        // layout's own toolbarTitle and back button are driven by updateToolbar instead.
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // 點返回鈕 callback
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        
        // Runs after onCreate has finished. The order is: streaming protocol, push registration
        // with the current user code and login flag, receiver registration, and only then the
        // first page.
        getDataManager().applyStreamingProtocol();

        // Push Notification
        PushClient.getInstance().setCallback(this);
        getDataManager().registerPush(getDataManager().getUserCode(), Boolean.valueOf(getDataManager().isLoggedIn()));
        // Registers loginReceiver for the LOGIN_PROCESS action. onDestroy unregisters it
        // unconditionally, and Android throws if a receiver that was never registered is
        // unregistered, so the two calls must stay paired.
        registerReceiver(this.loginReceiver, new IntentFilter("LOGIN_PROCESS"));

        // The first page is LiveFragment with the back stack cleared and the category menu hidden.
        // onlyIfDifferent is true, so a LiveFragment already in the container is left in place.
        showFragment(getSupportFragmentManager(), LiveFragment.newInstance(), false, true, false, false, true);
    }

    //.........................................................................................

    /**
     * 點 ControlBarMS 按鈕呼叫
     */
    public void event(View view) {
        // Every menu handler builds a new fragment and passes the same flags: no back stack entry,
        // back stack cleared, page id updated, and no change if the same class is already showing.
        // Only channel and personal also show the category menu.
        Fragment eventFragment = new EventFragment();
        eventFragment.setArguments(new Bundle());
        showFragment(getSupportFragmentManager(), eventFragment, false, true, false, false, true);
    }

    /**
     * 點 ControlBarMS 按鈕呼叫
     */
    public void live(View view) {
        showFragment(getSupportFragmentManager(), LiveFragment.newInstance(), false, true, false, false, true);
    }

    /**
     * 點 ControlBarMS 按鈕呼叫
     */
    public void free(View view) {
        Fragment freeFragment = new FreeFragment();
        freeFragment.setArguments(new Bundle());
        showFragment(getSupportFragmentManager(), freeFragment, false, true, false, false, true);
    }

    /**
     * 點 ControlBarMS 按鈕呼叫
     */
    public void channel(View view) {
        // Seeds lastPageId and the pending pair with 31 and 17, so a later switchPage(30, 30)
        // returns here. showFragment then sets currentPageId to 17, so the menu opens with all six
        // category buttons and the left arrow.
        lastPageId = 31;
        pendingPageId = 31;
        pendingDetailId = 17;

        // 顯示 ChannelFragment
        Fragment channelFragment = new ChannelFragment();
        Bundle bundle = new Bundle();
        // The category key carries 31, the same value controlBarMovie passes to switchPage.
        bundle.putInt(ChannelFragment.categoryIndexKey, pendingPageId);
        channelFragment.setArguments(bundle);
        showFragment(getSupportFragmentManager(), channelFragment, false, true, true, false, true);

    }

    /**
     * 點 MS-2 按鈕呼叫
     */
    public void personal(View view) {
        // Same pattern as channel with 28 and 19. showFragment then sets currentPageId to 19, so
        // updateControlBar shows both the history and favorite buttons.
        lastPageId = 28;
        pendingPageId = 28;
        pendingDetailId = 19;
        // 顯示 PersonalFragment
        Fragment personalFragment = new PersonalFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(PersonalFragment.categoryKey, pendingPageId);
        personalFragment.setArguments(bundle);
        showFragment(getSupportFragmentManager(), personalFragment, false, true, true, false, true);
    }

    /**
     * 切換 showFragment
     *
     * @param newFragment 新增的頁面
     * @param addToBackStack Boolean 是否加入返回鈕堆疊
     * @param clearBackStack Boolean 是否先彈出返回鈕堆疊最上層
     * @param controlBarShown Boolean 是否顯示 ControlBar 選單
     * @param keepPageId Boolean 為 true 時不更新目前頁面 id
     * @param onlyIfDifferent Boolean 目前已是同一 Fragment 時不切換
     */
    public void showFragment(FragmentManager fragmentManager, Fragment newFragment, Boolean addToBackStack, Boolean clearBackStack, Boolean controlBarShown, Boolean keepPageId, Boolean onlyIfDifferent) {
        // A null fragment only closes the mask; the page id, orientation lock and container stay
        // as they were.
        if (newFragment == null) {
            setMaskVisible(false);
            return;
        }

        // Fragment 管理表
        String newFragmentName;
        // A name's position in this list selects the switch case below, so the order must match
        // the case numbers. A class that is not listed gives index -1 and matches no case, so it
        // changes neither the page id nor the orientation lock.
        String[] fragmentList = {
                "ChannelFragment",
                "EventFragment",
                "EventDetailFragment",
                "FreeFragment",
                "LiveFragment",
                "PersonalFragment",
                "PlayerFragment",
        };

        Fragment currentFragment = findFragment(fragmentManager);
        // The replace below tags each fragment with getClass().toString(), so comparing that
        // string with the current tag tells whether the same class is already showing. In that
        // case only the mask is closed.
        if (onlyIfDifferent && currentFragment != null && newFragment.getClass().toString().equals(currentFragment.getTag())) {
            setMaskVisible(false);
            return;
        }

        if (currentFragment != null) {
            // Records the outgoing class name before the container is replaced.
            previousFragmentName = currentFragment.getClass().getSimpleName();
        }

        newFragmentName = newFragment.getClass().getSimpleName();
        if (FeatureFlags.DEBUG && debugEnabled) {
            ListUtils.log("newFragment: ", newFragmentName);
        }

        // Linear search by simple name. For example, "LiveFragment" stops at index 4.
        int fragmentIndex = -1;
        int index = 0;
        for (String name : fragmentList) {
            if (newFragmentName.equals(name)) {
                fragmentIndex = index;
                break;
            }
            index++;
        }
        // Each case sets currentPageId unless keepPageId is true, and most also set
        // OrientationLock.locked. PlayerFragment is the only case that sets it to false. The
        // Channel and Personal cases lock only when onlyIfDifferent is true, so calls from
        // switchPage, which pass false, leave the lock as it was.
        switch (fragmentIndex) {
            case 0:
                // keepPageId true leaves currentPageId alone, so switchPage can keep a
                // category id such as 23 instead of the generic 17.
                if (!keepPageId) { currentPageId = 17; }
                if (onlyIfDifferent) { OrientationLock.getInstance().locked = true; }
                // 首次進入頁面顯示 icon 引導頁
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // The flag is stored as the string "true" or "false", not as a boolean. When the
                // key is missing the default "true" applies, so the guide image shows on the first
                // visit only, and "false" is then written back.
                String firstLaunch = prefs.getString("firstLaunchChannelPage", "true");
                if (firstLaunch.equals("true")) {
                    introductionImage.setImageResource(R.drawable.introduction_menu);
                    introductionImage.setVisibility(View.VISIBLE);
                    firstLaunch = Boolean.FALSE.toString();
                    // Save preference
                    prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("firstLaunchChannelPage", firstLaunch);
                    // apply writes the preference asynchronously, but the in-memory value changes
                    // at once, so an immediate second visit already reads "false".
                    editor.apply();
                }
                break;
            case 1:
                if (!keepPageId) { currentPageId = 18; }
                OrientationLock.getInstance().locked = true; break;
            case 2:
                if (!keepPageId) { currentPageId = 21; }
                OrientationLock.getInstance().locked = true; break;
            case 3:
                if (!keepPageId) { currentPageId = 20; }
                OrientationLock.getInstance().locked = true; break;
            case 4:
                if (!keepPageId) { currentPageId = 16; }
                OrientationLock.getInstance().locked = true;
                // 首次進入頁面顯示 icon 引導頁
                prefs = PreferenceManager.getDefaultSharedPreferences(this);
                firstLaunch = prefs.getString("firstLaunchLivePage", "true");
                if (firstLaunch.equals("true")) {
                    introductionImage.setImageResource(R.drawable.introduction_live);
                    introductionImage.setVisibility(View.VISIBLE);
                    firstLaunch = Boolean.FALSE.toString();
                    // Save preference
                    prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("firstLaunchLivePage", firstLaunch);
                    editor.apply();
                }
                break;
            case 5:
                if (!keepPageId) { currentPageId = 19; }
                if (onlyIfDifferent) { OrientationLock.getInstance().locked = true; }
                break;
            case 6:
                if (!keepPageId) { currentPageId = 22; }
                OrientationLock.getInstance().locked = false;
                break;
        }

        // Showing the menu also runs updateControlBar with the currentPageId that was just set;
        // hiding it leaves the buttons as they were.
        setControlBarVisible(controlBarShown);

        // Refreshes the OrientationLock listener and applies orientation before the new fragment
        // is committed.
        resetControlState(true);

        // 彈出返回鈕堆疊最上層
        if (clearBackStack) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry. Every caller in this
            // class passes addToBackStack false, so the stack stays empty, and in portrait a back
            // press then goes to the double-press exit check.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // 版型設定 R.anim.alpha_in_ad + R.anim.alpha_out_ad
        transaction.setCustomAnimations(R.anim.alpha_in_ad, R.anim.alpha_out_ad);

        // 將新建立的 Fragment 放入 main_fragment_layout，以類別名稱為 tag
        transaction.replace(R.id.main_fragment_layout, newFragment, newFragment.getClass().toString());

        // Fragment 放入返回鈕堆疊
        if (addToBackStack) {
            // Back stack entries use getName(), for example the fully qualified class name, while
            // the tag above uses toString(), which adds a "class " prefix; the same-class check
            // earlier compares against the tag form.
            String backStackName = newFragment.getClass().getName();
            transaction.addToBackStack(backStackName);
        }

        // 顯示新的 Fragment
        transaction.commitAllowingStateLoss();

        // The mask is always closed at the end, so a page opened from the mask leaves the control
        // bar visible again.
        setMaskVisible(false);
    }

    /**
     * Fades the toolbar in only when it was not already visible, so repeated calls do not restart
     * the animation; hiding uses GONE with no animation. A null or empty title clears the title
     * text.
     */
    public void updateToolbar(Boolean visible, Boolean canBack, String title, int buttonMode) {
        String text = "";

        if (toolbar != null) {
            if (visible) {
                if (toolbar.getVisibility() != View.VISIBLE) {
                    toolbar.setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(this, R.anim.alpha_in_ad);
                    toolbar.startAnimation(animation);
                }
            } else {
                if (toolbar.getVisibility() == View.VISIBLE) {
                    toolbar.setVisibility(View.GONE);
                }
            }
        }

        // Toolbar 標題文字
        if (title != null && !title.isEmpty()) {
            text = title;
        }
        if (toolbarTitle != null) {
            toolbarTitle.setText(text);
        }

        if (toolbarBackButton != null) {
            if (canBack) {
                toolbarBackButton.setVisibility(View.VISIBLE);
            } else {
                toolbarBackButton.setVisibility(View.GONE);
            }
        }

        if (editButton != null && deleteButton != null && thumbsButton != null) {
            // buttonMode 1 shows edit; 2 shows only thumbs and returns early; any other value hides edit.
            // Apart from case 2, delete is hidden and thumbs becomes INVISIBLE, keeping its space.
            switch (buttonMode) {
                case 1:
                    editButton.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    editButton.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);
                    thumbsButton.setVisibility(View.VISIBLE);
                    return;
                case 0:
                default:
                    editButton.setVisibility(View.GONE);
            }
            deleteButton.setVisibility(View.GONE);
            thumbsButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Chooses which category buttons appear for currentPageId, then caps the width of the scroll
     * area. Ids 17 and 19 show their whole group with the left arrow; a single category id shows
     * only its own button with the right arrow; 22, the player page, instead restores the pending
     * category through switchPage.
     */
    public final void updateControlBar() {
        // 版型未生成時不進行設定
        if (movieButton == null || dramaButton == null || comicButton == null || varietyButton == null || lifeButton == null || paternityButton == null || historyButton == null || favoriteButton == null || leftArrowIcon == null) {
            return;
        }

        // All buttons are hidden and the arrow reset first, so only the matching case turns any
        // back on; an id with no case leaves every button hidden.
        if (currentPageId != 22) {
            movieButton.setVisibility(View.GONE);
            dramaButton.setVisibility(View.GONE);
            comicButton.setVisibility(View.GONE);
            varietyButton.setVisibility(View.GONE);
            lifeButton.setVisibility(View.GONE);
            paternityButton.setVisibility(View.GONE);
            historyButton.setVisibility(View.GONE);
            favoriteButton.setVisibility(View.GONE);
            leftArrowIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.control_bar_white_right_arrow));
            switch (currentPageId) {
                case 31:
                    movieButton.setVisibility(View.VISIBLE);
                    break;
                case 23:
                    dramaButton.setVisibility(View.VISIBLE);
                    break;
                case 24:
                    comicButton.setVisibility(View.VISIBLE);
                    break;
                case 25:
                    varietyButton.setVisibility(View.VISIBLE);
                    break;
                case 26:
                    lifeButton.setVisibility(View.VISIBLE);
                    break;
                case 27:
                    paternityButton.setVisibility(View.VISIBLE);
                    break;
                case 17:
                    movieButton.setVisibility(View.VISIBLE);
                    dramaButton.setVisibility(View.VISIBLE);
                    comicButton.setVisibility(View.VISIBLE);
                    varietyButton.setVisibility(View.VISIBLE);
                    lifeButton.setVisibility(View.VISIBLE);
                    paternityButton.setVisibility(View.VISIBLE);
                    leftArrowIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.control_bar_white_left_arrow));
                    break;
                case 28:
                    historyButton.setVisibility(View.VISIBLE);
                    break;
                case 29:
                    favoriteButton.setVisibility(View.VISIBLE);
                    break;
                case 19:
                    historyButton.setVisibility(View.VISIBLE);
                    favoriteButton.setVisibility(View.VISIBLE);
                    leftArrowIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.control_bar_white_left_arrow));
                    break;
            }
        } else {
            // Passing 30 makes switchPage use the pending pair. For example, after channel() the
            // pair is 31 and 17: currentPageId becomes 31, the movie button shows, and because the
            // player is the current fragment a ChannelFragment for 31 replaces it. The width code
            // below then runs once more for this call.
            switchPage(30, 30);
        }

        // 設定 ControlBarMS 寬度上限為螢幕 3/5
        ViewGroup.LayoutParams layoutParams = controlBarScroll.getLayoutParams();
        int childCount = controlBarContents.getChildCount();
        int screenWidth = DeviceUtils.getScreenWidth(this);
        int totalWidth = 0;
        int maxWidth = Math.round(screenWidth * 3 / 5);

        for (int childIndex = 0; childIndex < childCount; childIndex++) {
            if (controlBarContents.getChildAt(childIndex).getVisibility() == View.VISIBLE) {
                totalWidth += controlBarContents.getChildAt(childIndex).getLayoutParams().width;
                // Stops adding once the cap is reached, because the result is then maxWidth
                // whatever follows.
                if (totalWidth >= maxWidth) {
                    break;
                }
            }
        }

        if (totalWidth < maxWidth) {
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            layoutParams.width = maxWidth;
        }
        controlBarScroll.setLayoutParams(layoutParams);
    }

    /**
     * 隱藏 Circular 覆蓋
     */
    public void circularMask(View view) {
        // Click handler for the mask; it returns to the control bar.
        setMaskVisible(false);
    }

    /**
     * 顯示 Circular 覆蓋
     */
    public void circular(View view) {
        // Click handler for the circular icon; it shows the mask in place of the bar.
        setMaskVisible(true);
    }

    /**
     * 設定 Circular 覆蓋
     */
    public final void setMaskVisible(Boolean visible) {
        // Keeps the bar and the mask mutually exclusive: one is VISIBLE and the other INVISIBLE,
        // which keeps its layout space, and layoutMode records which one is showing. Returns with
        // no change if either view is missing.
        if (controlBarLayout == null || controlBarMaskLayout == null) { return; }
        if (!visible) {
            controlBarMaskLayout.setVisibility(View.INVISIBLE);
            controlBarLayout.setVisibility(View.VISIBLE);
            layoutMode = 14;
        } else {
            controlBarLayout.setVisibility(View.INVISIBLE);
            controlBarMaskLayout.setVisibility(View.VISIBLE);
            layoutMode = 15;
        }
    }

    /**
     * 隱藏引導頁
     */
    public void disableIntroduction(View view) {
        // Hides the first-visit guide image that showFragment shows; a back press does the same.
        if (introductionImage != null) {
            introductionImage.setVisibility(View.GONE);
        }
    }

    /**
     * 切換 Toolbar 編輯/刪除按鈕
     */
    public void setEditButtonsVisible(Boolean visible) {
        // true swaps edit for delete and false swaps them back; the thumbs button is not touched
        // in either case.
        if (visible) {
            if (editButton != null && deleteButton != null) {
                editButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (editButton != null && deleteButton != null) {
                editButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 設定 circular 圖示
     */
    public void setCircularIcon(int id) {
        // The same drawable goes to both the bar icon and its mask copy, so the overlay always
        // matches the bar.
        if (circularIconMask != null) {
            circularIconMask.setImageDrawable(ContextCompat.getDrawable(this, id));
        }
        if (circularIcon != null) {
            circularIcon.setImageDrawable(ContextCompat.getDrawable(this, id));
        }
    }

    /**
     * 設定 ControlBar 選單是否顯示
     */
    public void setControlBarVisible(Boolean visible) {
        // Returns with no change if any of the four views is missing. updateControlBar runs only
        // when the menu is shown, so a hidden menu keeps its previous button state.
        if (whiteBody == null || whiteFooter == null || leftArrowIcon == null || controlBarScroll == null) { return; }
        if (visible) {
            whiteBody.setVisibility(View.VISIBLE);
            whiteFooter.setVisibility(View.VISIBLE);
            leftArrowIcon.setVisibility(View.VISIBLE);
            controlBarScroll.setVisibility(View.VISIBLE);
            updateControlBar();
        } else {
            whiteBody.setVisibility(View.GONE);
            whiteFooter.setVisibility(View.GONE);
            leftArrowIcon.setVisibility(View.GONE);
            controlBarScroll.setVisibility(View.GONE);
        }

    }

    /**
     * 切換 ControlBar 顯示 fragment
     *
     * @param homePage 新頁面 id
     * @param detailPage 新頁面 detail id
     */
    public final void switchPage(int homePage, int detailPage) {
        // 30 表示沿用上次點選的頁面
        if (30 == homePage || 30 == detailPage) {
            // The 30 path leaves the pending pair unchanged, so repeated calls with 30 keep
            // restoring the same category.
            homePage = pendingPageId;
            detailPage = pendingDetailId;
        } else {
            // 點 ControlBar 切頁
            pendingPageId = homePage;
            pendingDetailId = detailPage;
        }

        // Tapping the same category twice toggles it. Example: from the channel page,
        // controlBarDrama sets currentPageId to 23 and loads category 23; a second tap finds 23 ==
        // 23, sets currentPageId to 17 and lastPageId to 23, and refreshes the bar to show all six
        // categories, with no fragment change.
        if (currentPageId == homePage) {
            currentPageId = detailPage;
            lastPageId = homePage;
            updateControlBar();
            return;
        }

        currentPageId = homePage;
        updateControlBar();
        Fragment currentFragment = findFragment(getSupportFragmentManager());
        Fragment fragment;
        Bundle bundle;

        switch (detailPage) {
            case 17:
                // Skips the reload when the player is not showing and lastPageId already equals
                // this category. When the player is current the check never skips, so the list
                // page replaces the player.
                if ((currentFragment == null || !currentFragment.getClass().getSimpleName().equals("PlayerFragment")) && lastPageId == homePage) {
                    return;
                }
                lastPageId = homePage;
                fragment = new ChannelFragment();
                bundle = new Bundle();
                bundle.putInt(ChannelFragment.categoryIndexKey, homePage);
                break;
            default:
                if ((currentFragment == null || !currentFragment.getClass().getSimpleName().equals("PlayerFragment")) && lastPageId == homePage) {
                    return;
                }
                lastPageId = homePage;
                fragment = new PersonalFragment();
                bundle = new Bundle();
                bundle.putInt(PersonalFragment.categoryKey, homePage);
                break;
        }

        fragment.setArguments(bundle);
        // keepPageId is true so showFragment keeps currentPageId at the category id set
        // above. onlyIfDifferent is false so the same fragment class is replaced with the new
        // category.
        showFragment(getSupportFragmentManager(), fragment, false, true, true, true, false);
    }

    /**
     * 點 ControlBar 分類按鈕呼叫
     */
    public void controlBarEntertainment(View view) {
        // Each category button maps to a fixed category and detail pair. Detail 17 opens
        // ChannelFragment and detail 19 opens PersonalFragment.
        switchPage(25, 17);
    }
    public void controlBarMovie(View view) { switchPage(31, 17); }
    public void controlBarDrama(View view) {
        switchPage(23, 17);
    }
    public void controlBarAnime(View view) {
        switchPage(24, 17);
    }
    public void controlBarLife(View view) {
        switchPage(26, 17);
    }
    public void controlBarFamily(View view) {
        switchPage(27, 17);
    }
    public void controlBarFavorite(View view) {
        switchPage(29, 19);
    }
    public void controlBarRecord(View view) {
        switchPage(28, 19);
    }

    /**
     * Priority order: close the guide image, then close the mask, then the landscape handling,
     * then the portrait double-press exit. Only the last two can reach super.onBackPressed.
     */
    @Override
    public void onBackPressed() {
        if(introductionImage != null && introductionImage.getVisibility()==View.VISIBLE) {
            introductionImage.setVisibility(View.GONE);
        }
        else if (layoutMode == 15) {
            setMaskVisible(false);
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape, when the previous page was FreeFragment, ChannelFragment or
                // ChannelDetailFragment, back only resets the orientation controls without
                // refreshing the listener, and the current page stays.
                if (Boolean.valueOf(previousFragmentName != null &&
                        ((previousFragmentName.equals("FreeFragment") ||
                        (previousFragmentName.equals("ChannelFragment") || previousFragmentName.equals("ChannelDetailFragment")))))
                )
                {
                    resetControlState(false);
                    return;
                }
                // Other landscape cases refresh the orientation listener and then fall through to
                // the default back handling.
                resetControlState(true);
            } else {
                // 返回鈕堆疊為空時，2 秒內再按一次才離開
                int backStackSize = getSupportFragmentManager().getBackStackEntryCount();
                if (backStackSize == 0) {
                    long now = System.currentTimeMillis();
                    // Example: a first press at time t shows the toast and records t. A press at
                    // t+1500 ms fails the 2000 ms test and reaches super.onBackPressed, which
                    // finishes the activity because the back stack is empty. A press at t+2500 ms
                    // shows the toast again.
                    if (now - lastBackPressTime > 2000L) {
                        exitToast = Toast.makeText(this, getString(R.string.main_byeBye), Toast.LENGTH_SHORT);
                        exitToast.show();
                        lastBackPressTime = System.currentTimeMillis();
                        return;
                    }
                }
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // This callback runs only because the activity handles the configuration change itself
        // instead of being recreated, so the player layout is rebuilt here after the 100 ms delay
        // set by schedulePlayerLayout.
        schedulePlayerLayout();
    }

    @Override
    public void onPause() {
        // Both timers are stopped while the activity is paused and restarted in onResume, so the
        // two methods must stay matched.
        super.onPause();

        // SessionCheck 計時
        scheduleSessionCheck(false);

        scheduleFrequencyCheck(false);
    }

    @Override
    public void onResume() {
        // The screen mode and the player layout pass are queued before super.onResume. Then every
        // resume runs a full auth check with the login spinner, and both timers start over from
        // their full delay.
        DeviceUtils.setNormalMode(this);

        schedulePlayerLayout();

        super.onResume();

        checkAuth(true);

        // SessionCheck 計時
        scheduleSessionCheck(true);

        scheduleFrequencyCheck(true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog closes, reapplies the mode for the current
        // orientation: fullscreen in landscape and normal in portrait.
        if (hasFocus) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                DeviceUtils.setFullscreenMode(this);
            } else {
                DeviceUtils.setNormalMode(this);
            }
        }
    }

    /**
     * releaseAllResources at Activity onDestroy()
     */
    @Override
    public void onDestroy() {
        // Dialogs are dismissed first so that none is left attached to a window that is going
        // away. Then each handler's pending posts are removed and the references are nulled, so no
        // delayed runnable reaches this activity afterwards.
        dismissLoadingDialog();
        dismissLoginDialog();
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        if (mainHandler != null && playerLayoutRunnable != null) {
            // removeCallbacksAndMessages(null) clears every post on that handler, not only the
            // named runnable.
            mainHandler.removeCallbacksAndMessages(null);
        }
        mainHandler = null;
        playerLayoutRunnable = null;

        if (receiverHandler != null && loginGuardResetRunnable != null) {
            receiverHandler.removeCallbacksAndMessages(null);
        }
        receiverHandler = null;
        loginGuardResetRunnable = null;

        if (layoutHandler != null && resumePlaybackRunnable != null) {
            layoutHandler.removeCallbacksAndMessages(null);
        }
        layoutHandler = null;
        resumePlaybackRunnable = null;

        // Removes the pending session post. It must run before sessionHandler is nulled, because
        // scheduleSessionCheck dereferences sessionHandler.
        scheduleSessionCheck(false);
        sessionHandler = null;
        sessionCheckRunnable = null;

        if (frequencyHandler != null) {
            frequencyHandler.removeCallbacksAndMessages(null);
        }
        frequencyHandler = null;
        frequencyCheckRunnable = null;

        if (exitToast != null) {
            exitToast.cancel();
            exitToast = null;
        }

        // authManager's own handler holds the AuthCheckTask posts queued by checkAuth; clearing it
        // stops any that have not run yet.
        if (authManager != null) {
            if (authManager.handler != null) {
                authManager.handler.removeCallbacksAndMessages(null);
            }
            authManager.handler = null;
            authManager.runnable = null;
        }       

        // Matches the registerReceiver call in onPostCreate.
        unregisterReceiver(this.loginReceiver);

        // Drops the listener and the static instance held by OrientationLock.
        OrientationLock.getInstance().orientationListener = null;
        OrientationLock.instance = null;

        ImageLoaderHelper.getInstance().reset();
        
        pushListener = null;
        super.onDestroy();
    }

    // -----------------------------------------------------------
    // toolbar 觸發 Listener
    // -----------------------------------------------------------

    public void toolbarBack(View view) {
        onBackPressed();
    }

    public void toolbarThumbs(View view) {
        // Acts only when the container holds a PlayerFragment; instanceof is false for null and
        // for any other page, so those taps do nothing.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_fragment_layout);
        if (fragment instanceof PlayerFragment) {
            ((PlayerFragment) fragment).shareVideo();
        }
    }

    public void toolbarEdit(View view) {
        // Passes true to the personal page; toolbarDel passes false to the same method.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_fragment_layout);
        if (fragment instanceof PersonalFragment) {
            ((PersonalFragment) fragment).onEditClicked(true);
        }
    }

    public void toolbarDel(View view) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_fragment_layout);
        if (fragment instanceof PersonalFragment) {
            ((PersonalFragment) fragment).onEditClicked(false);
        }
    }

    //--------------------------------------------------------------------------------------------

    /**
     * 重置 showFragment 後 Controls 狀態
     *
     * @param updateLayout boolean
     */
    public void resetControlState(Boolean updateLayout) {
        // Both listener flags are passed as false. updateLayout only decides whether the listener
        // is refreshed; applyOrientation(31, this) and making the control bar visible happen on
        // every call.
        Boolean disabled = false;
        if (updateLayout) {
            OrientationLock.getInstance().updateListener(disabled, disabled, this);
        }

        OrientationLock.getInstance().applyOrientation(31, this);

        if (controlBarLayout != null) {
            controlBarLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 取得 main_fragment_layout 目前的 Fragment
     *
     * @param fragmentManager FragmentManager
     * @return 目前的 Fragment
     */
    public final Fragment findFragment(FragmentManager fragmentManager) {
        // Returns the fragment that occupies main_fragment_layout, or null if there is none.
        // Commits are asynchronous, so right after showFragment this can still return the previous
        // fragment until the pending transaction runs.
        return fragmentManager.findFragmentById(R.id.main_fragment_layout);
    }

    /**
     * 登入驗證
     */
    public final void checkAuth(Boolean showProgress) {
        // Two modes. With showProgress true it shows the spinner, clears the stored counter, wipes
        // user data if it was not updated today, sends a request with false as its third argument
        // and queues the AuthCheckTask posts. With false it only sends a request with true as that
        // argument.
        if (authManager == null) {
            authManager = new LoginManager(this);
        }

        if (showProgress) {
            showLoginDialog();
            authManager.chtRequested = false;

            // count is read before the preference edit below, so the loop uses the value as it was
            // before the removal.
            int count = authManager.getAppContext().getLaunchCount();
            ChannelService appContext = authManager.getAppContext();
            // The removal runs under the data manager's write lock, and finally releases the lock
            // even if the edit throws.
            appContext.lock.writeLock().lock();
            try {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext.getContext()).edit();
                editor.remove("NumberOfTimesRecorded");
                editor.apply();
            } finally {
                appContext.lock.writeLock().unlock();
            }

            if (!authManager.getAppContext().wasUpdatedToday()) {
                authManager.getAppContext().clearUserData();
            }

            new AuthRequest("https://login.example/auth/AuthCS", authManager.getApConfig(), false, authManager).request();

            // 依記錄次數每秒排一次檢查
            if (count > 0) {
                // Example: a count of 3 posts three AuthCheckTask runnables at 1000, 2000 and 3000
                // ms on the same handler. authManager.runnable ends up pointing only at the last
                // one, but all three stay queued. A count of 0 queues none.
                for (int attempt = 1; attempt <= count; attempt++) {
                    if (authManager.handler == null) {
                        authManager.handler = new Handler();
                    }
                    authManager.runnable = new AuthCheckTask(authManager, authManager);
                    authManager.handler.postDelayed(authManager.runnable, attempt * 1000);
                }
            }
        } else {
            new AuthRequest("https://login.example/auth/AuthCS", authManager.getApConfig(), true, authManager).request();
        }
    }

    @Override
    public void onJsonData(JSONObject data, int errorType) {
        // All handling runs on the UI thread, and the login spinner is dismissed first in every
        // branch.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoginDialog();
                if (data != null) {
                    try {
                        // A missing or null ResultCode becomes an empty string, so it counts as a
                        // failure.
                        String resultCode = data.isNull("ResultCode") ? "" : data.getString("ResultCode");
                        if (resultCode.equals("success")) {
                            Fragment currentFragment = findFragment(getSupportFragmentManager());
                            // On success, the guest flag is checked only when the player is
                            // showing and the previous page was not FreeFragment. A missing
                            // IsGuestUser counts as guest, which shows a toast and returns to the
                            // live page.
                            if (currentFragment.getClass().getSimpleName().equals("PlayerFragment") && previousFragmentName != null && !previousFragmentName.equals("FreeFragment")) {
                                String isGuestUser = data.isNull("IsGuestUser") ? "true" : data.getString("IsGuestUser");
                                if (Boolean.parseBoolean(isGuestUser)) {
                                    exitToast = Toast.makeText(MainActivity.this, getResources().getText(R.string.dialog_user_identity_error), Toast.LENGTH_SHORT);
                                    exitToast.show();
                                    showFragment(getSupportFragmentManager(), LiveFragment.newInstance(), false, true, false, false, true);
                                }
                            }
                        } else {
                            String errorCode = data.isNull("ErrorCode") ? "" : data.getString("ErrorCode");
                            if (!errorCode.equals("")) {
                                // Keeps the text after the last dot, or the whole string if there
                                // is no dot, and adds 100. Example: "a.b.16" gives 16, which
                                // becomes 116; "7" gives 107.
                                String codeText = errorCode.substring(errorCode.lastIndexOf(".") + 1);
                                try {
                                    // Text that is not a number throws here; the exception is
                                    // printed and no dialog is shown.
                                    int code = Integer.parseInt(codeText);
                                    code += 100;
                                    String message = "wgLogin errorCode: " + code;
                                    if (lastErrorCode != code) {
                                        lastErrorCode = code;
                                        // Only 116 gets the two-button dialog (testMode true);
                                        // every other code gets only the confirm button.
                                        if (code == 116) {
                                            showErrorDialog(true, code);
                                        }  else {
                                            showErrorDialog(false, code);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // With no data, errorType 1 maps to 201 and 2 to 202, both shown with confirm
                    // and cancel buttons; any other type shows nothing.
                    int dialogCode;
                    switch (errorType) {
                        case 2:
                            dialogCode = 202;
                            break;
                        case 1:
                            dialogCode = 201;
                            break;
                        default:
                            dialogCode = -1;
                    }
                    if (dialogCode != -1) {
                        showErrorDialog(true, dialogCode);
                    }
                }
            }
        });
    }

    /**
     * Self-rescheduling one-minute timer: each run calls checkAuth(true) if wasUpdatedToday is
     * false, then posts itself again. The runnable keeps the enable value from the call that
     * created it; the first call always comes from onResume with true, so each run reposts itself.
     */
    public final void scheduleSessionCheck(final boolean enable) {
        if (sessionCheckRunnable == null) {
            sessionCheckRunnable = new Runnable() {
                @Override
                public void run() {
                    // Goes through getDataManagerFrom, so the data manager is created if nothing
                    // has created it yet.
                    if (!getDataManagerFrom(MainActivity.this).wasUpdatedToday()) {
                        checkAuth(true);
                    }
                    scheduleSessionCheck(enable);
                }
            };
        }
        // Removing before posting keeps at most one session post pending, so repeated onResume
        // calls do not stack timers.
        sessionHandler.removeCallbacks(sessionCheckRunnable);
        if (enable) {
            sessionHandler.postDelayed(sessionCheckRunnable, 60000L);
        }
    }

    /**
     * Maps the code to a message and button labels, builds an AlertDialog, replaces any error
     * dialog that is already showing, and restores the screen mode when it closes. testMode adds
     * the negative button; the dialog can also be cancelled.
     */
    public void showErrorDialog(Boolean testMode, int code) {
        // No dialog is built while the activity is finishing.
        if (isFinishing()) { return; }
        String dlgMsg;
        String dlgConfirm = getString(R.string.dialog_confirm);
        String dlgCancel = getString(R.string.dialog_cancel);

        // In this class, codes 101 to 199 come from onJsonData's +100 offset and 201 and 202 from
        // its no-data branch; 35 to 38 are passed in by other callers. Any code without a case
        // uses the login-to-use text with the default confirm label.
        switch (code) {
            case 101: dlgMsg = getResources().getString(R.string.dialog_error_code_001); break;
            case 102: dlgMsg = getResources().getString(R.string.dialog_error_code_002); break;
            case 199: dlgMsg = getResources().getString(R.string.dialog_error_code_099); break;
            case 150: dlgMsg = getResources().getString(R.string.dialog_error_code_050); break;
            case 151: dlgMsg = getResources().getString(R.string.dialog_error_code_051); break;
            case 111: dlgMsg = getResources().getString(R.string.dialog_error_code_011); break;
            case 112: dlgMsg = getResources().getString(R.string.dialog_error_code_012); break;
            case 113: dlgMsg = getResources().getString(R.string.dialog_error_code_013); break;
            case 114: dlgMsg = getResources().getString(R.string.dialog_error_code_014); break;
            case 115: dlgMsg = getResources().getString(R.string.dialog_error_code_015); break;
            case 116:
                dlgMsg = getResources().getString(R.string.dialog_error_code_016);
                dlgConfirm = getString(R.string.dialog_subscribe);
                break;
            case 201:
                dlgMsg = getString(R.string.dialog_error_code_201);
                dlgConfirm = getString(R.string.dialog_retry);
                break;
            case 202:
                dlgMsg = getString(R.string.dialog_error_code_202);
                dlgConfirm = getString(R.string.dialog_retry);
                break;
            case 38:
                // player login to use
                dlgMsg = getString(R.string.dialog_login_to_use_copy_write);
                dlgConfirm = getString(R.string.dialog_subscribe);
                break;
            case 37:
                // player free to trial two chapters
                dlgMsg = getString(R.string.dialog_free_trial_copy_write);
                dlgConfirm = getString(R.string.dialog_subscribe);
                dlgCancel = getString(R.string.dialog_free_trial);
                break;
            case 36:
                // player subscribe to watch
                dlgMsg = getString(R.string.dialog_subscribe_copy_write);
                dlgConfirm = getString(R.string.dialog_subscribe);
                break;
            case 35:
                // player click play button login
                dlgMsg = getString(R.string.dialog_login_copy_write);
                break;
            default:
                dlgMsg = getString(R.string.dialog_login_to_use_copy_write);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setCancelable(true);
        builder.setMessage(dlgMsg);
        // For 201 and 202, confirm runs checkAuth again with the spinner; for 36 to 38 it opens
        // the subscription page through ACTION_VIEW. Every code then dismisses the dialog and
        // clears alertDialog.
        builder.setPositiveButton(dlgConfirm, (dialog, which) -> {
            switch (code) {
                case 201:
                case 202:
                    // retry auth process
                    checkAuthFrom(MainActivity.this, true);
                    break;
                case 36:
                case 37:
                case 38:
                    // player open subscription page
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://portal.example/about.do")));
                    break;
            }
            dialog.dismiss();
            alertDialog = null;
        });
        if (testMode) {
            // Cancel does extra work only for 37, where it opens FreeFragment; every other code
            // just closes the dialog.
            builder.setNegativeButton(dlgCancel, (dialog, which) -> {
                if (code == 37) {
                    // player free trial
                    Fragment freeFragment = new FreeFragment();
                    freeFragment.setArguments(new Bundle());
                    showFragment(getSupportFragmentManager(), freeFragment, false, true, false, false, true);
                }
                dialog.dismiss();
                alertDialog = null;
            });
        }

        // Any error dialog that is still showing is closed before the field is replaced, so only
        // one is on screen at a time.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog = builder.create();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // On dismiss, calls DeviceUtils.setFullscreenMode in landscape and DeviceUtils.setNormalMode in
                // portrait, the same pairing used in onWindowFocusChanged.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    DeviceUtils.setFullscreenMode(MainActivity.this);
                } else {
                    DeviceUtils.setNormalMode(MainActivity.this);
                }
            }
        });
        if (alertDialog != null && !alertDialog.isShowing()) {
            alertDialog.show();
        }
    }

    /**
     * Built once with cancelling disabled, so it stays up until dismissLoginDialog is called, as
     * onJsonData does. An open error dialog is closed first so the spinner is not stacked on top
     * of it.
     */
    public void showLoginDialog() {
        if (isFinishing()) { return; }
        if (loginDialog == null) {
            loginDialog = new ProgressDialog(this);
            loginDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            String message = getResources().getString(R.string.dialog_login_loading);
            loginDialog.setMessage(message);
            loginDialog.setCanceledOnTouchOutside(false);
            loginDialog.setCancelable(false);
        }
        // The listener is set again on every call, and the latest one replaces the previous one.
        loginDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    DeviceUtils.setFullscreenMode(MainActivity.this);
                } else {
                    DeviceUtils.setNormalMode(MainActivity.this);
                }
            }
        });
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        loginDialog.show();
    }

    /**
     * Same build-once pattern as showLoginDialog with the loading text, but it leaves an open
     * error dialog alone.
     */
    public void showLoadingDialog() {
        if (isFinishing()) { return; }
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            String message = getResources().getString(R.string.dialog_loading);
            loadingDialog.setMessage(message);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    DeviceUtils.setFullscreenMode(MainActivity.this);
                } else {
                    DeviceUtils.setNormalMode(MainActivity.this);
                }
            }
        });
        loadingDialog.show();
    }

    /**
     * Does nothing when the dialog was never created or is already closed.
     */
    public void dismissLoginDialog() {
        if (loginDialog != null && loginDialog.isShowing()) {
            loginDialog.dismiss();
        }
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Static forwarders used by the anonymous runnables and lambdas in this class; each needs a
     * non-null activity.
     */
    public static Fragment findCurrentFragment(MainActivity activity, FragmentManager fragmentManager) {
        return activity.findFragment(fragmentManager);
    }

    public static ChannelService getDataManagerFrom(MainActivity activity) {
        return activity.getDataManager();
    }

    /**
     * 由其他物件呼叫登入驗證
     */
    public static void checkAuthFrom(MainActivity activity, Boolean showProgress) {
        activity.checkAuth(showProgress);
    }

    /**
     * schedulePlayerLayout
     */
    public void schedulePlayerLayout() {
        // Debounces layout passes: any pending pass is removed and a new one posted 100 ms later,
        // so rotation and resume arriving together produce one pass. At run time it does nothing
        // unless the current fragment is a PlayerFragment.
        if (playerLayoutRunnable != null) {
            mainHandler.removeCallbacks(playerLayoutRunnable);
        }
        playerLayoutRunnable = new Runnable() {
            @Override
            public void run() {
                Fragment currentFragment = findCurrentFragment(MainActivity.this, getSupportFragmentManager());
                if (currentFragment != null && currentFragment.getClass().getSimpleName().equals("PlayerFragment")) {
                    PlayerFragment playerFragment = (PlayerFragment) currentFragment;

                    playerFragment.showControls(true);
                    // 螢幕為橫向
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        // In landscape both the bar and the mask are hidden, and the video panel
                        // is set to MATCH_PARENT in both directions.
                        controlBarLayout.setVisibility(View.GONE);
                        controlBarMaskLayout.setVisibility(View.GONE);

                        // VideoPanel 填滿畫面
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT
                        );
                        playerFragment.getVideoPanel().setLayoutParams(params);

                        // PlayerFragment Controls 狀態更新
                        playerFragment.setToolBarVisible(true);
                        playerFragment.setFullScreenPanel(true);
                        // In landscape playback is switched off while the panel is resized and
                        // switched back on 100 ms later by resumePlaybackRunnable, if the player is still
                        // the current fragment.
                        playerFragment.setPlaying(false);

                        if (resumePlaybackRunnable == null) {
                            resumePlaybackRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    Fragment fragment = findCurrentFragment(MainActivity.this, getSupportFragmentManager());
                                    if (fragment != null && fragment.getClass().getSimpleName().equals("PlayerFragment")) {
                                        ((PlayerFragment)fragment).setPlaying(true);
                                    }
                                }
                            };
                        }
                        // Removing before posting keeps a single resume pending when layout passes
                        // run close together.
                        layoutHandler.removeCallbacks(resumePlaybackRunnable);
                        layoutHandler.postDelayed(resumePlaybackRunnable, 100L);

                        DeviceUtils.setFullscreenMode(MainActivity.this);

                        // 螢幕為直向
                    } else {
                        // In portrait the control bar returns and the player leaves full-screen
                        // panel mode.
                        controlBarLayout.setVisibility(View.VISIBLE);

                        playerFragment.setFullScreenPanel(false);

                        // The panel size is set in a one-shot global layout listener that runs
                        // after the next layout pass and then removes itself. Height example: a
                        // 1080 px wide screen gives 1080*9/16 = 607 in integer math, since the .5
                        // is dropped before Math.round sees it.
                        fragmentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // 設定 16:9 高度
                                playerFragment.getVideoPanel().getLayoutParams().height = Math.round(DeviceUtils.getScreenWidth(getApplicationContext()) * 9 / 16);
                                // VideoPanel 寬度填滿
                                playerFragment.getVideoPanel().getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
                                playerFragment.setToolBarVisible(false);

                                fragmentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        });

                        DeviceUtils.setNormalMode(MainActivity.this);
                    }
                }
            }
        };

        // 延遲 100ms 調整播放器版面
        mainHandler.postDelayed(playerLayoutRunnable, 100L);
    }

    /**
     * Repeating timer whose period is read from the ChtFrequency preference each time it is
     * scheduled, defaulting to 120000 ms. Each run sends the request-only checkAuth(false) and
     * schedules itself again with the enable value it was created with, which is onResume's true.
     */
    public final void scheduleFrequencyCheck(final boolean enable) {
        if (frequencyCheckRunnable == null) {
            frequencyCheckRunnable = new Runnable() {
                @Override
                public void run() {
                    checkAuthFrom(MainActivity.this, false);
                    scheduleFrequencyCheck(enable);
                }
            };
        }
        // Clears every post on this handler, so at most one check is pending.
        frequencyHandler.removeCallbacksAndMessages(null);
        if (enable) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getDataManager().getContext());
            int frequency = prefs.getInt("ChtFrequency", 120000);
            frequencyHandler.postDelayed(frequencyCheckRunnable, frequency);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Push Notification
    // ------------------------------------------------------------------------------------------

    @Override
    public void onMessage(Bundle extras) {
        // Passes the pushMsgId of an incoming message to PushClient.send; messages without that
        // key, or with no PushClient instance, are ignored.
        if (extras != null && extras.containsKey("pushMsgId") && PushClient.getInstance() != null) {
            PushClient.getInstance().send(extras.getString("pushMsgId"));
        }
    }

    /**
     * Push errors are not handled here.
     */
    @Override
    public void onError(String message) {

    }

    /**
     * Push status changes are not handled here.
     */
    @Override
    public void onStatus(String status, boolean active) {

    }

    /**
     * Runs checkAuth(true) for a LOGIN_PROCESS broadcast at most once in each 3000 ms window: the
     * first broadcast closes the loginProcessing gate and posts the reset, and later ones inside
     * the window are dropped. Example: broadcasts at 0, 1000 and 3500 ms trigger checks at 0 and
     * 3500 only.
     */
    public BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (loginProcessing) {
                loginProcessing = false;

                if (loginGuardResetRunnable == null) {
                    loginGuardResetRunnable = new Runnable() {
                        @Override
                        public void run() {
                            loginProcessing = true;
                        }
                    };
                }

                // Removing before posting keeps one reset pending, so the window always runs from
                // the broadcast that was handled.
                receiverHandler.removeCallbacks(loginGuardResetRunnable);
                receiverHandler.postDelayed(loginGuardResetRunnable, 3000L);

                checkAuth(true);
            }
        }
    };

    /**
     * Creates the data manager lazily on first use, and the activity then keeps that instance for
     * its lifetime.
     */
    public final ChannelService getDataManager() {
        if (dataManager == null) {
            dataManager = new ChannelService();
        }
        return dataManager;
    }
}
