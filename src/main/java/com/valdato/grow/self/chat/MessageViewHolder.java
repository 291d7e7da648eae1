/*
 * Holds the row views that MessageAdapter fills in, including its loading indicator.
 */
package com.valdato.grow.self.chat;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.wang.avi.AVLoadingIndicatorView;

class MessageViewHolder {
    public LinearLayout container;
    public TextView messageText;
    public TextView timestamp;
    public AVLoadingIndicatorView loadingIndicator;

}
