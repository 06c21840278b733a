/*
 * A DrawerLayout that adds no behaviour; the two-argument constructor lets layout XML inflate it.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The main screen's drawer layout.
 */
public class KeyboardDrawerLayout extends DrawerLayout {

    public KeyboardDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
