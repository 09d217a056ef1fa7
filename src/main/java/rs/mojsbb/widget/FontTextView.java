/*
 * A plain TextView. One constructor applies a style resource without attributes; the other is the
 * one layout inflation uses.
 */
package rs.mojsbb.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** The app's TextView. */
public class FontTextView extends TextView {

    public FontTextView(Context context, int style) {
        super(context, null, 0, style);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
