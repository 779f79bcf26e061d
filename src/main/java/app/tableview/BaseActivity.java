/*
 * Builds the shared screen frame for the app's activities and keeps it in step with the skin and
 * with the AppSettings and AppHelper singletons across the lifecycle. initLayout stacks a
 * background picture, a tint layer, optional system-bar filler bars and the screen's own layout
 * into one root, then applyBackground paints them from the current skin. onStart reads the
 * helper's activity stack and its blocked and paused flags to decide whether this activity stays,
 * pops itself or finishes, and may take over the helper's pending callback. onResume then runs
 * that callback once and flushes any pending clipboard text, images or font.
 */
package app.tableview;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.deck.AppTheme;

import app.deck.CardTheme;

import app.deck.GlobalOptions;

import app.model.ClipboardHolder;

import app.settings.AppContext;

import app.settings.AppHelper;

import app.settings.AppSettings;

import callbacks.Callback;

import com.elrarix.flashcards.R;

public abstract class BaseActivity extends Activity {
    protected FooterView deckView;
    protected TableListView deckList;
    protected EditBar editBar;
    protected ImageView backgroundImage;
    protected RelativeLayout colorLayer;
    protected RelativeLayout topInsetBar;
    protected RelativeLayout bottomInsetBar;
    protected boolean altColors;
    protected boolean resumed;

    public boolean restartedAfterLowMemory;
    public boolean hasCards;
    public AppContext globalState;

    private Callback pendingCallback;

    /**
     * applyBackground needs the views from initLayout; any of them that is still null is skipped.
     * A null picture name hides the image. A name starting with "* " is loaded from a file in the
     * picture folder, and any other name is treated as a drawable resource. altColors selects the
     * plain background color; otherwise the active background color is used.
     */
    protected void applyBackground() {
        GlobalOptions settings = AppSettings.getInstance().getDeckDatabase();
        AppTheme skin = settings.getSkin();

        String backgroundName = skin.getPictureName();
        int colorTint = altColors ? skin.getBackgroundColor() : skin.getActiveBackgroundColor();

        if (backgroundImage != null) {
            if (backgroundName != null) {
                // The picture file depends on orientation, so the result differs between portrait
                // and landscape.
                String fileName = CardTheme.getPictureFile(backgroundName, AppHelper.getInstance().isPortrait());

                if (!backgroundName.startsWith("* ")) {
                    int drawableId = AppHelper.getInstance().getDrawableResId(this, fileName);
                    backgroundImage.setImageResource(drawableId);
                }
                else {
                    Drawable drawable = Drawable.createFromPath(CardTheme.getPictureFolder() + fileName);
                    backgroundImage.setImageDrawable(drawable);
                }

                backgroundImage.setVisibility(View.VISIBLE);
            } else {
                backgroundImage.setImageDrawable(null);
                backgroundImage.setVisibility(View.GONE);
            }
        }

        if (colorLayer != null) {
            colorLayer.setBackgroundColor(colorTint);
        }

        if (topInsetBar != null) {
            // Both bars are created together in initLayout, so bottomInsetBar is set whenever
            // topInsetBar is.
            if (colorLayer != null) {
                topInsetBar.setBackgroundColor(skin.getTintColor());
                bottomInsetBar.setBackgroundColor(skin.getToolbarTintColor());
            }
        }
    }

    /**
     * Views added earlier are drawn lower: the picture, then the tint layer, then the inset bars,
     * with mainLayout on top. -1 is MATCH_PARENT. The top bar starts at 74 dp and the bottom bar
     * at 0 until the inset listeners resize them.
     */
    protected void initLayout(ViewGroup mainLayout) {
        RelativeLayout rootLayout = new RelativeLayout(this);

        backgroundImage = new ImageView(this);
        backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);

        colorLayer = new RelativeLayout(this);

        rootLayout.addView(backgroundImage,-1,-1);
        rootLayout.addView(colorLayer,-1,-1);

        if (AppSettings.getInstance().getSdkVersion() >= 21) {
            AppHelper.getInstance().fitSystemWindows(mainLayout);

            topInsetBar = new RelativeLayout(this);
            rootLayout.addView(topInsetBar, ViewGroup.LayoutParams.MATCH_PARENT, AppHelper.getInstance().scaleDp(74));

            bottomInsetBar = new RelativeLayout(this);
            RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rootLayout.addView(bottomInsetBar, bottomParams);

            // The top bar follows the height of the top system inset
            ViewCompat.setOnApplyWindowInsetsListener(topInsetBar, (v, insets) -> {
                Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                ViewGroup.LayoutParams p = v.getLayoutParams();
                p.height = barInsets.top;
                v.setLayoutParams(p);
                return insets;
            });

            // The bottom bar follows the height of the bottom system inset
            ViewCompat.setOnApplyWindowInsetsListener(bottomInsetBar, (v, insets) -> {
                Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
                ViewGroup.LayoutParams p = v.getLayoutParams();
                p.height = barInsets.bottom;
                v.setLayoutParams(p);
                return insets;
            });
        }

        rootLayout.addView(mainLayout,-1,-1);
        setContentView(rootLayout);

        // This runs after the views exist; before that, applyBackground would skip the missing
        // image and tint layer.
        applyBackground();

        // On API 30 and later, light navigation-bar appearance is cleared and the navigation bar
        // is made transparent with no contrast scrim, so the inset bar shows through. The
        // translucent status flag is also cleared.
        if (Build.VERSION.SDK_INT >= 30) {
            Window window = getWindow();
            window.getInsetsController().setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            window.setNavigationBarColor(0);
            window.setNavigationBarContrastEnforced(false);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * While blockTouches is set, returning true swallows every touch before any view sees it.
     * onStop resets the flag, so it does not outlive this activity's visible period.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (AppSettings.getInstance().blockTouches) {
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }

    protected void refreshViews() {
        applyBackground();

        if (deckView != null) {
            deckView.applyTheme();
        }

        if (editBar != null) {
            editBar.updateTheme();
        }
    }

    /**
     * Only a background picture depends on orientation, so a tint-only skin needs no redraw here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        GlobalOptions settings = AppSettings.getInstance().getDeckDatabase();
        AppTheme skin = settings.getSkin();

        if (skin.getPictureName() != null) {
            applyBackground();
        }
    }

    /**
     * A non-null savedInstanceState means the system recreated this activity. If it is not the
     * task root, it finishes and sets restartedAfterLowMemory so subclasses can skip their own
     * setup. If it is the task root and AppSettings is gone, the singletons and the global context
     * are rebuilt. In the recreated case, hasCards is left false.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globalState = AppContext.getInstance();

        if (savedInstanceState != null) {
            if (!isTaskRoot()) {
                /* Android restarted application after low memory */
                Log.v("ept", "Activity restarted after low memory.  Backing up to base.");
                finish();
                restartedAfterLowMemory = true;
            } else {
                Log.v("ept", "Found top level after low memory");

                if (AppSettings.getInstance() == null) {
                    Log.v("ept", "Need to reload Data.");
                    AppSettings.init();
                    AppSettings.getInstance().initialize(getApplication());
                    AppHelper.createInstance();

                    globalState = AppContext.getInstance();
                    globalState.application = getApplication();
                    globalState.settings = AppSettings.getInstance();
                    globalState.helper = AppHelper.getInstance();
                    AppSettings.getInstance().setup(null);
                }
            }
        }
        else {
            restartedAfterLowMemory = false;
            AppSettings.getInstance().setActivity(this);
            // hasCards is true when the helper's activity stack has at least one entry at creation
            // time.
            hasCards = AppHelper.getInstance().getActivityStack().size() != 0;
        }
    }

    /**
     * Registers this as the current activity again, and re-skins only when the deck database
     * reports a skin change.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        AppSettings.getInstance().setActivity(this);

        GlobalOptions settings = AppSettings.getInstance().getDeckDatabase();
        if (settings.getSkinChanged()) {
            refreshViews();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        // The callback taken over in onStart is run once with null arguments and then dropped.
        if (pendingCallback != null) {
            pendingCallback.onResult(null, null);
        }

        pendingCallback = null;

        if ((ClipboardHolder.filePath != null) || (ClipboardHolder.fileMessage != null)) {
            ClipboardHolder.flushText();
        }

        if ((ClipboardHolder.picturePath != null) || (ClipboardHolder.pictureMessage != null)) {
            ClipboardHolder.flushImages();
        }

        if (ClipboardHolder.fontReceived) {
            ClipboardHolder.flushPending();
        }
    }

    /**
     * When blocked with an empty stack, the block is lifted. When blocked and this is the stack
     * head or the decks activity, it takes the helper's callback, unblocks, pops index 0 and plays
     * a slide-out exit; any other activity finishes, which unwinds the screens above the target.
     * When not blocked, a stack head pops itself. Otherwise the paused flag gets similar handling
     * keyed on the helper's current activity.
     */
    @Override
    protected void onStart() {
        super.onStart();
        AppSettings.getInstance().setActivity(this);
        AppSettings.getInstance().onActivityStarted(this);

        AppHelper helper = AppHelper.getInstance();

        if (helper.isBlocked()) {
            if (helper.getActivityStack().size() == 0) {
                helper.setBlocked(false);
            } else {
                if ((helper.getActivityStack().get(0) == this) || (this == AppSettings.getInstance().getDecksActivity())) {
                    if (helper.pendingCallback != null) {
                        pendingCallback = helper.pendingCallback;
                    }

                    helper.setBlocked(false);
                    helper.getActivityStack().remove(0);

                    if (AppSettings.getInstance().getSdkVersion() >= 21) {
                        overridePendingTransition(0, R.anim.slide2_out_down);
                    } else {
                        overridePendingTransition(0, R.anim.slide_out_up);
                    }
                }
                else {
                    finish();
                }
            }
        } else {
            if ((helper.getActivityStack().size() != 0) && (helper.getActivityStack().get(0) == this)) {
                helper.getActivityStack().remove(0);

                if (AppSettings.getInstance().getSdkVersion() >= 21) {
                    overridePendingTransition(0,R.anim.slide2_out_down);
                } else {
                    overridePendingTransition(0,R.anim.slide_out_up);
                }
            }
            else if (helper.isPaused()) {
                if (helper.getCurrentActivity() == null) {
                    helper.setPaused(false);
                } else {
                    if ((helper.getCurrentActivity() == this) || (this == AppSettings.getInstance().getDecksActivity())) {
                        if (helper.pendingCallback != null) {
                            pendingCallback = helper.pendingCallback;
                        }

                        helper.setPaused(false);
                        helper.setCurrentActivity(null);
                    }
                    else {
                        finish();
                    }
                }
            }
        }

        // lockOrientation 1 or 2 forces portrait, and 3 or 4 forces landscape. Any other value,
        // such as 0, leaves the orientation to the system. For example, lock 4 gives
        // SCREEN_ORIENTATION_LANDSCAPE.
        int lock = AppSettings.getInstance().lockOrientation;

        int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        if ((lock == 1) || (lock == 2)) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        else if ((lock == 3) || (lock == 4)) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }

        setRequestedOrientation(orientation);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppSettings.getInstance().blockTouches = false;
        AppSettings.getInstance().onActivityStopped();
    }
}
