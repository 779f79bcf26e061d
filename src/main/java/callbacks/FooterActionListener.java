package callbacks;

/** EditBar reports its button actions here; the codes are EditBar's. */
public interface FooterActionListener {
    void onAction(int action);
}
