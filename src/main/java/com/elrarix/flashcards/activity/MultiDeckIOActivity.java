/*
 * Lists decks for one storage service and lets the user download new ones (add), refresh local
 * decks from matching remote files (update), or write local decks out (export). onCreate reads the
 * service and action from two extra args, builds the header, table and button bar, and then either
 * defers to login or calls reloadDecks. reloadDecks empties the sorting lists and asks the store
 * to load the folder, and its callback, onDecksLoaded, sorts files and decks into those lists
 * before rebuilding the table and buttons. Row taps and Select All change the check state held on
 * each FileEntry or Deck. The action button gathers the checked items and runs a download, update
 * or export task on a new thread, which posts progress and the result back through the UI handler.
 */
package com.elrarix.flashcards.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.deck.CloudStore;
import app.deck.Deck;

import app.model.DocumentInfo;
import app.model.FileEntry;

import app.settings.AppHelper;
import app.settings.AppSettings;

import app.tableview.BaseActivity;
import app.tableview.FooterView;
import app.tableview.TableListView;

import callbacks.Callback;
import callbacks.RowClickListener;
import callbacks.TabListener;

import com.elrarix.flashcards.R;
import com.elrarix.flashcards.activity2.HelpActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import table.OptionGroup;
import table.TableDef;
import table.TableRow;

public class MultiDeckIOActivity extends BaseActivity {
	private final AppHelper uiHelper = AppHelper.getInstance();
	private final AppSettings appModel = AppSettings.getInstance();

	/**
	 * Set in onCreate when the store is not logged in, and consumed once by onStart to open the
	 * login screen.
	 */
	private boolean loginPending;
	/**
	 * True while a login or options screen opened from here is showing. It stops onPause from
	 * rewriting the pending export list, and it tells onRestart to check for changes and reload.
	 */
	private boolean waitingForLogin;
	/**
	 * Becomes true when any remote name does not start with "Sample". It hides the folder hint and
	 * suppresses the tutorial row.
	 */
	private boolean hasUserDecks;
	private String serverName;	// Email, Dropbox, Google, Local Storage, OneDrive
	private int serverType;	// 1 email, 2 Dropbox, 3 Google Drive, 4 local Storage, 5 OneDrive
	/**
	 * Null means the top level. Otherwise it is one subfolder name, taken from the extra args or,
	 * for update, from the current deck's label.
	 */
	private String folderPath;
	/**
	 * Stays null for serverType 1 and 4, so each store call must be guarded or limited to the
	 * service types that set it.
	 */
	private CloudStore storage;
	private int actionType;	// 1 add, 2 update, 3 export
	private boolean encryptExport;
	/**
	 * Only the lists for the current actionType are allocated. Add uses downloadedDecks and
	 * notDownloadedDecks. Update and export use localDecks, notInServerDecks and localDeckData,
	 * and export also uses exportedDecks. localDeckData runs parallel to localDecks: entry i is
	 * the file matched to deck i.
	 */
	ArrayList remoteDecks, folders, downloadedDecks, notDownloadedDecks, localDecks, notInServerDecks, localDeckData, exportedDecks;
	private FooterView headerView;
	private TableListView tableView;
	private Button actionButton;
	private Button selectAllButton;
	private TextView hintText;

	/**
	 * Refreshes remoteDecks from the store under folderPrefix, or from the local file store for
	 * type 4. Folders are listed only at the top level. For email neither branch runs, so both
	 * lists keep their old values.
	 */
	private void loadDecks() {
		if (this.storage != null) {
			remoteDecks = this.storage.getFiles(folderPrefix());
			folders = (this.folderPath == null ? storage.getFolderNames("") : new ArrayList());
		} else if (this.serverType == 4) {
			remoteDecks = this.appModel.getFileStore().getLocalDecks();
			folders = new ArrayList();
		}
	}

	/**
	 * Opens a screen whose name is the server name plus "Login" or "Logout", picked from the
	 * current state, for example "Dropbox Login". It reads storage, so it needs a non-null store.
	 * Setting waitingForLogin makes onRestart reload afterwards.
	 */
	private void toggleLogin() {
		this.waitingForLogin = true;
		this.appModel.getRandom().setSilent(false);
		this.appModel.getRandom().openScreen(this.serverName + (this.storage.isLoggedIn() ? " Logout" : " Login"), this);
	}

	/**
	 * Skips the first two characters of the label, the service code such as "D:", and splits the
	 * rest on "/". A folder comes back only when there are exactly two parts: "D:Spanish/Verbs"
	 * gives "Spanish", while "D:Verbs" and "D:a/b/c" give null. Because the split limit is -1,
	 * trailing empties are kept, so "D:Spanish/" still gives "Spanish".
	 */
	private String parseFolderName (String path) {
		if (path == null) {
			return null;
		}
		String [] list = path.substring(2).split("/", -1);
		if (list.length != 2) {
			return null;
		}
		return list[0];
	}

	/**
	 * Action 1 opens the options screen looked up by name, for example "Update Google Options",
	 * but only outside export mode and when no store is used or the store is logged in. Every
	 * other case goes to toggleLogin. Action 10 opens help keyed by the server name.
	 */
	private void onHeaderAction (int action) {
		switch (action) {
			case 1:
				if (this.actionType != 3 && (this.storage == null || this.storage.isLoggedIn())) {
					this.waitingForLogin = true;
					this.appModel.getRandom().setSilent(false);
					String displayName = String.format(Locale.US, "%s %s Options", this.actionType == 1 ? "Add" : "Update", this.serverName);
					OptionGroup options = (OptionGroup) this.appModel.getTranslationMap().get(displayName);
					this.uiHelper.setExtraArgs(options, this.appModel.getRandom().getNavCallback());
					this.uiHelper.openActivityAnimated(this, ScreenActivity.class);
				} else {
					this.toggleLogin();
				}
				break;
			case 10:
				this.uiHelper.setExtraArgs(this.serverName);
				this.uiHelper.openActivityAnimated(this, HelpActivity.class);
				break;
		}
	}

	/**
	 * count is the number of checked items. hasCheck is true when some selectable item is
	 * unchecked, and it decides whether the second button reads Select All or Deselect All. In add
	 * mode, downloaded entries add to count but never set hasCheck. For example, with 3
	 * not-downloaded entries, 2 of them checked, plus 1 checked downloaded entry, the button reads
	 * "Download  3" and the other button still offers Select All.
	 */
	private void updateButtons() {
		int count = 0;
		boolean hasCheck = false;
		if (this.actionType == 1) {
			for(FileEntry item:(ArrayList<FileEntry>) this.notDownloadedDecks) {
				if (item.checked) {
					count++;
				} else {
					hasCheck = true;
				}
			}
			for(FileEntry item:(ArrayList<FileEntry>) this.downloadedDecks) {
				if (item.checked) {
					count++;
				}
			}
		} else {
			for(Deck item:(ArrayList<Deck>) this.localDecks) {
				if (item.isFlagged()) {
					count++;
				} else {
					hasCheck = true;
				}
			}
			// Only export offers the decks that are not on the server. In update mode they are
			// neither counted nor listed.
			if (this.actionType == 3) {
				for (Deck item : (ArrayList<Deck>) this.notInServerDecks) {
					if (item.isFlagged()) {
						count++;
					} else {
						hasCheck = true;
					}
				}
			}
		}
		String text = (this.actionType == 1 ? this.uiHelper.translate("Download") : (this.actionType == 2 ? this.uiHelper.translate("Update") : this.uiHelper.translate("Export")));
		if (count != 0) {
			text += "  " + count;
		}
		this.actionButton.setText(text);
		// Email exports from its options screen, so its action button stays hidden here.
		this.actionButton.setVisibility(count == 0 || this.serverType == 1 ? View.INVISIBLE : View.VISIBLE);
		this.selectAllButton.setText(this.uiHelper.translate(hasCheck ? "Select All" : "Deselect All"));
	}

	/**
	 * For serverType 3 the store is the audio manager, and it is closed before any work starts.
	 * Each branch collects the checked items and alerts when there are none. A non-empty selection
	 * runs on a new thread, so the UI stays responsive.
	 */
	private void onActionClicked() {
		if (this.serverType == 3) {
			this.appModel.getAudioManager().close();
		}
		if (this.actionType == 1) {
			ArrayList selectedList = new ArrayList();
			for(FileEntry item:(ArrayList<FileEntry>) remoteDecks) {
				if (item.checked) {
					selectedList.add(item);
				}
			}
			if (selectedList.size() == 0) {
				this.uiHelper.showAlert(null, "No decks were selected.", 1, null);
			} else if (this.appModel.cloudSyncEnabled && this.appModel.customLite) {
				int deckCount = Deck.filterCardList(this.appModel.getItems(), true, false, false).size();
				if (deckCount + selectedList.size() > 6) {
					this.uiHelper.showAlert(null, "Lite version has a limit of 6 decks.", 1, null);
				} else {
					(new Thread(new DownloadDecksTask(selectedList))).start();
				}
			} else {
				(new Thread(new DownloadDecksTask(selectedList))).start();
			}
		} else if (this.actionType == 2) {
			ArrayList selectedList = new ArrayList();
			for (Deck item:(ArrayList<Deck>) localDecks) {
				if (item.isFlagged()) {
					selectedList.add(item);
				}
			}
			if (selectedList.size() == 0) {
				this.uiHelper.showAlert(null, "No decks were selected", 1, null);
			} else {
				(new Thread(new UpdateDecksTask(selectedList))).start();
			}
		} else if (this.actionType == 3) {
			ArrayList selectedList = new ArrayList();
			for (Deck item:(ArrayList<Deck>) localDecks) {
				if (item.isFlagged()) {
					selectedList.add(item);
				}
			}
			for (Deck item:(ArrayList<Deck>) notInServerDecks) {
				if (item.isFlagged()) {
					selectedList.add(item);
				}
			}
			if (selectedList.size() == 0) {
				this.uiHelper.showAlert(null, "No decks were selected.", 1, null);
			} else {
				// The pending list is replaced by this selection before exporting. If an error
				// occurs, the task then removes the decks it finished, so only the unfinished ones
				// stay selected after reloadDecks.
				this.appModel.getPendingList2().clear();
				for (Deck item:(ArrayList<Deck>) selectedList) {
					this.appModel.getPendingList2().add(item);
				}
				// Cleared so that it records only the decks exported in this run.
				this.exportedDecks.clear();
				(new Thread(new ExportDecksTask(selectedList))).start();
			}

		}
	}

	private void onSelectAllClicked() {
		// Whether to select or deselect is read from the button's current translated label, the
		// one updateButtons set.
		boolean doSet = this.selectAllButton.getText().equals(this.uiHelper.translate("Select All"));
		if (this.actionType == 1) {
			// Selecting marks only the not-downloaded entries, while deselecting clears every
			// remote entry, including downloaded ones.
			if (doSet) {
				for (FileEntry item : (ArrayList<FileEntry>) this.notDownloadedDecks) {
					item.checked = true;
				}
			} else {
				for (FileEntry item : (ArrayList<FileEntry>) this.remoteDecks) {
					item.checked = false;
				}
			}
		} else {
			for (Deck item:(ArrayList<Deck>) localDecks) {
				item.setHidden(doSet);
			}
			for (Deck item:(ArrayList<Deck>) notInServerDecks) {
				item.setHidden(doSet);
			}
		}
		this.updateButtons();
		// The table is rebuilt so the rows show the new check state.
		this.tableView.setTableDef(this.buildTableDef());
	}

	/**
	 * Row tags drive onRowEdited: a FileEntry or Deck for deck rows, a folder name String for
	 * folder rows, and null for the tutorial row. New rows always go into the last section added,
	 * at index size() - 1.
	 */
	private TableDef buildTableDef() {
		String sectionHeader;
		TableDef tableDef = new TableDef();
		if (this.actionType == 1) {
			if (this.notDownloadedDecks.size() != 0) {
				sectionHeader = this.uiHelper.translate("Not downloaded");
				tableDef.addSection(sectionHeader, null);
				for (FileEntry item : (ArrayList<FileEntry>) this.notDownloadedDecks) {
					tableDef.addOption(tableDef.getSections().size() - 1, 13, item.getBaseName(), null, item.checked, item);
				}
			} else {
				// When a group is empty, an untitled section is added in its place.
				tableDef.addSection(null, null);
			}
			if (this.downloadedDecks.size() != 0) {
				sectionHeader = this.uiHelper.translate("Downloaded");
				tableDef.addSection(sectionHeader, null);
				for (FileEntry item : (ArrayList<FileEntry>) this.downloadedDecks) {
					tableDef.addOption(tableDef.getSections().size() - 1, 13, item.getBaseName(), null, item.checked, item);
				}
			} else {
				tableDef.addSection(null, null);
			}
			if (this.folderPath == null) {
				if (this.folders.size() != 0) {
					sectionHeader = this.uiHelper.translate("Folders");
					tableDef.addSection(sectionHeader, null);
					for (Object item : this.folders) {
						String pathItem = (String) item;
						tableDef.addRow(tableDef.getSections().size() - 1, 0, pathItem, null, null, null, true, true, pathItem);
					}
				}
			}
			// The tutorial row appears only on Google at the top level, when logged in and no user
			// decks were found.
			if (!this.hasUserDecks && this.serverType == 3 && this.folderPath == null && this.appModel.getAudioManager().isLoggedIn()) {
				tableDef.addSection("", null);
				tableDef.addRow(tableDef.getSections().size() - 1, 3, "Tutorial", null, "", null, false, true, null);
			}
		} else {
			if (this.actionType == 2) {
				sectionHeader = this.uiHelper.translate("Also in " + this.serverName);
				tableDef.addSection(sectionHeader, null);
				for (Deck item : (ArrayList<Deck>) this.localDecks) {
					tableDef.addOption(tableDef.getSections().size() - 1, 13, item.getDisplayName(), null, item.isFlagged(), item);
				}
			} else {
				// In export mode the first header is null for email or when nothing matched on the
				// server. Under encryption every deck lands in notInServerDecks, so that section
				// takes the "Encrypt" header.
				sectionHeader = (this.serverType == 1 || this.localDecks.size() == 0 ? null : "Also in " + this.serverName);
				tableDef.addSection(this.uiHelper.translate(sectionHeader), null);
				for (Deck item : (ArrayList<Deck>) this.localDecks) {
					tableDef.addOption(tableDef.getSections().size() - 1, 13, item.getDisplayName(), null, item.isFlagged(), item);
				}
				if (this.serverType != 1 && this.notInServerDecks.size() != 0) {
					sectionHeader = (this.encryptExport ? "Encrypt" : this.uiHelper.translate("Not in " + this.serverName));
					tableDef.addSection(sectionHeader, null);
					for (Deck item : (ArrayList<Deck>) this.notInServerDecks) {
						tableDef.addOption(tableDef.getSections().size() - 1, 13, item.getDisplayName(), null, item.isFlagged(), item);
					}
				}
			}
		}
		return tableDef;
	}

	private String folderPrefix() {
		// For example, "" at the top level and "Spanish/" for the folder Spanish. It is passed to
		// getFiles and loadFolder.
		return (this.folderPath == null ? "" : this.folderPath + "/");
	}

	/**
	 * Downloads the selected remote entries in order and stops at the first one whose result
	 * carries a non-null path, which is shown as the error text. If all succeed, the decks
	 * activity becomes current and the activity from appModel.getActivity() is finished.
	 */
	private class DownloadDecksTask implements Runnable {
		ArrayList decks;
		public DownloadDecksTask(ArrayList decks) {
			this.decks = decks;
		}

		public void run() {
			DocumentInfo info = new DocumentInfo();
			// A progress dialog is used only for more than one deck. Before item i it shows i *
			// 100 / size, so 4 decks post 0, 25, 50 and 75.
			boolean doProgress = this.decks.size() > 1;
			int position = 0;
			for (FileEntry item:(ArrayList<FileEntry>) this.decks) {
				if (doProgress) {
					final int index = position;
					uiHelper.getHandler().post(new Runnable() {
						public void run() {
							uiHelper.updateProgressDialog(appModel.getActivity(), "Downloading Decks...", index * 100 / decks.size());
						}
					});
				}
				if (storage != null) {
					info = appModel.getRandom().downloadFromStorage(storage, item, doProgress);
				} else if (serverType == 4) {
					info = appModel.getRandom().importLocalStorage(item, doProgress);
				}
				if ((info.path) != null) {
					break;
				}
				position++;
			}
			final String errorText = info.path;
			uiHelper.getHandler().post(new Runnable() {
				public void run() {
					uiHelper.dismissProgress();
					if (errorText != null) {
						uiHelper.showAlert("Error", errorText, 1, null);
					} else {
						uiHelper.setCurrentActivity(appModel.getDecksActivity());
						uiHelper.setPaused(true);
						appModel.getActivity().finish();
					}
				}
			});
		}
	}

	/**
	 * Backs up the selected decks first, then updates each one from its matched file. It stops at
	 * the first non-null error, and on success it finishes this activity.
	 */
	private class UpdateDecksTask implements Runnable {
		ArrayList decks;

		public UpdateDecksTask(ArrayList decks) {
			this.decks = decks;
		}

		public void run() {
			final boolean doProgress = this.decks.size() > 1;
			uiHelper.getHandler().post(new Runnable() {	// show progress before storage access
				public void run() {
					uiHelper.updateProgressDialog(appModel.getActivity(), "Updating Decks...", 0);
				}
			});
			if (storage != null) {
				// The backup runs once for the whole selection before any deck is replaced.
				storage.backupText(decks, false);
			} else if (serverType == 4) {
			appModel.getFileStore().updateDecks(this.decks);

			}
			String error = null;
			boolean isFirstFile = true;
			int position = 0;
			for (Deck deck:(ArrayList<Deck>) this.decks) {
				if (doProgress) {
					final int index = position;
					uiHelper.getHandler().post(new Runnable() {
						public void run() {
							uiHelper.updateProgressDialog(appModel.getActivity(), "Updating Decks...", index * 100 / decks.size());
						}
					});
				}
				// The selection comes only from localDecks, so indexOf finds the deck and gives
				// the matching entry in the parallel localDeckData.
				int fileIndex = localDecks.indexOf(deck);
				FileEntry fileKey = (FileEntry)localDeckData.get(fileIndex);
				if (storage != null) {
					error = appModel.getRandom().updateFromStorage(storage, deck, fileKey, doProgress, isFirstFile);
				} else if (serverType == 4) {
					error = appModel.getRandom().importLocalDeck(deck, fileKey, doProgress, isFirstFile);
				}
				if (error != null) {
					break;
				}
				position++;
				// isFirstFile is true only for the first deck processed.
				isFirstFile = false;
			}
			final String errorText = error;
			uiHelper.getHandler().post(new Runnable() {
				public void run() {
					uiHelper.dismissProgress();
					if (errorText != null) {
						uiHelper.showAlert("Error", errorText, 1, null);
					} else {
						uiHelper.setCurrentActivity(appModel.getDecksActivity());
						uiHelper.setPaused(true);
						MultiDeckIOActivity.this.finish();
					}
				}
			});
		}
	}

	/**
	 * Exports each selected deck and relabels it with the target service's code. On error it
	 * stops, and in every case it reloads the lists on the UI thread.
	 */
	private class ExportDecksTask implements Runnable {
		ArrayList decks;

		public ExportDecksTask(ArrayList decks) {
			this.decks = decks;
		}

		public void run() {
			boolean doProgress = this.decks.size() > 1;
			String dateFolder = "";
			// An encrypted export goes into a subfolder named "Encrypted " followed by the local
			// date and time in year-month-day hour-minute form, with a trailing slash.
			if (encryptExport) {
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH-mm");
				dateFolder = String.format(Locale.US, "Encrypted %s/", df.format(new Date()));
			}
			String error = null;
			int position = 0;
			for (Deck deck:(ArrayList<Deck>) this.decks) {
				if (doProgress) {
					final int index = position;
					uiHelper.getHandler().post(new Runnable() {
						public void run() {
							uiHelper.updateProgressDialog(appModel.getActivity(), "Exporting Decks...", index * 100 / decks.size());
						}
					});
				}
				int fileIndex = localDecks.indexOf(deck);
				// Decks from notInServerDecks are not in localDecks, so indexOf returns -1 and
				// they export without an existing file entry.
				FileEntry fileKey = (fileIndex != -1 ? (FileEntry)localDeckData.get(fileIndex) : null);
				if (encryptExport) {
					// Under encryption, files are numbered from 1 by their position in the
					// selection.
					appModel.getRandom().fileNumber = position + 1;
				}
				if (storage != null) {
					error = appModel.getRandom().exportCloudDeck(storage, deck, dateFolder, false, false, false, doProgress, fileKey);
				} else if (serverType == 4) {
					error = appModel.getRandom().exportLocalDeck(deck, "", false, doProgress);
				}
				if (error != null) {
					break;
				} else {
					// A deck exported here is relabelled with the prefix of this service. A deck
					// that carried another service's prefix is switched over, so the label points
					// at where it was most recently exported.
					// Local storage has no store; exportLocalDeck has already given the deck its "S:" code.
					if (deck.getLabel2() == null && storage != null) {
						deck.setSubtitle(storage.getTypeCode() + ":");
					} else if (serverType == 2 && (deck.getLabel2().equals("G:") || deck.getLabel2().equals("O:"))) {
						deck.setSubtitle("D:");
					} else if (serverType == 3 && (deck.getLabel2().equals("D:") || deck.getLabel2().equals("O:"))) {
						deck.setSubtitle("G:");
					} else if (serverType == 5 && (deck.getLabel2().equals("D:") || deck.getLabel2().equals("G:"))) {
						deck.setSubtitle("O:");
					}
					exportedDecks.add(deck);
				}
				position++;
			}
			if (error != null) {
				// Decks exported before the failure are removed from the pending list. reloadDecks
				// then rechecks only the decks still pending, which are the failed one and any
				// that were not reached.
				for (Deck item : (ArrayList<Deck>) exportedDecks) {
					appModel.getPendingList2().remove(item);
				}
			}
			final String errorText = error;
			uiHelper.getHandler().post(new Runnable() {
				public void run() {
					uiHelper.dismissProgress();
					if (errorText != null) {
						uiHelper.showAlert("Error", errorText, 1, null);
					} else if (serverType == 4) {
						uiHelper.showAlert(null, uiHelper.translate("Done.\n\n" + appModel.getFileStore().getSummary()), 1, null);
					}
					reloadDecks();
				}
			});
		}
	}

	/**
	 * Writes sample deck files to the store, then uploads a bundled picture into the "Sample with
	 * Picture Media" folder under the name that the samples' picture column refers to. The last
	 * step reloads the lists so the samples show up.
	 */
	private class CreateSamplesTask implements Runnable {

		public CreateSamplesTask() {
		}

		public void run() {
			// For types 2 and 5 the files get .txt and .xlsx names with CRLF line ends. The other
			// branch writes two files with no extension and LF line ends.
			if (serverType == 2 || serverType == 5) {
				storage.exportFile("question 1\tanswer 1\r\nquestion 2\tanswer 2", "Sample.txt", null, false);
				String contents = "Text 1\tText 2\tPicture 1\r\ntext on side 1\ttext on side 2\tPic on Side 1.jpg";
				storage.exportFile(contents, "Sample with Picture.txt", null, false);
				storage.exportFile(contents, "Sample with Picture.xlsx", null, false);
			} else {
				storage.exportFile("question 1\tanswer 1\nquestion 2\tanswer 2", "Sample", null, false);
				storage.exportFile("Text 1\tText 2\tPicture 1\ntext on side 1\ttext on side 2\tPic on Side 1.jpg",
						"Sample with Picture", null, false);
			}
			// The asset is first copied to a temp file under the base path, because writeFile
			// uploads from a local path.
			String tempPath = appModel.getBasePath() + "Temp/SamplePic.jpg";
			uiHelper.copyFileOrAsset("BundleMedia/The Starry Night.jpg", tempPath, true);
			storage.writeFile(tempPath, "Sample with Picture Media/Pic on Side 1.jpg", null);

			uiHelper.getHandler().post(new Runnable() {
				public void run() {
					uiHelper.dismissProgress();
					reloadDecks();
				}
			});
		}
	}

	/**
	 * The progress dialog is shown on the UI thread before the worker starts, and
	 * CreateSamplesTask dismisses it.
	 */
	private void createSamples() {
		this.uiHelper.updateProgressDialog(appModel.getActivity(), "Creating Samples...", 0);		
		(new Thread(new CreateSamplesTask())).start();
	}

	/**
	 * The callback for reloadDecks. error is the text the loader passed back, and null means
	 * success. The remote list is re-read first, because loading may have changed what the store
	 * holds.
	 */
	private void onDecksLoaded(String error) {
		this.hasUserDecks = false;
		loadDecks();
		if (error != null) {
			this.uiHelper.showAlert(this.serverName + " Error", error, 1, null);
		} else {
			if (this.actionType == 1) {
				// Builds the name the store would give each existing local deck and compares it
				// with each remote name, qualified by the folder. For example, in folder Spanish
				// the remote entry "Verbs" is checked as "Spanish/Verbs".
				ArrayList paths = new ArrayList();
				for(Deck item:(ArrayList<Deck>) Deck.filterCardList(this.appModel.getItems(), true, false, false)) {
					String path = (this.storage != null ? this.storage.getFileName(item, 2, null) : appModel.getFileStore().buildFileName(item, 2, null));
					paths.add(path);
				}
				for(FileEntry item:(ArrayList<FileEntry>) remoteDecks) {
					// Names ending in "App Colors" are never listed, but they can still count as
					// user decks.
					if (!item.name.endsWith("App Colors")) {
						if (paths.contains(this.folderPath == null ? item.name : this.folderPath + "/" + item.name)) {
							this.downloadedDecks.add(item);
						} else {
							this.notDownloadedDecks.add(item);
						}
					}
					if (!item.name.startsWith("Sample")) {
						this.hasUserDecks = true;
					}
				}
			} else {
				for (Deck deck:(ArrayList<Deck>) Deck.filterCardList(this.appModel.getItems(), true, false, this.actionType == 3)) {
					FileEntry key = null;
					if (this.serverType == 2 || this.serverType == 5) {
						// When searching by deck, export looks for the extension of the configured
						// import format (format 2 gives "xlsx", anything else "txt"). Update
						// passes null.
						key = storage.findDeckFile(deck, this.actionType == 2 ? null : (appModel.getDeckDatabase().getImportFormat() == 2 ? "xlsx" : "txt"));
					} else if (this.serverType == 3) {
						key = appModel.getAudioManager().findDeckFile(deck, null);
					} else if (this.serverType == 4) {
						key = appModel.getFileStore().findLocalEntry(deck);
					}
					// Under encryption no deck is matched, so all go to notInServerDecks.
					// Auto-play decks are then left out entirely.
					if (this.encryptExport) {
						key = null;
					}
					if (key != null) {
						this.localDecks.add(deck);
					} else if (!this.encryptExport || !deck.isAutoPlay()) {
						this.notInServerDecks.add(deck);
					}
					if (key != null) {
						this.localDeckData.add(key);
					}
					// The initial selection differs by mode: update checks only the current deck,
					// while export restores the decks saved in the pending list.
					if (this.actionType == 2) {
						deck.setHidden(deck == appModel.getCurrentDeck());
					} else {
						deck.setHidden(this.appModel.getPendingList2().contains(deck));
					}
				}
				if (this.actionType == 2) {
					if (this.localDecks.size() == 0) {
						this.uiHelper.showAlert(null, "No names found on server match an existing deck's name or deck code.", 1, null);
					} else {
						if (!this.localDecks.contains(appModel.getCurrentDeck())) {
							this.uiHelper.showAlert(null, "No names found on server match the active deck's name or deck code.", 1, null);
						}
					}
				}
			}
		}
		if (this.actionType == 1 && this.storage != null) {
			// The hint shows only at the top level when every remote name is a sample, or when
			// there are none.
			this.hintText.setVisibility((this.hasUserDecks || this.folderPath != null ? View.GONE : View.VISIBLE));
			if (this.hintText.getVisibility() == View.VISIBLE) {
				if (this.serverType == 2) {
					String dropboxFolder = "/Dropbox/Flashcards Deluxe/";
					// When the configured folder path has length 1, a different folder is named,
					// and it depends on whether this is the lite build.
					if (appModel.getFolderPath().length() == 1) {
						dropboxFolder = (appModel.customLite ? "/Dropbox/Apps/Flashcards Deluxe Lite/" : "/Dropbox/Apps/Flashcards Deluxe/");
					}
					this.hintText.setText(String.format("%s\n%s", this.uiHelper.translate("Put your .txt or .xlsx files to import in the folder:"), dropboxFolder));
				} else if (this.serverType == 3) {
					this.hintText.setText(String.format("%s\n%s", this.uiHelper.translate("Put your Google Sheets or .xlsx files in the folder:"), "/Flashcards Deluxe/"));
				} else if (this.serverType == 5) {
					this.hintText.setText(String.format("%s\n%s", this.uiHelper.translate("Put your .txt or .xlsx files to import in the folder:"), "/OneDrive/Apps/Flashcards Deluxe/"));
				}
			}
		}
		this.updateButtons();
		this.tableView.setTableDef(this.buildTableDef());
		this.uiHelper.dismissDialog();
		this.appModel.reloadPending = false;
		// A logged-in store at the top level with nothing listed triggers createSamples. The
		// reload that follows finds the samples, so they are not created again.
		if (this.storage != null && this.storage.isLoggedIn() && error == null && this.actionType == 1 && this.folderPath == null && this.downloadedDecks.size() == 0 && this.notDownloadedDecks.size() == 0) {
			createSamples();
		}
	}

	/**
	 * Empties the lists in place. The null checks are needed because only the lists for the
	 * current actionType were allocated. Loading is asynchronous, and results arrive in
	 * onDecksLoaded through the callback.
	 */
	private void reloadDecks() {
		this.uiHelper.showLoadingDialog(this);
		if (this.downloadedDecks != null) {
			this.downloadedDecks.clear();
		}
		if (this.notDownloadedDecks != null) {
			this.notDownloadedDecks.clear();
		}
		if (this.localDecks != null) {
			this.localDecks.clear();
		}
		if (this.notInServerDecks != null) {
			this.notInServerDecks.clear();
		}
		if (this.localDeckData != null) {
			this.localDeckData.clear();
		}
		if (this.serverType == 3) {
			this.appModel.getAudioManager().close();
		}
		Callback callback = new Callback() {
			public void onResult(Object path, Object data) {		
				MultiDeckIOActivity.this.onDecksLoaded((String)path);
			}
		};
		if (this.storage != null) {
			this.storage.loadFolder(folderPrefix(), callback);
		} else if (this.serverType == 4) {
			// The second argument is true for every mode except export.
			this.appModel.getFileStore().loadLocalDecks(callback, this.actionType != 3);
		}
	}

	private void refresh() {
		reloadDecks();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When BaseActivity reports a restart after low memory, none of this setup runs.
		if (!restartedAfterLowMemory) {
			// Extra arg 0 is the action string, such as "Dropbox Add", and arg 1 is a folder name
			// or null. Both are read and then cleared.
			String action = (String) this.uiHelper.getExtraArgs().get(0);
			this.folderPath = (String) this.uiHelper.getExtraArgs().get(1);
			this.uiHelper.getExtraArgs().clear();
			if (action.equals("Dropbox Update") || action.equals("Google Update") || action.equals("OneDrive Update")
				) {
				this.folderPath = this.parseFolderName(this.appModel.getCurrentDeck().getLabel2());
			}
			// The prefix picks the service and the suffix picks the action. Any action not ending
			// in Add or Update is treated as export.
			if (action.startsWith("Email")) {
				this.serverType = 1;
				this.serverName = "Email";
			} else if (action.startsWith("Dropbox")) {
				this.serverType = 2;
				this.serverName = "Dropbox";
				this.storage = this.appModel.getAppStorage();
			} else if (action.startsWith("Google")) {
				this.serverType = 3;
				this.serverName = "Google";
				this.storage = this.appModel.getAudioManager();
			} else if (action.startsWith("Local")) {
				this.serverType = 4;
				this.serverName = "Local Storage";
			} else if (action.startsWith("OneDrive")) {
				this.serverType = 5;
				this.serverName = "OneDrive";
				this.storage = this.appModel.getDbHelper();
			} else {
				this.uiHelper.crashWithMessage("Invalid serverAction: " + action);
			}
			if (action.endsWith("Add")) {
				this.actionType = 1;
			} else if (action.endsWith("Update")) {
				this.actionType = 2;
			} else {
				this.actionType = 3;
			}
			// At the top level the store session is closed. Subfolder screens opened from
			// onRowEdited pass a folder, so they skip this.
			if (this.folderPath == null && this.storage != null) {
				this.storage.close();
			}
			if (this.serverType == 3) {
				this.appModel.getAudioManager().close();
			}
			this.loadDecks();
			if (this.actionType == 1) {
				this.downloadedDecks = new ArrayList();
				this.notDownloadedDecks = new ArrayList();
			} else {
				this.localDecks = new ArrayList();
				this.notInServerDecks = new ArrayList();
				this.localDeckData = new ArrayList();
			}
			if (this.actionType == 3) {
				this.exportedDecks = new ArrayList();
			}
			this.appModel.getRandom();
			this.appModel.limitL2 = true;
			this.encryptExport = (this.actionType == 3 && (this.serverType == 2 || this.serverType == 5) && this.appModel.getRandom().encryptExport);

			LinearLayout page = new LinearLayout(this);
			page.setOrientation(LinearLayout.VERTICAL);

			String title = (this.actionType == 1 ? this.serverName : (this.actionType == 2 ? "Decks to Update" : "Export to " + this.serverName));
			// The login and logout header controls are offered only outside export mode, at the
			// top level, and not for local storage.
			boolean canLogout = (this.actionType != 3 && this.folderPath == null && this.serverType != 4);
			int displayFlags = 0;
			if (canLogout) {
				displayFlags = 1;
				if (this.serverType == 2 || this.serverType == 3 || this.serverType == 5) {
					displayFlags = 34;
				}
			}
			this.headerView = new FooterView(this, title, true, 11, displayFlags, new TabListener() {
				@Override
				public void onAction(int id) {
					onHeaderAction(id);
				}
			});
			page.addView(this.headerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			setTitle(this.headerView.getTitle());

			if (this.actionType == 1 && this.storage != null) {
				this.hintText = this.uiHelper.createWrapLabel(this, null, false, 24, this.appModel.getDeckDatabase().getSkin().getTextColor(), 0, 3, false, false);
				this.hintText.setVisibility(View.GONE);
				page.addView(this.hintText, this.uiHelper.linearParamsWithMargins(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, this.uiHelper.scaleDp(25), this.uiHelper.scaleDp(25), this.uiHelper.scaleDp(20), this.uiHelper.scaleDp(20)));
			}
			RowClickListener listener = new RowClickListener() {
				@Override
				public void onRowClick(TableRow row, boolean checked) {
					onRowEdited(row);
				}
			};
			this.tableView = new TableListView(this, this.buildTableDef(), true, listener);
			this.tableView.highlightEnabled = true;
			page.addView(this.tableView, this.uiHelper.createLinearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 0, 0));

			LinearLayout actionLayout = new LinearLayout(this);
			actionLayout.setOrientation(LinearLayout.HORIZONTAL);
			actionLayout.setBackgroundColor(this.appModel.getDeckDatabase().getSkin().getBackgroundColor());
			page.addView(actionLayout, ViewGroup.LayoutParams.MATCH_PARENT, this.uiHelper.scaleDp(68));

			int buttonColor = this.appModel.getDeckDatabase().getSkin().getBarButtonColor();
			this.selectAllButton = this.uiHelper.createButton(this, "Select All", true, 22, buttonColor, 0, 0, 0, 0, 1);
			this.selectAllButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View view) {
					onSelectAllClicked();
				}
			});
			actionLayout.addView(this.selectAllButton, this.uiHelper.createLinearParams(160, ViewGroup.LayoutParams.MATCH_PARENT, 0, 5, 5));

			View spaceView = new View(this);
			actionLayout.addView(spaceView, this.uiHelper.createLinearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1, 0, 0));

			View refreshButton = this.uiHelper.createStyledImageButton(this, R.drawable.button_refresh, 0, 0, 14, 14, 0, this.appModel.getDeckDatabase().getSkin().getBarButtonColor());
			refreshButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View view) {
					refresh();
				}
			});
			actionLayout.addView(refreshButton, this.uiHelper.scaleDp(68), ViewGroup.LayoutParams.MATCH_PARENT);

			spaceView = new View(this);
			actionLayout.addView(spaceView, this.uiHelper.createLinearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1, 0, 0));

			this.actionButton = this.uiHelper.createButton(this, "", false, 22, this.appModel.getDeckDatabase().getSkin().getBarButtonColor(), 0, 0, 0, 0, 1);
			this.actionButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View view) {
					onActionClicked();
				}
			});
			actionLayout.addView(this.actionButton, this.uiHelper.createLinearParams(160, ViewGroup.LayoutParams.MATCH_PARENT, 0, 5, 5));

			if (this.serverType == 1) {
				refreshButton.setVisibility(View.INVISIBLE);
			}
			// The action button stays hidden until updateButtons finds a checked item.
			this.actionButton.setVisibility(View.INVISIBLE);

			this.initLayout(page);

			// A logged-out store defers loading to onStart and the login flow. Email lists the
			// local decks directly, with no load from a store.
			if (this.storage != null && !this.storage.isLoggedIn()) {
				this.loginPending = true;
			} else {
				if (this.serverType == 1) {
					for (Deck deck : (ArrayList<Deck>) Deck.filterCardList(this.appModel.getItems(), true, false, true)) {
						this.localDecks.add(deck);
						deck.setHidden(this.appModel.getPendingList2().contains(deck));
						this.tableView.setTableDef(this.buildTableDef());
					}
				} else {
					this.reloadDecks();
				}
			}
		}
	}

	/**
	 * Dispatches on the row tag. A null tag opens help, and Google's help is keyed "Google Drive".
	 * A String tag opens this activity again for that subfolder in add mode. Any other tag copies
	 * the row's check state onto the entry or deck.
	 */
	private void onRowEdited(TableRow row) {
		row.clearSelection();
		if (this.actionType == 1 && row.getTag() == null) {
			this.uiHelper.setExtraArgs(this.serverName.equals("Google") ? "Google Drive" : this.serverName);
			this.uiHelper.openActivityAnimated(this, HelpActivity.class);
			return;
		} else if (this.actionType == 1 && row.getTag() instanceof String) {
			this.uiHelper.setExtraArgs(this.serverName + " Add", (String)row.getTag());
			this.uiHelper.openActivity(this, MultiDeckIOActivity.class);
			return;
		} else if (this.actionType == 1) {
			((FileEntry)row.getTag()).checked = row.isChecked();
		} else if (this.actionType == 2) {
			((Deck)row.getTag()).setHidden(row.isChecked());
		} else {
			((Deck)row.getTag()).setHidden(row.isChecked());
		}
		this.updateButtons();
	}

	/**
	 * In export mode, saves the checked decks into the pending list, so that reloadDecks and the
	 * export options screen see the same selection. This is skipped while a login or options
	 * screen is open.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (!this.waitingForLogin && this.actionType == 3 && (this.localDecks.size() != 0 || this.notInServerDecks.size() != 0)) {
			this.appModel.getPendingList2().clear();
			for (Deck item : (ArrayList<Deck>) this.localDecks) {
				if (item.isFlagged()) {
					this.appModel.getPendingList2().add(item);
				}
			}
			for (Deck item : (ArrayList<Deck>) this.notInServerDecks) {
				if (item.isFlagged()) {
					this.appModel.getPendingList2().add(item);
				}
			}
		}
	}

	/**
	 * After returning from a login or options screen, the lists are reloaded only when changes are
	 * pending.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.waitingForLogin) {
			this.waitingForLogin = false;
			if (this.appModel.getRandom().hasPendingChanges()) {
				this.reloadDecks();
			}
		}
	}

	/**
	 * Login is deferred from onCreate to here, so the login screen opens over a started activity,
	 * and it opens only once.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (this.loginPending) {
			this.loginPending = false;
			this.toggleLogin();
		}
	}
}
