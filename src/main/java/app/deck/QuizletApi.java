/*
 * Static helpers for the Quizlet HTTP API: exchanging an OAuth code, fetching sets, users and
 * groups, searching, saving sets and uploading images. They also turn set JSON into SpellStore
 * cards or tab-separated export text. Each request goes through an AppHelper HTTP call that
 * returns a DocumentInfo, where a non-null path carries a transport error and title carries the
 * response body. That body is then handed to parseResponse. parseResponse returns either the
 * parsed JSON in attributes, or mimeType "Quizlet Error" with a readable message in path. When
 * session.quizletTokenString is set, requests send it as a Bearer header; otherwise client_id goes
 * in the query string.
 */
package app.deck;

import android.util.Base64;

import app.model.DocumentInfo;
import app.model.SpellStore;
import app.settings.AppHelper;
import app.settings.AppSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Abstract with only static members, so it is used without creating instances.
 */
public abstract class QuizletApi {

  private static final AppHelper appConfig = AppHelper.getInstance();
  private static final AppSettings session = AppSettings.getInstance();

  // Exchange authorization code for access token.

  public static DocumentInfo exchangeAuthCode(String formAuthCode) {
    // Builds the HTTP Basic credentials "id:secret", Base64-encoded with NO_WRAP so the header
    // value stays on one line.
    String auth = String.format(Locale.US, "%s:%s", getClientId(), getClientSecret());
    HashMap<String, String> headers = new HashMap<>();
    headers.put("Authorization", "Basic " + Base64.encodeToString(appConfig.toUtf8Bytes(auth), Base64.NO_WRAP));
    // The redirect URI sent here has to match the one used when requesting the authorization code,
    // which is chosen per edition by getRedirectUri.
    String qs = String.format(Locale.US, "grant_type=authorization_code&code=%s&redirect_uri=%s", formAuthCode, getRedirectUri());
    DocumentInfo result = appConfig.postWithHeaders("https://api.quizlet.com/oauth/token", qs, headers);
    if (result.path != null) return result; // any error message
    else return parseResponse(result.title);
  }

  // Fetch set from Quizlet API with optional access token.

  public static DocumentInfo fetchSet(String setId) {
    String location;
    if (session.quizletTokenString == null) {
      location = String.format(Locale.US, "https://api.quizlet.com/2.0/sets/%s?client_id=%s", setId, getClientId());
    } else {
      location = String.format(Locale.US, "https://api.quizlet.com/2.0/sets/%s", setId);
    }
    HashMap<String, String> headers = null;
    if (session.quizletTokenString != null) {
      headers = new HashMap<>();
      headers.put("Authorization", "Bearer " + session.quizletTokenString);
    }
    DocumentInfo result = appConfig.postJsonMap(location, headers);
    if (result.path != null) return result; // any error message
    else return parseResponse(result.title);
  }

  // Fetch user or group from Quizlet API with optional access token.

  public static DocumentInfo fetchUser(int groupId) {
    String location;
    if (session.quizletTokenString == null) {
      // Without a token the user endpoint is always used, even when groupId is non-zero. With a
      // token, groupId 0 selects the user and any other value a group, so 12 requests /groups/12.
      location = String.format(Locale.US, "https://api.quizlet.com/2.0/users/%s?client_id=%s", session.quizletUser, getClientId());
    } else if (groupId == 0) {
      location = String.format(Locale.US, "https://api.quizlet.com/2.0/users/%s", session.quizletUser);
    } else {
      location = String.format(Locale.US, "https://api.quizlet.com/2.0/groups/%d", groupId);
    }
    HashMap<String, String> headers = null;
    if (session.quizletTokenString != null) {
      headers = new HashMap<>();
      headers.put("Authorization", "Bearer " + session.quizletTokenString);
    }
    DocumentInfo result = appConfig.postJsonMap(location, headers);
    if (result.path != null) return result;
    return parseResponse(result.title);
  }

  // Export a set that was retrieved from Quizlet.

  public static String buildExportText(HashMap<String, Object> result) {
    ArrayList<String> lines = new ArrayList<>();
    // The first lines are "*"-prefixed metadata rows of name, description and author, followed by
    // a column header row.
    lines.add(String.format(Locale.US, "*\tname\t%s", appConfig.toStringValue(result.get("title"))));
    String description = appConfig.toStringValue(result.get("description"));
    lines.add(String.format(Locale.US, "*\tdescription\t%s",
      description == null ? "" : description.replace("\n", "|")));
    lines.add(String.format(Locale.US, "*\tauthor\t%s", appConfig.toStringValue(result.get("created_by"))));
    lines.add("Text 1\tText 2\tPicture 2");
    // Passes false so the export keeps the larger image URLs rather than the "_s." ones.
    ArrayList<SpellStore> cards = toCards((ArrayList<HashMap<String, Object>>) result.get("terms"), false);
    for (SpellStore c : cards) {
      String card1 = "";
      // Strips CR and turns LF into "|", so "a\r\nb" becomes "a|b". A missing text gives an empty
      // column.
      if (c.getText(0) != null) card1 = c.getText(0).replace("\r", "").replace("\n", "|");
      String card2 = "";
      if (c.getText(1) != null) card2 = c.getText(1).replace("\r", "").replace("\n", "|");
      String card3 = "";
      if (c.getImageUrl(1) != null) card3 = c.getImageUrl(1);
      lines.add(String.format(Locale.US, "%s\t%s\t%s", card1, card2, card3));
    }
    // Rows are joined with CRLF line endings.
    return appConfig.joinList(lines, "\r\n");
  }

  // Get redirect URI.

  public static String getRedirectUri() {
    // Lite builds use a separate callback scheme. The same edition test picks the client secret.
    return (session.customLite || session.liteEdition) ? "fcd3lite://quizlet_callback" : "fcd3://quizlet_callback";
  }

  // Parse response from Quizlet.

  public static DocumentInfo parseResponse(String response) {

    DocumentInfo result = new DocumentInfo();
    String title = response;
    // Removes one pair of surrounding brackets only when both are present, so "[{...}]" is parsed
    // as the object "{...}".
    if (title.startsWith("[") && title.endsWith("]"))
      title = title.substring(1, title.length() - 1);
    JSONParser parser = new JSONParser();
    HashMap<String, Object> json = null;
    try {
      json = (HashMap<String, Object>) parser.parse(title);
    } catch (ParseException ignored) { }

    // A parse failure leaves json null and yields a generic error result.
    if (json == null) {
      result.mimeType = "Quizlet Error";
      result.path = "Invalid response from Quizlet.";
      return result;
    } else {
      // The presence of an "error" key marks the response as a failure, whatever else it contains.
      String errorMessage = appConfig.toStringValue(json.get("error"));
      if (errorMessage != null) {
        String errorTitle = appConfig.getMapString(json, "error_title");
        String errorDescription = appConfig.getMapString(json, "error_description");
        String errorText = null;
        String tokenAdvice = null;
        if (errorMessage.equals("invalid_access")) {
          errorText = "If you are trying to upload pictures, you need a paid Quizlet account to do this.";
        }
        if (session.quizletTokenString != null) {
          tokenAdvice = "If error persists, please try logging out and back in to Quizlet.";
        }
        // Each part that is present is appended after a blank line. For example, error
        // "invalid_access" with title "T" and a stored token gives "invalid_access\n\nT\n\n"
        // followed by the paid-account note and the relogin advice.
        errorMessage = (errorTitle != null) ? String.format(Locale.US, "%s\n\n%s", errorMessage, errorTitle) : errorMessage;
        errorMessage = (errorDescription != null) ? String.format(Locale.US, "%s\n\n%s", errorMessage, errorDescription) : errorMessage;
        errorMessage = (errorText != null) ? String.format(Locale.US, "%s\n\n%s", errorMessage, errorText) : errorMessage;
        errorMessage = (tokenAdvice != null) ? String.format(Locale.US, "%s\n\n%s", errorMessage, tokenAdvice) : errorMessage;
        result.mimeType = "Quizlet Error";
        result.path = errorMessage;
        return result;
      } else {
        // On success the whole parsed object is returned in attributes, and path stays null.
        result.attributes = json;
        return result;
      }
    }
  }

  // Get client secret and ID.

  public static String getClientSecret() {
    return (session.customLite || session.liteEdition) ? "YOUR_QUIZLET_LITE_CLIENT_SECRET" : "YOUR_QUIZLET_CLIENT_SECRET";
  }

  public static String getClientId() {
    return "YOUR_QUIZLET_CLIENT_ID";
  }

  // Convert JSON result to cards.

  public static ArrayList<SpellStore> toCards(ArrayList<HashMap<String, Object>> dataSet, boolean limitImageSize) {
    ArrayList<SpellStore> cards = new ArrayList<>();
    for (HashMap<String, Object> datum : dataSet) {
      SpellStore card = new SpellStore();
      // The term goes on side 0 and the definition on side 1. Any image is attached to side 1.
      String term = (String)datum.get("term");
      String definition = (String)datum.get("definition");
      card.setText(term, 0);
      card.setText(definition, 1);
      HashMap<String, Object> image = (HashMap<String, Object>)datum.get("image");
      if (image != null) {
        String imgUrl = (String)image.get("url");
        // Rewrites every "_m." size marker in the URL. It becomes "_s." when limitImageSize is
        // set, "_z." for flickr.com, a bare "." for quizlet.com/i/ or cloudfront.net, and "_b."
        // otherwise. For example, a flickr "x_m.jpg" becomes "x_z.jpg".
        imgUrl = imgUrl.replace("_m.", (limitImageSize ? "_s."
          : (imgUrl.indexOf("flickr.com") != -1 ? "_z." :
          ((imgUrl.indexOf("quizlet.com/i/") != -1 || imgUrl.indexOf("cloudfront.net") != -1) ? "." : "_b."))));
        card.setImageUrl(imgUrl, 1);
      }
      cards.add(card);
    }
    return cards;
  }

  // Perform search request.

  public static DocumentInfo searchSets(String searchString, int pageNumber) {
    // The search text is URL-encoded as UTF-8, and results are requested 50 per page.
    String qs = appConfig.urlEncodeUtf8(searchString);
    DocumentInfo result = appConfig.getRequest(String.format(Locale.US,
      "https://api.quizlet.com/2.0/search/sets?per_page=50&q=%s&page=%d&client_id=%s", qs, pageNumber, getClientId()));
    if (result.path != null) return result; // any error message
    else return parseResponse(result.title);
  }


  // Save a set.

  public static DocumentInfo saveSet(String postBody, int setId) {
    HashMap<String, String> headers = new HashMap<>();
    headers.put("Authorization", "Bearer " + session.quizletTokenString);
    DocumentInfo result;
    // setId 0 creates a new set with POST; any other value updates that set with PUT.
    if (setId == 0) {
      result = appConfig.postWithHeaders("https://api.quizlet.com/2.0/sets", postBody, headers);
    } else {
      result = appConfig.putWithHeaders("https://api.quizlet.com/2.0/sets/" + setId, postBody, headers, true);
    }
    if (result.path != null) return result; // any error message
    else return parseResponse(result.title);
  }

  // Upload an image as multipart form data.

  public static DocumentInfo uploadImage(String imagePath) {
    String filename = appConfig.lastPathSegment(imagePath);
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    try {
      // The boundary has to match the one declared in the Content-Type header below, or the server
      // cannot split the parts.
      String boundary = "MYBOUNDARY";
      os.write(appConfig.toUtf8Bytes(String.format(Locale.US, "--%s\r\n", boundary)));
      // A single part named imageData[], whose filename is the last segment of the local path.
      os.write(appConfig.toUtf8Bytes(String.format(Locale.US, "Content-Disposition: form-data; name=\"imageData[]\"; filename=\"%s\"\r\n", filename)));
      os.write(appConfig.toUtf8Bytes("Content-Type: application/octet-stream\r\n\r\n"));
      os.write(appConfig.readFileBytes(imagePath));
      // The closing delimiter ends with "--" after the boundary, which closes the multipart body.
      os.write(appConfig.toUtf8Bytes(String.format(Locale.US, "\r\n--%s--\r\n", boundary)));
    } catch (IOException ignored) { } // no possible: ByteArrayOutputStream knows no exceptions
    byte[] imageBytes = os.toByteArray();
    HashMap<String, String> headers = new HashMap<>();
    headers.put("Authorization", "Bearer " + session.quizletTokenString);
    headers.put("Content-Type", "multipart/form-data; boundary=MYBOUNDARY");
    // Content-Length is the byte count of the whole multipart body, including the boundary lines.
    headers.put("Content-Length", "" + imageBytes.length);
    DocumentInfo result = appConfig.postBytesWithHeaders("https://api.quizlet.com/2.0/images", os.toByteArray(), headers);
    if (result.path != null) return result; // any error message
    else return parseResponse(result.title);
  }
}
