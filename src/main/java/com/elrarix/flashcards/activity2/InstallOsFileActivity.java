/*
 * Receives files shared with or opened in the app and copies them into the app's external files
 * folder, then hands control to the main activity. onCreate first empties and recreates Temp/Open
 * and resets all ClipboardHolder fields. An image sent with ACTION_SEND is saved as
 * Temp/Open/pic.jpg, and a font sent that way goes into Fonts/. A content or file URI with an
 * allowed extension is copied into Temp/Open under its own name. Every outcome, success or error,
 * ends in one of three finish methods that leave it in ClipboardHolder's static fields for the
 * main activity.
 */
package com.elrarix.flashcards.activity2;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.elrarix.flashcards.activity.AppActivity;

import app.model.ClipboardHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InstallOsFileActivity extends Activity {

	/**
	 * Closes this activity with no animation and starts the main activity as a launcher intent.
	 * REORDER_TO_FRONT brings an existing instance forward rather than stacking a new one.
	 */
	private void launchMainActivity() {
		finish();
		overridePendingTransition(0, 0);
		Intent intent = new Intent(InstallOsFileActivity.this, AppActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}
	
	/**
	 * Looks up the name the provider shows for a content URI; null when the provider has no such
	 * column.
	 */
	private String getDisplayName(Uri pathUri) {
		String name = queryColumn(pathUri, "_display_name");
		if (name == null)
			name = queryColumn(pathUri, "_display_name");
		if (name == null)
			name = queryColumn(pathUri, "_display_name");
		return name;
	}

	/**
	 * Reads one column of the first result row; returns null when the column is absent from the
	 * result.
	 */
	private String queryColumn(Uri pathUri, String columnName) {
		ContentResolver contentResolver = getContentResolver();
		Cursor cursor = contentResolver.query(pathUri, new String[] { columnName }, null, null, null);
		cursor.moveToFirst();
		int columnIndex = cursor.getColumnIndex(columnName);
		String name = columnIndex >= 0 ? cursor.getString(columnIndex) : null;
		cursor.close();
		return name;
	}
	
	/**
	 * Deletes children before the directory itself, since a non-empty directory cannot be deleted.
	 */
	private void deleteRecursively(File file) {
		if (file.isDirectory())
			for (File child : file.listFiles())
				deleteRecursively(child);
		file.delete();
	}
	
	/**
	 * Compares canonical paths, so ".." parts and symbolic links are resolved first. The trailing
	 * separator keeps a sibling such as Temp/OpenX from counting as inside Temp/Open, and any I/O
	 * error counts as outside.
	 */
	private boolean isWithinDirectory(String path, String dirPath) {
		try {
			String dir = new File(dirPath).getCanonicalPath() + File.separator;
			return new File(path).getCanonicalPath().startsWith(dir);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The main activity reads these static fields after it is brought to the front.
	 */
	private void finishWithPathAndMessage(String path, String message) {
		ClipboardHolder.filePath = path;
		ClipboardHolder.fileMessage = message;
		launchMainActivity();
	}
	
	private void finishWithFont() {
		ClipboardHolder.fontReceived = true;
		launchMainActivity();
	}
	
	private void finishWithPictureResult(String path, String message) {
		ClipboardHolder.picturePath = path;
		ClipboardHolder.pictureMessage = message;
		launchMainActivity();
	}

	public boolean makeDirs(String path) {
		return new File(path).mkdirs();
	}
	
	public void clearDirectory(String path) {
		File dir = new File(path);
		if (dir.exists())
			deleteRecursively(dir);
	}

	/**
	 * Reads until end of stream. Any exception stops the loop and returns null.
	 */
	public byte[] readAllBytes(InputStream is) {
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		int	buffersize = 1024; 
		byte[] buffer = new byte[buffersize];
		try {
			int len = 0;
			while ((len = is.read(buffer)) != -1)
				byteBuffer.write(buffer, 0, len);
		}
		catch (Exception e) { return null; }
		return byteBuffer.toByteArray();
	}

	/**
	 * Returns null on success or an error message naming the path; the stream is also closed on
	 * the write-error path.
	 */
	public String writeFile(byte[] pd, String path) {
		OutputStream output;
		try {
			output  = new FileOutputStream(path);
		} catch (FileNotFoundException e) {
			return "File could not be opened: " + path;
		}
		try {
			output.write(pd);
			output.flush();
			output.close();
		} catch (IOException e) {
			try { output.close(); } catch (IOException ignored) { }
			return "File could not be saved: " + path;
		}
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent myIntent = getIntent();
		String action = myIntent.getAction();
		String type = myIntent.getType();
		// Files are staged under the app's external files folder, and Temp/Open is emptied first
		// so files from an earlier share are removed.
		File dir = this.getExternalFilesDir(null);
		String basePath = dir.getAbsolutePath() + "/";
		String tempPath = (basePath) + "Temp/Open/";
		clearDirectory(tempPath);
		makeDirs(tempPath);
		
		// Results from any earlier run are cleared so the main activity only sees this one.
		ClipboardHolder.filePath = null;
		ClipboardHolder.fileMessage = null;
		ClipboardHolder.picturePath = null;
		ClipboardHolder.pictureMessage = null;
		ClipboardHolder.fontReceived = false;

		if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("image/")) {
			Uri uri = (Uri) myIntent.getParcelableExtra(Intent.EXTRA_STREAM);
			InputStream is;
			try {
				is = getContentResolver().openInputStream(uri);
			} catch (IOException e) {
				finishWithPictureResult(null, "Error reading image file.");
				return;
			}
			byte[] pd = readAllBytes(is);
			try { is.close(); } catch (Exception e) { }
			if (pd == null) {
				finishWithPictureResult(null, "Error reading image file.");
				return;
			}
			// Shared images are saved as pic.jpg whatever their actual format.
			String path = tempPath + "pic.jpg";
			String error = writeFile(pd, path);
			if (error != null) {
				finishWithPictureResult(null, "Picture could not be saved.");
				return;
			}
			finishWithPictureResult(path, null);
			return;
		}

		boolean isFont = false;
		Uri uri;
		if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("font/")) {
			uri = (Uri) myIntent.getParcelableExtra(Intent.EXTRA_STREAM);
			isFont = true;
		}
		else
			uri = getIntent().getData();
		String fileName = null;
		if (uri == null) {
			finishWithPathAndMessage(null, "No data sent.");
			return;
		}
		
		String scheme = uri.getScheme();
		if (!(scheme.equals(ContentResolver.SCHEME_CONTENT) || scheme.equals(ContentResolver.SCHEME_FILE))) {
			finishWithPathAndMessage(null, "Unknown scheme: " + scheme);
			return;
		}
		
		// Content URIs take their name from the provider; file URIs use the last path segment.
		if (scheme.equals(ContentResolver.SCHEME_CONTENT))
			fileName = getDisplayName(uri);
		else
		if (scheme.equals(ContentResolver.SCHEME_FILE))
			fileName = uri.getLastPathSegment();

		if (fileName == null) {
			finishWithPathAndMessage(null, "File name not found.");
			return;
		}
		// endsWith is case-sensitive, so a name such as NOTES.TXT is refused.
		if (!(fileName.endsWith(".txt") || fileName.endsWith(".xlsx") || fileName.endsWith(".zip") || fileName.endsWith(".fcd") || fileName.endsWith(".ttf") || fileName.endsWith(".otf"))) {
			finishWithPathAndMessage(null, "File extension not .txt .xlsx .zip .fcd .ttf .otf:\n" + fileName);
			return;
		}
		InputStream is;
		try {
			is = getContentResolver().openInputStream(uri);
		} catch (IOException e) {
			finishWithPathAndMessage(null, "Error reading file.");
			return;
		}
		byte[] pd = readAllBytes(is);
		try { is.close(); } catch (Exception e) { }
		if (pd == null) {
			finishWithPathAndMessage(null, "Error reading file.");
			return;
		}
		String path = tempPath + fileName;
		// Fonts go straight into Fonts/; every other file stays in Temp/Open.
		if (isFont)
			path = (basePath) + "Fonts/" + fileName;
		// The name comes from the sending app, so this check stops a name such as ../x.zip from
		// writing outside the target folder.
		if (!isWithinDirectory(path, isFont ? (basePath) + "Fonts/" : tempPath)) {
			finishWithPathAndMessage(null, "File could not be saved: " + fileName);
			return;
		}
		String error = writeFile(pd, path);
		if (error != null) {
			finishWithPathAndMessage(null, "File could not be saved: " + fileName);
			return;
		}
		// Fonts set only a flag; other files pass their saved path to the main activity.
		if (isFont)
			finishWithFont();
		else
			finishWithPathAndMessage(path, null);
	}
}
