/*
 * Runs an image search for one card and lets the user pick a result for one of that card's image
 * slots. A query is posted to the server on a background thread, and the returned URLs become
 * ItemEntry objects in imageItems; the table shows them in pages of 6, then 12 more per Show More.
 * LoadImagesRunnable drives a BatchLoader that calls convertImage for each entry; convertImage
 * downloads the image, saves a size-limited copy in tempDir, shrinks it to a thumbnail and updates
 * the matching row on the main thread. Tapping a loaded row stores that saved file on the card and
 * closes the screen. The paused and stopped flags, shownCount and imageItems are shared between
 * the UI thread and the loader threads.
 */
package com.elrarix.flashcards.activity2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrarix.flashcards.R;
import com.elrarix.flashcards.activity.ScreenActivity;

import app.model.BatchLoader;
import app.model.DocumentInfo;
import app.model.ItemEntry;

import app.deck.Card;
import app.deck.Deck;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import callbacks.ActionHandler;
import callbacks.ImageLoader;
import callbacks.RowClickListener;
import callbacks.TabListener;

import table.OptionGroup;
import table.OptionItem;
import table.TableDef;
import table.TableRow;
import table.TableSection;

import app.tableview.BaseActivity;
import app.tableview.TableListView;
import app.tableview.FooterView;

import app.settings.AppSettings;
import app.settings.AppHelper;

public class ImageWebActivity extends BaseActivity {
    final private AppSettings app = AppSettings.getInstance();
    final private AppHelper helper = AppHelper.getInstance();
    /**
     * Static, so these values outlive this activity; onCreate uses them to refill the last query
     * when the same card and image slot are opened again.
     */
    static Card lastCard;
    static int lastImageIndex;
    static String lastSearch;

    private String initialQuery;
    private boolean autoSearch;
    /**
     * Largest width or height, in pixels, of the file saved for the card; it comes from the caller
     * through the extra args.
     */
    private int imageSize;
    private Card targetCard;
    private int imageIndex;

    private LinearLayout rootLayout;
    private FooterView header;
    private EditText searchField;
    private TextView countLabel;
    private TableListView table;
    private LinearLayout bottomBar;
    private Button showMoreButton;

    /**
     * Maximum thumbnail edge for table rows, set to 150 dp in onCreate.
     */
    private int thumbnailSize;
    /**
     * One ItemEntry per search result URL, in server order. In each entry, rank 1 marks it as
     * processed, value holds the thumbnail, text holds the saved file name and alias holds the
     * size label.
     */
    private ArrayList imageItems;
    private String tempDir;

    /**
     * Number of leading entries in imageItems that have rows in the table; convertImage skips
     * every entry at or past this index.
     */
    private int shownCount;
    private boolean paused, stopped;

    private ActionHandler optionsListener;

    private void onTabSelected(int tab) {
    }

    private void onKeyboardChanged() {
        // Turns the height hidden below the root layout into dp-like units. For example, if
        // scaleDp(100) returns 300 and the window is 900 pixels taller than the layout's content,
        // the result is 300, which is over 200, so the keyboard is taken as open and the bottom
        // bar is hidden.
        int sizeAdjust = (int)((float)(rootLayout.getRootView().getHeight() - (rootLayout.getHeight() - rootLayout.getPaddingBottom()))*(100.0f/ helper.scaleDp(100)));
        if (sizeAdjust > 200)
            bottomBar.setVisibility(View.GONE);
        else {
            // Showing the bar is posted to run after the current global layout callback, while
            // hiding it happens at once.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                public void run() {
                    bottomBar.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void onItemClicked(TableRow row) {
        // Row indices match imageItems indices because refreshTable adds one row per entry in
        // order.
        row.clearSelection();
        int index = row.getRowIndex();
        ItemEntry entry = (ItemEntry)imageItems.get(index);
        // Entries whose download, decode or save failed have a null value or text, so tapping them
        // does nothing.
        if (entry.value != null && entry.text != null) {
            String tempFile = tempDir + entry.text;
            targetCard.saveMedia(null, imageIndex, tempFile, false);
            finish();
        }
    }

    private String convertImage(int threadNum, Object param, String returnField, String returnUId) {
        // While paused, the method returns before marking the entry done, so its rank stays
        // unchanged and onResume's scan can queue it again.
        if (paused && stopped == false)
            return null;
        ItemEntry entry = (ItemEntry)param;
        int index = imageItems.indexOf(entry);
        // Entries already processed, including failed ones, are skipped so a repeated batch does
        // not download them again.
        if (entry.rank == 1)
            return null;
        // The loader receives the whole list, but only entries that have table rows are fetched;
        // Show More raises shownCount and starts a new batch for the rest.
        if (index >= shownCount)
            return null;

        DocumentInfo docInfo = helper.getUrlNoCache(entry.key);
        if (paused && stopped == false)
            return null;
        Bitmap bitmap = null;
        // A non-null path means the request failed, and a body starting with '<' is markup rather
        // than image data, so neither is decoded.
        if (docInfo.path == null && docInfo.data.length != 0 && docInfo.data[0] != '<') {
            // Get image
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inInputShareable = true;
            bitmap = BitmapFactory.decodeByteArray(docInfo.data, 0, docInfo.data.length, options);
        }

        String sizeText = null;
        String fileName = null;
        if (bitmap != null) {
            // Save full size image
            Point size = helper.fitWithin(new Point(bitmap.getWidth(), bitmap.getHeight()), new Point(imageSize, imageSize));
            // Scales down only when the image is larger than the fit size, so createScaledBitmap
            // always returns a new bitmap here and recycling the old one is sound.
            if (bitmap.getWidth() > size.x || bitmap.getHeight() > size.y) {
                Bitmap temp = bitmap;
                bitmap = Bitmap.createScaledBitmap(temp, size.x, size.y, false);
                temp.recycle();
            }
            // The label is set only when neither side equals imageSize. If fitWithin turns 800x600
            // into 640x480 with imageSize 640, the width matches and no label is shown; a 300x200
            // image keeps its size and gets "300 x 200".
            if (bitmap.getWidth() != imageSize && bitmap.getHeight() != imageSize)
                sizeText = String.format(Locale.US, "%d x %d", bitmap.getWidth(), bitmap.getHeight());
            // Builds the name from the URL's last path segment: the base name is passed through
            // sanitizeFileName and the extension is lowercased, so a URL ending in "Cat.PNG" gives
            // the base name plus ".png".
            fileName = String.format(Locale.US, "%s.%s", helper.sanitizeFileName(helper.stripExtension(helper.lastPathSegment(entry.key))), helper.fileExtension(helper.lastPathSegment(entry.key)).toLowerCase());
            String ext = helper.fileExtension(fileName);
            FileOutputStream outfile = null;
            try {
                outfile = new FileOutputStream(tempDir + fileName);
                boolean saved;
                // A .png name is written losslessly; every other extension is written as JPEG at
                // quality 70.
                if (ext.equals("png"))
                    saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outfile);
                else
                    saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outfile);
                // Closing inside the try and clearing the reference lets the finally block close
                // the stream only when an exception happened before this point.
                outfile.close();
                outfile = null;
                // A failed write clears the name, which makes onItemClicked ignore this entry.
                if (saved == false)
                    fileName = null;
            }
            catch (Exception error) { fileName = null; }
            finally {
                if (outfile != null) {
                    try { outfile.close(); } catch (Exception error) { }
                }
            }
            // Save scaled image
            size = helper.fitWithin(new Point(bitmap.getWidth(), bitmap.getHeight()), new Point(thumbnailSize, thumbnailSize));
            if (bitmap.getWidth() > size.x || bitmap.getHeight() > size.y) {
                Bitmap temp = bitmap;
                bitmap = Bitmap.createScaledBitmap(temp, size.x, size.y, false);
                temp.recycle();
            }
        }
        // These fields are set even when bitmap is null, so a failed entry is marked done and is
        // not retried.
        entry.value = bitmap;
        entry.rank = 1;
        entry.text = fileName;
        entry.alias = sizeText;

        // The table may have been rebuilt by a new search since this entry was queued, so the row
        // is fetched only if the first section still has a row at this index.
        if (index >= 0 && table.getTableDef().getSections().size() != 0 && ((TableSection)table.getTableDef().getSections().get(0)).getRows().size() > index) {
            final TableRow row = (TableRow) ((TableSection) table.getTableDef().getSections().get(0)).getRows().get(index);
            row.setImage(bitmap);
            row.setValue(sizeText);
            // Row data is set on this loader thread, but the view refresh is posted to the main
            // thread's handler.
            helper.getHandler().post(new Runnable() {
                public void run() {
                    table.refreshRowView(row);
                }
            });
        }
        return null;
    }

    private void openSettings() {
        // Pausing makes in-flight image loads return early while the settings screen is open;
        // onResume clears the flag and queues the remaining entries again.
        paused = true;

        // show options screen
        OptionGroup optionGroup = (OptionGroup) app.getTranslationMap().get("Web Image Settings");
        // The option group and the listener that answers its value queries are handed to the
        // settings screen through the helper's extra args.
        helper.setExtraArgs(optionGroup, optionsListener);
        helper.openActivity(this, ScreenActivity.class);
    }

    private void refreshTable() {
        // Builds a new definition each time: one ungrouped section with a row per shown entry,
        // using the size label as text and the thumbnail, or null if it is not loaded yet, as the
        // image.
        TableDef tableDef = newTableDef();
        tableDef.setGrouped(false);
        tableDef.setRowHeight(120);
        tableDef.addSection(null, null);
        for (int i = 0; i < shownCount; i++) {
            ItemEntry entry = (ItemEntry)imageItems.get(i);
            tableDef.addRow(0, 33, entry.alias, null, null, null, false, true, entry.value);
        }
        table.setTableDef(tableDef);
    }

    private void registerSettings() {
        // The settings group is stored in the shared translation map, so it is created only once
        // per process and reused by later instances.
        HashMap metadata = app.getTranslationMap();
        if (metadata.containsKey("Web Image Settings"))
            return;
        // create settings
        OptionGroup optionGroup = new OptionGroup("Web Image Settings", "Image Search", "None", "Modal Done", null);
        metadata.put(optionGroup.f(), optionGroup);

        optionGroup.d(null, null);
            optionGroup.a(0, "Autofill Search Text", null, "Value 1", "List");
            optionGroup.a(0, "Quick Search", null, "Bool", null);
    }

    private void showMore() {
        // Adds 12 rows, capped at the result count; for example, with 30 results the count goes 6,
        // 18, 30 and the label reads "18\n/ 30".
        shownCount = helper.minOf(shownCount + 12, imageItems.size());
        countLabel.setText(String.format(Locale.US, "%d\n/ %d", shownCount, imageItems.size()));
        // Hidden until the new batch finishes; LoadImagesRunnable shows it again if entries
        // remain.
        showMoreButton.setVisibility(View.INVISIBLE);
        refreshTable();
        waitForImages();
    }

    private void startSearch(String searchText) {
        if (searchText == null || searchText.length() == 0) {
            return;
        }
        helper.showLoadingDialog(this);
        // Deletes the files saved for the previous search before the new results start writing
        // into the same folder.
        resetTempDir();
        lastSearch = searchText;
        Thread thread = new Thread(new SearchRunnable(searchText));
        thread.start();
    }

    private void waitForImages() {
        Thread thread = new Thread(new LoadImagesRunnable());
        thread.start();
    }

    private boolean onSearchAction(TextView v, int actionId, KeyEvent event) {
        // Hide keyboard
        searchField.clearFocus();
        // Focus moves away from the field before the soft keyboard is hidden through its window
        // token.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        // An empty field leaves the current results untouched.
        if (searchField.getText().toString().equals("") == false) {
            // Start search
            imageItems.clear();
            shownCount = 0;
            countLabel.setText("");
            showMoreButton.setVisibility(View.INVISIBLE);
            refreshTable();
            startSearch(searchField.getText().toString());
        }
        // Returning false leaves the editor action unconsumed, so the field's default handling
        // still runs.
        return false;
    }

    private void updateClearIcon(Editable s) {
        if (s.toString().length() == 0)
            searchField.setCompoundDrawables(null, null, null, null);
        else if (searchField.getCompoundDrawables()[2] == null) {
            Drawable image = getResources().getDrawable(R.drawable.general_clear);
            image.setBounds(0, 0, helper.scaleDp(30), helper.scaleDp(30));
            searchField.setCompoundDrawables(null, null, image, null);
        }
    }

    private void resetTempDir() {
        helper.deletePath(tempDir);
        helper.makeDirectories(tempDir);
    }

    private TableDef newTableDef() {
        return new TableDef();
    }

    /**
     * Runs on the main thread with the server reply. A non-null urlArray skips the response
     * checks; otherwise the error text comes from docInfo.path and the URL list from its
     * "urlArray" attribute.
     */
    private void onSearchResults(ArrayList urlArray, DocumentInfo docInfo) {
        // The loading dialog is dismissed before the pause check, so it closes even when the
        // result is dropped.
        helper.dismissDialog();
        if (paused && stopped == false)
            return;

        String err = null;
        if (urlArray == null) {
            // Check errors
            err = docInfo.path;
            if (err == null) {
                urlArray = (ArrayList) docInfo.attributes.get("urlArray");
                if (urlArray == null)
                    err = "Invalid response from server.";
            }
        }

        if (err != null)
            helper.showAlert("Error", err, 1, null);
        else {
            for (String url : (ArrayList<String>) urlArray) {
                ItemEntry data = new ItemEntry(url, null);
                imageItems.add(data);
            }
            // The first page shows at most 6 results; Show More adds the rest in steps of 12.
            shownCount = helper.minOf(imageItems.size(), 6);
            countLabel.setText(String.format(Locale.US, "%d\n/ %d", shownCount, imageItems.size()));
            showMoreButton.setVisibility(View.INVISIBLE);
            refreshTable();
            waitForImages();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base activity reports a restart after a low-memory kill, none of the setup
        // below runs.
        if (restartedAfterLowMemory)
            return;
        // Initialization
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Resize mode makes the root layout shrink when the keyboard opens, which is the height
        // change onKeyboardChanged measures.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The extra args are positional (query, auto-search flag, image size, card, image slot)
        // and are cleared once read so they are not reused by a later screen.
        initialQuery = (String) helper.getExtraArgs().get(0);
        autoSearch = (Boolean) helper.getExtraArgs().get(1);
        imageSize = (Integer) helper.getExtraArgs().get(2);
        targetCard = (Card) helper.getExtraArgs().get(3);
        imageIndex = (Integer) helper.getExtraArgs().get(4);
        helper.getExtraArgs().clear();
        thumbnailSize = helper.scaleDp(150);
        imageItems = new ArrayList();
        tempDir = app.getBasePath() + "Temp/WebImage/";

        // A null query for the same card and slot as last time reuses the previous search text.
        if (targetCard == lastCard && imageIndex == lastImageIndex && initialQuery == null)
            initialQuery = lastSearch;
        lastCard = targetCard;
        lastImageIndex = imageIndex;

        // Forwards each settings-screen callback to the matching getOption or setOption method
        // below.
        optionsListener = new ActionHandler() {
            @Override
            public String getAllDecksValue(OptionItem optionItem) { return ImageWebActivity.this.getOptionLabel(optionItem); }
            @Override
            public String getDeckValue(OptionItem optionItem, Deck scaleValue, Deck thumbVale) { return ImageWebActivity.this.getOptionSummary(optionItem, scaleValue, thumbVale); }
            @Override
            public void onButton(OptionItem optionItem, ScreenActivity activity) { ImageWebActivity.this.onOptionAction(optionItem, activity); }
            @Override
            public String getValue(OptionItem optionItem) { return ImageWebActivity.this.getOptionValue(optionItem); }
            @Override
            public String validateValue(OptionItem optionItem, String stringValue) { return ImageWebActivity.this.getOptionHint(optionItem, stringValue); }
            @Override
            public void setValue(OptionItem optionItem, String value, ScreenActivity activity) { ImageWebActivity.this.setOptionValue(optionItem, value, activity); }
            @Override
            public ArrayList getChoices(OptionItem optionItem) { return ImageWebActivity.this.getOptionChoices(optionItem); }
            @Override
            public void onValueChanged(OptionItem optionItem, String columnName, Deck value, Deck controlTypeValue, boolean reinitRequired) { ImageWebActivity.this.onOptionChanged(optionItem, columnName, value, controlTypeValue, reinitRequired); }
        };

        // Create settings controls
        registerSettings();

        LinearLayout rootView = new LinearLayout(this);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootLayout = rootView;
        // Called on every layout pass of the root view, so keyboard opening and closing is
        // detected through the resulting height change.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                 onKeyboardChanged();
            }
        });
        // Display header
        rootView.addView(header = new FooterView(this, "Image Search", true, 11, 0, new TabListener() {
            public void onAction(int selectedTab) {
                onTabSelected(selectedTab);
            }
        }), LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        setTitle(header.getTitle());

        // Display search text
        LinearLayout textLayout = new LinearLayout(this);
        textLayout.setOrientation(LinearLayout.HORIZONTAL);
        textLayout.setBackgroundColor(app.getDeckDatabase().getSkin().getSearchBarTintColor());
        // ... zero-width focusable control
        LinearLayout dummyControl = new LinearLayout(this);
        dummyControl.setFocusable(true);
        dummyControl.setFocusableInTouchMode(true);
        textLayout.addView(dummyControl, 0, LinearLayout.LayoutParams.MATCH_PARENT);
        // ... search text field
        searchField = new EditText(this);
        searchField.setTextSize(TypedValue.COMPLEX_UNIT_PX, helper.scaleDp(24));
        searchField.setSingleLine();
        searchField.setTextColor(Color.WHITE);
        searchField.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        searchField.setHint(helper.translate("Search").toLowerCase());
        searchField.setHintTextColor(0x70ffffff);
        searchField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The Done key triggers onSearchAction through the editor action listener below.
        searchField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) { updateClearIcon(s); }
        });
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) { return onSearchAction(v, actionId, event); }
        });
        searchField.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (searchField.getCompoundDrawables()[2] != null) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // A tap release within 70 dp of the field's right edge, while the clear
                        // icon is shown, empties the field; returning false still lets the
                        // EditText handle the touch.
                        if (event.getX() > searchField.getWidth() - helper.scaleDp(70)) {
                            searchField.setText("");
                            searchField.setCompoundDrawables(null, null, null, null);
                        }
                    }
                }
                return false;
            }
        });
        textLayout.addView(searchField, helper.linearParamsWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1, 10, 0, 5, 1));
        // ... results text
        textLayout.addView(countLabel = helper.createLabel(this, "", false, 25, Color.WHITE, 0, Gravity.RIGHT | Gravity.CENTER_VERTICAL, false),
                           helper.createLinearParams(100, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0, 10));
        rootView.addView(textLayout, LinearLayout.LayoutParams.MATCH_PARENT, helper.scaleDp(68));

        // Create table
        rootView.addView(table = new TableListView(this, newTableDef(), false, new RowClickListener() {
            public void onRowClick(TableRow row, boolean newValue) {
                onItemClicked(row);
            }
        }), helper.createLinearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 0, 0));

        // Add buttons
        bottomBar = new LinearLayout(this);
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setBackgroundColor(AppSettings.getInstance().getDeckDatabase().getSkin().getToolbarTintColor());
        rootView.addView(bottomBar, ViewGroup.LayoutParams.MATCH_PARENT, helper.scaleDp(68));
        View optionsButton = helper.createButton(this, "Options", true, 23, app.getDeckDatabase().getSkin().getBarButtonColor(), 0, 0, 0, 0, 1);
        optionsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { openSettings(); }
        });
        bottomBar.addView(optionsButton, helper.createLinearParams(130, ViewGroup.LayoutParams.MATCH_PARENT, 0, 8, 8));
        View button = new View(this);
        // An empty view with weight 1 fills the middle of the bar, pushing Show More to the right
        // end.
        bottomBar.addView(button, helper.createLinearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1, 0, 0));
        showMoreButton = helper.createButton(this, "Show More", true, 23, app.getDeckDatabase().getSkin().getBarButtonColor(), 0, 0, 0, 0, 1);
        showMoreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showMore(); }
        });
        bottomBar.addView(showMoreButton, helper.createLinearParams(160, ViewGroup.LayoutParams.MATCH_PARENT, 0, 8, 8));
        showMoreButton.setVisibility(View.INVISIBLE);

        initLayout(rootView);

        // Start searching if initial query is specified
        shownCount = 0;
        if (initialQuery != null)
            searchField.setText(initialQuery);
        if (autoSearch && initialQuery != null)
            startSearch(initialQuery);
        // Without an automatic search, the field takes focus so the user can type a query.
        if (autoSearch == false)
            searchField.requestFocus();
    }

    public String getOptionLabel(OptionItem optionItem) {
        return null;
    }

    public String getOptionSummary(OptionItem optionItem, Deck baseDeck, Deck overrideDeck) {
        return null;
    }

    public void onOptionAction(OptionItem optionItem, ScreenActivity screenActivity) {
    }

    /**
     * Returns the current settings shown on the settings screen: search side 0 is "Off" and any
     * other side n is "Text n"; the quick-search preference is "YES" when nonzero.
     */
    public String getOptionValue(OptionItem optionItem) {
        String optionName = optionItem.getKey();
        if (optionName.equals("Autofill Search Text")) {
            if (targetCard.getDeck().getOptions().getSearchSide() == 0)
                return "Off";
            else
                return String.format(Locale.US, "Text %d", targetCard.getDeck().getOptions().getSearchSide());
        }
        else if (optionName.equals("Quick Search")) {
            if (helper.getPrefInt("WebImageQuickSearch") != 0)
                return "YES";
            else
                return "NO";
        }
        return null;
    }

    /**
     * Reverses getOptionValue: "Text 3" is parsed from its last character to side 3, which fits
     * because the choices only go up to "Text 5".
     */
    public void setOptionValue(OptionItem optionItem, String columnName, ScreenActivity screenActivity) {
        String optionName = optionItem.getKey();
        if (optionName.equals("Autofill Search Text")) {
            if (columnName.equals("Off"))
                targetCard.getDeck().getOptions().setSearchSide(0);
            else
                targetCard.getDeck().getOptions().setSearchSide(helper.parseIntSafe(columnName.substring(columnName.length()-1)));
        }
        else if (optionName.equals("Quick Search"))
            helper.putIntSave("WebImageQuickSearch", columnName.equals("YES") ? 1 : 0);
    }

    public String getOptionHint(OptionItem optionItem, String value) {
        return null;
    }

    public void onOptionChanged(OptionItem optionItem, String columnName, Deck baseDeck, Deck overrideDeck, boolean reinitRequired) {
    }

    /**
     * Only the autofill option has a list of choices; other options get null.
     */
    public ArrayList getOptionChoices(OptionItem optionItem) {
        if (optionItem.getKey().equals("Autofill Search Text"))
            return helper.toArrayList("Off", "Text 1", "Text 2", "Text 3", "Text 4", "Text 5");
        else
            return null;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Both flags are cleared when the activity comes back after being stopped.
        paused = false;
        stopped = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Loader threads check this flag and return early until onResume clears it.
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Restarts loading for shown entries that were skipped while the activity was paused.
        resumeImageLoading();
    }

    private void resumeImageLoading() {
        for (int i = 0; i < shownCount; i++) {
            // An entry with rank 0 has not been processed, so a new batch is started; one batch
            // covers every shown entry, so the scan stops at the first one found.
            if (((ItemEntry)imageItems.get(i)).rank == 0) {
                showMoreButton.setVisibility(View.INVISIBLE);
                waitForImages();
                return;
            }
        }
    }

    private class SearchRunnable implements Runnable {
        String query;

        public SearchRunnable(String queryValue) {
            query = queryValue;
        }

        @Override
        public void run() {
            DocumentInfo documentInfo = null;
            ArrayList results = new ArrayList();
            if (results.size() == 0) {
                // Search
                HashMap requestParams = new HashMap();
                // The request body is a JSON object with a single searchText field, posted to the
                // server's ImageSearch endpoint.
                requestParams.put("searchText", query);
                String postData = helper.toJsonString(requestParams);
                String url = helper.getServerUrl() + "/api/ImageSearch";
                documentInfo = helper.postText(url, postData);
                // Copied to a final local so the anonymous Runnable can capture it.
                DocumentInfo finalDocInfo = documentInfo;
                helper.getHandler().post(new Runnable() {
                    public void run() {
                        // Check result
                        onSearchResults(null, finalDocInfo);
                    }
                });
            } else {
                helper.getHandler().post(new Runnable() {
                    public void run() {
                        // Use initial results
                        onSearchResults(results, null);
                    }
                });
            }
        }
    };

    private class LoadImagesRunnable implements Runnable {
        @Override
        public void run() {
            final BatchLoader loader = new BatchLoader();
            ImageLoader listener = new ImageLoader() {
                public String load(BatchLoader sender, Object param) {
                    return convertImage(sender.getTaskId(), param, sender.getTitle(), sender.getSubtitle());
                }
            };
            loader.setShowProgress(false);
            // The batch is started from the main thread, while this background thread only polls
            // until it is finished.
            helper.getHandler().post(new Runnable() {
                public void run() {
                    loader.start2(0, imageItems, null, null, 4, false, listener, null);
                }
            });
            // Polls every 200 ms; this thread stays alive until the batch ends.
            while (loader.isFinished() == false)
                helper.sleepQuietly(200);

            helper.getHandler().post(new Runnable() {
                public void run() {
                    // Show More reappears only when some results still have no rows.
                    if (shownCount < imageItems.size())
                        showMoreButton.setVisibility(View.VISIBLE);
                    System.gc();
                }
            });
        }
    };
}
