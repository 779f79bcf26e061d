package app.deck;

import android.util.Base64;

import app.model.DocumentInfo;
import app.settings.AppHelper;
import app.settings.AppSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Cram.com API, the same pattern as QuizletApi: OAuth token exchange and refresh, set search and
 * download, image upload and set save. The token, refresh token and expiry live in AppSettings'
 * feTokenString, feRefreshTokenString and feTokenExpires. A failed request returns a DocumentInfo
 * with mimeType "Cram Error" and the message in path; otherwise the reply's JSON is in attributes.
 */
public abstract class CramApi {

  private static final AppHelper appConfig = AppHelper.getInstance();
  private static final AppSettings session = AppSettings.getInstance();

  // Exchange authorization code for access token.

  public static DocumentInfo exchangeAuthCode(String formAuthCode) {
    String qs = String.format(Locale.US, "grant_type=authorization_code&code=%s&redirect_uri=%s", formAuthCode, getRedirectUri());
    return postToken(qs);
  }

  // Renew the access token with the refresh token when it expires within the next minute. The new
  // token replaces the stored one; on failure the stored token is kept and the next request reports
  // the error.

  public static void refreshToken() {
    if (session.feRefreshTokenString == null || appConfig.nowSeconds() < session.feTokenExpires - 60) return;
    String qs = String.format(Locale.US, "grant_type=refresh_token&refresh_token=%s", appConfig.urlEncodeUtf8(session.feRefreshTokenString));
    DocumentInfo result = postToken(qs);
    if (result.path != null) return;
    HashMap map = result.attributes;
    String token = appConfig.toStringValue(map.get("access_token"));
    if (token == null) return;
    session.feTokenString = token;
    String refresh = appConfig.toStringValue(map.get("refresh_token"));
    if (refresh != null) session.feRefreshTokenString = refresh;
    session.feTokenExpires = appConfig.nowSeconds() + appConfig.toIntValue(map.get("expires_in"));
  }

  private static DocumentInfo postToken(String qs) {
    String auth = String.format(Locale.US, "%s:%s", getClientId(), getClientSecret());
    HashMap<String, String> headers = new HashMap<>();
    headers.put("Authorization", "Basic " + Base64.encodeToString(appConfig.toUtf8Bytes(auth), Base64.NO_WRAP));
    headers.put("Content-Type", "application/x-www-form-urlencoded");
    DocumentInfo result = appConfig.postWithHeaders("https://api.cram.com/oauth2/token", qs, headers);
    if (result.path != null) return result; // any error message
    else return parseResponse(result.title);
  }

  // Fetch one set with its cards, with the access token when logged in.

  public static DocumentInfo fetchSet(String setId) {
    String location;
    HashMap<String, String> headers = null;
    if (session.feTokenString == null) {
      location = String.format(Locale.US, "https://api.cram.com/v2/sets/%s?client_id=%s", setId, getClientId());
    } else {
      location = String.format(Locale.US, "https://api.cram.com/v2/sets/%s", setId);
      headers = new HashMap<>();
      headers.put("Authorization", "Bearer " + session.feTokenString);
    }
    DocumentInfo result = appConfig.postJsonMap(location, headers);
    if (result.path != null) return result; // any error message
    else return parseResponse(result.title);
  }

  // Perform search request.

  public static DocumentInfo searchSets(String searchString, int pageNumber) {
    String qs = appConfig.urlEncodeUtf8(searchString);
    DocumentInfo result = appConfig.getRequest(String.format(Locale.US,
      "https://api.cram.com/v2/search/sets?qstr=%s&page=%d&limit=50&client_id=%s", qs, pageNumber, getClientId()));
    if (result.path != null) return result; // any error message
    else return parseResponse(result.title);
  }

  // Save a set: setId 0 creates a new one, whose id comes back as "set_id".

  public static DocumentInfo saveSet(String postBody, int setId) {
    HashMap<String, String> headers = new HashMap<>();
    headers.put("Authorization", "Bearer " + session.feTokenString);
    headers.put("Content-Type", "application/x-www-form-urlencoded");
    DocumentInfo result;
    if (setId == 0) {
      result = appConfig.postWithHeaders("https://api.cram.com/v2/sets", postBody, headers);
    } else {
      result = appConfig.putWithHeaders("https://api.cram.com/v2/sets/" + setId, postBody, headers, true);
    }
    if (result.path != null) return result; // any error message
    else return parseResponse(result.title);
  }

  // Upload an image as multipart form data; the reply lists it under "images" with its "id".

  public static DocumentInfo uploadImage(String imagePath) {
    String filename = appConfig.lastPathSegment(imagePath);
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    try {
      String boundary = "MYBOUNDARY";
      os.write(appConfig.toUtf8Bytes(String.format(Locale.US, "--%s\r\n", boundary)));
      os.write(appConfig.toUtf8Bytes(String.format(Locale.US, "Content-Disposition: form-data; name=\"imageData[]\"; filename=\"%s\"\r\n", filename)));
      os.write(appConfig.toUtf8Bytes("Content-Type: application/octet-stream\r\n\r\n"));
      os.write(appConfig.readFileBytes(imagePath));
      os.write(appConfig.toUtf8Bytes(String.format(Locale.US, "\r\n--%s--\r\n", boundary)));
    } catch (IOException ignored) { } // ByteArrayOutputStream throws none
    byte[] imageBytes = os.toByteArray();
    HashMap<String, String> headers = new HashMap<>();
    headers.put("Authorization", "Bearer " + session.feTokenString);
    headers.put("Content-Type", "multipart/form-data; boundary=MYBOUNDARY");
    headers.put("Content-Length", "" + imageBytes.length);
    DocumentInfo result = appConfig.postBytesWithHeaders("https://api.cram.com/v2/images", imageBytes, headers);
    if (result.path != null) return result; // any error message
    else return parseResponse(result.title);
  }

  // Get redirect URI; the manifest declares both schemes for FELoginActivity.

  public static String getRedirectUri() {
    return (session.customLite || session.liteEdition) ? "fcd3lite://cram_callback" : "fcd3://cram_callback";
  }

  // Get client secret and ID.

  public static String getClientSecret() {
    return (session.customLite || session.liteEdition) ? "YOUR_CRAM_LITE_CLIENT_SECRET" : "YOUR_CRAM_CLIENT_SECRET";
  }

  public static String getClientId() {
    return "YOUR_CRAM_CLIENT_ID";
  }

  // Parse response from Cram: JSON object (or a one-element array of it), or an "error" reply.

  private static DocumentInfo parseResponse(String response) {
    DocumentInfo result = new DocumentInfo();
    String title = response;
    if (title.startsWith("[") && title.endsWith("]"))
      title = title.substring(1, title.length() - 1);
    JSONParser parser = new JSONParser();
    HashMap<String, Object> json = null;
    try {
      json = (HashMap<String, Object>) parser.parse(title);
    } catch (ParseException | ClassCastException ignored) { }

    result.mimeType = "Cram Error";
    if (json == null) {
      result.path = "Invalid response from Cram.";
      return result;
    }
    String errorMessage = appConfig.toStringValue(json.get("error"));
    if (errorMessage != null) {
      String errorDescription = appConfig.getMapString(json, "error_description");
      if (errorDescription != null) errorMessage = String.format(Locale.US, "%s\n\n%s", errorMessage, errorDescription);
      if (session.feTokenString != null)
        errorMessage = String.format(Locale.US, "%s\n\n%s", errorMessage, "If error persists, please try logging out and back in to Cram.");
      result.path = errorMessage;
      return result;
    }
    result.mimeType = null;
    result.attributes = json;
    return result;
  }
}
