package callbacks;

/**
 * Receives the button of an alert shown by AppHelper.showAlert, which first stores the alert's title
 * and message here. Button 1 is the positive button, 2 any other.
 */
public abstract class DialogListener {
    private String title;
    private String message;

    public abstract void onDialogResult(String title, String message, int button);

    public void setTitle(String title) { this.title = title; }
    public String getTitle() { return title; }
    public void setMessage(String message) { this.message = message; }
    public String getMessage() { return message; }
}
