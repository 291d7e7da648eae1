/*
 * Holds the row views that FirebaseListAdapter fills in for image and text messages.
 */
package com.valdato.grow.self.chat;

import android.widget.ImageView;
import android.widget.TextView;

class ImageMessageViewHolder {

    public TextView messageText;
    public TextView timestamp;
    public ImageView image;
    public TextView comment;

}
