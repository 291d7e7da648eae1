// Stand-in for the loading-indicator library (not served): a plain indeterminate progress bar.
package com.wang.avi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class AVLoadingIndicatorView extends ProgressBar {
    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        // Shows a plain spinner, with none of the library's indicator animations.
        super(context, attrs);
    }
}
