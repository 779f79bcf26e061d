package app.util;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import app.settings.AppHelper;

/**
 * The holder the library, feedback and sync classes reach their services through: JSON maps
 * (mapper), HTTP (client), string helpers (text), dates, the main-thread handler and a few
 * preference values. The object exists from the start; init fills in what needs the Application.
 */
public class App {
    private static final App instance = new App();

    public Context context;
    public Handler handler;
    public final JsonUtils mapper = new JsonUtils();
    public final HttpClient client = new HttpClient();
    public final StringUtils text = new StringUtils();
    public final DateFormatter dates = new DateFormatter();

    public static App getInstance() {
        return instance;
    }

    public static void init(Application application) {
        instance.context = application;
        instance.handler = new Handler(application.getMainLooper());
    }

    // The same id AppHelper keeps in the preferences
    public String deviceId() {
        return AppHelper.getInstance().getOrCreateDeviceId();
    }

    public int getInt(String key) {
        return AppHelper.getInstance().getPrefInt(key);
    }

    public void putInt(String key, int value) {
        AppHelper.getInstance().putIntSave(key, value);
    }

    public String getString(String key) {
        return AppHelper.getInstance().getPrefString(key);
    }

    public void putString(String key, String value) {
        AppHelper.getInstance().saveString(key, value);
    }

    public void logError(String message) {
        Log.e("App", message);
    }

    /**
     * error is null on success.
     */
    public interface CompletionCallback {
        void onComplete(String error);
    }

    public interface ProgressCallback {
        void onProgress(String text, float progress);
    }

    /**
     * folder is null when none was chosen.
     */
    public interface FolderCallback {
        void onResult(String folder);
    }

    public interface ShareCallback {
        void onResult(String error, String groupCode);
    }

    public interface UploadCallback {
        void onResult(String error, boolean exists);
    }

    /**
     * Carries an error message out of a call; null means no error.
     */
    public static class ErrorHolder {
        public String error;
    }
}
