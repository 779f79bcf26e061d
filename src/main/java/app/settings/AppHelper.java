package app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.elrarix.flashcards.R;
import com.elrarix.flashcards.features.translate.LanguageStore;

import app.model.AesCipher;
import app.model.Color2;
import app.model.DocumentInfo;
import app.util.App;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import callbacks.Callback;
import callbacks.DialogListener;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import app.tableview.BaseActivity;
import app.tableview.TableListView;

@SuppressWarnings("ALL")
public class AppHelper {
    private AppSettings appState;
    private AppContext appHolder;
    private static AppHelper instance;

    public SharedPreferences prefs;
    private SharedPreferences.Editor prefEditor;

    private float scaleFactor;
    private float baseScale;
    private float density;
    private float screenRatio;
    private int widthDpi;
    private int screenDpiX;
    private int screenDpiY;
    private int dpiBucket;
    private SimpleDateFormat timestampFormat;
    private SimpleDateFormat fullDateFormat;
    private Date reusableDate;
    private SimpleDateFormat isoDateFormat;
    private double epochOffset;
    private Random random;
    private ArrayList extraArgs;
    private ArrayList activityStack;
    private Handler handler;
    public Callback pendingCallback;
    private boolean paused;
    private boolean blocked;
    private Activity currentActivity;
    private Drawable selectorDrawable;
    private DialogListener dialogListener;
    private Pattern diacriticPattern;
    private Dialog progressDialog;
    private AlertDialog progressAlert;
    public int lastSentBytes;
    public int lastReceivedBytes;

    public void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View focusedView = activity.getCurrentFocus();

        if (focusedView != null && focusedView instanceof EditText) {
            focusedView.clearFocus();
            inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    private void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[1024];
        do {
            int bytesRead = inputStream.read(buffer);
            if (bytesRead != -1) {
                outputStream.write(buffer, 0, bytesRead);
            } else {
                outputStream.flush();
                return;
            }
        } while(true);
    }

    // Shifts letters and digits by one (back on even, forward on odd positions), wrapping within each range
    public static String shiftCharacters(String text) {
        String result = "";
        int next;
        for (int index = 0; index < text.length(); index = next) {
            next = index + 1;
            String character = text.substring(index, next);
            char ch = character.charAt(0);
            int shift = index % 2 == 0 ? -1 : 1;
            if (ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch >= '0' && ch <= '9') {
                int shifted = ch + shift;
                if (shifted == 96) {
                    shifted = 122;
                }
                if (shifted == 123) {
                    shifted = 97;
                }
                if (shifted == 64) {
                    shifted = 90;
                }
                if (shifted == 91) {
                    shifted = 65;
                }
                if (shifted == 47) {
                    shifted = 57;
                }
                if (shifted == 58) {
                    shifted = 48;
                }
                result = result + (char) shifted;
            } else {
                result = result + character;
            }
        }
        return result;
    }

    public int measureTextHeight(TextView textView, int width, boolean includePad) {
        TextPaint paint = textView.getPaint();
        paint.setTextSize(textView.getTextSize());
        paint.setTypeface(textView.getTypeface());
        return new StaticLayout(textView.getText(), paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, includePad).getHeight();
    }

    public int currentDayIndex() {
        return toDayIndex(nowSeconds());
    }

    public void putStringRaw(String key, String value) {
        prefEditor.putString(key, value);
    }

    public void resetEpochOffset() {
        this.epochOffset = 0.0d;
    }

    public int measureTextWidth(TextView textView, boolean hasNewline) {
        Paint paint = textView.getPaint();
        paint.setTextSize(textView.getTextSize());
        paint.setTypeface(textView.getTypeface());
        int maxWidth = 0;
        if (!hasNewline) {
            return (int) paint.measureText(textView.getText().toString());
        }
        String[] lines = textView.getText().toString().split("\n", -1);
        for (String line : lines) {
            int lineWidth = (int) paint.measureText(line);
            if (lineWidth > maxWidth) {
                maxWidth = lineWidth;
            }
        }
        return maxWidth;
    }

    public long nowMillis() {
        return System.currentTimeMillis();
    }

    public static AppHelper getInstance() {
        return instance;
    }

    /**
     * The one place that reads the "StandInServer" setting: when it holds a base such as
     * http://127.0.0.1:8089, every request goes there, with the original host as the first path
     * segment (https://host/a?b becomes http://127.0.0.1:8089/host/a?b). Unset, the URL is unchanged.
     */
    public static String routeUrl(String url) {
        String server = instance == null || instance.prefs == null ? null : instance.prefs.getString("StandInServer", null);
        if (server == null || server.isEmpty() || url == null || url.startsWith(server)) {
            return url;
        }
        int start = url.indexOf("://");
        return start < 0 ? url : server + "/" + url.substring(start + 3);
    }

    public void saveString(String key, String value) {
        beginEdit();
        putStringRaw(key, value);
        commitPrefs();
    }

    public Bitmap tintBitmap(Bitmap bitmap, int color) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap output = Bitmap.createScaledBitmap(appState.blankBitmap, width, height, false);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setColorFilter(new LightingColorFilter(color, 0));
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
        return output;
    }

    public void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private Bitmap decodeScaledBitmap(String assetPath, boolean fromAssets, ContentResolver contentResolver, Uri imageUri, int maxWidth, int maxHeight) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options optionsBounds = new BitmapFactory.Options();
            optionsBounds.inJustDecodeBounds = true;
            InputStream inputStream = assetPath != null ? fromAssets ? appState.getApplication().getAssets().open(assetPath) : new FileInputStream(new File(assetPath)) : contentResolver.openInputStream(imageUri);
            BitmapFactory.decodeStream(inputStream, null, optionsBounds);
            inputStream.close();
            int width = optionsBounds.outWidth;
            int height = optionsBounds.outHeight;
            int inSampleSize = 1;
            if (width > maxWidth || height > maxHeight) {
                inSampleSize = Math.max(width / maxWidth, height / maxHeight);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inSampleSize = inSampleSize;
            InputStream inputStream2 = assetPath != null ? fromAssets ? appState.getApplication().getAssets().open(assetPath) : new FileInputStream(new File(assetPath)) : contentResolver.openInputStream(imageUri);
            bitmap = BitmapFactory.decodeStream(inputStream2, null, options);
            inputStream2.close();
        } catch (IOException iOException) {
        }
        return bitmap;
    }

    private void initEpochOffset() {
        this.epochOffset = parseDateSeconds("2010-01-01 00:00");
        if (TimeZone.getDefault().inDaylightTime(new Date())) {
            this.epochOffset -= 3600.0d;
        }
    }

    public String asStringOrEmpty(Object value) {
        String str = (String) value;
        return str == null ? "" : str;
    }

    public void setProgressValue(int value) {
        if (appState.allowCustomChoices || progressAlert == null) {
            return;
        }
        ((ProgressBar) progressAlert.findViewById(2)).setProgress(value);
    }

    public boolean containsText(String haystack, String needle) {
        if (haystack == null || needle == null) {
            return false;
        }
        return haystack.contains(needle);
    }

    public void dismissProgress() {
        if (progressAlert != null) {
            progressAlert.dismiss();
            progressAlert = null;
        }

        if (appState.getActivity() != null) {
            appState.getActivity().getWindow().clearFlags(128);
        }
    }

    public String nonNullString(String str) {
        return str == null ? "" : str;
    }

    private int computeDpi() {
        DisplayMetrics metrics = appState.getApplication().getResources().getDisplayMetrics();
        int xPixels = (int) metrics.xdpi;
        screenDpiX = xPixels;
        int densityDpi = metrics.densityDpi;
        screenDpiY = densityDpi;

        if (densityDpi == 120) {
            if (xPixels < 100 || xPixels > 140) {
                xPixels = 120;
            }
        } else if (densityDpi == 160) {
            if (xPixels < 140 || xPixels > 200) {
                xPixels = 160;
            }
        } else if (densityDpi == 240) {
            if (xPixels < 200 || xPixels > 280) {
                xPixels = 240;
            }
        } else if (densityDpi == 320) {
            if (xPixels < 280) {
                xPixels = 320;
            }
        } else if (densityDpi != 480 && densityDpi != 640 && xPixels < 100) {
            xPixels = 120;
        }

        density = appState.getApplication().getResources().getDisplayMetrics().density;
        dpiBucket = xPixels;
        return xPixels;
    }

    public void updateScaleFactor(int scalePercent) {
        if (this.widthDpi > 245 && this.widthDpi < 255) {
            scaleFactor = 1.0f;
        } else {
            scaleFactor = this.widthDpi / 250.0f;
        }

        float ratio = this.screenRatio;
        if (ratio > 6.0f) {
            scaleFactor = (float) (scaleFactor * 1.12d);
        } else if (ratio > 4.0f) {
            scaleFactor = (float) (scaleFactor * 1.06d);
        }

        this.baseScale = scaleFactor;

        if (scalePercent != 100) {
            scaleFactor = this.baseScale * (scalePercent / 100.0f);
        }
    }

    public void dismissDialogs() {
        dismissDialog();
    }

    public float getScaleFactor() {
        return this.scaleFactor;
    }

    public float getAspectRatio() {
        return this.screenRatio;
    }

    public int scaleDp(int pixels) {
        if (pixels <= 0) {
            return pixels;
        }
        int scaled = (int) (pixels * scaleFactor + 0.5f);
        return scaled < 1 ? 1 : scaled;
    }

    public int scaleDpBase(int pixels) {
        if (pixels <= 0) {
            return pixels;
        }
        int scaled = (int) (pixels * baseScale + 0.5f);
        return scaled < 1 ? 1 : scaled;
    }

    public float scaleDpFloat(float pixels) {
        if (pixels <= 0.0f) {
            return pixels;
        }
        float scaled = pixels * scaleFactor + 0.5f;
        return scaled < 1.0f ? 1.0f : scaled;
    }

    public int toPixels(int dp) {
        return (int) (dp * density + 0.5f);
    }

    public int toDp(int pixels) {
        return (int) (pixels / density + 0.5f);
    }

    public int getWidthDpi() {
        return widthDpi;
    }

    public String dpiDescription() {
        if (screenDpiX == dpiBucket) {
            return "dpi: " + dpiBucket;
        }
        return "dpi: " + screenDpiX + "/" + screenDpiY + " \u2192 " + dpiBucket;
    }

    public int getScreenWidth() {
        return appState.getApplication().getResources().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return appState.getApplication().getResources().getDisplayMetrics().heightPixels;
    }

    public Point getDisplaySize() {
        DisplayMetrics metrics = appState.getApplication().getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public boolean isPortrait() {
        Point displaySize = getDisplaySize();
        return displaySize.y > displaySize.x;
    }

    public Point fitWithin(Point size, Point bounds) {
        int width = size.x;
        int height = size.y;
        int maxWidth = bounds.x;
        if (width > maxWidth) {
            height = height * maxWidth / width;
            width = maxWidth;
        }
        int maxHeight = bounds.y;
        if (height > maxHeight) {
            width = width * maxHeight / height;
            height = maxHeight;
        }
        return new Point(width, height);
    }

    // Interpolates between the two values by screen ratio, clamped to the range 4..9
    public float lerpByScreen(float small, float large) {
        float ratio = this.screenRatio;
        if (ratio < 4.0f) {
            ratio = 4.0f;
        }
        return small + ((ratio > 9.0f ? 9.0f : ratio) - 4.0f) / 5.0f * (large - small);
    }

    public int lerpByScreenInt(int small, int large) {
        return (int) lerpByScreen(small, large);
    }

    public int lerpByScreenScaled(int small, int large) {
        return lerpByScreenInt(scaleDp(small), scaleDp(large));
    }

    public float mapRange(float value, float inMin, float inMax, float outMin, float outMax) {
        if (value < inMin) {
            value = inMin;
        }
        return (outMax - outMin) * (((value > inMax ? inMax : value) - inMin) / (inMax - inMin)) + outMin;
    }

    public boolean isActivityFocused() {
        return appHolder.settings.getActivity() == appHolder.settings.decksScreen || appHolder.settings.getActivity() == appHolder.settings.decksActivity2;
    }

    public boolean isBlocked() {
        return this.blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
        pendingCallback = null;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        pendingCallback = null;
    }

    public HashMap parseJsonMap(String json) {
        if (json == null) {
            return null;
        }
        JSONParser parser = new JSONParser();
        try {
            Object parsed = parser.parse(json);
            return parsed instanceof HashMap ? (HashMap)parsed : null;
        } catch (ParseException e) {
            return null;
        }
    }

    public static void createInstance() {
        instance = new AppHelper();
    }

    public AppHelper() {
        appState = AppSettings.getInstance();
        appHolder = AppContext.getInstance();

        prefs = appState.getApplication().getSharedPreferences("prefs", Activity.MODE_PRIVATE);

        extraArgs = new ArrayList();
        timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        reusableDate = new Date();
        random = new Random();
        handler = new Handler();
        activityStack = new ArrayList();
        selectorDrawable = appState.getApplication().getResources().getDrawable(android.R.drawable.list_selector_background);

        widthDpi = computeDpi();

        Point displaySize = getDisplaySize();
        screenRatio = Math.max(displaySize.x, displaySize.y) / (float)widthDpi;

        updateScaleFactor(100);
    }

    public int setBit(int value, int bitValue, int pos) {
        if (bitValue != 0 && bitValue != 1) {
            crashWithMessage("Bad bitValue in setBit.");
        }

        if (bitValue == 1) {
            return value | 1 << pos;
        }

        return value & ~(1 << pos);
    }

    public int minValue(int a, int b) {
        return a < b ? a : b;
    }

    public int maxValue(int a, int b) {
        return a > b ? a : b;
    }

    public int minOf(int a, int b) {
        return a < b ? a : b;
    }

    public int maxOf(int a, int b) {
        return a > b ? a : b;
    }

    public boolean isChromeOs() {
        return Build.MANUFACTURER.equals("chromium");
    }

    public String saveBytesToFile(byte[] bytes, String path) {
        if (path.contains("../")) {
            crashWithMessage("found path traversal characters in saveToFile");
        }

        FileOutputStream fileOutputStream;
        try {
            fileOutputStream = new FileOutputStream(path);
        } catch (FileNotFoundException e) {
            return "File could not be opened: " + path;
        }

        try {
            fileOutputStream.write(bytes);
            fileOutputStream.flush();
            fileOutputStream.close();
            return null;
        } catch (IOException e2) {
            return "File could not be saved: " + path;
        }
    }

    public String writeBytesToFile(byte[] bytes, String path) {
        FileOutputStream fileOutputStream;
        try {
            fileOutputStream = new FileOutputStream(path);
        } catch (FileNotFoundException e) {
            return "File could not be opened: " + path;
        }

        try {
            fileOutputStream.write(bytes);
            fileOutputStream.flush();
            fileOutputStream.close();
            return null;
        } catch (IOException e2) {
            return "File could not be saved: " + path;
        }
    }

    public String lastPathSegment(String path) {
        if (path == null) {
            return null;
        }

        int slash = path.lastIndexOf("/");
        return path.substring(slash + 1);
    }

    public ArrayList toArrayList(String... items) {
        ArrayList result = new ArrayList();
        for (int index = 0; index < items.length; index = index + 1) {
            result.add(items[index]);
        }
        return result;
    }

    public HashMap buildMap(String[] values, String[] keys) {
        HashMap map = new HashMap();
        int index = 0;
        for (String key : keys) {
            map.put(key, values[index]);
            index++;
        }
        return map;
    }

    public String copyFile(String sourcePath, String destinationPath) {
        return copyFileOrAsset(sourcePath, destinationPath, false);
    }

    public String copyFileOrAsset(String sourcePath, String destinationPath, boolean fromAssets) {
        InputStream inputStream;
        try {
            if (fromAssets) {
                inputStream = appState.getApplication().getAssets().open(sourcePath);
            } else {
                inputStream = new FileInputStream(sourcePath);
            }
        } catch (IOException e) {
            return "Source file could not be opened: " + sourcePath;
        }

        OutputStream outputStream;
        try {
            outputStream = new FileOutputStream(destinationPath);
        } catch (FileNotFoundException e2) {
            return "Destination file could not be opened: " + destinationPath;
        }

        try {
            copyStream(inputStream, outputStream);
            outputStream.close();
            inputStream.close();
            return null;
        } catch (IOException e4) {
            return "File could not be copied: " + sourcePath;
        }
    }

    public void crashWithMessage(String message) {
        prefEditor = prefs.edit();
        putStringRaw("CritErrorMsg", message);
        prefEditor.commit();

        if (!message.equals("")) {
            throw new RuntimeException(message);
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public String marketUrl() {
        String deviceFamily;

        if (appState.isKindle || appState.isConnected) {
            return null;
        }

        deviceFamily = getPackageId();
        if (!deviceFamily.equals("com.example.studyapp")) {
            if (!deviceFamily.equals("net.example.psychapp")) {
                return null;
            }
        }

        return "market://details?id=" + getPackageId();
    }

    public void sleepQuietly(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
        }
    }

    public boolean isFeatureEnabled() {
        return true;
    }

    public String getPackageId() {
        String packageName = appState.getApplication().getPackageName();

        if (packageName.equals("com.samplecorp.jp.ledger3")) {
            return "com.samplecorp.jp.e-ledger3";
        }

        return packageName;
    }

    public String getPackagePath() {
        return lastPathSegment(getPackageId().replace(".", "/"));
    }

    public String getPackageSuffix() {
        String packageId = getPackageId();
        String lastSegment = lastPathSegment(packageId.replace(".", "/"));
        if (packageId.startsWith("com.samplecorp.jp")) {
            lastSegment = "samplecorp." + lastSegment;
            packageId = lastSegment;
        }
        return packageId;
    }

    public Handler getHandler() {
        return handler;
    }

    public double nowSeconds() {
        return System.currentTimeMillis() / 1000.0;
    }

    public double startOfTodaySeconds() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000.0 + 0.1;
    }

    public int getDayOfWeek() {
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    }

    public boolean fileExists(String path) {
        return new File(path).exists();
    }

    public int fileLength(String path) {
        File file = new File(path);
        if (file.exists()) {
            return (int) file.length();
        }
        return 0;
    }

    public boolean makeDirectories(String path) {
        boolean created = new File(path).mkdirs();
        return created;
    }

    public void putBooleanSave(String key, boolean value) {
        beginEdit();
        prefEditor.putBoolean(key, value);
        commitPrefs();
    }

    public boolean getPrefBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void putFloat(String key, float value) {
        prefEditor.putFloat(key, value);
    }

    public void putFloatSave(String key, float value) {
        beginEdit();
        prefEditor.putFloat(key, value);
        commitPrefs();
    }

    public float getPrefFloat(String key) {
        return prefs.getFloat(key, 0.0f);
    }

    public void putInt2(String key, int value) {
        prefEditor.putInt(key, value);
    }

    public void putIntSave(String key, int value) {
        beginEdit();
        prefEditor.putInt(key, value);
        commitPrefs();
    }

    public int getPrefInt(String key) {
        return prefs.getInt(key, 0);
    }

    public void putLongSave(String key, long value) {
        beginEdit();
        prefEditor.putLong(key, value);
        commitPrefs();
    }

    public long getPrefLong(String key) {
        return prefs.getLong(key, 0L);
    }

    public boolean checkRateLimit(String key, double seconds) {
        double defaultValue = getPrefLong(key) / 1000.0d;
        double secondsSince = nowSeconds();
        if (secondsSince < defaultValue) {
            return false;
        }
        putLongSave(key, (long) ((secondsSince + seconds) * 1000.0d));
        return true;
    }

    public String decodeTextBytes(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }

        String charset;
        if (bytes.length < 2 || (bytes[0] & 0xFF) != 0xFF || (bytes[1] & 0xFF) != 0xFE) {
            charset = "UTF-8";
        } else {
            charset = "UTF-16";
        }

        boolean isBom = bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF;

        try {
            if (isBom) {
                return new String(bytes, 3, bytes.length - 3, charset);
            }

            return new String(bytes, charset);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public void beginEdit() {
        if (prefEditor != null) {
            crashWithMessage("Preference editor already set.");
        }
        prefEditor = prefs.edit();
    }

    public void commitPrefs() {
        prefEditor.apply();
        prefEditor = null;
    }

    public boolean isFewerCards(Color2 first, Color2 second) {
        return first.getRedPercent() + first.getGreenPercent() + first.getBluePercent() < second.getRedPercent() + second.getGreenPercent() + second.getBluePercent();
    }

    public String formatDate(Date date, int style) {
        return formatTimestamp(date.getTime(), style);
    }

    public ArrayList getActivityStack() {
        return activityStack;
    }

    public void openActivity(Activity activity, Class cls) {
        launchActivity(activity, cls, false, false);
    }

    public void openActivityWithArgs(Activity activity, Class cls, Object... args) {
        extraArgs.clear();
        for (Object arg : args) {
            extraArgs.add(arg);
        }
        launchActivity(activity, cls, false, false);
    }

    public void openActivityAnimated(Activity activity, Class cls) {
        activityStack.add(0, activity);
        if (activity instanceof BaseActivity) {
            appState.childActivityOpened = true;
        }

        activity.startActivity(new Intent(activity, cls));

        if (appState.getSdkVersion() >= 21) {
            activity.overridePendingTransition(R.anim.slide2_in_up, R.anim.hold);
        } else {
            activity.overridePendingTransition(R.anim.slide_in_down, R.anim.hold);
        }
    }

    public void openActivityAnimatedWithArgs(Activity activity, Class cls, Object... args) {
        extraArgs.clear();
        for (Object arg : args) {
            extraArgs.add(arg);
        }
        openActivityAnimated(activity, cls);
    }

    public void launchActivity(Activity activity, Class cls, boolean clearTop, boolean finish) {
        if (activity instanceof BaseActivity) {
            appState.childActivityOpened = true;
        }

        Intent intent = new Intent(activity, cls);
        if (clearTop) {
            intent.setFlags(65536);
        }

        activity.startActivity(intent);
        if (finish) {
            activity.finish();
        }
    }

    public void navigateToDecks(Callback callback) {
        if (isActivityFocused()) {
            callback.onResult(null, null);
            return;
        }

        if (getActivityStack().size() != 0) {
            Callback pendingCallback = new Callback() {
                public void onResult(Object result, Object extra) {
                    if (isActivityFocused()) {
                        callback.onResult(null, null);
                    } else {
                        openDecksWithCallback(callback);
                    }
                }
            };

            while (getActivityStack().size() > 1) {
                getActivityStack().remove(0);
            }

            appHolder.helper.setBlocked(true);
            appHolder.helper.pendingCallback = pendingCallback;
            appHolder.settings.getActivity().finish();
        } else {
            openDecksWithCallback(callback);
        }
    }

    private void openDecksWithCallback(final Callback callback) {
        Callback openCallback = new Callback() {
            public void onResult(Object result, Object unused) {
                callback.onResult(null, null);
            }
        };

        appHolder.helper.setPaused(true);
        appHolder.helper.setCurrentActivity(appHolder.settings.decksActivity2 == null ? appHolder.settings.decksScreen : appHolder.settings.decksActivity2);
        appHolder.helper.pendingCallback = openCallback;

        appHolder.settings.getActivity().finish();
    }

    public Random getRandom() {
        return random;
    }

    public ArrayList getExtraArgs() {
        return extraArgs;
    }

    public void setExtraArgs(Object... args) {
        extraArgs.clear();
        for (Object arg : args) {
            extraArgs.add(arg);
        }
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public boolean isSmallScreen() {
        return this.screenRatio < 5.5f;
    }

    public boolean isAmazonDevice() {
        return Build.MANUFACTURER.equals("Amazon");
    }

    public boolean isGermanOrKorean() {
        return appState.languageCode.startsWith("de") || appState.languageCode.startsWith("ko");
    }

    public int toDayIndex(double dateSeconds) {
        if (dateSeconds == 0.0d) {
            return 0;
        }
        return (int) (dateSeconds - 946656000.0d) & Integer.MAX_VALUE;
    }

    public double fromDayIndex(int dayIndex) {
        if (dayIndex == 0) {
            return 0.0d;
        }
        return dayIndex + 946656000.0d;
    }

    public long parseLongSafe(String value) {
        if (value == null) {
            return 0L;
        } else {
            String str = value;
            if (str.contains(".")) {
                str = str.substring(0, str.indexOf("."));
            }
            try {
                return Long.parseLong(str.trim());
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
    }

    public int parseIntSafe(String value) {
        if (value == null) {
            return 0;
        }

        String str = value;
        if (str.contains(".")) {
            return (int) parseFloatSafe(str);
        }

        try {
            return Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int parseIntOrZero(String value) {
        if (value == null || value.length() == 0) {
            return 0;
        }

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int toIntValue(Object value) {
        if (value == null) {
            return 0;
        }

        if (value instanceof Number) {
            return ((Number)value).intValue();
        }

        if (value instanceof String) {
            return parseIntSafe((String)value);
        }

        return 0;
    }

    public boolean parseBoolean(String value) {
        if (value == null) {
            return false;
        } else {
            int intValue = 0;
            try {
                intValue = Integer.parseInt(value.trim());
            } catch (NumberFormatException ignored) {
            }
            return intValue != 0;
        }
    }

    public float parseFloatSafe(String value) {
        if (value == null) {
            return 0.0f;
        }

        try {
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return 0.0f;
        }
    }

    public short parseShort(String value) {
        if (value == null || value.length() == 0) {
            return 0;
        } else {
            short parsed = 0;

            try {
                parsed = Short.parseShort(value);
            } catch (NumberFormatException ignored) {
            }

            return parsed;
        }
    }

    public double parseDateSeconds(String dateText) {
        Date date = null;

        try {
            date = timestampFormat.parse(dateText);
        } catch (Exception ignored) {
        }

        return date == null ? 0.0d : date.getTime() / 1000.0d;
    }

    public Date parseDateSafe(String dateText) {
        if (isoDateFormat == null) {
            formatIsoDate(null);
        }

        if (dateText != null && !dateText.startsWith("0001")) {
            try {
                return isoDateFormat.parse(dateText);
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }

    public int daysSinceEpoch(double seconds) {
        if (seconds == 0.0d) {
            return 0;
        }

        if (epochOffset == 0.0d) {
            initEpochOffset();
        }

        double delta = seconds - epochOffset;
        if (delta < 0.0d) {
            return 0;
        }

        return (int) (delta / 86400.0d);
    }

    public double daysToSeconds(int days) {
        if (days == 0) {
            return 0.0d;
        }

        if (epochOffset == 0.0d) {
            initEpochOffset();
        }

        return days * 86400.0d + epochOffset;
    }

    public String formatSeconds(double seconds, int style) {
        return formatTimestamp((long) (seconds * 1000.0d), style);
    }

    public String formatTimestampSeconds(double seconds) {
        reusableDate.setTime((long) (seconds * 1000.0d));
        String formatted = timestampFormat.format(reusableDate);
        return formatted;
    }

    public String formatTimestamp(long millis, int style) {
        Date date;
        DateFormat dateFormat;
        DateFormat timeFormat;
        int length;
        int start;
        int end;

        String rawDate;
        if (style == 0) {
            date = new Date(millis);
            dateFormat = android.text.format.DateFormat.getDateFormat(appState.getApplication());
            timeFormat = android.text.format.DateFormat.getTimeFormat(appState.getApplication());
            return dateFormat.format(date) + (" " + timeFormat.format(date));

        } else if (style == 1) {
            date = new Date(millis);
            return android.text.format.DateFormat.getDateFormat(appState.getApplication()).format(date);

        } else if (style == 2) {
            rawDate = DateUtils.formatDateTime(appState.getApplication(), millis, DateUtils.FORMAT_NUMERIC_DATE);
            if (rawDate.substring(4, 5).equals("/") || rawDate.substring(4, 5).equals("-") || rawDate.substring(4, 5).equals(".")) {
                return rawDate.substring(5);
            }

            length = rawDate.length();
            start = length - 5;
            end = length - 4;
            if (rawDate.substring(start, end).equals("/") || rawDate.substring(start, end).equals("-") || rawDate.substring(start, end).equals(".")) {
                return rawDate.substring(0, start);
            }

            return rawDate;

        } else {
            return null;
        }
    }

    public String formatIsoDate(Date date) {
        if (isoDateFormat == null) {
            isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        if (date == null) {
            return null;
        }

        return isoDateFormat.format(date);
    }

    public int countOccurrences(String text, String chars) {
        char search = chars.charAt(0);
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == search) {
                count++;
            }
        }
        return count;
    }

    public String joinList(ArrayList list, String delimiter) {
        StringBuilder builder = new StringBuilder();
        int size = list.size();
        int index = 0;
        for (Object str : list) {
            builder.append((String)str);
            index = index + 1;
            if (index < size) {
                builder.append(delimiter);
            }
        }
        return builder.toString();
    }

    public String joinArray(String[] items, String delimiter) {
        StringBuilder builder = new StringBuilder();
        int length = items.length;
        int index = 0;
        for (String item : items) {
            builder.append(item);
            index = index + 1;
            if (index < length) {
                builder.append(delimiter);
            }
        }
        return builder.toString();
    }

    public boolean isVideoLink(String link) {
        if (link == null) {
            return false;
        }

        String value = link;
        if (value.contains("youtube.com") || value.contains("vimeo.com")) {
            return true;
        }

        String extension = fileExtension(value).toLowerCase();
        if (extension.equals("mp4") || extension.equals("m4v")) {
            return true;
        }

        return false;
    }

    public ArrayList splitNonEmpty(String text, String delimiter) {
        ArrayList result = new ArrayList();
        String[] parts = text.split(delimiter, -1);

        for (String part : parts) {
            String trimmed = part.trim();

            if (trimmed.contains("\n")) {
                trimmed = trimmed.replace("\n", " ");
            }

            while (trimmed.contains("  ")) {
                trimmed = trimmed.replace("  ", " ");
            }

            if (trimmed.length() != 0) {
                result.add(trimmed);
            }
        }

        return result;
    }

    public boolean isOnWifiOnly() {
        NetworkInfo wifi = null;
        ConnectivityManager connectivityManager = (ConnectivityManager) appState.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo mobile = connectivityManager.getNetworkInfo(0);
        wifi = connectivityManager.getNetworkInfo(1);

        if (mobile == null) {
            return false;
        }

        if (mobile.isConnected() && wifi == null) {
            return true;
        }

        if (!mobile.isConnected() || wifi.isConnected()) {
            return false;
        }

        return true;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) appState.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        } else {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        }
    }

    public boolean isDatabaseValid() {
        SQLiteDatabase database = appState.getDatabase();
        return database != null && database.isDatabaseIntegrityOk();
    }

    // Waits on a new thread until no sync runs, then calls back on the main thread
    public void awaitSync(final Callback callback) {
        new Thread(new Runnable() {
            public void run() {
                while (com.elrarix.flashcards.features.sync.SyncManager.isRunning()) {
                    sleepQuietly(200);
                }
                handler.post(new Runnable() {
                    public void run() {
                        callback.onResult(null, null);
                    }
                });
            }
        }).start();
    }

    public String trimToNull(String str) {
        if (str == null) {
            return null;
        } else {
            String str2 = str;
            if (str2.trim().length() == 0) {
                return null;
            } else {
                return str2.trim();
            }
        }
    }

    public Bitmap createRoundedBitmap(int fillColor, int width, int height, int radius) {
        Bitmap output = Bitmap.createScaledBitmap(appState.blankBitmap, width, height, false);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        RectF rectF = new RectF(0.0f, 0.0f, width, height);
        canvas.drawRoundRect(rectF, radius, radius, paint);
        return output;
    }

    public String toStringValue(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof String) {
            return (String)value;
        } else if (value instanceof Number) {
            StringBuilder builder = new StringBuilder();
            builder.append("");
            Number intValue = (Number)value;
            builder.append(intValue.intValue());
            return builder.toString();
        } else {
            return null;
        }
    }

    public byte[] toUtf8Bytes(String text) {
        if (text == null) {
            return null;
        }
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new byte[0];
        }
    }

    public String urlEncodeUtf8(String text) {
        if (text == null) {
            return "";
        }
        try {
            return URLEncoder.encode(text, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    public String toAsciiUrl(String url) {
        try {
            URL parsedUrl = new URL(url);
            return new URI(parsedUrl.getProtocol(), parsedUrl.getUserInfo(), parsedUrl.getHost(), parsedUrl.getPort(), parsedUrl.getPath(), parsedUrl.getQuery(), parsedUrl.getRef()).toASCIIString().replace("#", "%23");
        } catch (Exception e) {
            return url;
        }
    }

    public String getServerUrl() {
        if (getInstance().getPackageId().equals("com.example.studyapp_")) {
            return "http://10.0.0.10:63421/";
        }

        if (getInstance().getPackageId().contains("chinese")) {
            return "https://lang-api.example";
        }

        if (getInstance().getPackageId().startsWith("org.samplelearn")) {
            return "https://learn-api.example";
        }

        if (getInstance().getPackageId().endsWith("academic")) {
            return "https://learn-api.example";
        }

        return "https://cards-api.example";
    }

    public String toJsonString(HashMap map) {
        if (map == null) {
            return null;
        }

        JSONObject object = new JSONObject();
        object.putAll(map);
        return object.toJSONString();
    }

    public String getMapString(HashMap map, String key) {
        String text = toStringValue(map.get(key));
        return text != null && text.length() != 0 ? text : null;
    }

    public boolean stringsEqual(String a, String b) {
        if (a == b) {
            return true;
        }

        if (a != null && b != null) {
            return a.equals(b);
        }

        return false;
    }

    public Drawable createSelectorDrawable(int color) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] {android.R.attr.state_pressed}, selectorDrawable);
        drawable.addState(new int[] {android.R.attr.state_focused}, selectorDrawable);
        drawable.addState(new int[0], new ColorDrawable(color));
        return drawable;
    }

    public void styleButtonColors(Button button, int textColor, int normalColor, int pressedColor) {
        ColorDrawable normalDrawable = new ColorDrawable(normalColor);
        ColorDrawable pressedDrawable = new ColorDrawable(pressedColor);
        StateListDrawable stateDrawable = new StateListDrawable();

        stateDrawable.addState(new int[] {android.R.attr.state_pressed}, pressedDrawable);
        stateDrawable.addState(new int[] {android.R.attr.state_focused}, pressedDrawable);
        stateDrawable.addState(new int[0], normalDrawable);

        button.setTextColor(textColor);
        button.setBackground(stateDrawable);
    }

    public LinearLayout.LayoutParams createLinearParams(int width, int height, int widthWeight, int startMargin, int endMargin) {
        return linearParamsWithMargins(width, height, widthWeight, startMargin, endMargin, 0, 0);
    }

    public LinearLayout.LayoutParams linearParamsWithMargins(int width, int height, int widthWeight, int startMargin, int endMargin, int topMargin, int bottomMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(scaleDp(width), scaleDp(height), widthWeight);
        params.setMargins(scaleDp(startMargin), scaleDp(topMargin), scaleDp(endMargin), scaleDp(bottomMargin));
        return params;
    }

    public LinearLayout.LayoutParams createLinearParamsExact(int width, int height, int widthWeight, int startMargin, int endMargin, int topMargin, int bottomMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height, widthWeight);
        params.setMargins(startMargin, topMargin, endMargin, bottomMargin);
        return params;
    }

    public RelativeLayout.LayoutParams createRelativeParams(int width, int height, int anchorRule, int anchorId, int startRule, int startId) {
        return createRelativeLayoutParams(width, height, anchorRule, anchorId, startRule, startId, 0, 0, 0, 0);
    }

    public RelativeLayout.LayoutParams createRelativeLayoutParams(int width, int height, int anchorRule, int anchorId, int startRule, int startId, int startMargin, int endMargin, int topMargin, int bottomMargin) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(scaleDp(width), scaleDp(height));
        if (anchorId != 0) {
            params.addRule(anchorRule, anchorId);
        } else if (anchorRule != 0) {
            params.addRule(anchorRule);
        }

        if (startId != 0) {
            params.addRule(startRule, startId);
        } else if (startRule != 0) {
            params.addRule(startRule);
        }

        params.setMargins(scaleDp(startMargin), scaleDp(topMargin), scaleDp(endMargin), scaleDp(bottomMargin));
        return params;
    }

    public RelativeLayout.LayoutParams createRelativeLayoutParamsSimple(int width, int height, int marginLeft, int marginTop) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.setMargins(marginLeft, marginTop, 0, 0);
        return params;
    }

    public void drawRectangle(Canvas canvas, Paint paint, int left, int top, int width, int height) {
        canvas.drawRect(left, top, left + width, top + height, paint);
    }

    public Bitmap loadDecryptedBitmap(String path) {
        byte[] bytes = readFileBytes(path);
        if (bytes != null) {
            bytes = AesCipher.decrypt(bytes, appState.getCipherKey());
        }
        if (bytes == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public Bitmap loadUriBitmap(ContentResolver contentResolver, Uri imageUri, int maxWidth, int maxHeight) {
        return decodeScaledBitmap(null, false, contentResolver, imageUri, maxWidth, maxHeight);
    }

    public Bitmap loadFileBitmap(String filePath, int maxWidth, int maxHeight) {
        return decodeScaledBitmap(filePath, false, null, null, maxWidth, maxHeight);
    }

    public Bitmap loadAssetBitmap(String assetPath, int maxWidth, int maxHeight) {
        return decodeScaledBitmap(assetPath, true, null, null, maxWidth, maxHeight);
    }

    public byte[] readStreamBytes(InputStream inputStream) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            while (true) {
                int bytesRead = inputStream.read(buffer);
                if (bytesRead == -1) {
                    break;
                }
                outputStream.write(buffer, 0, bytesRead);
            }
        } catch (Exception e) {
            return null;
        }
        return outputStream.toByteArray();
    }

    public byte[] readFileBytes(String path) {
        return readBytesFromPath(path, false);
    }

    public byte[] readBytesFromPath(String path, boolean fromAssets) {
        InputStream inputStream;
        try {
            inputStream = fromAssets ? appState.getApplication().getAssets().open(path) : new FileInputStream(path);
        } catch (IOException e) {
            return null;
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            do {
                int bytesRead = inputStream.read(buffer);
                if (bytesRead != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                } else {
                    return outputStream.toByteArray();
                }
            } while (true);
        } catch (Exception e2) {
            return null;
        }
    }

    public byte[] readFileWithPrefix(String prefix, String path) {
        byte[] prefixBytes = toUtf8Bytes(prefix);
        if (prefixBytes == null) {
            return null;
        }

        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(path);
        } catch (IOException e) {
            return null;
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            outputStream.write(prefixBytes);
        } catch (Exception e) {
            return null;
        }

        byte[] buffer = new byte[1024];
        try {
            while (true) {
                int bytesRead = inputStream.read(buffer);
                if (bytesRead == -1) {
                    break;
                }
                outputStream.write(buffer, 0, bytesRead);
            }
        } catch (Exception e) {
            return null;
        }
        return outputStream.toByteArray();
    }

    public byte[] readFileBytesFast(String path) {
        int fileLength;
        FileInputStream inputStream;
        try {
            fileLength = (int) new File(path).length();
            inputStream = new FileInputStream(path);
        } catch (IOException e) {
            return null;
        }

        byte[] bytes = new byte[fileLength];
        int offset = 0;

        while (true) {
            try {
                int remaining = fileLength - offset;
                int bytesRead = inputStream.read(bytes, offset, remaining);

                if (bytesRead == -1) {
                    return bytes;
                }

                offset += bytesRead;
                if (offset == fileLength) {
                    return bytes;
                }
            } catch (Exception e) {
                return null;
            }
        }
    }

    public String readTextFile(String path) {
        return readTextFileEncoded(path, false);
    }

    public String readTextFileEncoded(String path, boolean isAsset) {
        byte[] bytes = readBytesFromPath(path, isAsset);
        return bytes == null ? null : decodeTextBytes(bytes);
    }

    // Converts comma (or tab) separated text to tab separated lines; line breaks inside quoted fields become "|"
    public String csvToTabText(String text, boolean tabDelimited) {
        if (text == null) {
            return null;
        }
        BufferedReader reader = new BufferedReader(new StringReader(text));
        StringBuffer buffer = new StringBuffer();
        int separator = tabDelimited ? '\t' : ',';
        boolean inQuotes = false;
        while (true) {
            String line = null;
            try {
                line = reader.readLine();
            } catch (IOException e) {
            }
            if (line == null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
                return buffer.toString();
            }
            do {
                if (inQuotes) {
                    line = null;
                    try {
                        line = reader.readLine();
                    } catch (IOException e) {
                    }
                    if (line == null) {
                        break;
                    }
                    buffer.append("|");
                }
                for (int index = 0; index < line.length(); index++) {
                    char ch = line.charAt(index);
                    if (ch == '"') {
                        if (inQuotes && line.length() > index + 1 && line.charAt(index + 1) == '"') {
                            buffer.append('"');
                            index++;
                            continue;
                        }
                        inQuotes = !inQuotes;
                    } else if (ch == separator && !inQuotes) {
                        buffer.append('\t');
                    } else if (tabDelimited && ch == separator) {
                        buffer.append('\t');
                        inQuotes = false;
                    } else {
                        buffer.append(ch);
                    }
                }
            } while (inQuotes);
            buffer.append('\n');
        }
    }

    public String stripExtension(String path) {
        if (path == null) {
            return null;
        }

        String value = path;

        int extensionPos = value.lastIndexOf(".");
        int slashPos = value.lastIndexOf("/");
        if (extensionPos != -1 || slashPos != -1) {
            if (slashPos <= extensionPos) {
                return value.substring(0, value.lastIndexOf("."));
            }
        }

        return value;
    }

    public String fileExtension(String path) {
        if (path == null) {
            return null;
        }

        String value = path;

        int extensionPos = value.lastIndexOf(".");
        int slashPos = value.lastIndexOf("/");
        if (extensionPos == -1 && slashPos == -1) {
            return "";
        }

        if (slashPos > extensionPos) {
            return "";
        }

        return value.substring(value.lastIndexOf(".") + 1);
    }

    public String removeDiacritics(String text) {
        if (text == null) {
            return null;
        }
        if (diacriticPattern == null) {
            diacriticPattern = Pattern.compile("\\p{Mn}+");
        }
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
        return diacriticPattern.matcher(decomposed).replaceAll("");
    }

    public String sanitizeFileName(String name) {
        if (name == null) {
            return null;
        }

        String value = name;

        value = value.replace("\\", " ");
        value = value.replace("/", " ");
        value = value.replace(":", " ");
        value = value.replace("*", " ");
        value = value.replace("?", " ");
        value = value.replace("\"", " ");
        value = value.replace("<", " ");
        value = value.replace(">", " ");
        value = value.replace("|", " ");
        value = value.replace(".", " ");
        value = value.replace("+", " ");
        value = value.replace("\u0001", " ");
        value = value.replace("\u0002", " ");
        value = value.replace("  ", " ");
        value = value.replace("  ", " ");
        value = value.replace("  ", " ");

        return value.trim();
    }

    public String truncateString(String text, int length) {
        if (text == null) {
            return null;
        }

        String value = text;
        if (value.length() <= length) {
            return text;
        }

        return value.substring(0, length);
    }

    public int indexOfIgnoreCase(String haystack, String needle, int startIndex) {
        if (haystack == null || needle == null) {
            return -1;
        }

        if (needle.length() == 0) {
            return startIndex;
        }

        int limit = haystack.length() - needle.length() + 1;
        for (int i = startIndex; i < limit; i++) {
            if (haystack.regionMatches(true, i, needle, 0, needle.length())) {
                return i;
            }
        }

        return -1;
    }

    public boolean containsIgnoreCase(String haystack, String needle) {
        if (haystack == null || needle == null) {
            return false;
        }

        int limit = needle.length();
        if (limit == 0) {
            return true;
        }

        for (int i = haystack.length() - limit; i >= 0; i--) {
            if (haystack.regionMatches(true, i, needle, 0, limit)) {
                return true;
            }
        }

        return false;
    }

    public ArrayList listFileNames(String path) {
        ArrayList result = new ArrayList();
        File directory = new File(path);
        if (directory.exists()) {
            for (File file : directory.listFiles()) {
                result.add(file.getName());
            }
        }
        return result;
    }

    public void deleteFile(String path) {
        new File(path).delete();
    }

    public void clearDirectory(String path) {
        File directory = new File(path);
        if (directory.exists()) {
            for (File file : directory.listFiles()) {
                file.delete();
            }
        }
    }

    public void deletePath(String path) {
        File fileOrDirectory = new File(path);
        if (fileOrDirectory.exists()) {
            deleteRecursively(fileOrDirectory);
        }
    }

    private void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursively(child);
            }
            fileOrDirectory.delete();
            return;
        }

        fileOrDirectory.delete();
    }

    public static void unzipSafely(File zipFile, File destDirectory) throws IOException {
        ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
        try {
            byte[] buffer = new byte[8192];

            while (true) {
                ZipEntry entry = zipInputStream.getNextEntry();
                if (entry == null) {
                    return;
                }

                File outputFile = new File(destDirectory, entry.getName());

                String outputPath = outputFile.getCanonicalPath();
                String destPath = destDirectory.getCanonicalPath();
                if (!outputPath.equals(destPath) && !outputPath.startsWith(destPath + File.separator)) {
                    throw new IOException("Found Zip Path Traversal Vulnerability");
                }

                File parentDirectory;
                if (entry.isDirectory()) {
                    parentDirectory = outputFile;
                } else {
                    parentDirectory = outputFile.getParentFile();
                }

                if (!parentDirectory.isDirectory() && !parentDirectory.mkdirs()) {
                    throw new FileNotFoundException("Failed to ensure directory: " + parentDirectory.getAbsolutePath());
                }

                if (!entry.isDirectory()) {
                    FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
                    try {
                        int bytesRead;
                        while ((bytesRead = zipInputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, bytesRead);
                        }
                    } finally {
                        fileOutputStream.close();
                    }
                }
            }
        } finally {
            zipInputStream.close();
        }
    }

    public boolean unzipFile(String zipPath, String outputPath) {
        deletePath(outputPath);
        makeDirectories(outputPath);

        try {
            unzipSafely(new File(zipPath), new File(outputPath));
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean regexMatch(String text, String pattern, boolean exactMatch) {
        if (!exactMatch) {
            return Pattern.compile(pattern, 2).matcher(text).find();
        }
        return text.matches(pattern);
    }

    private String lookupTranslation(String key) {
        if (LanguageStore.getCurrentLanguage() == null) {
            return (String) appState.extraData.get(key);
        }
        return (String) LanguageStore.translations.get(key);
    }

    // Text may be "English | context" or "English || key"; returns the translated or English part
    public String translate(String text) {
        if (text != null && text.length() != 0) {
            String languageCode = appState.languageCode;
            if (languageCode != null) {
                boolean useEnglish = languageCode.startsWith("en") || appState.getDeckDatabase().getShowEnglish();
                if (LanguageStore.getCurrentLanguage() != null) {
                    useEnglish = false;
                }
                if (appState.forceTranslation) {
                    useEnglish = false;
                }
                if (!text.startsWith("|")) {
                    if (useEnglish) {
                        int barPos = text.indexOf("|");
                        if (barPos != -1) {
                            return text.substring(0, barPos - 1);
                        }
                    } else {
                        if (LanguageStore.getCurrentLanguage() != null
                                && LanguageStore.getCurrentLanguage().code.equals("ar")) {
                            if (text.equals("Standard | Swipe Sensitivity")) {
                                return "\u0639\u0627\u062f\u064a\u0629";
                            }
                            if (text.equals("Standard | Flip Speed") || text.equals("Standard | Slide Speed")) {
                                return "\u0639\u0627\u062f\u064a\u0629";
                            }
                        }
                        int keyPos = text.indexOf(" || ");
                        if (keyPos != -1) {
                            String translated = lookupTranslation(text.substring(keyPos + 4));
                            if (translated != null) {
                                return translated;
                            }
                            return text.substring(0, keyPos);
                        }
                        int contextPos = text.indexOf(" | ");
                        if (contextPos != -1) {
                            String translated = lookupTranslation(text);
                            if (translated != null) {
                                return translated;
                            }
                            String english = text.substring(0, contextPos);
                            String translatedEnglish = lookupTranslation(english);
                            if (translatedEnglish != null) {
                                return translatedEnglish;
                            }
                            return english;
                        }
                        String translated = lookupTranslation(text);
                        if (translated != null) {
                            return translated;
                        }
                    }
                }
            }
        }
        return text;
    }

    // The English text whose translation is text ("English | context" gives "English"); text itself when none is found
    public String unlocalize(String text) {
        HashMap strings = LanguageStore.getCurrentLanguage() != null ? LanguageStore.translations : appState.extraData;
        if (text != null && strings != null) {
            for (Object item : strings.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                if (text.equals(entry.getValue())) {
                    String english = (String) entry.getKey();
                    int contextPos = english.indexOf(" | ");
                    return contextPos == -1 ? english : english.substring(0, contextPos);
                }
            }
        }
        return text;
    }

    public void showAlert(String title, String message, int buttonStyle, DialogListener listener) {
        AlertDialog alertDialog = new AlertDialog.Builder(appState.getActivity()).create();
        alertDialog.setTitle(translate(title));
        alertDialog.setMessage(translate(message));
        alertDialog.setCancelable(false);

        dialogListener = listener;
        DialogInterface.OnClickListener onClickListener = null;

        if (listener != null) {
            listener.setTitle(title);
            listener.setMessage(message);

            onClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialogListener.onDialogResult(
                            dialogListener.getTitle(),
                            dialogListener.getMessage(),
                            which == -1 ? 1 : 2
                    );
                }
            };
        }

        if (buttonStyle == 1) {
            alertDialog.setButton(-1, translate("OK"), onClickListener);
        } else if (buttonStyle == 2) {
            alertDialog.setButton(-2, translate("Cancel"), onClickListener);
            alertDialog.setButton(-1, translate("OK"), onClickListener);
        } else if (buttonStyle == 3) {
            alertDialog.setButton(-2, translate("No"), onClickListener);
            alertDialog.setButton(-1, translate("Yes"), onClickListener);
        } else if (buttonStyle == 4) {
            alertDialog.setButton(-2, translate("Quit"), onClickListener);
            alertDialog.setButton(-1, translate("Retry"), onClickListener);
        }

        alertDialog.show();
    }

    // Asks for a folder name with text filled in; Cancel gives null
    public void showFolderPrompt(String title, String message, String text, Activity activity, final App.FolderCallback callback) {
        final EditText editText = new EditText(activity);
        editText.setSingleLine();
        editText.setText(text);

        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setTitle(translate(title));
        alertDialog.setMessage(translate(message));
        alertDialog.setView(editText);
        alertDialog.setCancelable(false);
        alertDialog.setButton(-2, translate("Cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.onResult(null);
            }
        });
        alertDialog.setButton(-1, translate("OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.onResult(editText.getText().toString());
            }
        });
        alertDialog.show();
    }

    public void showTableDialog(String title, TableListView tableView, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(appState.getActivity());
        int backgroundColor;
        if (appState.getDeckDatabase().getSkin().getBackgroundColor() == -1) {
            backgroundColor = -4142896;
        } else {
            backgroundColor = -1775380;
        }

        if (title != null) {
            Activity activity = appState.getActivity();
            LinearLayout titleLayout = new LinearLayout(activity);
            titleLayout.setOrientation(0);
            titleLayout.setBackgroundColor(backgroundColor);
            builder.setCustomTitle(titleLayout);

            if (!title.equals("Postpone w Option") && !title.equals("Next Review w Option")) {
                titleLayout.addView(createLabel(activity, title, true, 26, -16777216, 0, 16, false), createLinearParams(-2, 70, 1, 30, 30));
            } else {
                boolean postponeSelected = title.equals("Postpone w Option");

                Button postponeButton = createButton(activity, "Postpone", true, 26, postponeSelected ? -16777216 : -7829368, 0, 0, 0, 0, 1);
                if (postponeSelected) {
                    postponeButton.setTypeface(null, Typeface.BOLD);
                    postponeButton.setEnabled(false);
                }
                postponeButton.setGravity(19);
                postponeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tableView.handleAction("Switch to Postpone");
                    }
                });
                titleLayout.addView(postponeButton, createLinearParams(0, 70, 1, 30, 0));

                Button helpButton = createButton(activity, "?", true, 26, -7829368, 0, 0, 0, 0, 1);
                helpButton.setGravity(33);
                helpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppHelper.getInstance().showAlert("Help",
                                "Postpone: delay the current card without changing the interval\n\nNext review: sets the interval and next review time || Postpone Help",
                                1, null);
                    }
                });
                titleLayout.addView(helpButton, createLinearParams(60, 70, 0, 0, 0));

                Button nextReviewButton = createButton(activity, "Next Review", true, 26, !postponeSelected ? -16777216 : -7829368, 0, 0, 0, 0, 1);
                if (!postponeSelected) {
                    nextReviewButton.setTypeface(null, Typeface.BOLD);
                    nextReviewButton.setEnabled(false);
                }
                nextReviewButton.setGravity(21);
                nextReviewButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tableView.handleAction("Switch to Next Review");
                    }
                });
                titleLayout.addView(nextReviewButton, createLinearParams(0, 70, 1, 0, 30));
            }
        }

        tableView.setBackgroundColor(backgroundColor);
        tableView.inDialog = true;
        builder.setView(tableView);
        builder.setCancelable(cancelable);
        AlertDialog dialog = builder.create();
        if (cancelable) {
            dialog.setCanceledOnTouchOutside(true);
        }
        tableView.getTableDef().setDialog(dialog);
        dialog.show();
    }

    public Point getRealScreenSize() {
        if (appState.getSdkVersion() >= 17) {
            Display display = ((WindowManager) appState.getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getRealSize(size);
            int maxSide = maxOf(size.x, size.y);
            int minSide = minOf(size.x, size.y);
            return new Point(minSide, maxSide);
        }

        DisplayMetrics metrics = appState.getApplication().getResources().getDisplayMetrics();
        int maxSide = maxOf(metrics.widthPixels, metrics.heightPixels);
        int minSide = minOf(metrics.widthPixels, metrics.heightPixels);
        return new Point(minSide, maxSide);
    }

    public static void startApiRequest(String requestedAction, HashMap requestParams, String apiPath, String baseUrl, Callback callback) {
        requestParams.put("Action", requestedAction);
        new Thread(new ApiRequestTask(requestedAction, requestParams, apiPath, baseUrl, callback)).start();
    }

    public ImageButton createImageButton(Context context, int imageResource, int startMargin, int endMargin, int topMargin, int bottomMargin, int type) {
        return createStyledImageButton(context, imageResource, startMargin, endMargin, topMargin, bottomMargin, type, 0);
    }

    public ImageButton createStyledImageButton(Context context, int imageResource, int startMargin, int endMargin, int topMargin, int bottomMargin, final int buttonType, int tintColor) {
        ImageButton imageButton = new ImageButton(context);

        if (tintColor == 0) {
            imageButton.setImageResource(imageResource);
        } else {
            imageButton.setImageBitmap(tintBitmap(
                    BitmapFactory.decodeResource(appState.getApplication().getResources(), imageResource),
                    tintColor
            ));
        }

        imageButton.setBackgroundColor(0);
        imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageButton.setPadding(scaleDp(startMargin), scaleDp(topMargin), scaleDp(endMargin), scaleDp(bottomMargin));

        if (buttonType == 6) {
            imageButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == 0) {
                        imageButton.setAlpha(255);

                        if (imageButton.getTag() != null) {
                            Animation fadeAnimation = new AlphaAnimation(255.0f, 255.0f);
                            fadeAnimation.setDuration(0L);
                            imageButton.startAnimation(fadeAnimation);
                        }
                    } else if (event.getAction() == 1) {
                        // the view id holds the resting alpha value
                        imageButton.setAlpha(imageButton.getId());
                    }

                    return false;
                }
            });
        } else {
            Drawable highlightDrawable = appState.getApplication().getResources().getDrawable(R.drawable.general_highlight_white);

            if (buttonType != 7) {
                StateListDrawable stateDrawable = new StateListDrawable();
                stateDrawable.addState(new int[] {android.R.attr.state_pressed}, highlightDrawable);
                stateDrawable.addState(new int[] {android.R.attr.state_focused}, highlightDrawable);
                stateDrawable.addState(new int[0], new ColorDrawable(0));
                imageButton.setBackgroundDrawable(stateDrawable);
            }
        }

        return imageButton;
    }

    public byte setByteBit(byte value, int pos) {
        return (byte) (value | (1 << pos));
    }

    public void fitSystemWindows(View view) {
        view.setFitsSystemWindows(true);
    }

    public TextView createWrapLabel(Context context, String text, boolean shouldTranslate, int textSize, int textColor, int backgroundColor, int gravity, boolean isBold, boolean singleLine) {
        TextView textView = new TextView(context);

        if (text != null) {
            textView.setText(shouldTranslate ? translate(text) : text);
        }

        textView.setTextSize(0, textSize == 0 ? scaleDp(26) : scaleDp(textSize));
        textView.setTextColor(textColor);
        textView.setBackgroundColor(backgroundColor);
        textView.setGravity(gravity);

        if (isBold) {
            textView.setTypeface(null, Typeface.BOLD);
        }

        if (singleLine) {
            textView.setSingleLine();
        }

        return textView;
    }

    public TextView createLabel(Context context, String text, boolean shouldTranslate, int textSize, int textColor, int backgroundColor, int gravity, boolean isBold) {
        return createWrapLabel(context, text, shouldTranslate, textSize, textColor, backgroundColor, gravity, isBold, false);
    }

    public Button createButton(Context context, String buttonText, boolean shouldTranslate, int textSize, int textColor, int paddingStart, int paddingEnd, int paddingTop, int paddingBottom, int styleType) {
        Button button = new Button(context);
        button.setText(shouldTranslate ? translate(buttonText) : buttonText);
        button.setTextSize(0, scaleDp(textSize));
        button.setTextColor(textColor);
        button.setTypeface(null, Typeface.NORMAL);
        button.setBackgroundColor(0);

        if (styleType == 5) {
            button.setBackgroundDrawable(createSelectorDrawable(0));
            return button;
        }

        int roundFillColor = 0;
        if (styleType != 1) {
            if (styleType == 2) {
                roundFillColor = -11442291;
            } else if (styleType == 3) {
                roundFillColor = -8388608;
            } else if (styleType == 4) {
                roundFillColor = -14659360;
            } else if (styleType == 8) {
                roundFillColor = 419430400;
            } else if (styleType == 7) {
                roundFillColor = 436207615;
            } else if (styleType == 9) {
                roundFillColor = -1;
            }
        }

        PaintDrawable roundBackground = new PaintDrawable(roundFillColor);
        roundBackground.setCornerRadius(scaleDp(10));

        Drawable pressedDrawable = null;
        Drawable defaultDrawable = roundBackground;
        PaintDrawable focusedDrawable = null;

        if (styleType == 8 || styleType == 7) {
            int overlayColor = styleType == 8 ? 134217728 : 150994943;
            focusedDrawable = new PaintDrawable(overlayColor);
            focusedDrawable.setCornerRadius(scaleDp(10));
        } else if (styleType == 9) {
            GradientDrawable outlineDrawable = new GradientDrawable();
            outlineDrawable.setShape(0);
            outlineDrawable.setCornerRadius(scaleDp(10));
            outlineDrawable.setColor(0);
            outlineDrawable.setStroke(scaleDp(2), -1);
            defaultDrawable = outlineDrawable;
        } else {
            pressedDrawable = appState.getApplication().getResources().getDrawable(R.drawable.general_highlight_white);
        }

        StateListDrawable stateDrawable = new StateListDrawable();
        Drawable pressState = pressedDrawable != null ? pressedDrawable : focusedDrawable;
        Drawable focusState = pressedDrawable != null ? pressedDrawable : focusedDrawable;
        stateDrawable.addState(new int[] {android.R.attr.state_pressed}, pressState);
        stateDrawable.addState(new int[] {android.R.attr.state_focused}, focusState);
        stateDrawable.addState(new int[0], defaultDrawable);

        button.setBackgroundDrawable(stateDrawable);
        button.setPadding(scaleDp(paddingStart), scaleDp(paddingTop), scaleDp(paddingEnd), scaleDp(paddingBottom));
        return button;
    }

    public int clampToShort(int i) {
        if (i < -32768) {
            i = -32768;
        }
        if (i > 32767) {
            i = 32767;
        }
        return i < 0 ? i + 65536 : i;
    }

    public int toSignedShort(int value) {
        if (value <= 32767) {
            return value;
        }
        return value - 65536;
    }

    public void shareByEmail(String subject, String body, String attachmentPath, Activity activity) {
        Intent intent = new Intent("android.intent.action.SEND_MULTIPLE");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.SUBJECT", subject);
        intent.putExtra("android.intent.extra.TEXT", body);

        if (attachmentPath != null) {
            ArrayList attachments = new ArrayList();
            AppContext appContext = AppContext.getInstance();
            Uri attachmentUri;
            if (appContext.settings.getSdkVersion() >= 24) {
                attachmentUri = FileProvider.getUriForFile(
                        appContext.settings.getApplication(),
                        appContext.helper.getPackageId() + ".provider",
                        new File(attachmentPath)
                );
            } else {
                attachmentUri = Uri.fromFile(new File(attachmentPath));
            }

            attachments.add(attachmentUri);
            intent.putParcelableArrayListExtra("android.intent.extra.STREAM", attachments);
        }

        try {
            activity.startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (ActivityNotFoundException e) {
            appHolder.helper.showAlert(null, "There are no email clients installed.", 1, null);
        }
    }

    public String toBase64(byte[] data) {
        return data == null ? "" : Base64.encodeToString(data, 2);
    }

    public int getDrawableResId(Context context, String resourceName) {
        int resId = context.getResources().getIdentifier(resourceName, "drawable", context.getApplicationInfo().packageName);
        if (resId == 0) {
            crashWithMessage("Resource not found: " + resourceName);
        }
        return resId;
    }

    public String md5Key(byte[] bytes) {
        MessageDigest messageDigest;
        String encoded;

        try {
            messageDigest = MessageDigest.getInstance("MD5");
            byte[] digest = messageDigest.digest(bytes);

            if (digest.length != 16) {
                crashWithMessage("Unexpected length in GetMd5Hash: " + digest.length);
            }

            encoded = toBase64(digest);
            if (encoded.length() != 24 || !encoded.substring(22, 24).equals("==")) {
                crashWithMessage("Hash Base64 expected to be len 24 and end with ==: " + encoded);
            }

            encoded = encoded.substring(0, 22);
            if (encoded.contains("=")) {
                crashWithMessage("Hash contains =: " + encoded);
            }

            encoded = encoded.replace("+", "b").replace("/", "c");
            return encoded;

        } catch (NoSuchAlgorithmException e) {
            crashWithMessage("Error with MD5 hash.");
            return null;
        }
    }

    public void showLoadingDialog(Context context) {
        if (progressDialog == null) {
            progressDialog = new Dialog(context, R.style.ClearDialog);
            progressDialog.setCancelable(true);
            ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleInverse);
            progressDialog.setContentView(progressBar, new ViewGroup.LayoutParams(scaleDp(50), scaleDp(50)));
        }
        progressDialog.show();
    }

    public void showLoadingDialogFor(Context context) {
        showLoadingDialog(context);
    }

    public void updateProgressDialog(Activity activity, String message, int progress) {
        if (appState.allowCustomChoices) {
            return;
        }

        if (progressAlert == null) {
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(1);

            TextView textView = createLabel(activity, "", false, 24, -16777216, 0, 0, false);
            textView.setId(1);
            layout.addView(textView, linearParamsWithMargins(-1, 70, 0, 25, 25, 20, 0));

            ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setMax(100);
            progressBar.setId(2);
            layout.addView(progressBar, linearParamsWithMargins(-1, 25, 0, 25, 25, 10, 15));

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(layout);
            progressAlert = builder.create();
            progressAlert.setCancelable(false);
            progressAlert.show();

            activity.getWindow().addFlags(128);
        }

        ((TextView) progressAlert.findViewById(1)).setText(translate(message));
        ((ProgressBar) progressAlert.findViewById(2)).setProgress(progress);
    }

    public String getOrCreateDeviceId() {
        String deviceId = getPrefString("AppDeviceID");
        if (deviceId == null) {
            deviceId = "And-" + newUuid();
            saveString("AppDeviceID", deviceId);
        }
        return deviceId;
    }

    public String newUuid() {
        return UUID.randomUUID().toString();
    }

    public String getPrefString(String key) {
        return prefs.getString(key, null);
    }

    public String parentUrlPath(String path) {
        return path == null ? null : path.substring(0, path.lastIndexOf("/") + 1);
    }

    public DocumentInfo getRequest(String url) {
        return sendRequest(url, null, null, null, false, true);
    }

    public DocumentInfo getUrlNoCache(String url) {
        return sendRequest(url, null, null, null, false, false);
    }

    public DocumentInfo getJson(String url, String jsonBody) {
        return requestBody(url, jsonBody, null);
    }

    public DocumentInfo postJsonMap(String url, HashMap map) {
        return sendRequest(url, null, null, map, false, true);
    }

    public DocumentInfo postText(String url, String text) {
        return sendRequest(url, text, null, null, false, true);
    }

    public DocumentInfo postOctetStream(String url, byte[] data) {
        HashMap headers = new HashMap();
        headers.put("Content-Type", "application/octet-stream");
        return sendRequest(url, null, data, headers, false, true);
    }

    public DocumentInfo postWithHeaders(String url, String text, HashMap headers) {
        return sendRequest(url, text, null, headers, false, true);
    }

    public DocumentInfo putWithHeaders(String url, String text, HashMap headers, boolean asText) {
        return sendRequest(url, text, null, headers, true, asText);
    }

    public DocumentInfo postBytesWithHeaders(String url, byte[] data, HashMap headers) {
        return sendRequest(url, null, data, headers, false, true);
    }

    public DocumentInfo sendRequest(String url, String text, byte[] data, HashMap headers, boolean usePut, boolean asText) {
        DocumentInfo response = new DocumentInfo();
        int status = 0;
        boolean isGet = text == null && data == null;
        // for these services the error body is read when the request fails
        boolean readErrorStream = url.contains("quizlet.com") || url.contains("cram.com") || url.contains("google.com")
                || url.contains("googleapis.com");
        if (url.startsWith("https://docs.google.com/feeds")) {
            readErrorStream = false;
        }
        String requestUrl = appState.getSdkVersion() == 10 && url.startsWith("https://api.cram.com")
                ? url.replace("https://api.cram.com", "http ://api.cram.com") : url;
        HttpURLConnection failedConnection = null;
        IOException error;
        request: {
            HttpURLConnection connection;
            try {
                requestUrl = Normalizer.normalize(requestUrl, Normalizer.Form.NFC);
                String asciiUrl = toAsciiUrl(requestUrl);
                boolean ownServer = requestUrl.contains("studyapp.example");
                String folder = parentUrlPath(requestUrl);
                String fileName = lastPathSegment(requestUrl);
                // parts that are already percent-encoded are kept as they are
                if (folder.indexOf("%") == -1) {
                    folder = parentUrlPath(asciiUrl);
                }
                requestUrl = folder + (fileName.indexOf("%") == -1 && folder.indexOf("?") == -1 || ownServer
                        || folder.startsWith("https://media-store.example/media/") ? lastPathSegment(asciiUrl) : fileName);
                connection = (HttpURLConnection) new URL(routeUrl(requestUrl)).openConnection();
            } catch (IOException e) {
                error = e;
                break request;
            }

            InputStream inputStream;
            try {
                int timeout;
                if (requestUrl.contains("/api/Decks")) {
                    timeout = 660000;
                } else {
                    timeout = 0;
                }
                if (requestUrl.contains("/api/Translate")) {
                    timeout = 20000;
                }
                if (timeout != 0) {
                    connection.setConnectTimeout(timeout);
                    connection.setReadTimeout(timeout);
                }
                if (headers != null) {
                    for (Map.Entry entry : (Set<Map.Entry>) headers.entrySet()) {
                        connection.addRequestProperty((String) entry.getKey(), (String) entry.getValue());
                    }
                }
                if (!isGet) {
                    connection.setDoOutput(true);
                    connection.setRequestMethod(usePut ? "PUT" : "POST");
                    byte[] body;
                    if (text != null) {
                        body = toUtf8Bytes(text);
                    } else {
                        body = data;
                    }
                    if (body == null) {
                        crashWithMessage("Why postByteArray null in byteArrayFromInternet?");
                    }
                    connection.getOutputStream().write(body);
                    lastSentBytes = body.length;
                    if (body.length > 100000000) {
                        response.path = "Cannot send more than 100MB";
                        response.count = 0;
                        connection.disconnect();
                        return response;
                    }
                }
                if (!readErrorStream) {
                    inputStream = connection.getInputStream();
                } else {
                    try {
                        inputStream = connection.getInputStream();
                    } catch (IOException e) {
                        inputStream = null;
                    }
                    if (inputStream == null) {
                        inputStream = connection.getErrorStream();
                        if (inputStream == null) {
                            throw new IOException("");
                        }
                    }
                }
            } catch (IOException e) {
                error = e;
                failedConnection = connection;
                break request;
            }

            byte[] responseBytes = readStreamBytes(inputStream);
            if (responseBytes == null) {
                error = new IOException("");
                failedConnection = connection;
                break request;
            }
            lastReceivedBytes = responseBytes == null ? 0 : responseBytes.length;
            try {
                status = connection.getResponseCode();
            } catch (IOException e) {
            }
            response.count = status;
            connection.disconnect();
            response.path = null;
            if (!asText) {
                response.data = responseBytes;
                return response;
            }
            String responseText = decodeTextBytes(responseBytes);
            if (responseText == null) {
                if (isGet) {
                    response.path = "Text file could not be read.\n\nDid you save as UTF-8 or Unicode format?";
                    return response;
                }
                response.path = "Server response could not be read as text.";
                return response;
            }
            response.title = responseText;
            return response;
        }

        if (error instanceof SocketTimeoutException) {
            status = 600;
        } else if (failedConnection != null) {
            try {
                status = failedConnection.getResponseCode();
            } catch (IOException e) {
            }
        }
        if (failedConnection != null) {
            failedConnection.disconnect();
        }
        response.count = status;
        if (status == 404) {
            response.path = (isGet ? "File not found: " : "URL not found : ") + requestUrl;
        } else if (status == 600) {
            response.path = "The request timed out.";
        } else {
            response.path = "Unknown internet error: " + status + "\nAre you connected to the internet?";
        }
        return response;
    }

    public DocumentInfo requestBody(String url, String jsonBody, byte[] data) {
        DocumentInfo response;

        if (jsonBody != null || data != null) {
            HashMap headers = new HashMap();
            headers.put("Content-Type", "application/json");

            if (data == null) {
                response = postWithHeaders(url, jsonBody, headers);
            } else {
                // body: json length and data length (little endian), then the json and the data
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] jsonBytes = jsonBody == null ? null : appHolder.helper.toUtf8Bytes(jsonBody);
                int jsonLength = jsonBytes == null ? 0 : jsonBytes.length;
                int dataLength = data.length;

                buffer.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(jsonLength).array(), 0, 4);
                buffer.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(dataLength).array(), 0, 4);

                if (jsonBytes != null) {
                    try {
                        buffer.write(jsonBytes);
                    } catch (IOException ignored) {
                    }
                }

                try {
                    buffer.write(data);
                } catch (IOException ignored) {
                }

                response = postBytesWithHeaders(url, buffer.toByteArray(), headers);
            }
        } else {
            response = postJsonMap(url, null);
        }

        HashMap json = parseJsonMap(response.title);
        String message = response.path;
        int status = response.count;

        if (message != null || status != 200 || json == null) {
            if (json != null && getMapString(json, "Message") != null) {
                message = getMapString(json, "Message");
            } else if (json != null && getMapString(json, "message") != null) {
                message = getMapString(json, "message");
            } else if (message == null) {
                message = "Invalid response from server.";
            } else {
                message = String.format(Locale.US, "An error occurred.  Are you connected to the internet?\n\n%s", message);
            }

            json = null;
        }

        if (json != null) {
            String errorMsg = getMapString(json, "errorMsg");
            if (errorMsg != null) {
                message = errorMsg;
                json = null;
            }
        }

        response.title = null;
        response.count = status;
        response.attributes = json;
        response.path = message;
        return response;
    }

    public static class ApiRequestTask implements Runnable {
        String apiPath;
        String baseUrl;
        HashMap requestParams;
        String requestedAction;
        Callback resultCallback;

        public ApiRequestTask(String requestedAction, HashMap requestParams, String apiPath, String baseUrl, Callback resultCallback) {
            this.requestedAction = requestedAction;
            this.requestParams = requestParams;
            this.apiPath = apiPath;
            this.baseUrl = baseUrl;
            this.resultCallback = resultCallback;
        }

        public void run() {
            AppContext current2 = AppContext.getInstance();
            final DocumentInfo response = current2.helper.getJson(this.baseUrl + "/api/" + this.apiPath, current2.helper.toJsonString(this.requestParams));
            current2.helper.getHandler().post(new Runnable() {
                public void run() {
                    if (response.path != null) {
                        ApiRequestTask.this.resultCallback.onResult(response.path, null);
                    } else if (current2.helper.getMapString(response.attributes, "Action") == null || !current2.helper.getMapString(response.attributes, "Action").equals(ApiRequestTask.this.requestedAction)) {
                        ApiRequestTask.this.resultCallback.onResult("Invalid response from server.", null);
                    } else {
                        ApiRequestTask.this.resultCallback.onResult(null, response.attributes);
                    }
                }
            });
        }
    }

    /**
     * A float stored as its 32-bit pattern (as in the deck blob), read back as a double.
     */
    public double toDouble(int bits) {
        return Float.intBitsToFloat(bits);
    }

    /**
     * The 32-bit float pattern of value, as toDouble reads it back.
     */
    public int encodeDouble(double value) {
        return Float.floatToIntBits((float) value);
    }

    public void logWarning(String message) {
        android.util.Log.w("Flashcards", message);
    }
}
