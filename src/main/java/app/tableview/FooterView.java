/*
 * Builds a screen's top bar: a tinted row with a left button group, a tappable title, an empty
 * spacer and a right button group, with a thin divider line below it. Two integer type codes, one
 * per side, decide which buttons rebuildButtons creates, and each button's click handler reports a
 * numeric action code to the TabListener; back, close and one cancel case also finish the
 * activity. Edit mode replaces the right group with one Done button and shows an attached EditBar
 * until finishEdit restores everything. The sync button exists only on the Decks screen, survives
 * every rebuild, and is driven from outside through showSyncReady, showSyncDone and hideSync.
 */
package app.tableview;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.deck.AppTheme;

import com.elrarix.flashcards.R;

import app.model.Color2;

import app.settings.AppHelper;

import app.settings.AppSettings;

import callbacks.TabListener;

public class FooterView extends LinearLayout {

    /**
     * Used as the context for every child view, and finished by the back, close and cancel
     * handlers.
     */
    private Activity activity;

    /**
     * Code for the left side's buttons; rebuildButtons compares it with fixed numbers such as 11,
     * 12, 5, 6, 24, 25, 1, 8, 9 and 10, and some checks also place a right-side button on the
     * left.
     */
    private int leftButtonType;

    /**
     * Code for the right side's buttons; most values match the action code their button sends, for
     * example 2 for Add, 7 for Save and 31 for Stats.
     */
    private int rightButtonType;

    /**
     * Receives every action code; only the back, back-to-previous and close handlers check it for
     * null first, so the other buttons assume it was supplied.
     */
    private TabListener listener;

    private LinearLayout topBar;
    /**
     * Optional edit panel set through setFooterEditView; startEdit shows it and finishEdit hides
     * it and resets its list.
     */
    private EditBar footerEditHost;
    private LinearLayout divider;
    private LinearLayout leftBox;
    private TextView titleView;
    private LinearLayout rightBox;

    // Width in dp of most bar buttons
    private int buttonWidth = 75;

    /**
     * Stays null unless the title matched the translated "Decks", so every sync method checks it
     * before use.
     */
    private ImageButton syncButton;

    /**
     * True between startEdit and finishEdit; applyTheme reads it so a theme change does not drop
     * the Done button.
     */
    private boolean inEdit;

    /**
     * Time in seconds of the previous title tap, compared with the next tap to spot a double tap.
     */
    private double lastTapTime;

    /**
     * Shared helper for translation, dp scaling, view creation and timing, used by every instance.
     */
    private static final AppHelper factory = AppHelper.getInstance();

    /**
     * Shared settings object; its deck database supplies the skin colors and the paid flag, and
     * its altGoalMode, applyToAllDecks and isChineseApp flags change which buttons appear or how
     * they look.
     */
    private static final AppSettings app = AppSettings.getInstance();


    /**
     * Builds the bar's fixed parts in order (top row, divider, left box, title, spacer, optional
     * sync button, right box) and only then calls rebuildButtons, which needs both boxes to exist.
     * The type codes go through the setters, so a Help code of 10 becomes 0 when the deck database
     * is not paid.
     */
    public FooterView(Activity activityIn, String title, boolean isBold, int leftType,
                      int rightType, TabListener listenerIn){
        super(activityIn);
        // The comparison is with the translated word, so the sync button appears only when the
        // caller passes the title already translated.
        boolean isDeck = (title.equals(factory.translate("Decks")));

        activity = activityIn;

        setLeftButtonType(leftType);
        setRightButtonType(rightType);

        this.listener = listenerIn;

        setOrientation(VERTICAL);

        topBar = new LinearLayout(activity);
        topBar.setOrientation(HORIZONTAL);
        topBar.setBackgroundColor(app.getDeckDatabase().getSkin().getTintColor());
        // The top row is 72 dp tall after scaling; the divider added next is a fixed 2 pixels and
        // is not scaled.
        addView(topBar, LayoutParams.MATCH_PARENT, factory.scaleDp(72));

        divider = new LinearLayout(activity);
        divider.setBackgroundColor(app.getDeckDatabase().getSkin().getBarLineColor());
        addView(divider, LayoutParams.MATCH_PARENT, 2);

        // Left button container
        leftBox = new LinearLayout(activity);
        leftBox.setOrientation(HORIZONTAL);
        // A 100 dp minimum width for the left group keeps the title from moving left when that
        // group has few or no buttons.
        leftBox.setMinimumWidth(factory.scaleDp(100));
        topBar.addView(leftBox, factory.createLinearParams(LayoutParams.WRAP_CONTENT,
                                                           LayoutParams.MATCH_PARENT, 0, 10, 0));

        // Title in center
        titleView = factory.createLabel(activity, title, isBold, 30,
                app.getDeckDatabase().getSkin().getBarTitleColor(),
                0, 16, false);
        // A 1-pixel black shadow offset one pixel upward.
        titleView.setShadowLayer(1, 0, -1, 0xff000000);
        titleView.setTypeface(app.fontTypeface);
        // Tapping the title feeds the double-tap check in onTitleTapped, which can close the
        // screen.
        titleView.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                onTitleTapped();
            }
        });
        topBar.addView(titleView, factory.createLinearParams(LayoutParams.WRAP_CONTENT,
                                                             LayoutParams.MATCH_PARENT, 0, 0, 0));

        // Spacer between title and right
        LinearLayout space = new LinearLayout(activity);
        topBar.addView(space, factory.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1, 0, 0));

        // Sync button (Decks screen only)
        if (isDeck) {
            // Created once here rather than in rebuildButtons, so its image, enabled state and
            // visibility set by the showSync methods persist across rebuilds.
            syncButton = factory.createStyledImageButton(activity, R.drawable.general_sync, 0, 0, 19, 19, 0,
                                                         app.getDeckDatabase().getSkin().getBarButtonColor());
            syncButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    onSyncPressed();
                }
            });
            // Starts hidden; only showSyncReady or showSyncDone make it visible.
            syncButton.setVisibility(GONE);
            syncButton.setContentDescription(factory.translate("Sync"));
        }

        // Right button container
        rightBox = new LinearLayout(activity);
        rightBox.setOrientation(HORIZONTAL);
        topBar.addView(rightBox, factory.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0, 0, 10));

        rebuildButtons();
    }


    /**
     * Each handler below sends one action code to the listener; the codes are the only link
     * between this bar and the screen that owns it.
     */
    private void onActionPressed() {
        listener.onAction(32);
    }


    private void onAddPressed() {
        listener.onAction(2);
    }


    private void onRedeemPressed() {
        listener.onAction(26);
    }


    /**
     * Tells the listener first and then finishes the activity, so the listener's handling of 11
     * runs while the screen is still open.
     */
    private void onBackPressed() {
        if (listener != null)
            listener.onAction(11);
        activity.finish();
    }


    /**
     * Unlike onBackPressed, this does not finish the activity; returning to an earlier state is
     * left to the listener.
     */
    private void onBackToPreviousPressed() {
        if (listener != null)
            listener.onAction(12);
    }


    /**
     * Both cancel types use this handler: if either side holds type 5 the listener gets 5 and the
     * activity is finished, otherwise it gets 6 and the screen stays open.
     */
    private void onCancelPressed() {
        if (leftButtonType == 5 || rightButtonType == 5) {
            listener.onAction(5);
            activity.finish();
        } else
            listener.onAction(6);
    }


    private void onDonePressed() {
        listener.onAction(18);
    }


    private void onNextPressed() {
        listener.onAction(16);
    }


    private void onPreviousPressed() {
        listener.onAction(17);
    }


    /**
     * Leaves edit mode: clears the flag, rebuilds the normal buttons over the Done button, hides
     * the edit panel and then tells the listener with code 4. The list is reset and its rows
     * redrawn only when delete or reorder mode was actually on, which avoids a needless redraw.
     */
    private void finishEdit() {
        inEdit = false;

        rebuildButtons();

        if (footerEditHost != null) {
            footerEditHost.hide();
            TableListView list = footerEditHost.getListView();
            if (list != null) {
                if (list.getInDelete() || list.getInReorder()) {
                    list.setInDelete(false);
                    list.setInReorder(false);
                    list.notifyRowsChanged();
                }
            }
        }

        listener.onAction(4);
    }


    /**
     * Enters edit mode by putting a single Done button in the right group, setting inEdit, showing
     * the edit panel if one is attached and sending code 3. The left group is left unchanged.
     */
    private void startEdit() {
        showDoneButton();
        inEdit = true;

        if (footerEditHost != null)
            footerEditHost.show();
        listener.onAction(3);
    }


    private void onSettingsPressed() {
        listener.onAction(1);
    }


    private void onHelpPressed() {
        listener.onAction(10);
    }


    /**
     * Sends 8, sets the helper's blocked flag, then finishes the activity; both the close X and a
     * double tap on the title come here.
     */
    private void onClosePressed() {
        if (listener != null)
            listener.onAction(8);
        factory.setBlocked(true);
        activity.finish();
    }


    private void onDoneEditPressed() {
        listener.onAction(19);
    }


    private void onSaveEditPressed() {
        listener.onAction(20);
    }


    private void onRangeOffPressed() {
        listener.onAction(23);
    }


    private void onRangeOnPressed() {
        listener.onAction(22);
    }


    private void onSearchPressed() {
        listener.onAction(27);
    }


    /**
     * Rebuilds both button groups from the two type codes. The checks run in a fixed order and
     * each adds to the end of its group, so that order sets the left-to-right order of the
     * buttons; several checks can match the same code, for example 13 adds both Add and Edit, and
     * 34 adds both a gear and, when allowed, Help.
     */
    private void rebuildButtons() {
        // Clearing both groups first also detaches the kept sync button, which could not be added
        // again while it still had a parent.
        leftBox.removeAllViews();
        rightBox.removeAllViews();

        // The skin is read fresh on each rebuild, so a call after a theme change picks up the new
        // button color.
        AppTheme theme = app.getDeckDatabase().getSkin();

        // Back or Back to Previous (left side)
        if (leftButtonType == 11 ||
            leftButtonType == 12) {
            ImageButton back = factory.createStyledImageButton(activity, R.drawable.general_arrow_left, 0, 12, 22, 21,
                                                               0, theme.getBarButtonColor());
            // Both back types share the arrow icon; type 11 closes the screen and type 12 only
            // reports to the listener.
            if (leftButtonType == 11) {
                back.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        onBackPressed();
                    }
                });
            } else {
                back.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        onBackToPreviousPressed();
                    }
                });
            }
            back.setContentDescription(factory.translate("Back"));
            leftBox.addView(back, factory.scaleDp(buttonWidth), ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Cancel button (left side)
        if (leftButtonType == 5 ||
            leftButtonType == 6) {
            // Types 5 and 6 build the same Cancel button; onCancelPressed tells them apart at
            // click time.
            Button cancel = factory.createButton(activity, "Cancel", true, 23,
                                                 theme.getBarButtonColor(), 15, 15, 0, 0, 1);
            cancel.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    onCancelPressed();
                }
            });
            leftBox.addView(cancel, factory.createLinearParams(LayoutParams.WRAP_CONTENT,
                                                               LayoutParams.MATCH_PARENT, 0, 0, 25));
            cancel.setMinWidth(factory.scaleDp(70));
        }

        // Web back arrow plus a close button
        if (leftButtonType == 24) {
            ImageButton backBtn = factory.createStyledImageButton(activity, R.drawable.general_web_back,
                    0, 0, 20, 20, 0, theme.getBarButtonColor());
            backBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    onWebBackPressed();
                }
            });
            backBtn.setContentDescription(factory.translate("Back"));
            // This layout uses a fixed 70 dp width for both buttons instead of buttonWidth, which
            // gives 140 dp in total next to each other.
            leftBox.addView(backBtn, factory.scaleDp(70), ViewGroup.LayoutParams.MATCH_PARENT);
            // Label is 目次 (contents) when app.applyToAllDecks is set, else Close
            String closeLabel = app.applyToAllDecks ? "\u76ee\u6b21" : "Close";
            Button closeBtn = factory.createButton(activity, closeLabel, true, 23,
                    theme.getBarButtonColor(), 0, 0, 0, 0, 1);
            closeBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    // The close label reuses onBackPressed, so it sends 11 and finishes the
                    // activity, like the plain back arrow.
                    onBackPressed();
                }
            });
            leftBox.addView(closeBtn, factory.scaleDp(70), ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Web back arrow only
        if (leftButtonType == 25) {
            ImageButton backBtn = factory.createStyledImageButton(activity, R.drawable.general_web_back,
                    0, 0, 20, 20, 0, theme.getBarButtonColor());
            backBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    onWebBackPressed();
                }
            });
            backBtn.setContentDescription(factory.translate("Back"));
            leftBox.addView(backBtn, factory.scaleDp(buttonWidth), ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Sync button
        if (syncButton != null) {
            // Added first in the right group so the sync icon sits left of any other right-side
            // button, and added even while hidden so showSyncReady only needs to change its
            // visibility.
            rightBox.addView(syncButton, factory.scaleDp(buttonWidth), ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Settings button
        if (rightButtonType == 34) {
            ImageButton settings = factory.createStyledImageButton(activity, R.drawable.general_gear_new, 0, 0, 22, 21,
                                                                   0, theme.getBarButtonColor());
            settings.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    onSettingsPressed();
                }
            });
            settings.setContentDescription(factory.translate("Settings"));

            // The gear goes to the left group when the left type is 1, otherwise to the right
            // group.
            LinearLayout targetBox = (leftButtonType == 1) ? leftBox : rightBox;
            targetBox.addView(settings, factory.scaleDp(buttonWidth), ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Help button
        if ((leftButtonType == 10 || rightButtonType == 10 ||
             rightButtonType == 34) && !app.applyToAllDecks && !app.isChineseApp) {
            ImageButton help = factory.createStyledImageButton(activity, R.drawable.general_help_new, 0, 0, 18, 19,
                                                               0, theme.getBarButtonColor());
            help.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    onHelpPressed();
                }
            });
            help.setContentDescription(factory.translate("Help"));
            rightBox.addView(help, factory.scaleDp(buttonWidth), ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Save button (right side)
        if (rightButtonType == 7) {
            Button save = factory.createButton(activity, "Save", true, 23,
                                               theme.getBarButtonColor(), 15, 15, 0, 0, 1);
            save.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    onSavePressed();
                }
            });
            rightBox.addView(save, factory.createLinearParams(LayoutParams.WRAP_CONTENT,
                                                              LayoutParams.MATCH_PARENT, 0, 5, 5));
            save.setMinWidth(factory.scaleDp(80));
        }

        // Next/Previous/Done buttons (right side)
        if (rightButtonType == 14 ||
            rightButtonType == 15) {
            // Types 14 and 15 both add Previous and Next; only 14 also adds Done, which sends 18
            // rather than the 19 sent by the type 19 Done button.
            Button prev = factory.createButton(activity, "Previous", true, 23,
                                               theme.getBarButtonColor(), 15, 15, 0, 0, 1);
            prev.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    onPreviousPressed();
                }
            });
            rightBox.addView(prev, factory.createLinearParams(LayoutParams.WRAP_CONTENT,
                                                              LayoutParams.MATCH_PARENT, 0, 0, 0));
            prev.setMinWidth(factory.scaleDp(70));

            Button next = factory.createButton(activity, "Next", true, 23,
                                               theme.getBarButtonColor(), 15, 15, 0, 0, 1);
            next.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    onNextPressed();
                }
            });
            rightBox.addView(next, factory.createLinearParams(LayoutParams.WRAP_CONTENT,
                                                              LayoutParams.MATCH_PARENT, 0, 0, 0));
            next.setMinWidth(factory.scaleDp(70));

            if (rightButtonType == 14) {
                Button done = factory.createButton(activity, "Done", true, 23,
                                                   theme.getBarButtonColor(), 15, 15, 0, 0, 1);
                done.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        onDonePressed();
                    }
                });
                rightBox.addView(done, factory.createLinearParams(LayoutParams.WRAP_CONTENT,
                                                                  LayoutParams.MATCH_PARENT, 0, 0, 5));
                done.setMinWidth(factory.scaleDp(70));
            }
        }

        // Done button (right side)
        if (rightButtonType == 19) {
            Button done = factory.createButton(activity, "Done", true, 23,
                                               theme.getBarButtonColor(), 15, 15, 0, 0, 1);
            done.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    onDoneEditPressed();
                }
            });
            rightBox.addView(done, factory.createLinearParams(LayoutParams.WRAP_CONTENT,
                                                              LayoutParams.MATCH_PARENT, 0, 0, 5));
            done.setMinWidth(factory.scaleDp(70));
        }

        // Save Edit button (right side)
        if (rightButtonType == 20) {
            Button save = factory.createButton(activity, "Save", true, 23,
                                               theme.getBarButtonColor(), 15, 15, 0, 0, 1);
            save.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    onSaveEditPressed();
                }
            });
            rightBox.addView(save, factory.createLinearParams(LayoutParams.WRAP_CONTENT,
                                                              LayoutParams.MATCH_PARENT, 0, 0, 5));
            save.setMinWidth(factory.scaleDp(70));
        }

        // Range ON button (right side)
        if (rightButtonType == 22) {
            Button rangeOn = factory.createButton(activity, "Range: On", true, 23,
                                                  theme.getBarButtonColor(), 15, 15, 0, 0, 1);
            rangeOn.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    onRangeOnPressed();
                }
            });
            rightBox.addView(rangeOn, factory.createLinearParams(LayoutParams.WRAP_CONTENT,
                                                                 LayoutParams.MATCH_PARENT, 0, 0, 5));
        }

        // Range OFF button (right side)
        if (rightButtonType == 23) {
            Button rangeOff = factory.createButton(activity, "Range: Off", true, 23,
                                                   theme.getBarButtonColor(), 15, 15, 0, 0, 1);
            rangeOff.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    onRangeOffPressed();
                }
            });
            rightBox.addView(rangeOff, factory.createLinearParams(LayoutParams.WRAP_CONTENT,
                                                                  LayoutParams.MATCH_PARENT, 0, 0, 5));
        }

        // Add button
        if (rightButtonType == 2 ||
            rightButtonType == 13) {
            ImageButton add = factory.createStyledImageButton(activity, R.drawable.button_plus, 0, 0, 22, 22, 0,
                                                              theme.getBarButtonColor());
            add.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    onAddPressed();
                }
            });
            add.setContentDescription(factory.translate("Add"));
            rightBox.addView(add, factory.scaleDp(buttonWidth), ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Edit Label / Reorder Label (right side)
        if (rightButtonType == 3 ||
            rightButtonType == 33 ||
            rightButtonType == 13) {
            // Type 33 shows "Reorder" while 3 and 13 show "Edit", but all three call startEdit and
            // so send the same code 3.
            String label = (rightButtonType == 33) ?
                    "Reorder" : "Edit";
            Button btn = factory.createButton(activity, label, true, 23,
                                              app.getDeckDatabase().getSkin().getBarButtonColor(),
                                              15, 15, 0, 0, 1);
            btn.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    startEdit();
                }
            });
            rightBox.addView(btn, factory.createLinearParams(LayoutParams.WRAP_CONTENT,
                                                             LayoutParams.MATCH_PARENT, 0, 0, 5));
            btn.setMinWidth(factory.scaleDp(buttonWidth));
        }

        // Japanese flashcard purchase button
        if (rightButtonType == 26) {
            Button redeem = factory.createButton(activity, "\u6697\u8a18\u30ab\u30fc\u30c9\u8cfc\u5165", true, 22,
                                                  theme.getBarButtonColor(), 0, 0, 0, 0, 1);
            redeem.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    onRedeemPressed();
                }
            });
            // A fixed 120 dp width, wider than the usual 75 dp buttons.
            rightBox.addView(redeem, factory.scaleDp(120), ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Search button
        if (rightButtonType == 27) {
            Button search = factory.createButton(activity, "Search", true, 23,
                                                  theme.getBarButtonColor(), 15, 15, 0, 0, 1);
            search.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    onSearchPressed();
                }
            });
            rightBox.addView(search, factory.createLinearParams(LayoutParams.WRAP_CONTENT,
                                                                 LayoutParams.MATCH_PARENT, 0, 0, 5));
        }

        // Two choice buttons with ids 1 and 2, text set later
        if (rightButtonType == 28) {
            // The two choice buttons start with empty text; setChoiceText fills them, and both it
            // and highlightChoice find them by the ids 1 and 2 set below.
            Button choiceA = factory.createButton(activity, "", true, 24,
                                                   theme.getBarButtonColor(), 0, 0, 0, 0, 1);
            choiceA.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    onChoiceAPressed();
                }
            });
            choiceA.setId(1);
            // Each choice button is buttonWidth plus 60, so 135 dp before scaling.
            rightBox.addView(choiceA, factory.scaleDp(buttonWidth + 60), ViewGroup.LayoutParams.MATCH_PARENT);

            Button choiceB = factory.createButton(activity, "", true, 24,
                                                   theme.getBarButtonColor(), 0, 0, 0, 0, 1);
            choiceB.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    onChoiceBPressed();
                }
            });
            choiceB.setId(2);
            rightBox.addView(choiceB, factory.scaleDp(buttonWidth + 60), ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Stats button (right side)
        if (rightButtonType == 31) {
            Button stats = factory.createButton(activity, "Stats", true, 23,
                                                 theme.getBarButtonColor(), 15, 15, 0, 0, 1);
            stats.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    onStatsPressed();
                }
            });
            rightBox.addView(stats, factory.createLinearParams(LayoutParams.WRAP_CONTENT,
                                                               LayoutParams.MATCH_PARENT, 0, 0, 5));
            stats.setMinWidth(factory.scaleDp(buttonWidth));
        }

        // Action button
        if (rightButtonType == 32) {
            ImageButton circle = factory.createStyledImageButton(activity, R.drawable.general_action, 0, 0, 16, 16,
                                                                 0, theme.getBarButtonColor());
            circle.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    onActionPressed();
                }
            });
            circle.setContentDescription(factory.translate("Action"));
            rightBox.addView(circle, factory.scaleDp(buttonWidth), ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Settings gear, on the left when the left type asks for it
        if (leftButtonType == 1 ||
            rightButtonType == 1) {
            ImageButton settings = factory.createStyledImageButton(activity, R.drawable.general_gear_new, 0, 0, 22, 21,
                                                                   0, theme.getBarButtonColor());
            settings.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    onSettingsPressed();
                }
            });
            settings.setContentDescription(factory.translate("Settings"));

            LinearLayout targetBox = (leftButtonType == 1) ? leftBox : rightBox;
            targetBox.addView(settings, factory.scaleDp(buttonWidth), ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Close X: always for types 8 and 9; otherwise on a BaseActivity with hasCards set,
        // unless the right button is one of the editing types
        Activity currentActivity = activity;
        // A BaseActivity with hasCards set gets a close X even when no close type was asked for.
        // For example, such a screen with right type 3 shows Edit and a close X, while with right
        // type 2 the rule below cancels it and only Add appears.
        boolean autoClose = currentActivity instanceof BaseActivity && ((BaseActivity) currentActivity).hasCards;
        // These right types cover Save, Save Edit, Done, Reorder, Add plus Edit, and Add; none of
        // them gets the automatic close X.
        if (rightButtonType == 7 || rightButtonType == 20 || rightButtonType == 19 ||
            rightButtonType == 33 || rightButtonType == 13 || rightButtonType == 2) {
            autoClose = false;
        }
        if (leftButtonType == 8 || leftButtonType == 9 ||
            rightButtonType == 8 || rightButtonType == 9 || autoClose) {
            ImageButton close = factory.createStyledImageButton(currentActivity, R.drawable.general_modal_close,
                                                                0, 0, 18, 19, 0, theme.getBarButtonColor());
            close.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    onClosePressed();
                }
            });
            close.setContentDescription(factory.translate("Close"));
            // Added last, so the close X always sits at the far right.
            rightBox.addView(close, factory.scaleDp(buttonWidth), ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }


    /**
     * Clearing the right group removes the sync button too, so it is hidden during edit mode until
     * rebuildButtons adds it back.
     */
    private void showDoneButton() {
        rightBox.removeAllViews();
        Button done = factory.createButton(activity, "Done", true, 23,
                                           app.getDeckDatabase().getSkin().getBarButtonColor(), 15, 15, 0, 0, 1);
        done.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // This Done button ends edit mode through finishEdit, which sends 4, unlike the
                // type 19 Done button that sends 19.
                finishEdit();
            }
        });
        rightBox.addView(done, factory.createLinearParams(LayoutParams.WRAP_CONTENT,
                                                          LayoutParams.MATCH_PARENT, 0, 0, 5));
        done.setMinWidth(factory.scaleDp(buttonWidth));
    }


    private void onStatsPressed() {
        listener.onAction(31);
    }


    private void onSyncPressed() {
        listener.onAction(21);
    }


    /**
     * The choice is highlighted before the listener hears 29, so the selection is already visible
     * when the listener reacts.
     */
    private void onChoiceAPressed() {
        highlightChoice(0);
        listener.onAction(29);
    }


    private void onChoiceBPressed() {
        highlightChoice(1);
        listener.onAction(30);
    }


    /**
     * Two title taps less than 0.4 seconds apart close the screen, provided the helper's activity
     * stack is not empty; taps at 10.0 and 10.3 seconds give a gap of 0.3 and close it, while taps
     * at 10.0 and 10.5 do not. When the current deck reports isClickCount, taps are ignored
     * entirely and lastTapTime is not updated.
     */
    private void onTitleTapped() {
        if (app.getCurrentDeck() != null && app.getCurrentDeck().isClickCount())
            return;

        double currentTime = factory.nowSeconds();
        if (currentTime - lastTapTime < 0.4) {
            if (factory.getActivityStack().size() != 0)
                onClosePressed();
        }
        // Every counted tap becomes the new reference, so a third quick tap is measured from the
        // second one.
        lastTapTime = currentTime;
    }


    private void onSavePressed() {
        listener.onAction(7);
    }


    private void onWebBackPressed() {
        listener.onAction(25);
    }


    /**
     * Lets the owning screen leave edit mode as if Done were pressed, including the listener call
     * with code 4.
     */
    public void cancelEdit() {
        finishEdit();
    }


    /**
     * Does nothing on screens without a sync button.
     */
    public void hideSync() {
        if (syncButton != null)
            syncButton.setVisibility(GONE);
    }


    // idx 0=A, 1=B
    public void highlightChoice(int idx) {
        for (int i = 0; i < 2; i++) {
            Button btn = (Button) rightBox.findViewById(i + 1);
            if (btn != null) {
                // Resetting every button first means only one choice is highlighted at a time.
                btn.setBackgroundColor(0);
                if (i == idx) {
                    if (app.altGoalMode) {
                        Color2 tint = new Color2(app.getDeckDatabase().
                                getSkin().getTintColor());
                        float mul = 1.15f;
                        btn.setBackgroundColor(new Color2(tint.getRed() * mul, tint.getGreen() * mul,
                                tint.getBlue() * mul, 1f).toArgb());
                    } else {
                        btn.setBackgroundColor(0xff5070b0);
                    }
                }
            }
        }
    }


    public int getLeftButtonType() {
        return leftButtonType;
    }


    public int getRightButtonType() {
        return rightButtonType;
    }


    /**
     * idx 0 sets the button with id 1 and idx 1 the one with id 2; if right type 28 was not built,
     * no button is found and nothing changes.
     */
    public void setChoiceText(int idx, String text) {
        Button btn = (Button) rightBox.findViewById(idx + 1);
        if (btn != null)
            btn.setText(text);
    }


    /**
     * With isEnglish true the given text is treated as a key and passed through translation;
     * otherwise it is shown unchanged.
     */
    public void setTitle(String title, boolean isEnglish) {
        titleView.setText(isEnglish ? factory.translate(title) : title);
    }


    /**
     * Shows the normal sync icon and enables the button so it can be tapped.
     */
    public void showSyncReady() {
        if (syncButton != null) {
            syncButton.setImageResource(R.drawable.general_sync);
            syncButton.setEnabled(true);
            syncButton.setVisibility(VISIBLE);
        }
    }


    /**
     * Switches to the done icon and disables the button, so further taps send no sync action until
     * showSyncReady runs.
     */
    public void showSyncDone() {
        if (syncButton != null) {
            syncButton.setImageResource(R.drawable.general_sync_done);
            syncButton.setEnabled(false);
            syncButton.setVisibility(VISIBLE);
        }
    }


    public boolean getInEdit() {
        return inEdit;
    }


    /**
     * Returns the text as shown, which may already be translated.
     */
    public String getTitle() {
        return titleView.getText().toString();
    }


    /**
     * Re-reads the skin and recolors the bar, the divider and the title before rebuilding the
     * buttons with the new button color.
     */
    protected void applyTheme() {
        AppTheme newTheme = app.getDeckDatabase().getSkin();
        topBar.setBackgroundColor(newTheme.getTintColor());
        divider.setBackgroundColor(newTheme.getBarLineColor());
        titleView.setTextColor(newTheme.getBarTitleColor());
        // The rebuild clears the right group, so the Done button must be restored after it, not
        // before.
        rebuildButtons();
        // A screen in edit mode keeps its Done button.
        if (inEdit)
            showDoneButton();
    }


    /**
     * Needed after either type setter, since the setters only store the code and do not change the
     * visible buttons.
     */
    public void refresh() {
        rebuildButtons();
    }


    /**
     * Must be set before editing starts for startEdit and finishEdit to show, hide and reset the
     * panel; with null, edit mode only swaps the buttons.
     */
    public void setFooterEditView(EditBar editBar) {
        this.footerEditHost = editBar;
    }


    /**
     * A Help code of 10 is stored as 0 when the deck database is not paid, so no help button is
     * built for it.
     */
    public void setLeftButtonType(int type) {
        if (type == 10 && !app.getDeckDatabase().isPaid()) {
            type = 0;
        }
        leftButtonType = type;
    }


    /**
     * Same rule as the left setter: 10 becomes 0 for an unpaid database, and right type 34 still
     * shows Help because it is checked separately.
     */
    public void setRightButtonType(int type) {
        if (type == 10 && !app.getDeckDatabase().isPaid()) {
            type = 0;
        }
        rightButtonType = type;
    }

}
