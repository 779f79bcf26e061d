/*
 * Pairs an index with a Button and an ImageButton; only the index is set by the constructor.
 */
package app.model;

import android.widget.Button;
import android.widget.ImageButton;

public class ButtonHolder {
    public int index;
    public Button button;
    public ImageButton imageButton;

    public ButtonHolder(int index) {
        this.index = index;
    }
}
