package app.model;

import com.elrarix.flashcards.activity.DecksActivity;

import app.settings.AppHelper;
import app.settings.AppSettings;

import callbacks.DialogListener;

import java.io.File;

/**
 * Holds what another app handed over until a screen can take it. InstallOsFileActivity stores the
 * outcome of an opened file (filePath or fileMessage), a shared picture (picturePath or
 * pictureMessage) or a received font (fontReceived), and BaseActivity.onResume flushes each kind
 * once the app is in front again. A flushed picture becomes imagePath, which the card editor
 * offers as its "Clipboard" picture source until it is used.
 */
public class ClipboardHolder {
    public static String filePath;
    public static String fileMessage;
    public static String picturePath;
    public static String pictureMessage;
    public static boolean fontReceived;
    public static String imagePath;

    /**
     * Reports an opened file: an error message is shown, and a saved deck file is offered for
     * import. The fields are cleared first, so each report is shown once.
     */
    public static void flushText() {
        final String path = filePath;
        String message = fileMessage;
        filePath = null;
        fileMessage = null;

        final AppHelper helper = AppHelper.getInstance();
        if (message != null) {
            helper.showAlert(null, message, 1, null);
            return;
        }
        if (path == null) return;

        String fileName = new File(path).getName();
        helper.showAlert("Import?", helper.translate("Import file?") + "\n\n" + fileName, 2, new DialogListener() {
            @Override
            public void onDialogResult(String title, String text, int button) {
                if (button == 1) importFile(path);
            }
        });
    }

    /**
     * Imports through the deck sync controller off the main thread, then shows the outcome and
     * refreshes the deck list.
     */
    private static void importFile(final String path) {
        final AppHelper helper = AppHelper.getInstance();
        final AppSettings settings = AppSettings.getInstance();
        helper.showLoadingDialog(settings.getActivity());
        new Thread(new Runnable() {
            public void run() {
                final String error = importDecks(path);
                helper.getHandler().post(new Runnable() {
                    public void run() {
                        helper.dismissDialog();
                        if (error != null) {
                            helper.showAlert("Import Error", error, 1, null);
                            return;
                        }
                        DecksActivity decks = settings.getDecksActivity();
                        if (decks != null) decks.refreshDeckList();
                        helper.showAlert(null, "Done.", 1, null);
                    }
                });
            }
        }).start();
    }

    /**
     * Imports a deck file; a .zip is unzipped into a folder beside it and each deck file at its top
     * (.txt, .xlsx) imported with its "<deck> Media/" folder, as an export leaves them.
     */
    private static String importDecks(String path) {
        AppSettings settings = AppSettings.getInstance();
        if (!path.endsWith(".zip")) return settings.getRandom().importFile(path, null);
        String folder = path.substring(0, path.length() - 4) + "/";
        if (!AppHelper.getInstance().unzipFile(path, folder)) return "Read from file failed.";
        String error = "Nothing found to import.";
        String[] names = new File(folder).list();
        java.util.Arrays.sort(names);
        for (String name : names) {
            if (name.endsWith(".txt") || name.endsWith(".xlsx")) {
                error = settings.getRandom().importFile(folder + name, null);
                if (error != null) return error;
            }
        }
        return error;
    }

    /**
     * Reports a shared picture: an error message is shown, and a saved picture becomes the
     * clipboard image for the card editor.
     */
    public static void flushImages() {
        String path = picturePath;
        String message = pictureMessage;
        picturePath = null;
        pictureMessage = null;

        AppHelper helper = AppHelper.getInstance();
        if (message != null) {
            helper.showAlert(null, message, 1, null);
            return;
        }
        if (path == null) return;
        imagePath = path;
        helper.showAlert(null, "Picture received. Use \"Clipboard\" when adding a picture to a card.", 1, null);
    }

    /**
     * Reports a font saved into the Fonts folder; the font lists read that folder when shown.
     */
    public static void flushPending() {
        fontReceived = false;
        AppHelper.getInstance().showAlert(null, "Font installed.", 1, null);
    }
}
