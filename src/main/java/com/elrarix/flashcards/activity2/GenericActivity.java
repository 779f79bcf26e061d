/*
 * Shows a table for the category passed in the helper's extra arguments; only the Videos category
 * produces rows, a list of training videos. buildTableDef either starts an asynchronous VideoSync
 * load and returns an empty table, or lists the videos cached in a static list shared across
 * instances. When the load finishes, its callback replaces the cache and calls refreshTable, which
 * rebuilds the table from that cache. Tapping a row opens that video's URL with an ACTION_VIEW
 * intent.
 */
package com.elrarix.flashcards.activity2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Locale;

import callbacks.RowClickListener;
import callbacks.TabListener;
import callbacks.Callback;

import app.tableview.BaseActivity;
import app.tableview.FooterView;
import app.tableview.TableListView;

import app.settings.AppSettings;
import app.settings.AppHelper;

import table.TableDef;
import table.TableRow;

import com.elrarix.flashcards.features.sync.VideoSync;

public class GenericActivity extends BaseActivity {
	/**
	 * Static, so the loaded list outlives this activity and is reused by later instances until the
	 * rate-limit check reports it outdated.
	 */
	private static ArrayList videos;
	private static final AppHelper helper = AppHelper.getInstance();
	private static final AppSettings appSettings = AppSettings.getInstance();
	private FooterView footer;
	private String category;
	private boolean needsLoad;
	private boolean needsRefresh;
	private TableListView table;
	
	private TableDef buildTableDef() {
		TableDef table = new TableDef();
		if (category.equals("Videos")) {
			if (videos == null) {
				videos = new ArrayList();
			}

			// Cached videos are reused until the hourly check is due again
			boolean videosOutdated = helper.checkRateLimit("VideoCheck", 3600.0);
			// A non-empty, still-fresh cache skips the load; an empty cache always triggers one,
			// even within the hour.
			if (needsLoad && videos.size() != 0 && !videosOutdated) {
				needsLoad = false;
			}
			if (needsLoad) {
				// Cleared before loading so the refreshTable call from the callback builds rows
				// instead of starting another load.
				needsLoad = false;
				helper.showLoadingDialog(GenericActivity.this);
				VideoSync.loadVideos(new Callback() {
					public void onResult(Object val1, Object val2) {
						String error = (String)val1;
						ArrayList newVideos = (ArrayList)val2;
						helper.dismissDialog();
						// On error the cached list is left as is, so the refreshed table shows any
						// earlier videos or none.
						if (error != null) {
							helper.showAlert("Error", error, 1, null);
						}
						else {
							videos.clear();
							videos.addAll(newVideos);
						}
						refreshTable();
					}
				});
				// An empty table stands until the callback rebuilds it.
				return table;
			}
			table.addSection("", "After video starts, please enable fullscreen.", true);
			table.addSection("", null);
			
			for (Object videoObj : videos) {
				VideoSync.VideoEntry entry = (VideoSync.VideoEntry)videoObj;
				// Example: sortOrder 7 and name Intro give "07  Intro"; Locale.US keeps the digits
				// ASCII. The entry is attached to the row so openVideo can read it back with
				// getTag.
				table.addButtonRow(-1, 0, 
								String.format(Locale.US, "%02d  %s", entry.sortOrder, entry.name), null, false, true, entry);
			}
			table.addSection("", "more to come...", true);
		}
		return table;
	}
	
	private void openVideo(TableRow row) {
		row.clearSelection();
		row.clearSelection();
		row.clearSelection();
		
		if (category.equals("Videos")) {
			VideoSync.VideoEntry entry = (VideoSync.VideoEntry)row.getTag();
			// Hands the URL to whatever app handles ACTION_VIEW for it.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(entry.url));
			startActivity(intent);			
		}
	}

	private void refreshTable() {
		table.setTableDef(buildTableDef());
	}
	
	private void onTabChanged(int index) {
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (restartedAfterLowMemory) {
        	return;
        }
        category = (String)helper.getExtraArgs().get(0);
        helper.getExtraArgs().clear();
        // Set before the table is built so the first buildTableDef call decides whether videos
        // must be loaded.
        needsLoad = true;
        
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        
        String title = helper.translate("Training Videos");
        footer = new FooterView(this, title, true, 11, 0, new TabListener() {
        	public void onAction(int index) {
        		GenericActivity.this.onTabChanged(index);
			}
        });
        panel.addView(footer, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        setTitle(footer.getTitle());
        
        table = new TableListView(this, buildTableDef(), false, new RowClickListener() {
			public void onRowClick(TableRow row, boolean longTap) {
				openVideo(row);
			}        	
        });
        panel.addView(table, helper.createLinearParams(LinearLayout.LayoutParams.MATCH_PARENT, 
        		LinearLayout.LayoutParams.WRAP_CONTENT, 1, 0, 0));

        initLayout(panel);
	}
	
    @Override
    protected void onRestart() {
        super.onRestart();
        // Rebuilds from the cached list only when needsRefresh has been set, and clears the flag
        // after each rebuild.
        if (needsRefresh) {
            refreshTable();
            needsRefresh = false;
        }
    }
}
