/*
 * Renders a TableDef, a list of sections holding typed rows, as one flat scrolling list, and turns
 * taps, long presses and swipes into row callbacks. rebuildRows flattens the sections into the
 * items array of header, regular and footer entries. The inner TableAdapter then builds a fresh
 * view for each position, choosing a layout and a row height from the row type or the section
 * mode. Taps arrive through onRowClicked or the per-control listeners, which update TableRow state
 * (checked, marked for delete, value) and then report to the RowClickListener; header taps go to
 * the header listener and left swipes to the overlay listener. inDelete, inReorder and the edit
 * state of the bound FooterView are read both while building views and while handling clicks, so
 * after changing them or the table the caller must rebuild or notify before the views follow.
 * bindControllers must run before delete mode counts rows, and setHeaderRowListener before a mode
 * 2 header is tapped.
 */
package app.tableview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.deck.AppTheme;
import app.deck.Deck;
import app.model.Color2;
import app.settings.AppHelper;
import app.settings.AppSettings;

import callbacks.Callback;
import callbacks.OverlayCallback;
import callbacks.RowClickListener;

import com.elrarix.flashcards.R;
import com.elrarix.flashcards.activity.DecksActivity;

import app.search.MatchRule;

import table.TableDef;
import table.TableRow;
import table.TableSection;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A ListView whose only adapter is the inner TableAdapter, created in the constructor; every list
 * child is built from the items array, and the child's view id is its index in that array.
 */
public class TableListView extends ListView
{
    /**
     * Set while building a type 40 notes row to that row's EditText, so after a layout pass it
     * holds the most recently built notes input.
     */
    public EditText           focusedEditText;
    /**
     * When set, mode 0 and mode 3 section headers use the theme's section header text color and
     * background in place of the plain header text color.
     */
    public boolean            highlightEnabled;
    /**
     * Shrinks the height of a section header with empty text from 36 dp to 16 dp, both in
     * measureHeights and in getView.
     */
    public boolean            compactLabels;
    /**
     * Together with a theme whose active text color is white, this turns on highlightMode in
     * getView, which replaces row backgrounds, text colors and divider colors with fixed values.
     */
    public boolean            hasSelectionMark;
    public boolean            inDialog;

    /**
     * Shared helper and settings singletons, read on every getView call and every measure pass.
     */
    private static final AppHelper ui = AppHelper.getInstance();
    private static final AppSettings settings = AppSettings.getInstance();

    private Context            context;
    private TableDef            tableDef;
    private RowClickListener    rowListener;
    private Callback            headerRowListener;
    private OverlayCallback     overlayListener;
    /**
     * Set only by bindControllers; updateDeleteCount calls it with no null check, so it must be
     * bound before rows can be marked in delete mode.
     */
    private EditBar             deleteCounter;
    /**
     * Optional edit-mode controller; every read checks it for null, and its getInEdit result
     * decides edit arrows, whether checkboxes and radio buttons are shown, and whether checkbox
     * and radio taps are handled.
     */
    private FooterView          editController;
    /**
     * The three control listeners are made once in the constructor and shared by all rows; each
     * finds its row from the clicked view's parent when it fires.
     */
    private View.OnClickListener checkClickListener;
    private View.OnClickListener radioClickListener;
    private View.OnClickListener buttonClickListener;
    /**
     * In delete mode each regular row gets a leading checkbox, arrows are hidden and any row tap
     * toggles the row's delete mark.
     */
    private boolean             inDelete;
    private boolean             alternateTheme;
    /**
     * Sum of header, footer and row heights of the first section, refreshed on each getCount; a
     * notes row uses it to stretch over the space left below.
     */
    private int                 contentHeight;
    /**
     * Flat list of header, regular and footer entries in display order; null until rebuildRows
     * runs, in which case the adapter reports no rows.
     */
    private RowItem[]           items;
    private boolean             inReorder;
    /**
     * First row tapped in reorder mode, waiting for the target row; notifyRowsChanged clears it
     * because rebuilt views lose the highlight.
     */
    private TableRow initialSelectedRow;
    /**
     * Section, row index and time in seconds of the last checkbox toggle; toggleCheck compares
     * them to spot a quick second tap on the same row.
     */
    private int                 lastSection;
    private int                 lastRowIndex;
    private double              lastTapTime;
    /**
     * Set when a left swipe is recognised so the click ListView delivers when the finger lifts is
     * swallowed; onRowClicked clears it after skipping one click.
     */
    private boolean suppressClick;
    /**
     * Direction locked on the first scroll of a gesture: 0 none, 1 finger moving left, 2 right, 3
     * up, 4 down; reset to 0 on each down event.
     */
    private int swipeDirection;
    /**
     * Time of the first notes input build; focus is requested only within 500 ms of it.
     */
    private long                lastFocusTime;
    /**
     * Cleared just before the reorder callback runs and set by setTableDef; if the listener
     * installed a new table during that callback, the local row move is skipped.
     */
    private boolean reorderDirty;

    /**
     * One list entry: regular entries carry a row and no section, header and footer entries carry
     * their section and no row.
     */
    private class RowItem
    {
        static final int REGULAR_ROW = 0;
        static final int HEADER_ROW = 1;
        static final int FOOTER_ROW = 2;

        private int type;
        private TableRow row;
        private TableSection section;

        public RowItem(int type, TableRow row, TableSection section)
        {
            this.type = type;
            this.row = row;
            this.section = section;
        }

        public int getType()
        {
            return type;
        }

        public TableRow getRow()
        {
            return row;
        }

        public TableSection getSection()
        {
            return section;
        }
    }

    /**
     * Needs a TableDef to show anything: with null the items stay null and the list is empty until
     * setTableDef is called.
     */
    public TableListView(Context context, TableDef tableDef, boolean alternateTheme, RowClickListener rowListener)
    {
        super(context);

        this.context = context;
        this.tableDef = tableDef;
        this.alternateTheme = alternateTheme;
        // The rows are flattened before the adapter is attached, so the first getCount already
        // sees the items.
        if (tableDef != null)
            rebuildRows();
        this.rowListener = rowListener;
        checkClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The checkbox or radio button sits directly in the row view, which is the first
                // child of the list's wrapper view; getPositionForView accepts any descendant of a
                // list child and returns that child's adapter position.
                ViewGroup rowView = (ViewGroup)view.getParent();
                int position = getPositionForView(rowView);

                // By the time this runs the click has already flipped the checkbox, so toggleCheck
                // copies the new state into the row.
                toggleCheck(position, rowView);
            }
        };
        radioClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ViewGroup rowView = (ViewGroup)view.getParent();
                int position = getPositionForView(rowView);

                selectRadio(position, rowView);
            }
        };
        buttonClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ViewGroup rowView = (ViewGroup)view.getParent();
                int position = getPositionForView(rowView);
                // Type 22 rows tag their left button 1 and their right button 2; applyRowOption
                // checks the row only for option 2.
                int rowOption = (Integer)view.getTag();

                applyRowOption(position, rowView, rowOption);
            }
        };
        // Listeners exist before the adapter is set, because getView hands them to the controls it
        // creates.
        setAdapter(new TableAdapter());
        setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id)
            {
                // The view is the vertical wrapper getView returns, or the bare row for type 24,
                // which onRowClicked tells apart.
                onRowClicked(position, (ViewGroup)view);
            }
        });
        setBackgroundColor(Color.TRANSPARENT);
        setCacheColorHint(Color.WHITE);
        // Divider height is zero because getView draws its own 1 dp bottom lines with row-specific
        // colors.
        setDividerHeight(0);
    }

    /**
     * Builds a new view tree on every getView call and never reuses convertView, so row layouts
     * can differ freely between positions.
     */
    private class TableAdapter extends BaseAdapter
    {
        /**
         * Screen width in pixels, set in getCount before any getView; every text height
         * measurement subtracts its margins from it.
         */
        private int measuredWidth;

        // Sums up the height of the header, footer and rows of the first section
        private void measureHeights()
        {
            contentHeight = 0;

            // Only form-layout tables are measured; for all other tables contentHeight stays 0, so
            // a notes row can fill the whole list height.
            if (tableDef == null || tableDef.hasFormLayout() == false)
                return;

            // Only the first section counts, and the table must have at least one section here or
            // get(0) throws.
            TableSection section = (TableSection)tableDef.getSections().get(0);
            boolean largeHeaderMode = (section.getMode() == 3);
            // Example for a left-to-right mode 3 section: headLeft is 10 + 5 = 15 and subHeadLeft
            // is 18 + 5 = 23, so the header text is measured in measuredWidth minus scaleDp(23)
            // minus scaleDp(15).
            int subHeadLeft = 18 + (largeHeaderMode? 5 : 0);
            int headLeft = (settings.isRightToLeft()? 24 : 10) + (largeHeaderMode? 5 : 0);
            TextView headLabel = ui.createLabel(context, "", false, 23, 0, 0,
                       Gravity.CENTER_VERTICAL, true);

            if (section.getMode() == 3)
            {
                headLabel.setTypeface(null, Typeface.NORMAL);
                headLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.scaleDp(24));
            }
            String headLabelText = section.getHeader();
            headLabel.setText(headLabelText);

            int heightHeader;
            // A header with empty text gets a fixed spacer height instead of a measured one,
            // matching getView.
            if (headLabelText.length() == 0)
                heightHeader = ui.scaleDp(compactLabels? 16 : 36);
            else
            {
                int widthDraw = measuredWidth - ui.scaleDp(subHeadLeft) - ui.scaleDp(headLeft);

                heightHeader = ui.scaleDp(30) + ui.measureTextHeight(headLabel, widthDraw, false);
            }
            contentHeight += heightHeader;
            String subLabelText = section.getFooter();
            // Footers longer than 200 characters are left-aligned with a 30 dp inset instead of
            // centred with 20 dp, which changes the width used for measuring.
            boolean manyLines = (subLabelText != null && subLabelText.length() > 200);
            TextView subLabel = ui.createLabel(context, "", false, 23, 0, 0, manyLines? Gravity.LEFT
                       :Gravity.CENTER, false);
            int subHeadRight = (manyLines? 30 : 20);

            subLabel.setText(subLabelText);

            int widthSubDraw = measuredWidth - ui.scaleDp(subHeadRight) - ui.scaleDp(20);
            // Footer height is the measured text plus 20 dp above and 10 dp below, the same
            // formula getView uses for the footer entry.
            int headSubHeight = ui.scaleDp(20) + ui.measureTextHeight(subLabel, widthSubDraw, false) + ui.scaleDp(10);

            contentHeight += headSubHeight;
            // Each row counts as a flat 68 dp whatever its real height. Type 40 rows with flag bit
            // 1 are skipped, so a section of three rows, one of them such a note, adds 2 × 68 dp.
            for(TableRow row : (ArrayList<TableRow>)section.getRows())
            {
                if (row.getType() == 40 && (row.flags & 1) != 0)
                    continue;
                contentHeight += ui.scaleDp(68);
            }
        }

        @Override
        public int getCount()
        {
            // getCount runs before ListView lays out children and after each notifyDataSetChanged,
            // so width and contentHeight are current before getView uses them.
            measuredWidth = ui.getScreenWidth();
            measureHeights();
            return (items == null)? 0 : items.length;
        }

        @Override
        public Object getItem(int position)
        {
            // No item objects or stable ids are exposed; click handling works from positions into
            // the items array.
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public int getViewTypeCount()
        {
            // One view type is enough because convertView is never reused.
            return 1;
        }

        @Override
        public int getItemViewType(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Positions map one to one onto the items array built by rebuildRows.
            RowItem item = items[position];
            LinearLayout rowView = new LinearLayout(context);

            rowView.setOrientation(LinearLayout.HORIZONTAL);

            // The table's row height is scaled from dp; when the result is 0, rows default to 68
            // dp, and many row types below replace the height entirely.
            int heightRow = ui.scaleDp(tableDef.getRowHeight());
            if (heightRow == 0)
                heightRow = ui.scaleDp(68);

            AppTheme theme = settings.getDeckDatabase().getSkin();
            // highlightMode needs a selection mark and white active text; darkScheme additionally
            // needs the theme to report gray against its background, and picks the darker set of
            // fixed colors.
            boolean highlightMode = hasSelectionMark && theme.getActiveTextColor() == Color.WHITE;
            boolean darkScheme = highlightMode && theme.isGrayAgainstBackground();

            // Header entries are laid out by section mode: 0 and 3 plain text, 1 a centred banner
            // on a darkened background, 2 a header row with an arrow icon; any other mode leaves
            // the row empty.
            if (item.getType() == RowItem.HEADER_ROW)
            {
                if (item.getSection().getMode() == 0 ||
                        item.getSection().getMode() == 3)
                {
                    boolean largeLabel = (item.getSection().getMode() == 3);
                    int sectionLeftInset = (largeLabel? 5 : 0);
                    // Right-to-left layouts start the header text 24 dp in instead of 10 dp, and
                    // mode 3 adds another 5 dp.
                    int leftInset = (settings.isRightToLeft()? 24 : 10) + sectionLeftInset;
                    TextView blockLabel = ui.createLabel(context, "", false, 23,
                            highlightEnabled? theme.getSectionHeaderTextColor() : theme.getHeaderTextColor(), 0,
                            Gravity.CENTER_VERTICAL, true);

                    rowView.addView(blockLabel, ui.linearParamsWithMargins(LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT, 0, 28, leftInset, 10, 0));
                    if (highlightEnabled)
                        rowView.setBackgroundColor(theme.getSectionHeaderColor());
                    // highlightMode runs after highlightEnabled, so its fixed background wins when
                    // both are on.
                    if (highlightMode)
                        rowView.setBackgroundColor(darkScheme? -14273465 : -4142896);
                    if (item.getSection().getMode() == 3)
                    {
                        blockLabel.setTypeface(null, Typeface.NORMAL);
                        blockLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.scaleDp(24));
                    }
                    String blockTitle = item.getSection().getHeader();
                    blockLabel.setText(blockTitle);

                    int heightSpecial;
                    // Same height rule as measureHeights: fixed 16 or 36 dp for empty text,
                    // otherwise 30 dp plus the measured text height.
                    if (blockTitle.length() == 0)
                        heightSpecial = ui.scaleDp(compactLabels? 16 : 36);
                    else
                    {
                        int widthDraw = measuredWidth - ui.scaleDp(28) - ui.scaleDp(leftInset);

                        heightSpecial = ui.scaleDp(30) + ui.measureTextHeight(blockLabel, widthDraw, false);
                    }
                    // When encryptResponses is on and the unlocalized title matches, the header is
                    // drawn with no background, normal weight and a fixed color, and becomes 5 raw
                    // pixels taller (not dp).
                    if (settings.encryptResponses && ui.unlocalize(blockTitle).equals("My Flashcards"))
                    {
                        blockLabel.setTextColor(-6250320);
                        blockLabel.setTypeface(null, Typeface.NORMAL);
                        heightSpecial += 5;
                        rowView.setBackgroundColor(Color.TRANSPARENT);
                    }
                    // The header's height replaces the default row height for this entry.
                    heightRow = heightSpecial;
                    // For a section whose colorName is "Red", the header text color is picked by
                    // the sum of the theme header color's channels: a sum below 2.0 takes the
                    // first fixed value and, for example, white text (sum 3.0) takes the second.
                    if (item.getSection().colorName != null && item.getSection().colorName.equals("Red"))
                    {
                        Color2 myColor = new Color2(theme.getHeaderTextColor());
                        float lumTotal = myColor.getRed() + myColor.getGreen() + myColor.getBlue();

                        blockLabel.setTextColor((lumTotal < 2.0f)? -7864320 : -2293760);
                    }
                }
                else if (item.getSection().getMode() == 1)
                {
                    // Header text with a fixed translucent alpha
                    int headerTextColor = (theme.getSectionHeaderTextColor() & 0xffffff) - 1073741824;
                    // The masked RGB keeps the channels and subtracting 0x40000000 sets alpha in
                    // two's complement: white 0xFFFFFFFF becomes 0x00FFFFFF, then 0xC0FFFFFF,
                    // alpha 192.
                    TextView headerLabel = ui.createLabel(context, "", false, 24, headerTextColor, 0, Gravity.CENTER, false);

                    rowView.addView(headerLabel, ui.linearParamsWithMargins(LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT, 0, 0, 0, 0, 1));
                    Color2 headerColor = new Color2(theme.getSectionHeaderColor());
                    // The banner background is the section header color with each channel scaled
                    // to 70 % and alpha forced to 1.
                    rowView.setBackgroundColor(new Color2(headerColor.getRed() * 0.7f, headerColor.getGreen() * 0.7f,
                            headerColor.getBlue() * 0.7f, 1.0f).toArgb());
                    headerLabel.setText(item.getSection().getHeader());
                    // Mode 1 banners always take a fixed 36 dp.
                    heightRow = ui.scaleDp(36);
                }
                else if (item.getSection().getMode() == 2)
                {
                    // Mode 2 headers are the only headers isEnabled allows to be clicked; the icon
                    // is one arrow when the section has no rows and the downward arrow when it has
                    // some.
                    TextView headerLabel = ui.createLabel(context, "", false, 26, theme.getSectionHeaderTextColor(), 0, Gravity.CENTER_VERTICAL, false);

                    rowView.addView(headerLabel, ui.linearParamsWithMargins(LayoutParams.WRAP_CONTENT,
                            LayoutParams.MATCH_PARENT, 1, 18, 0, 0, 0));
                    rowView.setBackgroundColor(theme.getSectionHeaderColor());
                    headerLabel.setText(item.getSection().getHeader());
                    ImageView headerIcon = new ImageView(context);
                    headerIcon.setImageResource((item.getSection().getRows().size() == 0)?
                            R.drawable.general_stats_arrow : R.drawable.general_stats_arrow_down);
                    rowView.addView(headerIcon, ui.createLinearParams(35, LayoutParams.MATCH_PARENT, 0, 0, 8));
                }
            }
            else if (item.getType() != RowItem.FOOTER_ROW)
            {
                // Regular rows: the branch on row type below adds the controls to rowView and may
                // replace heightRow; the shared arrow is appended last.
                TableRow row = item.getRow();
                int rowType = row.getType();
                // Disabled rows draw their primary text in the theme's translucent color.
                int stylePrimary = row.isDisabled()? theme.getTranslucentTextColor() : theme.getActiveTextColor();
                int styleSec = theme.getTranslucentTextColor();
                boolean inEdit = editController != null && editController.getInEdit();
                // Arrows never show in delete or reorder mode; in edit mode the row's edit-arrow
                // flag decides, otherwise its normal arrow flag.
                boolean showArrow = (!inDelete && !inReorder) &&
                        (!inEdit && row.hasArrow() || inEdit && row.hasEditArrow());
                // heightText is the 38 dp allowance added to measured text heights; stylePad is
                // the right margin, 18 dp when an arrow follows and 30 dp without, and widthRight
                // is the 34 dp taken from measured widths for the arrow.
                int heightText = ui.scaleDp(38);
                int stylePad = showArrow ? 18 : 30;
                int widthRight = showArrow? 34 : 0;

                // Default background is a selector built from the row color; alternateTheme picks
                // the plain row color instead of the active one.
                rowView.setBackgroundDrawable(ui.createSelectorDrawable(alternateTheme?
                        theme.getRowColor() : theme.getActiveRowColor()));
                // highlightMode replaces that selector with fixed colors and forces primary text
                // to black, or to white in the dark scheme.
                if (highlightMode)
                    if (!darkScheme)
                    {
                        rowView.setBackgroundDrawable(ui.createSelectorDrawable(settings.tintedRows? -3091240 : -592138));
                        stylePrimary = Color.BLACK;
                    }
                    else
                    {
                        rowView.setBackgroundDrawable(ui.createSelectorDrawable(-15459035));
                        stylePrimary = Color.WHITE;
                    }
                // The row tint is applied after the highlight override, so it tints the forced
                // color as well.
                if (row.tint != 0)
                {
                    Color2 myColor = new Color2(stylePrimary);
                    myColor.applyTint(row.tint);
                    stylePrimary = myColor.toArgb();
                }
                int styleText = stylePrimary;
                // In delete mode a leading checkbox with id 1001 is added; it is not focusable, so
                // the row can still receive ListView item clicks, and toggleCheck finds it by that
                // id.
                if (inDelete)
                {
                    CheckBox checkBox = new CheckBox(context);

                    checkBox.setId(1001);
                    checkBox.setFocusable(false);
                    checkBox.setOnClickListener(checkClickListener);
                    rowView.addView(checkBox, ui.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0, 8, 2));
                    if (row.isMarkedForDelete())
                        checkBox.setChecked(true);
                }
                // Types 0 and 1 show the key as one label; type 0 is cut to a single line while
                // type 1 wraps and takes its measured height.
                if (rowType == 0 || rowType == 1)
                {
                    // A row text size of 0 means the default size 26.
                    TextView rowLabel = ui.createLabel(context, "", false, (row.getTextSize() == 0)? 26 : row.getTextSize(),
                            styleText, 0, Gravity.CENTER_VERTICAL, tableDef.isBoldText());

                    if (rowType == 0)
                        rowLabel.setMaxLines(1);
                    // Right-to-left rows keep a fixed 26 dp right margin in place of stylePad.
                    int rowRightMargin = (!settings.isRightToLeft()? stylePad : 26);

                    rowView.addView(rowLabel, ui.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1, 28, rowRightMargin));
                    rowLabel.setText(row.getKey());
                    if (row.isDisabled())
                        rowLabel.setContentDescription(rowLabel.getText() + " (Disabled)");
                    if (rowType == 1)
                    {
                        // Example: with an arrow, stylePad 18 and widthRight 34, so the text is
                        // measured in measuredWidth minus scaleDp(28 + 18 + 34) = scaleDp(80), and
                        // the row height is that text height plus 38 dp.
                        int widthDraw = measuredWidth - ui.scaleDp(28 + rowRightMargin + widthRight);

                        heightRow = ui.measureTextHeight(rowLabel, widthDraw, false) + heightText;
                        if (settings.arabicMode)
                            rowLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        // An empty multi-line label gets a spoken description with the 1-based row
                        // index, for example "Text 3 Blank" for row index 2.
                        if (rowLabel.getText() == null || rowLabel.getText().length() == 0)
                            rowLabel.setContentDescription("Text " + (row.getRowIndex() + 1) + " Blank");
                    }
                    if (settings.encryptResponses && ui.unlocalize(row.getKey()).equals("Download Material"))
                        rowLabel.setTextColor(Color.WHITE);
                    // In Arabic mode, rows tagged with the string "Arabic" switch to the Arabic
                    // typeface at 1.4 times the current pixel size.
                    if (settings.arabicMode && row.getTag() != null && row.getTag() instanceof String && row.getTag().equals("Arabic"))
                    {
                        rowLabel.setTypeface(settings.arabicTypeface);
                        rowLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, rowLabel.getTextSize() * 1.4f);
                    }
                }
                else if (rowType == 3)
                {
                    // Type 3 is a centred, button-like label filling the row.
                    TextView rowLabel = ui.createLabel(context, "", false, 26, styleText, 0, Gravity.CENTER, false);

                    rowView.addView(rowLabel, ui.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1, 0, 0));
                    rowLabel.setText(row.getKey());
                    if (row.isDisabled())
                        rowLabel.setContentDescription(rowLabel.getText() + " (Disabled)");
                    // This sets style 1 on the TableRow itself, so the change stays on the row
                    // after the view is gone.
                    if (settings.arabicMode && row.getKey() != null && row.getKey().equals("Yallah!"))
                        row.setStyle(1);
                    // Style 1 paints a fixed selector background with bold white text.
                    if (row.getStyle() == 1)
                    {
                        rowView.setBackgroundDrawable(ui.createSelectorDrawable(-14634960));
                        rowLabel.setTextColor(Color.WHITE);
                        rowLabel.setTypeface(null, Typeface.BOLD);
                    }
                    if (row.getKey() != null && row.getKey().equals("Delete Account") && rowType == 3)
                        rowLabel.setTextColor(Color.RED);
                }
                else if (rowType == 4)
                {
                    // Weighted empty views on both sides centre the icon and label as one group.
                    rowView.addView(new View(context), ui.createLinearParams(5, LayoutParams.MATCH_PARENT, 1, 0, 0));
                    ImageView rowIcon = new ImageView(context);
                    rowView.addView(rowIcon, ui.createLinearParams(56, LayoutParams.MATCH_PARENT, 0, 0, 0));
                    TextView rowLabel = ui.createLabel(context, "", false, 26, styleText, 0, Gravity.CENTER_VERTICAL, false);
                    rowView.addView(rowLabel, ui.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0, 18, 0));
                    rowView.addView(new View(context), ui.createLinearParams(5, LayoutParams.MATCH_PARENT, 1, 0, 0));
                    rowIcon.setImageResource(row.getIconId());
                    rowLabel.setText(row.getKey());
                }
                else if (rowType == 5)
                {
                    LinearLayout rowGroup = new LinearLayout(context);

                    // Type 5 has a fixed height of 52 dp plus 34 dp plus 8 raw pixels, matching
                    // its two fixed-height labels.
                    heightRow = ui.scaleDp(52) + ui.scaleDp(34) + 8;
                    rowGroup.setOrientation(LinearLayout.VERTICAL);
                    rowView.addView(rowGroup, ui.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1, 0, 0));
                    // Style 0 centres both lines and draws the second in the secondary color; any
                    // other style left-aligns them in the primary color.
                    boolean scheme2 = (row.getStyle() == 0);
                    boolean styleGap = (row.getStyle() == 0);
                    // The key is split on tabs into title and subtitle; for "Title\tSub" the lines
                    // are "Title" and "Sub", and with no tab the subtitle is left empty.
                    String[] rowElements = row.getKey().split("\t");
                    TextView rowLabel = ui.createLabel(context, "", false, 26,
                            styleText, 0, (styleGap? Gravity.CENTER_HORIZONTAL : Gravity.LEFT) | Gravity.BOTTOM, true);

                    rowGroup.addView(rowLabel, ui.createLinearParams(LayoutParams.MATCH_PARENT, 52, 0, 18, 18));
                    rowLabel.setText(rowElements[0]);
                    TextView subLabel = ui.createLabel(context, "", false, 22,
                            scheme2? styleSec : styleText, 0, (styleGap? Gravity.CENTER_HORIZONTAL : Gravity.LEFT) | Gravity.CENTER_VERTICAL, false);
                    rowGroup.addView(subLabel, ui.createLinearParams(LayoutParams.MATCH_PARENT, 34, 0, 18 , 18));
                    subLabel.setText((rowElements.length <= 1)? null : rowElements[1]);
                }
                else if (rowType == 2)
                {
                    LinearLayout rowGroup = new LinearLayout(context);

                    rowGroup.setOrientation(LinearLayout.VERTICAL);
                    rowView.addView(rowGroup, ui.createLinearParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.MATCH_PARENT, 1, 28, stylePad));
                    TextView rowLabel = ui.createLabel(context, "", false, 26,
                            row.isDisabled()? styleSec : styleText, 0,
                            Gravity.BOTTOM, true);

                    rowGroup.addView(rowLabel, LayoutParams.MATCH_PARENT, ui.scaleDp(48));
                    rowLabel.setText(row.getKey());

                    TextView subLabel = ui.createLabel(context, "", false, 22,
                            styleSec, 0,
                            Gravity.BOTTOM, false);

                    subLabel.setText(row.getText());
                    int widthDraw = measuredWidth - ui.scaleDp(28 + stylePad + widthRight);
                    // The subtitle gets its measured height plus 10 dp; the row is then 48 dp for
                    // the title plus that plus 15 dp.
                    int subHeight = ui.measureTextHeight(subLabel, widthDraw, false) + ui.scaleDp(10);

                    rowGroup.addView(subLabel, LayoutParams.MATCH_PARENT, subHeight);
                    heightRow = ui.scaleDp(48) + subHeight + ui.scaleDp(15);
                }
                else if (rowType == 6)
                {
                    // Type 6 shows key and value on one line; style 1 draws both in the secondary
                    // color, and the value uses the card text color only when the row is enabled
                    // and style is not 1.
                    boolean controlGap = (row.getStyle() == 1);
                    TextView rowLabel = ui.createLabel(context, "", false, 26,
                            controlGap? styleSec : styleText, 0,
                            Gravity.CENTER_VERTICAL, false);
                    TextView subLabel = ui.createLabel(context, "", false, 26,
                            !row.isDisabled() && !controlGap ? theme.getActiveCardTextColor() : styleSec, 0,
                            Gravity.CENTER_VERTICAL | Gravity.RIGHT, false);

                    // Right-to-left swaps the two labels and their gravities so the value sits on
                    // the left.
                    if (!settings.isRightToLeft())
                    {
                        rowView.addView(rowLabel, ui.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1, 28, 0));
                        rowView.addView(subLabel, ui.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0, 0, stylePad));
                    }
                    else
                    {
                        rowView.addView(subLabel, ui.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0, 26, 0));
                        rowView.addView(rowLabel, ui.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1, 0, 24));
                        subLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        rowLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                    }
                    rowLabel.setText(row.getKey());
                    subLabel.setText(row.getText());
                    // In extended mode a value containing a line break adds 20 dp so both lines
                    // fit.
                    if (settings.extendedMode && row.getText() != null && row.getText().contains("\n"))
                        heightRow += ui.scaleDp(20);
                }
                else if (rowType == 39)
                {
                    LinearLayout rowGroup = new LinearLayout(context);

                    rowGroup.setOrientation(LinearLayout.VERTICAL);
                    rowView.addView(rowGroup, ui.createLinearParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.MATCH_PARENT, 1, 28, stylePad));
                    // Type 39 puts a small caption above a wrapped value; the height is 54 dp plus
                    // the measured value height (plus 10 dp) plus 10 dp.
                    TextView rowLabel = ui.createLabel(context, "", false, 22,
                            !row.isDisabled()? theme.getActiveCardTextColor() : styleSec, 0,
                            Gravity.BOTTOM, true);

                    rowLabel.setText(row.getKey());
                    rowGroup.addView(rowLabel, ui.linearParamsWithMargins(LayoutParams.MATCH_PARENT, 44, 0, 0, 0, 0, 10));

                    TextView subLabel = ui.createLabel(context, "", false, 26,
                            styleText, 0,
                            Gravity.TOP, false);

                    subLabel.setText(row.getText());
                    int widthDraw = measuredWidth - ui.scaleDp(28 + stylePad + widthRight);
                    int subHeight = ui.measureTextHeight(subLabel, widthDraw, false) + ui.scaleDp(10);

                    rowGroup.addView(subLabel, LayoutParams.MATCH_PARENT, subHeight);
                    heightRow = ui.scaleDp(54) + subHeight + ui.scaleDp(10);
                }
                else if (rowType == 41)
                {
                    ViewGroup rowGroup = new RelativeLayout(context);

                    rowView.addView(rowGroup, ui.linearParamsWithMargins(LayoutParams.WRAP_CONTENT,
                            LayoutParams.MATCH_PARENT, 1, 0, 0, 0, 0));
                    String rowValue = row.getText();
                    boolean noValue = (rowValue == null || rowValue.length() == 0);
                    Color2 myColor = new Color2(settings.getDeckDatabase().getSkin().getActiveTextColor());
                    // The hint color is the active text color at 30 % alpha, the same rule the
                    // text-input rows use for their hint.
                    int hintColor = new Color2(myColor.getRed(), myColor.getGreen(), myColor.getBlue(), 0.3f).toArgb();
                    // Without a value the title is shown as a hint, otherwise it moves to a small caption
                    TextView valueLabel = ui.createLabel(context, noValue? row.getKey() : rowValue, false, 28,
                            noValue? hintColor : theme.getActiveCardTextColor(), 0, Gravity.CENTER_VERTICAL, false);

                    rowGroup.addView(valueLabel, ui.createRelativeLayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT, 0, 0, 0, 0, 28, stylePad, 20, 0));
                    rowGroup.addView(ui.createLabel(context, noValue? "" : row.getKey(), false, 22,
                            theme.getTranslucentTextColor(), 0, Gravity.TOP | Gravity.RIGHT, false),
                            ui.createRelativeLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                            0, 0, 0, 0, 0, stylePad, 6, 0));
                    // Type 41 rows always take 90 dp, leaving room for the caption above the
                    // value.
                    heightRow = ui.scaleDp(90);
                }
                else if (rowType == 12)
                {
                    // Type 12 is 130 dp plus 20 raw pixels: a title with its value on the right,
                    // then two secondary lines.
                    int heightSpecial = ui.scaleDp(130) + 20;
                    LinearLayout rowGroup = new LinearLayout(context);

                    rowGroup.setOrientation(LinearLayout.VERTICAL);
                    rowView.addView(rowGroup, ui.createLinearParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.MATCH_PARENT, 1, 0, 0));

                    LinearLayout rowSplit = new LinearLayout(context);

                    rowSplit.setOrientation(LinearLayout.HORIZONTAL);
                    rowGroup.addView(rowSplit);

                    TextView rowLabel = ui.createLabel(context, "", false, 26,
                            styleText, 0, Gravity.CENTER_VERTICAL, true);

                    rowSplit.addView(rowLabel, ui.createLinearParams(LayoutParams.WRAP_CONTENT, 78, 1, 28, 0));
                    TextView valueLabel = ui.createLabel(context, "", false, 26,
                            theme.getActiveCardTextColor(), 0, Gravity.CENTER_VERTICAL | Gravity.RIGHT, false);

                    rowSplit.addView(valueLabel, ui.createLinearParams(LayoutParams.WRAP_CONTENT, 78, 0, 0, stylePad));
                    TextView firstLine = ui.createLabel(context, "", false, 22,
                            styleSec, 0, Gravity.CENTER_VERTICAL | Gravity.RIGHT, false);

                    rowGroup.addView(firstLine, ui.createLinearParams(320, 29, 0, 28, 0));
                    TextView secondLine = ui.createLabel(context, "", false, 22,
                            styleSec, 0, Gravity.CENTER_VERTICAL | Gravity.RIGHT, false);

                    rowGroup.addView(secondLine, ui.createLinearParams(320, 29, 0, 28, 0));

                    // Key tab parts fill the title and the two lines in order; "A\tB" shows "A"
                    // and "B" and leaves the second line empty.
                    String[] rowElements = row.getKey().split("\t");

                    rowLabel.setText(rowElements[0]);
                    valueLabel.setText(row.getText());
                    firstLine.setText((rowElements.length <= 1)? null : rowElements[1]);
                    secondLine.setText((rowElements.length <= 2)? null : rowElements[2]);
                    heightRow = heightSpecial;
                }
                else if (rowType == 7 || rowType == 8)
                {
                    // Types 7 and 8 pair a right-aligned key column of fixed width with a value
                    // label; only type 8 measures the value to size the row.
                    TextView rowLabel = ui.createLabel(context, "", false, 22,
                            !row.isDisabled()? theme.getActiveCardTextColor() : styleSec, 0,
                            Gravity.CENTER_VERTICAL | Gravity.RIGHT, false);
                    TextView subLabel = ui.createWrapLabel(context, "", false, 26,
                            styleText, 0, Gravity.CENTER_VERTICAL, tableDef.isBoldText(), rowType == 7);
                    int labelWidth = row.labelWidth;

                    // A row label width of 0 falls back to the table-wide label width.
                    if (labelWidth == 0)
                        labelWidth = tableDef.getLabelWidth();
                    if (!settings.isRightToLeft())
                    {
                        rowView.addView(rowLabel, ui.linearParamsWithMargins(labelWidth + 18, LayoutParams.MATCH_PARENT, 0, 0, 20, 2, 0));
                        rowView.addView(subLabel, ui.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1, 0, 16));
                    }
                    else
                    {
                        rowView.addView(subLabel, ui.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1, 16, 0));
                        rowView.addView(rowLabel, ui.linearParamsWithMargins(labelWidth + 18, LayoutParams.MATCH_PARENT, 0, 20, 0, 2, 0));
                        subLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                        rowLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    }
                    rowLabel.setText(row.getKey());
                    subLabel.setText(row.getText());
                    if (rowType == 8)
                    {
                        // The value width subtracts the key column (labelWidth + 18 dp), its 20 dp
                        // margin and 16 dp of right margin, plus 34 dp more when the row has an
                        // arrow; the row height is the measured text plus 38 dp.
                        int widthDraw = measuredWidth - ui.scaleDp(18) - ui.scaleDp(labelWidth)
                                - ui.scaleDp(20) - ui.scaleDp(16)
                                - (row.hasArrow()? ui.scaleDp(18) + ui.scaleDp(16) : 0);

                        heightRow = ui.measureTextHeight(subLabel, widthDraw, false) + heightText;
                    }
                }
                else if (rowType == 10)
                {
                    TextView rowLabel = ui.createLabel(context, "", false, 22,
                            theme.getActiveCardTextColor(), 0,
                            Gravity.CENTER_VERTICAL | Gravity.RIGHT, false);

                    rowLabel.setText(row.getKey());

                    View leftSpacer = new View(context);
                    ImageView rowIcon = new ImageView(context);
                    // Type 10 expects a Bitmap in the row tag; its pixel size sets the image view
                    // size and the row height.
                    Bitmap rowImage = (Bitmap)row.getTag();
                    View rightSpacer = new View(context);

                    rowIcon.setImageBitmap(rowImage);
                    if (!settings.isRightToLeft())
                    {
                        rowView.addView(rowLabel, ui.linearParamsWithMargins(158,
                                LayoutParams.MATCH_PARENT, 0, 0, 20, 2, 0));
                        rowView.addView(leftSpacer, ui.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1, 0, 0));
                        rowView.addView(rowIcon, ui.linearParamsWithMargins(rowImage.getWidth(), rowImage.getHeight(), 0, 0, 0, 8, 8));
                        rowView.addView(rightSpacer, ui.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1, 0, 0));
                    }
                    else
                    {
                        rowView.addView(leftSpacer, ui.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1, 0, 0));
                        rowView.addView(rowIcon, ui.linearParamsWithMargins(rowImage.getWidth(), rowImage.getHeight(), 0, 0, 0, 8, 8));
                        rowView.addView(rightSpacer, ui.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1, 0, 0));
                        rowView.addView(rowLabel, ui.linearParamsWithMargins(158,
                                LayoutParams.MATCH_PARENT, 0, 20, 0, 2, 0));
                        rowLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    }
                    // The row height is the bitmap height run through scaleDp plus 8 dp above and
                    // below; a 100-pixel-tall bitmap gives scaleDp(100) + 2 × scaleDp(8).
                    heightRow = ui.scaleDp(rowImage.getHeight()) + ui.scaleDp(8) + ui.scaleDp(8);
                }
                else if (rowType == 9)
                {
                    // Type 9 has the same layout as type 10 with a resource icon 40 wide, and
                    // keeps the default row height.
                    TextView rowLabel = ui.createLabel(context, "", false, 22,
                            theme.getActiveCardTextColor(), 0,
                            Gravity.CENTER_VERTICAL | Gravity.RIGHT, false);

                    rowLabel.setText(row.getKey());

                    View leftSpacer = new View(context);
                    ImageView rowIcon = new ImageView(context);

                    rowIcon.setImageResource(row.getIconId());
                    View rightSpacer = new View(context);

                    if (!settings.isRightToLeft())
                    {
                        rowView.addView(rowLabel, ui.linearParamsWithMargins(158,
                                LayoutParams.MATCH_PARENT, 0, 0, 20, 2, 0));
                        rowView.addView(leftSpacer, ui.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1, 0, 0));
                        rowView.addView(rowIcon, ui.createLinearParams(40, LayoutParams.MATCH_PARENT, 0, 0, 0));
                        rowView.addView(rightSpacer, ui.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1, 0, 0));
                    }
                    else
                    {
                        rowView.addView(leftSpacer, ui.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1, 0, 0));
                        rowView.addView(rowIcon, ui.createLinearParams(40, LayoutParams.MATCH_PARENT, 0, 0, 0));
                        rowView.addView(rightSpacer, ui.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1, 0, 0));
                        rowView.addView(rowLabel, ui.linearParamsWithMargins(158,
                                LayoutParams.MATCH_PARENT, 0, 20, 0, 2, 0));
                        rowLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    }
                }
                else if (rowType == 11)
                {
                    TextView rowLabel = ui.createLabel(context, "", false, 26, styleText, 0, Gravity.CENTER_VERTICAL, false);

                    rowView.addView(rowLabel, ui.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1, 28, 0));
                    rowLabel.setText(row.getKey());
                    // The row text is parsed as a color and a swatch is shown only when that
                    // color's alpha is not zero.
                    if (Color2.parseColorOrDefault(row.getText(), true).getAlpha() != 0)
                    {
                        RelativeLayout rowBorder = new RelativeLayout(context);

                        rowBorder.setBackgroundColor(Color.BLACK);
                        rowView.addView(rowBorder, ui.linearParamsWithMargins(48, LayoutParams.MATCH_PARENT, 0, 10, 15, 10, 10));

                        RelativeLayout rowBox = new RelativeLayout(context);

                        rowBox.setBackgroundColor(Color2.parseColorOrDefault(row.getText(), true).toArgb());
                        // The inner box is inset by 2 inside the black frame, so the frame shows
                        // as a thin border around the swatch.
                        rowBorder.addView(rowBox, ui.createRelativeLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0, 0, 0, 2, 2, 2, 2));
                    }
                }
                else if (rowType == 13 || rowType == 30)
                {
                    // Types 13 and 30 are checkbox rows; type 30 adds a vertical line before the
                    // checkbox and never flips for right-to-left.
                    boolean withLine = (rowType == 30);
                    TextView rowLabel;

                    if (row.getStyle() == 0)
                        rowLabel = ui.createLabel(context, "", false, 26,
                                styleText, 0, Gravity.CENTER_VERTICAL, tableDef.isBoldText());
                    else
                        rowLabel = ui.createLabel(context, "", false, 26,
                                theme.getActiveCardTextColor(), 0, Gravity.CENTER_VERTICAL, true);
                    rowLabel.setText(row.getKey());

                    CheckBox checkBox = new CheckBox(context);

                    checkBox.setId(1001);
                    checkBox.setFocusable(false);
                    checkBox.setOnClickListener(checkClickListener);
                    // The checkbox with id 1001 is added only outside edit mode; onRowClicked
                    // toggles type 13 only outside edit mode, so it never looks for a checkbox
                    // that is missing.
                    if (!row.isEnabled())
                        checkBox.setEnabled(false);
                    if (row.isChecked())
                        checkBox.setChecked(true);
                    if (settings.isRightToLeft() && rowType != 30)
                    {
                        if (!inEdit)
                            rowView.addView(checkBox, ui.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0, 16, 0));
                        rowView.addView(rowLabel, ui.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1, 0, 26));
                    }
                    else
                    {
                        rowView.addView(rowLabel, ui.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1, 28, 0));
                        if (!inEdit)
                        {
                            if (withLine)
                            {
                                View lineView = new View(context);

                                lineView.setBackgroundColor(styleText);
                                rowView.addView(lineView, ui.createLinearParams(1, LayoutParams.MATCH_PARENT, 0, 0, 10));
                            }
                            rowView.addView(checkBox, ui.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0, 0, 14));
                        }
                    }
                }
                else if (rowType == 27)
                {
                    TextView rowLabel;

                    // Type 27 uses style 0 for normal text with one arrow, and any other style for
                    // bold card-colored text with the downward arrow.
                    if (row.getStyle() == 0)
                        rowLabel = ui.createLabel(context, "", false, 26,
                                styleText, 0, Gravity.CENTER_VERTICAL, tableDef.isBoldText());
                    else
                        rowLabel = ui.createLabel(context, "", false, 26,
                                theme.getActiveCardTextColor(), 0, Gravity.CENTER_VERTICAL, true);
                    rowView.addView(rowLabel, ui.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1, 28, 0));
                    rowLabel.setText(row.getKey());
                    if (!inEdit)
                    {
                        ImageView expandIcon = new ImageView(context);
                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                                (row.getStyle() == 0)? R.drawable.general_stats_arrow : R.drawable.general_stats_arrow_down);

                        // The arrow resource is decoded and tinted gray here, unlike the mode 2
                        // header, which shows the resource untinted.
                        expandIcon.setImageBitmap(ui.tintBitmap(bitmap, Color.GRAY));
                        rowView.addView(expandIcon, ui.createLinearParams(35, LayoutParams.MATCH_PARENT, 0, 0, 8));
                    }
                }
                else if (rowType == 14 || rowType == 15 || rowType == 17)
                {
                    // Types 14, 15 and 17 are single-line radio rows; selectRadio treats 15 as
                    // deselectable and 17 as spanning the whole table.
                    TextView rowLabel = ui.createLabel(context, "", false, 26,
                            styleText, 0,
                            Gravity.CENTER_VERTICAL, false);

                    rowLabel.setText(row.getKey());

                    RadioButton radioButton = new RadioButton(context);

                    // Radio buttons use id 1002, which selectRadio looks up to update visible rows
                    // in place.
                    radioButton.setId(1002);
                    radioButton.setFocusable(false);
                    radioButton.setOnClickListener(radioClickListener);
                    if (!row.isEnabled())
                        radioButton.setEnabled(false);
                    if (row.isChecked())
                        radioButton.setChecked(true);
                    if (!settings.isRightToLeft())
                    {
                        rowView.addView(rowLabel, ui.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1, 28, 0));

                        if (!inEdit)
                            rowView.addView(radioButton, ui.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0, 0, 10));
                    }
                    else
                    {
                        if (!inEdit)
                            rowView.addView(radioButton, ui.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0, 16, 0));
                        rowView.addView(rowLabel, ui.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1, 0, 26));
                    }
                }
                else if (rowType == 16)
                {
                    LinearLayout rowGroup = new LinearLayout(context);

                    // Type 16 is a two-line radio row of 48 dp plus 30 dp plus 12 raw pixels; its
                    // radio button is left out in edit mode, matching the edit check in
                    // onRowClicked.
                    heightRow = ui.scaleDp(48) + ui.scaleDp(30) + 12;
                    rowGroup.setOrientation(LinearLayout.VERTICAL);
                    rowView.addView(rowGroup, ui.createLinearParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.MATCH_PARENT, 1, 28, 10));
                    TextView rowLabel = ui.createLabel(context, "", false, 26,
                            styleText, 0, Gravity.BOTTOM, true);

                    rowGroup.addView(rowLabel, LayoutParams.MATCH_PARENT, ui.scaleDp(48));
                    rowLabel.setText(row.getKey());
                    TextView subLabel = ui.createLabel(context, "", false, 22,
                            styleSec, 0, Gravity.BOTTOM, false);

                    rowGroup.addView(subLabel, LayoutParams.MATCH_PARENT, ui.scaleDp(30));
                    subLabel.setText(row.getText());

                    if (!inEdit)
                    {
                        RadioButton radioButton = new RadioButton(context);

                        radioButton.setId(1002);
                        radioButton.setFocusable(false);
                        radioButton.setOnClickListener(radioClickListener);
                        if (!row.isEnabled())
                            radioButton.setEnabled(false);
                        rowView.addView(radioButton, ui.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0, 0, 10));
                        if (row.isChecked())
                            radioButton.setChecked(true);
                    }
                }
                else if (rowType == 18)
                {
                    AppSettings appSettings = AppSettings.getInstance();
                    boolean remakeBackground = false;
                    Deck deck = null;
                    // Type 18 rows carry a Deck in the tag; a progress bar is drawn behind the
                    // labels only when the progress bar setting is on and the deck's stats mode is
                    // 2 with stats style 0.
                    if (row.getTag() instanceof Deck) {
                        deck = (Deck)row.getTag();
                        if (appSettings.showProgressBar && deck.getOptions() != null && deck.getOptions().getStatsMode() == 2
                                && deck.getOptions().getStatsStyle() == 0)
                            remakeBackground = true;
                    }

                    ViewGroup rowGroup;
                    if (remakeBackground == false)
                    {
                        // Without the bar, icon and labels go straight into the row view.
                        rowGroup = rowView;
                    } else {
                        RelativeLayout rowCanvas = new RelativeLayout(context);
                        rowView.addView(rowCanvas, ui.createLinearParams(LayoutParams.WRAP_CONTENT,
                                    LayoutParams.MATCH_PARENT, 1, 0, 0));

                        LinearLayout barGroup = new LinearLayout(context);
                        barGroup.setOrientation(LinearLayout.HORIZONTAL);
                        rowCanvas.addView(barGroup, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

                        // The last color with a share takes up the remaining width
                        int startVisible = -1;
                        for (int a = 1; a < 6; a++) {
                            if (deck.getColorComponents()[a] > 0.0f) {
                                startVisible = a - 1;
                            }
                        }
                        if (startVisible != -1) {
                            Point displaySize = ui.getDisplaySize();
                            int minSide = ui.minOf(displaySize.x, displaySize.y);
                            int sides = ui.scaleDp(19);
                            // The bar is as wide as the shorter screen side minus 19 dp and 150
                            // dp.
                            int width = minSide - sides - ui.scaleDp(150);
                            int height = ui.scaleDp(6);
                            // The height is made even so that height / 2 is an exact radius for
                            // the rounded ends.
                            if (height % 2 == 1)
                                height += 1;
                            int ending = height / 2;
                            Bitmap imagePop = Bitmap.createScaledBitmap(appSettings.blankBitmap, width, height, false);
                            Canvas canvasPop = new Canvas(imagePop);
                            Paint paint = new Paint();
                            paint.setStyle(Paint.Style.FILL);
                            int left = 0;
                            for (int a = 0; a < 5; a++) {
                                int color = 0;

                                if (a == 0) {
                                    color = (new Color2(1.0f, 0.0f, 0.0f, 1.0f)).toArgb();
                                }
                                else if (a == 1) {
                                    color = (new Color2(1.0f, 0.5f, 0.0f, 1.0f)).toArgb();
                                }
                                else if (a == 2) {
                                    color = (new Color2(0.92f, 0.88f, 0.0f, 1.0f)).toArgb();
                                }
                                else if (a == 3) {
                                    color = (new Color2(0.0f, 0.9f, 0.0f, 1.0f)).toArgb();
                                }
                                else if (a == 4) {
                                    color = (new Color2(0.25f, 0.45f, 1.0f, 1.0f)).toArgb();
                                }
                                paint.setColor(color);
                                float share = deck.getColorComponents()[a+1];
                                if (share != 0.0f) {
                                    // Each color gets its share of the full width, but the last
                                    // visible one takes whatever width remains, so rounding leaves
                                    // no gap. Example with width 500 and shares 0.5 and 0.3 in
                                    // slots 1 and 2: the first draws 250, the second fills the
                                    // other 250.
                                    int count = (a != startVisible)? (int)(width * share) : width - left;
                                    ui.drawRectangle(canvasPop, paint, left, 0, count, height);
                                    left += count;
                                }
                            }
                            // Rounded mask that cuts the colored bar to the filled part
                            Bitmap maskPop = Bitmap.createScaledBitmap(appSettings.blankBitmap, width, height, false);
                            Canvas canvasMask = new Canvas(maskPop);
                            Paint maskPaint = new Paint();
                            maskPaint.setStyle(Paint.Style.FILL);
                            maskPaint.setColor(Color.BLACK);
                            maskPaint.setAntiAlias(true);

                            // Component 0 is cut from the right: with width 500 and component 0
                            // equal to 0.2, rightSide is 500 − 100 = 400, so the mask keeps 0 to
                            // 400 with half-circle ends.
                            int rightSide = width - (int)(width * deck.getColorComponents()[0]);
                            ui.drawRectangle(canvasMask, maskPaint, ending, 0, rightSide - ending * 2, height);
                            canvasMask.drawCircle(ending, ending, ending, maskPaint);
                            canvasMask.drawCircle(rightSide - ending, ending, ending, maskPaint);

                            Paint maskApply = new Paint();
                            // DST_IN keeps the colored pixels only where the mask is opaque, which
                            // cuts the bar to the rounded filled part.
                            maskApply.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                            canvasPop.drawBitmap(maskPop, 0.0f, 0.0f, maskApply);

                            ImageView imageView = new ImageView(context);

                            imageView.setImageBitmap(imagePop);
                            // The bar is drawn at alpha 128 out of 255 so the labels on top stay
                            // readable.
                            imageView.setAlpha(128);
                            rowCanvas.addView(imageView, ui.createRelativeLayoutParamsSimple(width, height, sides, ui.scaleDp(54)));
                        }
                        // With the bar shown, labels go into the horizontal group layered over the
                        // bar inside the relative layout.
                        rowGroup = barGroup;
                    }

                    // Checked deck rows use the selected-row color, except while reordering, where
                    // the tap highlight takes over.
                    if (row.isChecked() && !inReorder) {
                        rowView.setBackgroundDrawable(ui.createSelectorDrawable(theme.getRowSelectedColor()));
                    }

                    if (row.getIconId() != 0) {
                        ImageView imageIcon = new ImageView(context);

                        imageIcon.setImageResource(row.getIconId());
                        rowGroup.addView(imageIcon, ui.createLinearParams(35, LayoutParams.MATCH_PARENT, 0, 18, 0));
                    }

                    View colorLine = new TextView(context);
                    // The side strip is colored only when a status source is set, status is
                    // enabled, the database does not hide color lines, the deck has one, the row
                    // is not in edit mode and tinted rows are on; otherwise it stays invisible but
                    // keeps its space.
                    if (appSettings.statusSource != null && appSettings.statusEnabled && !appSettings.getDeckDatabase().isColorLineHidden()
                            && deck != null && deck.hasColorLine() && !inEdit && appSettings.tintedRows) {
                        Color2 color2 = new Color2(0.5f, 0.5f, 0.5f, 1.0f);
                        Color2 color3 = new Color2(theme.getRowColor2());
                        // isFewerCards compares the theme's second row color with mid gray and
                        // picks one of two fixed colors.
                        colorLine.setBackgroundColor(ui.isFewerCards(color3, color2)? 553648127 : 536870912);
                    } else {
                        colorLine.setVisibility(View.INVISIBLE);
                    }

                    TextView deckLabel = ui.createLabel(context, "", false, 27,
                            alternateTheme? theme.getTextColor() : theme.getActiveTextColor(), 0, Gravity.CENTER_VERTICAL, false);
                    TextView sideLabel = ui.createLabel(context, "", false, 21,
                            theme.getRowColor2(), 0, Gravity.CENTER_VERTICAL | Gravity.RIGHT, false);
                    // Labels start 22 dp in with no icon and 16 dp after an icon.
                    int iconGap = (row.getIconId() == 0)? 22 : 16;

                    if (!appSettings.isRightToLeft())
                    {
                        rowGroup.addView(deckLabel, ui.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1, iconGap, 0));
                        rowGroup.addView(sideLabel, ui.linearParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0, 0, inEdit ? 8 : 18, -2, 0));
                        rowGroup.addView(colorLine, ui.linearParamsWithMargins(10, LayoutParams.MATCH_PARENT, 0, 0, 0, 0, 0));
                    }
                    else
                    {
                        rowGroup.addView(sideLabel, ui.linearParamsWithMargins(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0, iconGap + 4, 0, -2, 0));
                        rowGroup.addView(deckLabel, ui.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1, 0, inEdit ? 16 : 26));
                        sideLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        deckLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                    }

                    deckLabel.setText(row.getKey());
                    sideLabel.setText(row.getText());
                    // The side text must not be null here. Counting its line breaks gives 1, 2 or
                    // 3 lines: "a\nb\nc" counts 3 and gets the smaller size 20 with 0.9 line
                    // spacing.
                    String t = row.getText();
                    int flipCount;

                    int finder = t.indexOf("\n");
                    if (finder == -1)
                        flipCount = 1;
                    else if (t.indexOf("\n", finder+1) == -1)
                        flipCount = 2;
                    else
                        flipCount = 3;
                    sideLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.scaleDp(flipCount == 3? 20 : 21));
                    sideLabel.setLineSpacing(0.0f, flipCount == 3? 0.9f : 1.0f);

                    // In extended mode a locked deck dims both labels to alpha 80 of the theme
                    // text color unless deck colors are kept.
                    if (appSettings.extendedMode && deck != null && deck.isLocked() && !appSettings.keepDeckColors) {
                        int colorBright = Color.argb(80, Color.red(theme.getTextColor()), Color.green(theme.getTextColor()), Color.blue(theme.getTextColor()));
                        deckLabel.setTextColor(colorBright);
                        sideLabel.setTextColor(colorBright);
                    }
                }
                else if (rowType == 36)
                {
                    // Type 36 is an info symbol, the key and a detail text on one line, colored
                    // from the plain theme text and second row colors.
                    TextView rowLabel = ui.createLabel(context, row.getKey(), false, 26,
                            theme.getTextColor(), 0, Gravity.CENTER_VERTICAL, false);
                    TextView infoLabel = ui.createLabel(context, "\u24d8", false, 30,
                            theme.getTextColor(), 0, Gravity.CENTER_VERTICAL, false);
                    TextView detailLabel = ui.createLabel(context, row.getText(), false, 22,
                            theme.getRowColor2(), 0, Gravity.CENTER_VERTICAL, false);

                    rowView.addView(infoLabel, ui.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0, 18, 18));
                    rowView.addView(rowLabel, ui.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1, 0, 0));
                    rowView.addView(detailLabel, ui.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0, 15, 26));
                }
                else if (rowType == 19)
                {
                    LinearLayout rowGroup = new LinearLayout(context);

                    // Type 19 has a fixed height of 105 dp plus 10 raw pixels; the subtitle is
                    // limited to two lines.
                    heightRow = ui.scaleDp(105) + 10;
                    rowGroup.setOrientation(LinearLayout.VERTICAL);
                    rowView.addView(rowGroup, ui.createLinearParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.MATCH_PARENT, 1, 0, 0));
                    TextView titleLabel = ui.createWrapLabel(context, "", false, 26,
                            styleText, 0, Gravity.BOTTOM, true, true);

                    rowGroup.addView(titleLabel, ui.createLinearParams(LayoutParams.MATCH_PARENT, 50, 0, 28, 0));
                    TextView subLabel = ui.createWrapLabel(context, "", false, 22,
                            styleSec, 0, Gravity.TOP, false, false);

                    subLabel.setMaxLines(2);
                    rowGroup.addView(subLabel, ui.linearParamsWithMargins(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 28, 0, 2, 0));
                    TextView countLabel = ui.createLabel(context, "", false, 24,
                            styleSec, 0, Gravity.CENTER_VERTICAL | Gravity.RIGHT, false);

                    rowView.addView(countLabel, ui.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0, 8, 8));
                    // Rows with a title use tab-split text; otherwise the data must be a
                    // library Deck.
                    if (row.getKey() != null)
                    {
                        String[] rowElements = row.getKey().split("\t");

                        titleLabel.setText(rowElements[0]);
                        subLabel.setText((rowElements.length <= 1)? null : rowElements[1]);
                        countLabel.setText(row.getText());
                    }
                    else
                    {
                        // This cast is to the library Deck class, not the app.deck Deck used by
                        // type 18 rows.
                        app.library.Deck entry = (app.library.Deck)row.getTag();

                        titleLabel.setText(entry.name);
                        subLabel.setText(entry.description);
                        countLabel.setText("" + entry.cardCount);
                    }
                }
                else if (rowType == 20)
                {
                    LinearLayout rowGroup = new LinearLayout(context);

                    rowGroup.setOrientation(LinearLayout.VERTICAL);
                    rowView.addView(rowGroup, ui.createLinearParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.MATCH_PARENT, 1, 0, 0));
                    TextView titleLabel = ui.createWrapLabel(context, "", false, 26,
                            styleText, 0, Gravity.BOTTOM, true, true);

                    rowGroup.addView(titleLabel, ui.createLinearParams(LayoutParams.MATCH_PARENT, 45, 0, 28, 0));
                    TextView subLabel = ui.createWrapLabel(context, "", false, 23,
                            styleSec, 0, Gravity.CENTER_VERTICAL, false, true);

                    rowGroup.addView(subLabel, ui.createLinearParams(LayoutParams.MATCH_PARENT, 30, 0, 28, 0));

                    // The -1 limit keeps trailing empty parts, so "T\t\tX" gives three parts and
                    // an empty subtitle still holds its slot.
                    String[] rowElements = row.getKey().split("\t", -1);

                    titleLabel.setText(rowElements[0]);
                    subLabel.setText((rowElements.length <= 1)? null : rowElements[1]);

                    // Each part past the second adds a 30 dp line: "T\tS\tA\tB" gives scaleDp(87)
                    // + 2 × scaleDp(30) as the row height.
                    int groupHeight = ui.scaleDp(87);
                    for (int index = 2; index < rowElements.length; index++)
                    {
                        TextView lineLabel = ui.createWrapLabel(context, "", false, 23,
                                styleSec, 0, Gravity.CENTER_VERTICAL, false, true);

                        rowGroup.addView(lineLabel, ui.createLinearParams(LayoutParams.MATCH_PARENT, 30, 0, 28, 0));
                        lineLabel.setText(rowElements[index]);
                        groupHeight += ui.scaleDp(30);
                    }

                    ImageView rowIcon = new ImageView(context);

                    rowIcon.setId(1003);
                    if (row.getTag() == null)
                        rowIcon.setVisibility(View.GONE);
                    else
                        rowIcon.setImageBitmap((Bitmap)row.getTag());
                    // Centers the image vertically against the text lines
                    int iconMargin = (groupHeight - ui.scaleDp(80)) / 2;
                    LinearLayout.LayoutParams iconParams = ui.linearParamsWithMargins(LayoutParams.WRAP_CONTENT,
                            LayoutParams.MATCH_PARENT, 0, 10, (rowType == 20)? 10 : 20, 0, 0);

                    iconParams.topMargin = iconMargin;
                    iconParams.bottomMargin = iconMargin;
                    rowView.addView(rowIcon, iconParams);
                    heightRow = groupHeight;
                }
                else if (rowType == 29)
                {
                    LinearLayout rowGroup = new LinearLayout(context);

                    rowGroup.setOrientation(LinearLayout.VERTICAL);
                    rowView.addView(rowGroup, ui.createLinearParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.MATCH_PARENT, 1, 0, 0));
                    // Lines wrap at 32 dp each unless extended mode runs from a package path
                    // containing "common", where they take 64 dp; Arabic mode adds 5 dp either
                    // way.
                    boolean wrapLines = !(settings.extendedMode && ui.getPackagePath().contains("common"));
                    int lineHeight = wrapLines? 32 : 64;

                    if (settings.arabicMode)
                        lineHeight += 5;
                    TextView titleLabel = ui.createWrapLabel(context, "", false, 25,
                            styleText, 0, Gravity.BOTTOM | Gravity.LEFT, false, false);

                    rowGroup.addView(titleLabel, ui.linearParamsWithMargins(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1, 18, 0, 0, 5));
                    TextView firstLine = ui.createWrapLabel(context, "", false, 25,
                            styleText, 0, Gravity.CENTER_VERTICAL | Gravity.LEFT, false, wrapLines);

                    rowGroup.addView(firstLine, ui.createLinearParams(LayoutParams.MATCH_PARENT, lineHeight, 0, 48, 0));
                    titleLabel.setText(row.getKey());

                    // The text is split on tabs with empty parts kept; a second line is added only
                    // when there are at least two parts.
                    String[] rowElements = row.getText().split("\t", -1);

                    firstLine.setText(rowElements[0]);
                    TextView secondLine = null;
                    if (rowElements.length > 1)
                    {
                        secondLine = ui.createWrapLabel(context, "", false, 25,
                                styleText, 0, Gravity.CENTER_VERTICAL | Gravity.LEFT, false, wrapLines);
                        rowGroup.addView(secondLine, ui.createLinearParams(LayoutParams.MATCH_PARENT, lineHeight, 0, 48, 0));
                        secondLine.setText(rowElements[1]);
                    }
                    if (settings.arabicMode)
                    {
                        // In Arabic mode the active deck's options must exist; Arabic side 1 sets
                        // the two lines in the Arabic face at 1.1 times size, otherwise the title
                        // gets it at 1.4 times.
                        if (settings.getActiveDeck().getOptions().getArabicSide() == 1)
                        {
                            firstLine.setTypeface(settings.arabicTypeface);
                            firstLine.setTextSize(TypedValue.COMPLEX_UNIT_PX, firstLine.getTextSize() * 1.1f);
                            if (secondLine != null)
                            {
                                secondLine.setTypeface(settings.arabicTypeface);
                                secondLine.setTextSize(TypedValue.COMPLEX_UNIT_PX, secondLine.getTextSize() * 1.1f);
                            }
                        }
                        else
                        {
                            titleLabel.setTypeface(settings.arabicTypeface);
                            titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * 1.4f);
                        }
                    }

                    int widthDraw = measuredWidth - ui.scaleDp(65);

                    // The height is 22 dp plus the measured title plus one or two line heights,
                    // for example scaleDp(22) + title + 2 × scaleDp(32) with two lines and
                    // wrapping on.
                    heightRow = ui.scaleDp(22) + ui.measureTextHeight(titleLabel, widthDraw, true)
                            + ui.scaleDp(lineHeight) * (secondLine == null? 1 : 2);
                    rowGroup.addView(new View(context), LayoutParams.MATCH_PARENT, ui.scaleDp(10));

                    ImageView rowIcon = new ImageView(context);

                    rowIcon.setImageBitmap((Bitmap)row.getTag());
                    int iconMargin = (heightRow - ui.scaleDp(80)) / 2;
                    LinearLayout.LayoutParams iconParams = ui.linearParamsWithMargins(LayoutParams.WRAP_CONTENT,
                            LayoutParams.MATCH_PARENT, 0, 10, 20, 0, 0);

                    iconParams.topMargin = iconMargin;
                    iconParams.bottomMargin = iconMargin;
                    rowView.addView(rowIcon, iconParams);
                }
                else if (rowType == 28)
                {
                    LinearLayout rowGroup = new LinearLayout(context);

                    rowGroup.setOrientation(LinearLayout.VERTICAL);
                    rowView.addView(rowGroup, ui.createLinearParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.MATCH_PARENT, 1, 28, 10));
                    // Type 28 reads the second tab part with no length check, so its key must
                    // contain a tab.
                    String[] rowElements = row.getKey().split("\t");

                    rowGroup.addView(ui.createLabel(context, rowElements[0], false, 30,
                            styleText, 0, Gravity.BOTTOM, true), LayoutParams.MATCH_PARENT, ui.scaleDp(56));
                    TextView rowLabel = ui.createLabel(context, rowElements[1], false, 26,
                            styleText, 0, Gravity.CENTER_VERTICAL, false);

                    int widthDraw = measuredWidth - ui.scaleDp(38);
                    int textHeight = ui.measureTextHeight(rowLabel, widthDraw, true) + ui.scaleDp(25);

                    rowGroup.addView(rowLabel, LayoutParams.MATCH_PARENT, textHeight);
                    // The height is 56 dp for the title, the measured body plus 25 dp, and 4 dp
                    // more.
                    heightRow = ui.scaleDp(56) + textHeight + ui.scaleDp(4);
                }
                else if (rowType == 21)
                {
                    LinearLayout rowGroup = new LinearLayout(context);

                    rowGroup.setOrientation(LinearLayout.VERTICAL);
                    rowView.addView(rowGroup, ui.createLinearParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.MATCH_PARENT, 1, 0, 0));

                    LinearLayout rowSplit = new LinearLayout(context);

                    rowSplit.setOrientation(LinearLayout.HORIZONTAL);
                    rowGroup.addView(rowSplit, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

                    TextView leftLabel = ui.createWrapLabel(context, "", false, 23,
                            styleSec, 0, Gravity.CENTER_VERTICAL, false, true);

                    rowSplit.addView(leftLabel, ui.linearParamsWithMargins(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT, 1, 18, 0, 12, 0));
                    TextView rightLabel = ui.createWrapLabel(context, "", false, 23,
                            styleSec, 0, Gravity.CENTER_VERTICAL, false, true);

                    rowSplit.addView(rightLabel, ui.linearParamsWithMargins(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT, 0, 0, 18, 12, 0));
                    TextView bodyLabel = ui.createLabel(context, "", false, 25,
                            styleText, 0, Gravity.CENTER_VERTICAL, false);

                    rowGroup.addView(bodyLabel, ui.linearParamsWithMargins(LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT, 0, 18, 10, 10, 0));

                    String[] rowElements = row.getKey().split("\t");

                    leftLabel.setText(rowElements[0]);
                    rightLabel.setText((rowElements.length <= 1) ? null : rowElements[1]);
                    bodyLabel.setText(row.getText());

                    int widthDraw = measuredWidth - ui.scaleDp(18) - ui.scaleDp(10);
                    // Type 21 is 72 dp for the two top labels and margins plus the measured body
                    // text.
                    heightRow = ui.scaleDp(72) + ui.measureTextHeight(bodyLabel, widthDraw, false);
                }
                else if (rowType == 22)
                {
                    // Type 22 splits the row into two equal buttons; isEnabled keeps the row
                    // itself unclickable so only the buttons react, through applyRowOption.
                    Button button = ui.createButton(context, "", false, 26, styleText, 0, 0, 0, 0, 5);

                    button.setTag(1);
                    button.setOnClickListener(buttonClickListener);
                    rowView.addView(button, ui.createLinearParams(0, LayoutParams.MATCH_PARENT, 1, 0, 0));
                    View lineView = new View(context);
                    lineView.setBackgroundColor(alternateTheme?
                            theme.getRowBottomColor() : theme.getActiveRowBottomColor());
                    // In highlightMode the divider between the buttons uses the same fixed colors
                    // as the row bottom lines.
                    if (highlightMode)
                        lineView.setBackgroundColor(darkScheme? -14272697 : -4473925);
                    rowView.addView(lineView, ui.createLinearParams(1, LayoutParams.MATCH_PARENT, 0, 0, 0));
                    Button button2 = ui.createButton(context, "", false, 26, styleText, 0, 0, 0, 0, 5);

                    button2.setTag(2);
                    button2.setOnClickListener(buttonClickListener);
                    rowView.addView(button2, ui.createLinearParams(0, LayoutParams.MATCH_PARENT, 1, 0, 0));
                    button.setText(row.getKey());
                    button2.setText(row.getText());
                }
                else if (rowType == 23)
                {
                    LinearLayout rowGroup = new LinearLayout(context);

                    rowGroup.setOrientation(LinearLayout.VERTICAL);
                    rowView.addView(rowGroup, ui.createLinearParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.MATCH_PARENT, 1, 18, 16));
                    // Weighted empty views above and below centre the two wrapped labels
                    // vertically in the row.
                    rowGroup.addView(new View(context), ui.createLinearParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1, 0, 0));
                    TextView rowLabel = ui.createWrapLabel(context, "", false, 25,
                            styleText, 0,
                            Gravity.CENTER_VERTICAL, true, true);

                    rowLabel.setText(row.getKey());
                    rowGroup.addView(rowLabel, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    TextView subLabel = ui.createWrapLabel(context, "", false, 22,
                            styleSec, 0,
                            Gravity.CENTER_VERTICAL, false, true);

                    subLabel.setText(row.getText());
                    rowGroup.addView(subLabel, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    rowGroup.addView(new View(context), ui.createLinearParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1, 0, 0));

                    ImageView rowIcon = new ImageView(context);

                    // Ids 1003 and 1004 let refreshRowView swap the image or caption later without
                    // rebuilding the list.
                    rowIcon.setId(1003);
                    if (row.getTag() == null)
                        rowIcon.setVisibility(View.GONE);
                    else
                        rowIcon.setImageBitmap((Bitmap)row.getTag());
                    rowView.addView(rowIcon, ui.linearParamsWithMargins(LayoutParams.WRAP_CONTENT,
                            LayoutParams.MATCH_PARENT, 0, 0, 0, 8, 8));
                    // Type 23 keeps the default height plus 8 dp for the image margins.
                    heightRow = heightRow + ui.scaleDp(8);
                }
                else if (rowType == 24)
                {
                    // Type 24 returns the bare row with wrap-content height, skipping the wrapper,
                    // the bottom line, the arrow and setId; its id stays NO_ID, so findRowView
                    // skips it.
                    rowView.setBackgroundColor(Color.WHITE);
                    TextView rowLabel = ui.createLabel(context, "", false, 24,
                            Color.BLACK, 0, Gravity.CENTER_VERTICAL, false);

                    rowView.addView(rowLabel, ui.linearParamsWithMargins(LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT, 0, 18, 0, 10, 24));
                    rowLabel.setText(row.getKey());
                    rowView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                    return rowView;
                }
                else if (rowType == 25)
                {
                    LinearLayout rowGroup = new LinearLayout(context);

                    rowGroup.setOrientation(LinearLayout.VERTICAL);
                    // The group's right margin is 0 when an arrow follows and 16 dp otherwise,
                    // matching the width used for measuring.
                    rowView.addView(rowGroup, ui.createLinearParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.MATCH_PARENT, 1, 28, row.hasArrow()? 0 : 16));
                    TextView rowLabel = ui.createLabel(context, "", false, 26,
                            styleText, 0, Gravity.CENTER_VERTICAL, tableDef.isBoldText());

                    rowLabel.setText(row.getKey());
                    rowGroup.addView(rowLabel, ui.linearParamsWithMargins(LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT, 0, 0, 0, 16, 10));
                    TextView subLabel = ui.createLabel(context, "", false, 23,
                            styleText, 0, Gravity.CENTER_VERTICAL, false);

                    subLabel.setText(row.getText());
                    rowGroup.addView(subLabel, ui.createLinearParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0));

                    int widthDraw = measuredWidth - ui.scaleDp(18) - (row.hasArrow()
                            ? ui.scaleDp(18) + ui.scaleDp(16) : ui.scaleDp(16));

                    // The height adds both measured labels, the 38 dp base and 20 dp of label
                    // margins.
                    heightRow = ui.measureTextHeight(rowLabel, widthDraw, false)
                            + ui.measureTextHeight(subLabel, widthDraw, false) + heightText + ui.scaleDp(20);
                }
                else if (rowType == 26)
                {
                    LinearLayout rowGroup = new LinearLayout(context);

                    // Type 26 is a fixed 130 dp; its text must have at least two tab parts, and
                    // the second is shown in red for two particular status strings.
                    heightRow = ui.scaleDp(130);
                    rowGroup.setOrientation(LinearLayout.VERTICAL);
                    rowView.addView(rowGroup, ui.createLinearParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.MATCH_PARENT, 1, 18, 0));
                    TextView titleLabel = ui.createWrapLabel(context, "", false, 28,
                            styleText, 0, Gravity.CENTER_VERTICAL, true, true);

                    rowGroup.addView(titleLabel, ui.linearParamsWithMargins(LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT, 0, 0, 0, 12, 0));
                    TextView infoLabel = ui.createWrapLabel(context, "", false, 24,
                            styleText, 0, Gravity.CENTER_VERTICAL, false, true);

                    rowGroup.addView(infoLabel, ui.createLinearParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0));
                    TextView statusLabel = ui.createWrapLabel(context, "", false, 24,
                            styleSec, 0, Gravity.CENTER_VERTICAL, false, true);

                    rowGroup.addView(statusLabel, ui.createLinearParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0));
                    titleLabel.setText(row.getKey());

                    String[] rowElements = row.getText().split("\t");

                    infoLabel.setText(rowElements[0]);
                    statusLabel.setText(rowElements[1]);
                    if (rowElements[1].equals("Not Downloaded") || rowElements[1].equals("Update Available"))
                        statusLabel.setTextColor(Color.RED);
                }
                else if (rowType == 34)
                {
                    LinearLayout rowGroup = new LinearLayout(context);

                    // Type 34 is a fixed 155 dp and expects a MatchRule in the tag.
                    heightRow = ui.scaleDp(155);
                    rowGroup.setOrientation(LinearLayout.VERTICAL);
                    rowView.addView(rowGroup, ui.createLinearParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.MATCH_PARENT, 1, 18, 10));
                    TextView nameLabel = ui.createWrapLabel(context, "", false, 25,
                            styleText, 0, Gravity.CENTER_VERTICAL, false, true);

                    rowGroup.addView(nameLabel, ui.linearParamsWithMargins(LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT, 0, 0, 0, 12, 0));
                    TextView firstLabel = ui.createWrapLabel(context, "", false, 25,
                            styleText, 0, Gravity.CENTER_VERTICAL, false, true);

                    rowGroup.addView(firstLabel, ui.createLinearParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0));
                    TextView targetLabel = ui.createWrapLabel(context, "", false, 25,
                            styleText, 0, Gravity.CENTER_VERTICAL, false, true);

                    rowGroup.addView(targetLabel, ui.createLinearParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0));
                    TextView secondLabel = ui.createWrapLabel(context, "", false, 25,
                            styleText, 0, Gravity.CENTER_VERTICAL, false, true);

                    rowGroup.addView(secondLabel, ui.createLinearParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0));

                    MatchRule pairing = (MatchRule)row.getTag();
                    Locale locale = Locale.US;

                    nameLabel.setText(ui.translate(pairing.getModeName()));
                    // Indices are shown 1-based, so text index 0 reads "Text 1"; Locale.US keeps
                    // the digits the same whatever the device locale.
                    firstLabel.setText(ui.translate(String.format(locale, "Text %d", pairing.getTextIndex() + 1)));
                    // A rule without a page shows the translated "Current" instead of a page name.
                    targetLabel.setText(pairing.getPage() == null ? ui.translate("Current") : pairing.getPage().getDisplayName());
                    secondLabel.setText(ui.translate(String.format(locale, "Text %d", pairing.getPageIndex() + 1)));
                }
                else if (rowType == 32)
                {
                    ui.createLabel(context, "", false, 26, styleText, 0, Gravity.CENTER_VERTICAL, tableDef.isBoldText());
                    LinearLayout rowGroup = new LinearLayout(context);

                    rowGroup.setOrientation(LinearLayout.VERTICAL);
                    rowView.addView(rowGroup, ui.createLinearParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.MATCH_PARENT, 1, 28, 0));

                    String[] rowElements = row.getKey().split("\t");
                    // The subtitle shows only when the second tab part exists and is not empty;
                    // the title's bottom margin is 16 dp without it and 10 dp with it.
                    String subText = (rowElements.length > 1 && rowElements[1].length() != 0)? rowElements[1] : null;
                    TextView rowLabel = ui.createLabel(context, "", false, 26,
                            styleText, 0, Gravity.CENTER_VERTICAL, true);

                    rowLabel.setText(rowElements[0]);
                    rowGroup.addView(rowLabel, ui.linearParamsWithMargins(LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT, 0, 0, 0, 16, (subText == null)? 16 : 10));
                    if (rowElements.length > 1 && rowElements[1].length() != 0)
                    {
                        TextView subLabel = ui.createLabel(context, "", false, 24,
                                styleSec, 0, Gravity.CENTER_VERTICAL, false);

                        subLabel.setText(rowElements[1]);
                        rowGroup.addView(subLabel, ui.linearParamsWithMargins(LayoutParams.MATCH_PARENT,
                                LayoutParams.WRAP_CONTENT, 0, 0, 0, 0, 16));
                    }

                    // Type 32 always gets a checkbox, even in edit mode, and onRowClicked always
                    // toggles it for this type.
                    CheckBox checkBox = new CheckBox(context);

                    checkBox.setId(1001);
                    checkBox.setFocusable(false);
                    checkBox.setOnClickListener(checkClickListener);
                    rowView.addView(checkBox, ui.createLinearParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0, 0, 10));
                    if (row.isChecked())
                        checkBox.setChecked(true);
                    // WRAP_CONTENT makes the wrapper size this row to its labels.
                    heightRow = LayoutParams.WRAP_CONTENT;
                }
                else if (rowType == 33)
                {
                    ViewGroup rowGroup = new RelativeLayout(context);

                    rowView.addView(rowGroup, ui.linearParamsWithMargins(LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT, 0, 0, 0, 1, 1));

                    ImageView rowImageView = new ImageView(context);

                    rowImageView.setId(1003);
                    // Type 33 shows the tag bitmap over the whole row with a caption in one
                    // corner, at a fixed 150 dp.
                    rowImageView.setImageBitmap((Bitmap)row.getTag());
                    rowGroup.addView(rowImageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

                    TextView captionLabel = ui.createWrapLabel(context, row.getKey(), false, 22,
                            styleSec, 0, Gravity.CENTER_VERTICAL | Gravity.RIGHT, false, true);

                    captionLabel.setId(1004);
                    rowGroup.addView(captionLabel, ui.createRelativeLayoutParams(150, 30, 11, 0, 12, 0, 0, 15, 0, 4));
                    rowView.setBackgroundDrawable(ui.createSelectorDrawable(-1775368));
                    heightRow = ui.scaleDp(150);
                }
                else if (rowType == 35 || rowType == 37 ||
                    rowType == 38 || rowType == 40)
                {
                    // Types 35, 37, 38 and 40 are text-input rows: 38 adds a floating caption and
                    // 40 is a notes area that can fill the rest of the list.
                    boolean floatingLabel = (rowType == 38);
                    boolean controlNotes = (rowType == 40);
                    // Flag bits: 1 marks a read-only note (type 40 only), 0x100 a note that does
                    // not commit on Done, 8 email, 0x10 URL, 0x20 password, 2 integer, 4 signed
                    // decimal; 0x40 and 0x80 opt out of the database's number and decimal keyboard
                    // settings.
                    boolean supportReadOnly = (controlNotes &&
                            (row.flags & 1) != 0);
                    boolean isTextView = (controlNotes && !supportReadOnly &&
                            (row.flags & 0x100) != 0);
                    // Email, URL and password also switch on when the key contains those words,
                    // even without the flag.
                    boolean supportEmail = ((row.getKey() != null && row.getKey().contains("Email")) ||
                            (row.flags & 8) != 0);
                    boolean supportUrl = ((row.getKey() != null && row.getKey().contains("URL")) ||
                            (row.flags & 0x10) != 0);
                    boolean controlPassword = ((row.getKey() != null && row.getKey().contains("Password")) ||
                            (row.flags & 0x20) != 0);
                    // Type 35 never takes the database keyboard settings, and email, URL or
                    // password rows never do.
                    boolean supportNums = (rowType != 35 &&
                            settings.getDeckDatabase().useNumberKeyboard() &&
                            (row.flags & 0x40) == 0 &&
                            !supportEmail && !supportUrl && !controlPassword);
                    boolean supportDecs = (rowType != 35 &&
                            settings.getDeckDatabase().useDecimalKeyboard() &&
                            (row.flags & 0x80) == 0 &&
                            !supportEmail && !supportUrl && !controlPassword);

                    ViewGroup rowGroup = new RelativeLayout(context);

                    rowView.addView(rowGroup, ui.linearParamsWithMargins(LayoutParams.WRAP_CONTENT,
                            LayoutParams.MATCH_PARENT, 1, 0, 0, 0, 0));

                    final EditText rowInput = new EditText(context);
                    rowInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.scaleDp((row.getTextSize() == 0)? 28 : row.getTextSize()));
                    AppTheme dbTheme = settings.getDeckDatabase().getSkin();
                    rowInput.setTextColor(controlNotes ? dbTheme.getActiveTextColor() : dbTheme.getActiveCardTextColor());

                    // A drawable with only the empty state set shows the active row color in every
                    // state, replacing the default input background.
                    StateListDrawable drawable = new StateListDrawable();
                    drawable.addState(new int[] { },
                            new ColorDrawable(settings.getDeckDatabase().getSkin().getActiveRowColor()));
                    rowInput.setBackgroundDrawable(drawable);
                    rowInput.setText(row.getText());

                    // The caret is placed after the existing text.
                    if (rowInput.getText() != null)
                        rowInput.setSelection(rowInput.getText().length());
                    // The row is stored in the tag so the text and focus listeners can reach it
                    // from the view alone.
                    rowInput.setTag(row);
                    rowGroup.addView(rowInput, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    // The first matching condition picks the input type, in the order URL, flag 2,
                    // flag 4, both keyboards, number keyboard, decimal keyboard, then the default;
                    // the branches below may then override it for email and password.
                    if (supportUrl)
                        rowInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    else if ((row.flags & 2) != 0)
                        rowInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    else if ((row.flags & 4) != 0)
                        rowInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    else if (supportNums && supportDecs)
                        rowInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
                    else if (supportNums)
                        rowInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
                    else if (supportDecs)
                        rowInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    else
                        rowInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    if (!controlNotes)
                    {
                        rowInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        rowInput.setPadding(ui.scaleDp(28), ui.scaleDp(2),
                                ui.scaleDp(stylePad), ui.scaleDp(0));
                        if (supportEmail)
                            rowInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        else if (controlPassword)
                        {
                            rowInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            rowInput.setTransformationMethod(new PasswordTransformationMethod());
                        }
                        // The key doubles as the hint, drawn at 30 % alpha of the active text
                        // color.
                        rowInput.setHint(row.getKey());

                        Color2 myColor = new Color2(settings.getDeckDatabase().getSkin().getActiveTextColor());
                        rowInput.setHintTextColor(new Color2(myColor.getRed(), myColor.getGreen(),
                                myColor.getBlue(), 0.3f).toArgb());
                        if (floatingLabel)
                        {
                            // Floating-label rows get 20 dp more top padding and a fixed 90 dp so
                            // the caption fits above the text.
                            rowInput.setPadding(ui.scaleDp(28), rowInput.getPaddingTop() + ui.scaleDp(20), rowInput.getPaddingRight(), rowInput.getPaddingBottom());
                            heightRow = ui.scaleDp(90);
                            // Caption above the input, shown once it has text
                            TextView subLabel = ui.createLabel(context, row.getKey(), false, 22,
                                    theme.getTranslucentTextColor(), 0,
                                    Gravity.TOP | Gravity.RIGHT, false);

                            // Tag 1 is how the text watcher finds this caption again through
                            // findViewWithTag.
                            subLabel.setTag(1);
                            rowGroup.addView(subLabel, ui.createRelativeLayoutParams(LayoutParams.MATCH_PARENT,
                                    LayoutParams.MATCH_PARENT, 0, 0, 0, 0, 0,
                                    stylePad, 6, 0));
                            // The caption is visible only while the input holds text; the text
                            // watcher keeps this up to date as the user types.
                            subLabel.setVisibility((rowInput.getText() != null &&
                                    rowInput.getText().length() != 0)? View.VISIBLE : View.INVISIBLE);
                        }
                    }
                    else
                    {
                        rowInput.setGravity(Gravity.LEFT | Gravity.TOP);
                        rowInput.setPadding(ui.scaleDp(26), ui.scaleDp(18),
                                ui.scaleDp(26), ui.scaleDp(5));
                        if (supportReadOnly)
                            rowInput.setInputType(rowInput.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT);
                        else if (supportEmail)
                            rowInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        focusedEditText = rowInput;
                        if (lastFocusTime == 0)
                            lastFocusTime = ui.nowMillis();
                        // Focus is requested only within 500 ms of the first notes build, so
                        // rebuilds after that leave focus where it is.
                        if (ui.nowMillis() < lastFocusTime + 500)
                            rowInput.requestFocus();

                        // Notes fill the space left below the other rows
                        int heightOver = getHeight() - contentHeight;

                        // Example, with scaleDp doubling values: list height 1200 and content
                        // height 800 leave 400; that is at least the current height and above 150
                        // dp (300), so it is set to 200 dp (400). A read-only note keeps the full
                        // 400.
                        if (heightOver >= heightRow)
                            heightRow = heightOver;
                        if (!supportReadOnly && heightRow > ui.scaleDp(150))
                            heightRow = ui.scaleDp(200);
                    }
                    rowInput.addTextChangedListener(new TextWatcher()
                    {
                        @Override
                        public void afterTextChanged(Editable editable)
                        {
                            // Every edit writes the raw text into the row right away; trimming and
                            // the null for empty text happen only on focus loss or Done.
                            TableRow tagRow = (TableRow) rowInput.getTag();

                            tagRow.setValue(rowInput.getText().toString());
                            if (tagRow.getType() == 38)
                                ((TextView) ((RelativeLayout) rowInput.getParent()).findViewWithTag(1)).
                                    setVisibility((rowInput.getText() != null && rowInput.getText().length() != 0) ? View.VISIBLE : View.INVISIBLE);
                        }
                        @Override
                        public void beforeTextChanged(CharSequence sequence, int i1, int i2, int i3)
                        {
                        }
                        @Override
                        public void onTextChanged(CharSequence sequence, int i1, int i2, int i3)
                        {
                        }
                        });
                    if (!controlNotes)
                    {
                        // Single-line inputs commit when they lose focus: trimmed, tabs turned
                        // into spaces (types 26 and 29 split row text on tabs), empty text stored
                        // as null, then the listener is told with false.
                        rowInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
                        {
                            @Override
                            public void onFocusChange(View view, boolean hasFocus)
                            {
                                if (hasFocus)
                                    return;
                                EditText editText = (EditText) view;
                                TableRow tagRow = (TableRow) editText.getTag();
                                String theText = editText.getText().toString().trim();

                                if (theText.contains("\t"))
                                    theText = theText.replace("\t", " ").trim();
                                tagRow.setValue((theText.length() == 0) ? null : theText);
                                rowListener.onRowClick(tagRow, false);
                            }
                        });
                    }
                    // Editable notes rows that are not flagged 0x100 commit the same way when Done
                    // is pressed, after dropping focus.
                    if (controlNotes && !supportReadOnly && !isTextView) {
                        rowInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                if (actionId == EditorInfo.IME_ACTION_DONE) {
                                    EditText editText = (EditText) v;
                                    v.clearFocus();
                                    TableRow tagRow = (TableRow) editText.getTag();
                                    String theText = editText.getText().toString().trim();
                                    if (theText.contains("\t"))
                                        theText = theText.replace("\t", " ").trim();
                                    tagRow.setValue((theText.length() == 0) ? null : theText);
                                    rowListener.onRowClick(tagRow, false);
                                }
                                return false;
                            }
                        });
                    }
                    if (!controlNotes)
                    {
                        // The keyboard closes on "done" unless another input row follows
                        TableSection section = (TableSection) row.getTableDef().getSections().get(row.getSectionIndex());
                        // The row counts as last when it ends its section or when the next row is
                        // not of type 35, 37 or 40; a following type 38 also counts as last.
                        boolean last = (row.getRowIndex() == section.getRows().size() - 1);

                        if (last == false)
                        {
                            TableRow row2 = (TableRow) section.getRows().get(row.getRowIndex() + 1);

                            if (row2.getType() != 35 && row2.getType() != 37
                                    && row2.getType() != 40)
                                last = true;
                        }
                        if (last) {
                            rowInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                                        v.clearFocus();
                                        InputMethodManager imm = (InputMethodManager) v.getContext().
                                                getSystemService(Context.INPUT_METHOD_SERVICE);
                                        // Done drops focus and hides the keyboard; returning false
                                        // still lets the default editor action run.
                                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                    }
                                    return false;
                                }
                            });
                        }
                    }
                }

                // The arrow is added after the row's own controls so it always ends the row; deck
                // rows in edit mode show the red arrow instead.
                if (showArrow)
                {
                    ImageView arrowIcon = new ImageView(context);
                    arrowIcon.setImageResource(R.drawable.general_arrow_right);
                    if (rowType == 18 && inEdit)
                        arrowIcon.setImageResource(R.drawable.general_arrow_red);

                    rowView.addView(arrowIcon, ui.createLinearParams(18, LayoutParams.MATCH_PARENT, 0, 0, 16));
                }
            }
            else
            {
                String footerText = item.getSection().getFooter();

                // A footer starting with "screenshot:" (11 characters) shows the drawable named by
                // the rest at a fixed 440 dp, so "screenshot:abc" loads "abc".
                if (!footerText.startsWith("screenshot:"))
                {
                    boolean manyLines = (footerText.length() > 200);
                    TextView footerLabel = ui.createLabel(context, "", false, 23, theme.getHeaderTextColor(), 0,
                            manyLines? Gravity.LEFT : Gravity.CENTER, false);
                    int footerLeft = (manyLines? 30 : 20);

                    rowView.addView(footerLabel, ui.linearParamsWithMargins(LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT, 0, footerLeft, 20, 10, 10));
                    footerLabel.setText(footerText);

                    int widthDraw = measuredWidth - ui.scaleDp(footerLeft) - ui.scaleDp(20);
                    // Text footers use the same height rule as measureHeights: 20 dp plus measured
                    // text plus 10 dp.
                    heightRow = ui.scaleDp(20) + ui.measureTextHeight(footerLabel, widthDraw, false) + ui.scaleDp(10);
                }
                else
                {
                    ImageView screenshotView = new ImageView(context);

                    screenshotView.setImageResource(ui.getDrawableResId(context, footerText.substring(11)));
                    rowView.addView(screenshotView, ui.linearParamsWithMargins(LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT, 0, 0, 0, 20, 20));
                    heightRow = ui.scaleDp(440);
                }
            }
            LinearLayout linearLayout = new LinearLayout(context);

            linearLayout.setOrientation(LinearLayout.VERTICAL);
            // The row gets its computed height inside a vertical wrapper so an optional bottom
            // line can follow it.
            linearLayout.addView(rowView, LayoutParams.MATCH_PARENT, heightRow);

            // A regular row followed by another regular row uses the row bottom color; the last
            // row of a run and non-regular entries use the last-row color.
            int lineShade = ((item.getType() == RowItem.REGULAR_ROW) && (position != items.length - 1) &&
                    (items[position+1].getType() == RowItem.REGULAR_ROW)) ?
                    (alternateTheme? theme.getRowBottomColor() : theme.getActiveRowBottomColor()) :
                    alternateTheme? theme.getLastRowBottomColor() : theme.getActiveLastRowBottomColor();
            if (highlightMode)
                if (darkScheme)
                    lineShade = -14272697;
                else
                    lineShade = -4473925;

            boolean lineNeeded = false;
            // Regular rows always get a bottom line; mode 2 headers and footers get one at 80 % of
            // the section header color; other headers and footers get one only when a regular row
            // follows.
            if (item.getType() == RowItem.REGULAR_ROW)
                lineNeeded = true;
            else
            {
                if (item.getSection().getMode() == 2)
                {
                    Color2 backColor = new Color2(theme.getSectionHeaderColor());
                    lineShade = (new Color2(backColor.getRed() * 0.8f, backColor.getGreen() * 0.8f, backColor.getBlue() * 0.8f, 1.0f)).toArgb();
                    lineNeeded = true;
                }
                else if (position != items.length - 1 && items[position+1].getType() == RowItem.REGULAR_ROW)
                    lineNeeded = true;
            }

            if (lineNeeded)
            {
                View lineBottom = new View(context);

                lineBottom.setBackgroundColor(lineShade);
                linearLayout.addView(lineBottom, LayoutParams.MATCH_PARENT, ui.scaleDp(1));
            }
            // The wrapper's id is its items index; findRowView and selectRadio rely on it to map
            // visible children back to entries.
            linearLayout.setId(position);
            return linearLayout;
        }

        @Override
        public boolean isEnabled(int position)
        {
            // Regular rows are clickable when enabled and not type 22; headers and footers only
            // when their section is in mode 2.
            RowItem item = items[position];
            if (item.getType() == RowItem.REGULAR_ROW) {
                TableRow row = item.getRow();
                return (row.isEnabled() && row.getType() != 22);
            }
            return (item.getSection().getMode() == 2);
        }
    }

    /**
     * Runs after the checkbox state has already flipped, either by the user's click or by
     * onRowClicked, and copies that state into the row as its checked or delete mark.
     */
    private void toggleCheck(int position, ViewGroup rowView)
    {
        CheckBox checkBox = ((ViewGroup)rowView).findViewById(1001);
        TableRow row = items[position].getRow();
        int section = row.getSectionIndex();
        int rowIndex = row.getRowIndex();
        double now;

        now = ui.nowSeconds();
        // A quick second tap on the same row toggles the whole section
        if (section == lastSection && rowIndex == lastRowIndex && now - lastTapTime < 0.4)
        {
            TableSection tableSection = (TableSection)tableDef.getSections().get(section);

            if (tableSection.getRows().size() > 1)
            {
                boolean checkNeeded = true;
                // Outside delete mode the whole-section toggle works only when every row in the
                // section is type 13.
                if (!inDelete)
                {
                    for(TableRow testRow : (ArrayList<TableRow>)tableSection.getRows())
                        if (testRow.getType() != 13)
                        {
                            checkNeeded = false;
                            break;
                        }
                }
                if (checkNeeded)
                {
                    boolean checkedLast = checkBox.isChecked();
                    boolean checkedNew = !checkedLast;

                    for(TableRow theRow : (ArrayList<TableRow>)tableSection.getRows())
                    {
                        if (inDelete)
                            theRow.setMarkedForDelete(checkedNew);
                        else
                            theRow.setChecked(checkedNew);
                        if (inDelete == false)
                            rowListener.onRowClick(theRow, false);
                    }
                    if (inDelete)
                        updateDeleteCount();
                    // Resetting lastSection stops a third quick tap from toggling the section
                    // again; notifyRowsChanged redraws all boxes from the rows.
                    lastSection = -1;
                    notifyRowsChanged();
                    return;
                }
            }
        }
        lastSection = section;
        lastRowIndex = rowIndex;
        lastTapTime = now;

        // A single tap updates just this row: delete mode refreshes the count, otherwise the
        // listener is told.
        if (inDelete)
            row.setMarkedForDelete(checkBox.isChecked());
        else
            row.setChecked(checkBox.isChecked());
        if (inDelete)
            updateDeleteCount();
        else
            rowListener.onRowClick(row, false);
    }

    // The delete count covers the marked rows of every section.
    private void updateDeleteCount()
    {
        int countDelete = 0;

        for(TableSection sect : (ArrayList<TableSection>)tableDef.getSections())
            for(TableRow theRow : (ArrayList<TableRow>)sect.getRows())
                if (theRow.isMarkedForDelete())
                    countDelete++;
        // deleteCounter has no null check, so bindControllers must have supplied it.
        deleteCounter.setDeleteCount(countDelete);
    }

    /**
     * Searches only the visible children, so a row scrolled off screen returns null; it returns
     * the wrapper, whose findViewById still reaches the controls inside.
     */
    private ViewGroup findRowView(TableRow row) {
        for (int i = 0; i < getChildCount(); i++) {
            View rootView = getChildAt(i);
            ViewGroup rowView = (ViewGroup)rootView;
            // Bare type 24 rows have no id and cannot be matched.
            if (rootView.getId() == View.NO_ID)
                continue;
            RowItem testItem = items[rootView.getId()];

            if (testItem.getRow() == row)
                return rowView;
        }
        return null;
    }


    private void onRowClicked(int position, ViewGroup rowView)
    {
        // A left swipe sets suppressClick, so the one click that ends that gesture is dropped
        // here.
        if (suppressClick) {
            suppressClick = false;
            return;
        }
        final RowItem item = items[position];
        // rowView is the outer wrapper; child 0 is the row view that holds the controls. A type 24
        // row is returned bare, so it is its own row view.
        final ViewGroup rootView = (rowView.getChildAt(0) instanceof ViewGroup)?
                (ViewGroup)rowView.getChildAt(0) : rowView;

        if (item.getType() == RowItem.HEADER_ROW) {
            // Only mode 2 headers and footers are enabled, and footers fall through to the return
            // below; the header listener must be set or this throws.
            headerRowListener.onResult(item.getSection(), null);
            return;
        }
        if (item.getType() != RowItem.REGULAR_ROW)
            return;

        TableRow tableRow = item.getRow();
        int rowType = tableRow.getType();

        // Reorder takes two taps: the first marks a movable row, tapping it again cancels, and a
        // tap on another row of the same section moves the first row to that index.
        if (inReorder)
        {
            if (tableRow.isFixed())
                return;

            if (initialSelectedRow == null)
            {
                initialSelectedRow = tableRow;
                rootView.setBackgroundDrawable(ui.createSelectorDrawable(0xFFFFF0C0));
                return;
            }
            if (tableRow == initialSelectedRow)
            {
                rootView.setBackgroundDrawable(ui.createSelectorDrawable(0xFFFFFFFF));
                initialSelectedRow = null;
                return;
            }
            if (tableRow.getSectionIndex() != initialSelectedRow.getSectionIndex())
                return;
            // The listener hears about the target tap first; if it calls setTableDef during the
            // callback, reorderDirty turns true and the local move is skipped.
            reorderDirty = false;
            rowListener.onRowClick(tableRow, false);
            if (!reorderDirty)
            {
                int indexFrom = initialSelectedRow.getRowIndex();
                int indexTo = tableRow.getRowIndex();

                tableDef.moveRow(tableRow.getSectionIndex(), indexFrom, indexTo);
                rebuildRows();
                notifyRowsChanged();
            }
            initialSelectedRow = null;
            return;
        }
        // Outside edit mode, tapping a type 13 row flips its checkbox first so toggleCheck reads
        // the new state.
        if (rowType == 13 && (editController == null || !editController.getInEdit()))
        {
            final CheckBox checkBox = ((ViewGroup)rootView).findViewById(1001);

            checkBox.setChecked(!checkBox.isChecked());
            toggleCheck(position, rootView);
        }
        else if (inDelete || rowType == 32)
        {
            CheckBox checkBox = ((ViewGroup)rootView).findViewById(1001);

            checkBox.setChecked(!checkBox.isChecked());
            toggleCheck(position, rootView);
        }
        else if (rowType == 30)
            rowListener.onRowClick(tableRow, true);
        else if ((rowType == 14 || rowType == 15 || rowType == 16 || rowType == 17)
                && (editController == null || !editController.getInEdit()))
            selectRadio(position, rootView);
        else
            rowListener.onRowClick(tableRow, false);
    }

    /**
     * Active only after attachLongClickListener; returning false in edit mode, for non-regular
     * entries and for rows that are not long-pressable lets the long press go unconsumed.
     */
    private boolean onRowLongClicked(int position, ViewGroup rowView)
    {
        if (editController != null && editController.getInEdit() == true)
            return false;

        RowItem item = items[position];
        if (item.getType() != RowItem.REGULAR_ROW)
            return false;

        TableRow row = item.getRow();
        if (row.longPressable == false)
            return false;

        rowListener.onRowClick(row, true);
        return true;
    }

    private void selectRadio(int position, ViewGroup rowView)
    {
        // The ids of the first and last visible children give the range of positions whose radio
        // buttons can be updated on screen.
        final int indexFirst = ((ViewGroup)getChildAt(0)).getId();
        final int indexLast = ((ViewGroup)getChildAt(getChildCount()-1)).getId();
        TableRow tableRow = items[position].getRow();
        TableSection section = (TableSection)tableDef.getSections().get(tableRow.getSectionIndex());
        // A section's rows are contiguous in items, so position minus row index is the section's
        // first row. Example: header at 5, rows at 6 to 9, tapping 8 with row index 2 gives the
        // range 6 to 9.
        int firstIndex = position - tableRow.getRowIndex();
        int lastIndex = firstIndex + section.getRows().size() - 1;

        // This radio type spans the whole table instead of one section
        if (tableRow.getType() == 17)
        {
            firstIndex = 0;
            lastIndex = items.length-1;
        }

        boolean sharpRadio = (tableRow.getType() == 15);
        // For type 15, tapping the row that is already checked clears the whole group.
        boolean wasOnlyOn = (tableRow.isChecked() && sharpRadio);

        for(int index = firstIndex; index <= lastIndex; index++)
        {
            final RowItem runItem = items[index];
            TableRow runRow = runItem.getRow();
            // Header and footer entries have no row and are skipped, which matters when type 17
            // spans the whole table.
            if (runRow != null)
            {
                runRow.setChecked(index == position && !wasOnlyOn);
                // Only visible rows are updated in place; the others pick up the new state the
                // next time getView builds them.
                if (index >= indexFirst && index <= indexLast)
                {
                    ViewGroup runView = (ViewGroup) getChildAt(index - indexFirst);
                    final RadioButton radioButton = runView.findViewById(1002);
                    if (radioButton != null)
                        radioButton.setChecked(index == position && !wasOnlyOn);
                }
            }
        }
        rowListener.onRowClick(tableRow, false);
    }

    /**
     * Counts entries first so the array is sized exactly, then fills each section in order:
     * header, rows, footer. Sections A (header, 3 rows) and B (2 rows, footer) give 4 + 3 = 7
     * entries.
     */
    private void rebuildRows()
    {
        int countRows = 0;

        // Outside DecksActivity a first section with a null header is given an empty title through
        // setTitle before the header count is taken.
        if (tableDef.getSections().size() > 0 && !(context instanceof DecksActivity)) {
            TableSection firstSection = (TableSection)tableDef.getSections().get(0);
            if (firstSection.getHeader() == null)
                firstSection.setTitle("");
        }

        for(TableSection section : (ArrayList<TableSection>)tableDef.getSections())
        {
            if (section.getHeader() != null)
                countRows++;
            if (section.getFooter() != null)
                countRows++;
            countRows += section.getRows().size();
        }

        items = new RowItem[countRows];
        int index = 0;
        for(TableSection section : (ArrayList<TableSection>)tableDef.getSections())
        {
            if (section.getHeader() != null)
                items[index++] = new RowItem(RowItem.HEADER_ROW, null, section);
            for(TableRow row : (ArrayList<TableRow>)section.getRows())
                items[index++] = new RowItem(RowItem.REGULAR_ROW, row, null);
            if (section.getFooter() != null)
                items[index++] = new RowItem(RowItem.FOOTER_ROW, null, section);
        }
    }

    private void applyRowOption(int position, ViewGroup rowView, int rowOption)
    {
        TableRow tableRow = items[position].getRow();

        // The right button (option 2) checks the row and the left button (option 1) unchecks it.
        tableRow.setChecked(rowOption == 2);
        rowListener.onRowClick(tableRow, false);
    }

    /**
     * Long presses are opt-in; without this call onRowLongClicked never runs.
     */
    public void attachLongClickListener()
    {
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView parent, View view, int position, long id)
            {
                return TableListView.this.onRowLongClicked(position, (ViewGroup)view);
            }
        });
    }

    /**
     * Rebuilds the entries without notifying the adapter; the caller needs notifyRowsChanged for
     * the list to redraw.
     */
    public void reloadRows()
    {
        rebuildRows();
    }

    public void notifyRowsChanged()
    {
        // The reorder selection is dropped because redrawn rows lose its highlight.
        initialSelectedRow = null;
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
    }

    /**
     * Supplies the edit-mode controller and the delete counter, which the view reads later but
     * never creates.
     */
    public void bindControllers(FooterView editController, EditBar deleteCounter)
    {
        this.editController = editController;
        this.deleteCounter = deleteCounter;
    }

    /**
     * Updates the image (id 1003, made visible) and caption (id 1004) of a visible row in place;
     * nothing happens when the row is off screen.
     */
    public void refreshRowView(TableRow tableRow)
    {
        View firstView = findRowView(tableRow);
        if (firstView == null)
            return;

        ImageView imageView = firstView.findViewById(1003);
        if (imageView != null)
        {
            imageView.setImageBitmap((Bitmap)tableRow.getTag());
            imageView.setVisibility(View.VISIBLE);
        }

        TextView label = firstView.findViewById(1004);
        if (label != null)
            label.setText(tableRow.getKey());
    }

    /**
     * Wraps the text in a new row of this table and reports it to the row listener as a plain
     * click.
     */
    public void handleAction(String rowText)
    {
        TableRow tableRow = new TableRow(0, 0,
            0, rowText, null, false, null, tableDef);

        rowListener.onRowClick(tableRow, false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // While the overlay reports itself visible, move events are consumed so the list does not
        // scroll beneath it.
        if (event.getAction() == MotionEvent.ACTION_MOVE && overlayListener != null)
            if ((Boolean)overlayListener.onOverlayEvent("OverlayVisible", 0) == true)
                return true;

        return super.dispatchTouchEvent(event);
    }

    public boolean getInDelete()
    {
        return inDelete;
    }

    public boolean getInReorder()
    {
        return inReorder;
    }

    public TableRow getInitalSelectedReorderTableRow()
    {
        return initialSelectedRow;
    }

    public TableDef getTableDef()
    {
        return tableDef;
    }

    public void setHeaderRowListener(Callback listener)
    {
        headerRowListener = listener;
    }

    public void setInDelete(boolean inDelete)
    {
        this.inDelete = inDelete;
    }

    public void setInReorder(boolean inReorder)
    {
        this.inReorder = inReorder;
    }

    /**
     * Rebuilds and redraws for the new table, then sets reorderDirty so a reorder tap in progress
     * skips its local move.
     */
    public void setTableDef(TableDef tableDef)
    {
        this.tableDef = tableDef;
        rebuildRows();
        notifyRowsChanged();
        reorderDirty = true;
    }

    /**
     * Also installs the swipe detector, which runs only when not deleting or reordering and with
     * an edit controller bound and not in edit mode.
     */
    public void setOverlayListener(OverlayCallback overlayCallback)
    {
        overlayListener = overlayCallback;
        final TableListView listView = this;

        final GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent event) {
                // Each new touch clears the swipe state from the previous gesture.
                suppressClick = false;
                swipeDirection = 0;
                return false;
            }

            @Override
            public void onLongPress(MotionEvent event)
            {
            }
            @Override
            public boolean onScroll(MotionEvent host, MotionEvent rover, float distanceX, float distanceY)
            {
                // The direction is fixed by the first scroll of a gesture; distanceX is the
                // previous x minus the current x, so a positive value means the finger moved left.
                if (swipeDirection == 0 && suppressClick == false)
                {
                    if (Math.abs(distanceX) > Math.abs(distanceY))
                    {
                        swipeDirection = (distanceX > 0)? 1 : 2;
                    }
                    else
                        swipeDirection = (distanceY > 0)? 3 : 4;
                    if (swipeDirection == 1)
                    {
                        suppressClick = true;
                        // The position comes from the down event's coordinates, so it names the
                        // row where the swipe started.
                        int position = listView.pointToPosition(Math.round(host.getX()), Math.round(host.getY()));
                        if (position != ListView.INVALID_POSITION)
                            overlayListener.onOverlayEvent("SwipeLeft", position);
                    }
                }
                return false;
            }
        });

        setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                if (!inDelete && !inReorder && editController != null && !editController.getInEdit())
                    gestureDetector.onTouchEvent(event);
                // Returning false lets the list handle every touch as usual, including scrolling
                // and item clicks.
                return false;
            }
        });
    }

    public enum TableEvent
    {
        LA_LoadView, LA_CreateTableDef, LA_RowPressed, LA_NavBarItemPressed,
        LA_RowLongPressed, LA_OverlayPressed, LA_DeletePressed, LA_Move, LA_Scroll
    }
}
