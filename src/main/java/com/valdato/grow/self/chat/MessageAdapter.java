/*
 * Draws the shared static AppState.messages list as chat rows, so getCount and getItem always
 * reflect that list's current contents. The row layout is chosen from each message's userType. The
 * timestamp shows the current time at the moment the row is drawn, not when the message was sent.
 * A message's loading flag decides whether its text container or the loading indicator is visible.
 * A new holder is built on every call and set as the row's tag.
 */
package com.valdato.grow.self.chat;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdato.grow.self.R;
import com.valdato.grow.self.state.AppState;
import com.wang.avi.AVLoadingIndicatorView;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MessageAdapter extends BaseAdapter {

    /**
     * Overwritten on every getView call, so it only refers to the row drawn most recently.
     */
    private MessageViewHolder viewHolder;
    private Context context;


    public MessageAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return AppState.messages.size();
    }

    @Override
    public Object getItem(int position) {
        return AppState.messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The list position doubles as the row id.
        return position;
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {

        //This is the view inflater service
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        viewHolder = new MessageViewHolder();

        Log.i("TAG", "Message: "+AppState.messages.get(position).getUserType());
        // A "me" message uses the opponent layout and a "user" message uses the own layout. For
        // any other userType, the view passed in is used as is.
        if(AppState.messages.get(position).getUserType().equals("me")){
             itemView = inflater.inflate(R.layout.list_item_message_opponent,parent,false);
        }else if (AppState.messages.get(position).getUserType().equals("user")){
             itemView = inflater.inflate(R.layout.list_item_message_own,parent,false);
        }
            viewHolder.messageText = (TextView) itemView.findViewById(R.id.message_text_view);


            // The text is set even for loading rows, but it stays hidden while the container is
            // gone.
            viewHolder.messageText.setText(AppState.messages.get(position).getMessage());


        /*set the timestamp message system time*/

        Date date = new Date();
        Format formatter = new SimpleDateFormat("hh:mm aa");
        viewHolder.timestamp = (TextView) itemView.findViewById(R.id.timestamp);
        viewHolder.timestamp.setText(String.valueOf(formatter.format(date)));

            viewHolder.container=(LinearLayout)itemView.findViewById(R.id.singleMessageContainer);
        viewHolder.loadingIndicator=(AVLoadingIndicatorView)itemView.findViewById(R.id.loading);
        // While the message is loading, the text container is hidden and the indicator is shown;
        // otherwise the reverse.
        if(AppState.messages.get(position).getisLoading()){
            viewHolder.container.setVisibility(View.GONE);

        viewHolder.loadingIndicator.setVisibility(View.VISIBLE);
        }else{
            viewHolder.container.setVisibility(View.VISIBLE);
            viewHolder.loadingIndicator.setVisibility(View.GONE);
        }
            // associate the holder with the view for later lookup
            itemView.setTag(viewHolder);

        return itemView;
    }


}
