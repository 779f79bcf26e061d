package callbacks;

public abstract class DialogListener {
}
