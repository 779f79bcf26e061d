/*
 * Wraps a TableListView with an overlay and an Edit/Delete action panel that slides in over a
 * swiped row. initViews must run after construction, because it creates the overlay and panel and
 * registers the overlay callback on the list. The list sends "SwipeLeft" with a position to open
 * the panel over that row, and "OverlayVisible" to ask whether the panel is open. The panel slides
 * in from the right edge over 180 ms. Touching the overlay slides it back out. Edit and Delete
 * report "EditDeck" or "DeleteDeck" with the swiped position to the Callback.
 */
package app.tableview;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.settings.AppHelper;

import app.settings.AppSettings;

import callbacks.Callback;

import callbacks.OverlayCallback;

import callbacks.RowClickListener;

import table.TableDef;

public class SwipeRowLayout extends FrameLayout {
    private static final AppHelper helper = AppHelper.getInstance();
    private static final AppSettings settings = AppSettings.getInstance();

    private TableListView list;
    private Context context;
    private Callback listener;
    private LinearLayout actionPanel;
    private View overlay;
    private boolean overlayVisible;
    private int swipedPosition;

    public SwipeRowLayout(Context context, TableDef tableDef, boolean multiSelect, RowClickListener clickListener, Callback listener) {
        super(context);

        this.context = context;
        this.listener = listener;
        this.list = new TableListView(context, tableDef, multiSelect, clickListener);

        addView(list, FrameLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Two 140 dp buttons give the 280 dp panel width used by showActions and animateClose. The
     * panel starts hidden.
     */
    private LinearLayout createActions() {
        LinearLayout layout = new LinearLayout(context);

        Button editButton = new Button(context);
        editButton.setText(helper.translate("Edit"));
        editButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, helper.scaleDp(26));
        helper.styleButtonColors(editButton, Color.WHITE, 0xff989898, 0xff707070);
        layout.addView(editButton, new LinearLayout.LayoutParams(helper.scaleDp(140), ViewGroup.LayoutParams.MATCH_PARENT));

        editButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onEditClicked();
            }
        });

        Button deleteButton = new Button(context);
        deleteButton.setText(helper.translate("Delete") );
        deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, helper.scaleDp(26));
        helper.styleButtonColors(deleteButton, Color.WHITE, 0xffff382e, 0xffd93027);
        layout.addView(deleteButton, new LinearLayout.LayoutParams(helper.scaleDp(140), ViewGroup.LayoutParams.MATCH_PARENT));

        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onDeleteClicked();
            }
        });

        layout.setVisibility(GONE);
        return layout;
    }

    /**
     * With a listener, the panel stays open after reporting, until hideOverlay, closeIfOpen or an
     * overlay touch closes it. Without one, it just slides shut.
     */
    private void onDeleteClicked() {
        if (listener != null) {
            listener.onResult("DeleteDeck", swipedPosition);
        }
        else {
            animateClose();
        }
    }

    /**
     * Edit reports first when a listener exists, and always closes the panel afterwards.
     */
    private void onEditClicked() {
        if (listener != null) {
            listener.onResult("EditDeck", swipedPosition);
        }

        animateClose();
    }

    /**
     * The panel is set to its open position before animating, so the slide always starts there
     * even if the opening animation had not finished. For example, a list 1080 px wide with 560 px
     * of actions slides from 520 to 1080. The overlay and panel are hidden only when the animation
     * ends.
     */
    private void animateClose() {
        int width = list.getWidth();
        int actionsWidth = helper.scaleDp(280);

        actionPanel.setTranslationX(width - actionsWidth);

        ObjectAnimator close = ObjectAnimator.ofFloat(actionPanel, "translationX", width);
        close.setDuration(180);

        close.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                overlay.setVisibility(GONE);
                actionPanel.setVisibility(GONE);

                overlayVisible = false;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationStart(Animator animator) {
            }
        });

        close.start();
    }

    /**
     * "SwipeLeft" opens the panel and returns null, "OverlayVisible" returns the open flag, and
     * anything else returns null.
     */
    private Object onOverlayCommand(String cmd, int position) {
        if (cmd.equals("SwipeLeft")) {
            showActions(position);
            return null;
        } else if (cmd.equals("OverlayVisible")) {
            return overlayVisible;
        }
        else {
            return null;
        }
    }

    /**
     * Converts the adapter position to a child index by subtracting the first visible position.
     * For example, first visible 5 and position 7 give child 2. A negative position, an empty list
     * or an off-screen row leaves everything unchanged.
     */
    private void showActions(int position) {
        View firstVisible = list.getChildAt(0);

        int firstPosition = (firstVisible == null) ? -1 : list.getPositionForView(firstVisible);
        if ((position < 0) || (firstPosition < 0)) {
            return;
        }

        View row = list.getChildAt(position - firstPosition);

        if (row != null) {
            overlay.setVisibility(VISIBLE);

            overlayVisible = true;
            swipedPosition = position;

            int top = row.getTop();
            int bottom = row.getBottom();

            int actionsWidth = helper.scaleDp(280);
            // The panel takes the row's height, and translationY places it level with the row's
            // top edge.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)actionPanel.getLayoutParams();
            params.width = actionsWidth;
            params.height = bottom - top;
            actionPanel.setLayoutParams(params);

            actionPanel.setVisibility(VISIBLE);

            int width = list.getWidth();
            actionPanel.setTranslationY(top);
            actionPanel.setTranslationX(width);

            ObjectAnimator open = ObjectAnimator.ofFloat(actionPanel, "translationX", width - actionsWidth);
            open.setDuration(180);
            open.start();
        }
    }

    /**
     * The overlay is added before the panel, so the panel draws above it. The overlay is
     * clickable, so it consumes the touch even though the listener returns false, and the list
     * underneath does not receive it.
     */
    public void initViews() {
        overlay = new View(context);

        overlay.setClickable(true);
        overlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN ) {
                    animateClose();
                }

                return false;
            }
        });

        overlay.setVisibility(GONE);
        addView(overlay, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        actionPanel = createActions();
        addView(actionPanel);

        OverlayCallback overlayCallback = new OverlayCallback() {
            @Override
            public Object onOverlayEvent(Object cmd, Object position) {
                // The position must be a non-null Integer, or unboxing fails.
                return onOverlayCommand((String)cmd, (Integer)position);
            }
        };

        list.setOverlayListener(overlayCallback);
    }

    /**
     * Hides the panel at once with no animation, unlike closeIfOpen.
     */
    public void hideOverlay() {
        if (overlayVisible) {
            overlay.setVisibility(GONE);
            actionPanel.setVisibility(GONE);
            overlayVisible = false;
        }
    }

    public void closeIfOpen() {
        if (overlayVisible) {
            animateClose();
        }
    }

    public TableListView getDeckList() {
        return list;
    }
}
