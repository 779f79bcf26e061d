/*
 * Keeps the cloud-sync log in memory and mirrors it to shared preferences. Lines of the current
 * run go into one list, which is saved on every append. saveLogs places them ahead of the older
 * history with a divider and trims the total, and a short deduplicated warning list is kept
 * alongside. The static block reloads all three saved lists when the class is first used,
 * splitting each saved string on newlines. The status and last-warning strings live only in
 * memory.
 */
package app.sync;

import android.content.SharedPreferences;

import app.settings.AppContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public abstract class SyncLog 
{
	private static AppContext store = AppContext.getInstance();

	/**
	 * Initialised before the static block runs, which relies on the list already existing when it
	 * adds the saved lines.
	 */
	private static ArrayList currentLogLines = new ArrayList(); // lines of the current sync; saveLogs copies them into logLines
	private static ArrayList logLines;
	private static ArrayList warningLines;
	private static ArrayList warningHistory;
	private static String syncStatus;
	private static String lastWarning;
	private static String pendingSync;

	public static void resetWarnings() {
		clearWarnings();
	}
	
	
	public static void saveLogs() {
		ArrayList logs = new ArrayList();
		logs.addAll(currentLogLines);
		// The divider (a blank line, a row of underscores, another blank line) is added only when
		// both sides have lines, matching the layout getLogText builds.
		if (currentLogLines.size() != 0 && logLines.size() != 0) {
			logs.add("");
			logs.add("____________________");
			logs.add("");
		}
		logs.addAll(logLines);
		int maxLines = 100;
		// Example: 130 lines with the first divider found at index 105 start the cut at the blank
		// line at index 104, keeping 104 lines. With no divider from index 100 onward, nothing is
		// cut and the list may exceed 100 lines.
		if (logs.size() > maxLines) {
			// find the first divider at or after maxLines and
			// delete everything from the blank line before it
			int startLine = -1;
			for (int index = maxLines; index < logs.size() - 1; index++) {
				String txt = (String) logs.get(index);
				if (txt.equals("____________________")) {
					startLine = index;
					break;
				}
			}
			if (startLine != -1) {
				startLine--;
				logs.subList(startLine, logs.size()).clear();
			}
		}
		logLines.clear();
		logLines.addAll(logs);
		saveLog("CloudSyncLogList", store.helper.joinList(logLines, "\n"));
	}
	
	public static ArrayList getWarningHistory() {
		return warningHistory;
	}
	
	public static void d(String text) {
		appendLog(text, false);
	} 
	
	public static void f(String text) {
		appendLog(text, true);
	} 
	
	public static void appendLog(String text, boolean isMarked) {
		// Marked lines end in an asterisk, which getLogText uses to hide them when includeMarked
		// is false.
		if (isMarked)
			text += "*";
		currentLogLines.add(text);
		saveLog("CloudSyncCurrentLogList", store.helper.joinList(currentLogLines, "\n"));
	}
	
	public static void clearCurrentLog() {
		currentLogLines.clear();
		saveLog("CloudSyncCurrentLogList", null);
	}
	
	public static String getSyncStatus() {
		return syncStatus;
	}
	
	public static String getLastWarning() {
		return lastWarning;
	}
	
	
	public static String getLogText(boolean includeHistory, boolean includeMarked) {
		ArrayList items = new ArrayList();
		Iterator iterator;
		for (iterator = currentLogLines.iterator(); iterator.hasNext();) {
			String item = (String) iterator.next();
			if (!includeMarked && item.endsWith("*"))
				continue;
			items.add(item);
		}
		if(includeHistory) {
			if (items.size() != 0 && logLines.size() != 0) {
				items.add("");
				items.add("____________________");
				items.add("");
			}
			
			for (iterator = logLines.iterator(); iterator.hasNext();) {
				String item = (String) iterator.next();
				if (!includeMarked && item.endsWith("*"))
					continue;
				items.add(item);
			}
		}
		return store.helper.joinList(items, "\n");
	}
	
	public static void setSyncStatus(String status) {
		syncStatus = null;
		// An empty string is stored as null, so callers see null for both.
		if (status != null && status.length() != 0) {
			syncStatus = status;
		}
	}
	
	public static void setLastWarning(String warning) {
		lastWarning = null;
		if (warning != null && warning.length() != 0) {
			lastWarning = warning;
		}
	}
	
	public static void m(String now) {
		pendingSync = null;
	}
	
	static {
		String prefName;
		String data;
		prefName = "CloudSyncCurrentLogList";
		data = store.helper.getPrefString(prefName);
		if (data != null && data.length() != 0)
			currentLogLines.addAll(Arrays.asList(data.split("\n")));
		
		logLines = new ArrayList();
		prefName = "CloudSyncLogList";
		data = store.helper.getPrefString(prefName);
		if (data != null && data.length() != 0)
			logLines.addAll(Arrays.asList(data.split("\n")));
		
		warningLines = new ArrayList();
		prefName = "CloudSyncWarningLogList";
		data = store.helper.getPrefString(prefName);
		if (data != null && data.length() != 0)
			warningLines.addAll(Arrays.asList(data.split("\n")));
		
		// warningHistory is not loaded from preferences and starts empty each time the class
		// loads.
		warningHistory = new ArrayList();
	}


	
	private static void saveLog(String prefName, String data) {
	    // apply writes the preference asynchronously, and putString with null removes the key.
	    SharedPreferences.Editor editor = store.helper.prefs.edit();
	    editor.putString(prefName, data);
	    editor.apply();
	}
	
	public static String getWarningText() {
		// Returns null rather than empty text when there are no warnings.
		if (warningLines.size() == 0)
			return null;
		ArrayList items = new ArrayList();
		Iterator iterator = warningLines.iterator();
		while (iterator.hasNext()) {
			String item = (String) iterator.next();
			items.add("* " + item);
		}
		return store.helper.joinList(items, "\n");
		
	}
	
	public static void p(String warning) {
		warningHistory.add(warning);
		lastWarning = warning;
		// A warning already in the list is not added again, but it still goes into warningHistory.
		// Otherwise the oldest entries are dropped until four remain, so with the new one the list
		// holds at most five.
		if (!warningLines.contains(warning)) {
			while (warningLines.size() > 4) 
				warningLines.remove(0);
			warningLines.add(warning);
			saveLog("CloudSyncWarningLogList", store.helper.joinList(warningLines, "\n"));
		}
	}
	
	public static void clearWarnings() {
		warningLines.clear();
		saveLog("CloudSyncWarningLogList", null);
	}
		
}
