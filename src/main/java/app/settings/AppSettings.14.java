/*
 * Holds app-wide preferences and session state as public fields, and defines Runnable tasks that
 * do network work for a font download, feedback, student id validation, student login and stats
 * upload. Each task makes its request inside run(), then posts a second Runnable to
 * settings.getHandler(), where dialogs, alerts, field updates and screen reloads happen. Every
 * result is checked the same way: a non-null DocumentInfo.path is treated as the error text, and
 * success data is read from attributes, data or title. The student tasks share studentId,
 * studentName, studentToken and studentIdValid, and the token that the stats upload sends is the
 * one stored by a successful login.
 */
package app.settings;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.util.Log;
import app.deck.Card;
import app.deck.Deck;
import app.deck.DeckExporter;
import app.dictionary.PinyinHelper;
import app.model.DocumentInfo;
import app.model.PrefsStore;
import callbacks.DialogListener;
import com.elrarix.flashcards.activity.DecksActivity;
import com.elrarix.flashcards.activity.ScreenActivity;
import java.util.ArrayList;
import java.util.HashMap;

// Application-wide settings and state; also runs the font download and student server tasks.
public class AppSettings {
    /**
     * Helper used by every task for requests, JSON building and parsing, files, dialogs, alerts
     * and the handler that posted work runs on.
     */
    private AppHelper settings;
    public  Card                cacheEntry;

    public int standardUpMeans;

    public int browseDownMeans;

    public double minSpeed;

    private ArrayList decks;
    private  Deck		    currentDeck;
    private  Deck		    currentDeck2;
    public   Typeface       fontTypeface;

    // Current activity
    public  DecksActivity   decksActivity2;
    private String dataDir, deckDirectory, appPackage;


    public int backupLocation;

    public String quizletSearchCreator;
    public int swipeSensitivity;
    public int multiSelectCatAction;

    public int quizletSortBy, quizletRetrieveOrder, categoryLimit;
    public double exportMsgShownDate;
    public String feedbackComment;

    public double brightnessLevel;
    public boolean moreCardInfoMsgShown, premiumPaid, enableEncryptedExport, allowCustomChoices,
            cloudIdColumnExists;
    public PrefsStore cardStats;


    public String feUser, feRefreshTokenString, quizUser, studentName, studentId,
            studentToken;

    public boolean  studentIdValid;
    public boolean flagB2, flagH2, flagW1;
    private Activity hostActivity;
    private Activity mainActivity;
    private ScreenActivity screen;
    private ArrayList cardList;
    private SQLiteDatabase database;
    private int mode, position, counter;
    private volatile boolean busy;

    private boolean[] clearExcludeFlags = new boolean[4];

    private boolean forceEnglish;

    // Background task for font installer.
    private class BackgroundTask implements Runnable {
        String                fontName;
        ScreenActivity fontScreen;

    /**
     * Keeps the font file name, which is appended to the download base path and to the local Fonts
     * folder path, and the screen to close once the font is installed.
     */
    public BackgroundTask( String fontName, ScreenActivity fontScreen ) {
        this.fontName   = fontName;
        this.fontScreen = fontScreen;
    }

        /**
         * The fetch happens here, and everything that touches dialogs, files and the screen
         * happens in the posted Runnable.
         */
        public void run() {
            final DocumentInfo documentInfo = settings.getUrlNoCache( "https://blobstore.example/fonts/" + fontName);

            settings.getHandler().post( new Runnable() {
                public void run() {
                    settings.dismissDialog();
                    // On failure the path text is shown in an alert, nothing is saved and the font
                    // screen stays open.
                    if (documentInfo.path != null) settings.showAlert("Error downloading font.", documentInfo.path, 1, null );
                    else {
                        // The path is built by plain concatenation, so dataDir must already end
                        // with a separator.
                        settings.saveBytesToFile(documentInfo.data, dataDir + "Fonts/" + fontName );

                        if (!cardList.contains( fontName ) ) cardList.add( fontName);

                        cardList.clear();


                        // cardList is rebuilt from the Fonts folder, keeping only files whose
                        // lowercased extension is ttf or otf, each prefixed with "* "; for example
                        // "Song.TTF" becomes "* Song.TTF".
                        ArrayList<String>   fileList = settings.listFileNames( dataDir + "Fonts/" );
                        for( String fileName : fileList) {
                            if( settings.fileExtension(fileName ).toLowerCase().equals( "ttf") ||
                                    settings.fileExtension(fileName ).toLowerCase().equals( "otf") )
                                cardList.add("* " + fileName );
                        }
                        // Runs the media scan on the newly saved font file.
                        getFileStore().scanMediaFile(dataDir + "Fonts/" + fontName );
                        settings.dismissDialog();
                        fontScreen.finish();

                    }
                }});
        }
    }

    /**
     * Sends the feedbackComment for cacheEntry, which must be set and have a deck, or the first
     * line of run() fails.
     */
    private class FeedbackSender implements  Runnable {
        public void run() {
            final String error;

            // An open deck sends through PinyinHelper.sendFeedback; otherwise buildFeedbackPayload
            // is used. Either way a null result means success and any other string is the error
            // shown.
            if( cacheEntry.getDeck().isOpen ) {
                Deck deck = cacheEntry.getDeck();
                error = PinyinHelper.sendFeedback( deck, cacheEntry, feedbackComment );
            } else {
                error = buildFeedbackPayload();
            }

            settings.getHandler().post(new Runnable() {
                public void run() {
                    settings.dismissDialog();
                    if( error != null ) settings.showAlert("Upload Error", error, 1, null );
                    else {
                        DialogListener listen = new DialogListener() {
                            @Override
                            public void onResult(String resultMenuId, String resultDialogId, int alert) {
                                // Once the thank-you alert is answered, the app is blocked and the
                                // host activity is closed, so a successful send always ends that
                                // screen.
                                settings.setBlocked( true );
                                hostActivity.finish();
                                }
                            };

                        settings.showAlert(null, "Thank you for the feedback.",
                                            1, listen);
                    }
                }});
        }
    }

    private class BackupTask implements Runnable {
        String studentSid;

        /**
         * Takes the student SID that is sent to the server with the app's package path for
         * validation.
         */
        public BackupTask(String studentSid ) {
            this.studentSid = studentSid;
                }
        public void run() {
            HashMap<String, Object> resMap = new HashMap<>();

            resMap.put("action", "ValidateStudentSID" );
            resMap.put("studentSID", studentSid );
            resMap.put("appSID", settings.getPackagePath() );
            String body = settings.toJsonString(resMap);

            String urlStr = settings.getServerUrl() + "/api/Student";
            final DocumentInfo docInfo = settings.getJson( urlStr, body);

            settings.getHandler().post(new Runnable() {
                public void run() {
                    // On a request error this only logs, so studentIdValid keeps its earlier
                    // value.
                    if( docInfo.path != null  ) {
                        Log.v("ept", "validateStudentUserID error: " + docInfo.path );
                        return;
                    }
                    String action = settings.getMapString( docInfo.attributes, "action");
                    // A reply without an action is treated as a failure as well.
                    if( action == null || action.length() == 0 ) {
                        Log.v("ept", "validateStudentUserID error: no action returned" );
                        return;
                    }
                    // The valid flag is saved and the student options are refreshed before the
                    // reload, which happens only if the current screen is the host activity.
                    studentIdValid    = true;
                    saveSettings();
                    updateStudentOptions();
                    if( screen == hostActivity) screen.reload();
                }});
        }
    }



    private class LoginTask implements Runnable {
        ScreenActivity loginScreen;

        public LoginTask(ScreenActivity loginScreen ) {
            this.loginScreen = loginScreen;
        }

        public void run() {
            // reviewCount is the sum of getReviewFlag(0) over the visible cards of the flattened
            // decks; cards with flags 1, 0 and 1 give 2.
            int reviewCount = 0;

            ArrayList<Deck> flatDecks = Deck.flattenForReview( decks, true, false, false, 0, false);

            for( Deck deck : flatDecks )
                for( Card card : (ArrayList<Card>) deck.getVisibleCards() )
                    reviewCount += card.getReviewFlag(0 );

            HashMap<String, Object> resMap = new HashMap<>();

            // An app that is already paid logs in with LoginNoUnlock; otherwise LoginWithUnlock is
            // sent, and markPremiumPaid is called after a successful login.
            resMap.put("action", premiumPaid ? "LoginNoUnlock" : "LoginWithUnlock" );
            resMap.put("studentSID", studentId );
            resMap.put("appSID", settings.getPackagePath() );
            resMap.put( "name", studentName);
            resMap.put( "reviewCount", reviewCount);
            String body = settings.toJsonString(resMap);

            String urlStr = settings.getServerUrl() + "/api/Student";
            final DocumentInfo docInfo = settings.getJson( urlStr, body);
            // If the reply carries a blobUrl, the deck text is fetched and imported and everything
            // is saved here, before the token is checked, so the import stays even if the token
            // check later fails.
            if( docInfo.path == null ) {
                String deckUrl = settings.getMapString(docInfo.attributes, "blobUrl");
                if( deckUrl != null ) {
                    DocumentInfo deckInfo = settings.getRequest( deckUrl );
                    if( deckInfo.title != null ) getRandom().importDeckText( deckInfo.title );
                    saveAll();
                }
        }

            settings.getHandler().post( new Runnable() {
                public void run() {
                    // flagW1 is cleared on every outcome, before any error return.
                    AppSettings.getInstance().flagW1 = false;
                    if( docInfo.path != null  ) {
                        settings.showAlert("Error", docInfo.path, 1, null );
                        return;
                    }
                    String token = settings.getMapString(docInfo.attributes, "token");
                    // A missing or empty token ends the login with an alert, leaving the stored
                    // token and quizUser unchanged.
                    if( token == null || token.length() == 0 ) {
                        settings.showAlert("Error", "Invalid response from server.",
                                1, null );
                        return;
                    }
                    // Token and name are stored and saved, then the screen reloads and
                    // sendStats(true) starts an upload that uses this token.
                    studentToken    = token;
                    quizUser          = studentName;
                    saveSettings();
                    updateStudentOptions();
                    loginScreen.reload();
                    if( ! premiumPaid ) markPremiumPaid( null );
                    sendStats(true);
                }});
        }
    }

    private class StatsUploader implements Runnable {
        String statBlob, streakBlob;
        int    cardTotal;

    /**
     * Holds the two encoded stat blobs and the review total placed in the upload request.
     */
    public StatsUploader(String statBlob, String streakBlob, int cardTotal) {
        this.statBlob = statBlob;
        this.streakBlob = streakBlob;
        this.cardTotal = cardTotal;
    }
        public void run() {
            HashMap<String, Object> resMap = new HashMap<>();

            resMap.put("action", "UploadStats" );
            // studentToken is read when run() executes, not when the uploader is built.
            resMap.put("token", studentToken );
            resMap.put("appSID", settings.getPackagePath() );
            resMap.put( "statBase64Blob", statBlob );
            resMap.put( "streakBase64Blob", streakBlob );
            resMap.put( "reviewCount", cardTotal );
            String body = settings.toJsonString(resMap);

            String urlStr = settings.getServerUrl() + "/api/Student";
            final DocumentInfo docInfo = settings.getJson( urlStr, body);

            // When the server returns a blobUrl, all card stats exported by DeckExporter are sent
            // there as UTF-8 text with a block-blob header.
            if( docInfo.path == null ) {
                String blobUrl = settings.getMapString(docInfo.attributes, "blobUrl");
                if( blobUrl != null ) {
                    String upData = new DeckExporter().exportAllStats();
                    HashMap<String, String> headers = new HashMap<String,String>();
                    headers.put( "x-ms-blob-type", "BlockBlob" );
                    headers.put( "Content-Type", "text/plain; charset=UTF-8");
                    DocumentInfo blobData = settings.requestWithMethod(blobUrl,upData, headers, false);
                    // A failed blob send replaces docInfo.path, so the posted step reports the
                    // upload as an error even though the JSON request succeeded.
                    if( blobData.path != null ) docInfo.path = blobData.path;

                    Log.v( "ept", "card stat blob sent.  error: " + blobData.path );
                }
            }
            settings.getHandler().post( new Runnable() {
                public void run() {
                    // flagW1 is cleared first so it is reset whether the upload failed or
                    // succeeded.
                    AppSettings.getInstance().flagW1 = false;
                    if( docInfo.path != null  ) {
                        // Each outcome is recorded through logEvent as either the error text or
                        // "Success".
                        logEvent( "Error: " + docInfo.path );
                        Log.v( "ept", "Upload error: " + docInfo.path);
                        return;
                    }
                    logEvent( "Success");
                    String action = settings.getMapString(docInfo.attributes, "action");
                    Log.v( "ept", "Upload success: " + action );
                }
            });
        }
    }
}
