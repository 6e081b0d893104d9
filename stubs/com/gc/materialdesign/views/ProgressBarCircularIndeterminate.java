// Stand-in for the material-design circular indeterminate progress view: a plain Android
// ProgressBar, inflated from XML, that always spins (indeterminate).
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ProgressBarCircularIndeterminate extends ProgressBar {

    /**
     * A platform ProgressBar, unlike the library's custom-drawn view.
     */
    public ProgressBarCircularIndeterminate(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
