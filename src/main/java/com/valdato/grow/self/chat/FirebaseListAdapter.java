package com.valdato.grow.self.chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.firebase.client.ChildEventListener;
import com.firebase.client.Firebase;
import com.firebase.client.Query;
import com.valdato.grow.self.Model.Message;
import com.valdato.grow.self.Model.Url;
import com.valdato.grow.self.R;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Keeps items and keys as parallel lists in query order, filled by the child listener. The same
 * index in both always refers to the same message. getView casts T to Message, so T must be
 * Message or a subclass.
 */
public abstract class FirebaseListAdapter<T> extends BaseAdapter {

    private Query query;
    Class<T> modelClass;
    private int ownLayoutId,otherLayoutId;
    private Context context;
    List<T> items;
    List<String> keys;


    private ChildEventListener childListener;
    ProgressDialog progressDialog;
    Firebase rootRef;
    Firebase chatRef;
    SharedPreferences prefs;
    private Url url = new Url();
    private LayoutInflater inflater;

    public FirebaseListAdapter(Query ref, Class<T> classModel, int ownLayoutId,int otherLayoutId, Activity activity) {
        this.query = ref;
        this.modelClass = classModel;
        this.ownLayoutId = ownLayoutId;
        this.otherLayoutId = otherLayoutId;
        // The application context is kept for preferences. The inflater comes from the activity so
        // that inflated rows use its theme.
        this.context = activity.getApplicationContext();
        this.inflater = activity.getLayoutInflater();
        items = new ArrayList<T>();
        keys = new ArrayList<String>();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Loading previous messages ...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // Used to write the seen flags for expert messages.
        rootRef = new Firebase(url.getLoginFireUrl());
        // Any failure to show the dialog is ignored, so both listeners below are still attached.
        try{
            progressDialog.show();
        }catch (Exception e){}

        // A one-shot read whose only job is to dismiss the dialog once the initial data, or its
        // absence, has arrived.
        query.addListenerForSingleValueEvent(new FirebaseListAdapter$1(this));

        prefs = context.getSharedPreferences("myPref.Grow", 0);
         // Children arrive ordered by timestamp. Each one is placed after its previous-sibling
         // key.
         childListener = query.orderByChild("timestamp").addChildEventListener(new FirebaseListAdapter$2(this));
    }

    /** Stops the updates when the screen that shows them goes. */
    public void cleanup() {
        query.orderByChild("timestamp").removeEventListener(childListener);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i ) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        T model = items.get(i);
        Message msg = (Message) model;
        ImageMessageViewHolder holder = new ImageMessageViewHolder();
        Log.i("Firebase adapter uid",prefs.getString("Uid",null));
        Log.i("firebase user id",((Message) model).getUserId());
        // Split the message into its "==="-separated parts
        String[] messageText=msg.getMessage().split("===");
        Log.i("message",msg.getMessage()+" "+messageText.length);

        // A 2-part message such as "x===/sdcard/a.jpg", or a 3-part one starting "<image>", such
        // as "<image>===/sdcard/a.jpg===Nice", is drawn as a picture. split drops trailing empty
        // parts, so "<image>===/a.jpg===" has 2 parts and shows no comment.
        if(messageText.length==2 || (messageText.length==3 && messageText[0].equals("<image>"))){
                    String path = messageText[1];
                    String comment = "";
                    if (messageText.length >= 3) {
                        comment = messageText[2];
                    } else {
                        Log.i("path", path);
                    }
                    // Picture messages always use the own layout, whoever sent them.
                    view = inflater.inflate(ownLayoutId, viewGroup, false);

                    holder.image = (ImageView) view.findViewById(R.id.img);
                    holder.comment = (TextView) view.findViewById(R.id.comment);
                    holder.timestamp = (TextView) view.findViewById(R.id.timestamp1);
                     if(messageText.length==3)
                     { comment = messageText[2];
                         holder.comment.setVisibility(View.VISIBLE);
                     }else
                        holder.comment.setVisibility(View.GONE);

                    view.findViewById(R.id.picLayout).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.messageLayout).setVisibility(View.GONE);


                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The path is read as a local file. If it cannot be decoded, the image view is
                    // hidden and only the comment and time remain.
                    Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                    if (bitmap != null) {
                        holder.image.setImageBitmap(bitmap);
                    } else {
                        holder.image.setVisibility(View.GONE);
                    }
                    holder.comment.setText(comment);


                    // The stored timestamp must be a Long in epoch milliseconds. It is shown as
                    // hh:mm aa in the device time zone.
                    Long time = (Long) msg.getTimestamp();
                    Date dateupdated = new Date(time);
                    Format format = new SimpleDateFormat("hh:mm aa");
                    holder.timestamp.setText(String.valueOf(format.format(dateupdated)));



        }else
        {
            // Own text messages are matched by the "id" preference. Their layout shows the text
            // part and hides the picture part.
            if (((Message) model).getUserId().equals(prefs.getString("id",null))) {

                // If this message was written by this user, draw it on the right
                view=inflater.inflate(ownLayoutId,viewGroup,false);
                view.findViewById(R.id.picLayout).setVisibility(View.GONE);
                view.findViewById(R.id.messageLayout).setVisibility(View.VISIBLE);
            } else {
                // Otherwise draw it on the left


                view=inflater.inflate(otherLayoutId,viewGroup,false);
            }


            Long time = (Long)msg.getTimestamp();
            Date dateupdated=new Date(time);
            Format format=new SimpleDateFormat("hh:mm aa");

            // The loading spinner is always hidden for stored messages.
            view.findViewById(R.id.loading).setVisibility(View.GONE);
            holder.messageText = (TextView) view.findViewById(R.id.message_text_view);
            holder.timestamp = (TextView) view.findViewById(R.id.timestamp);
            holder.messageText.setText(((Message) model).getMessage());

                holder.timestamp.setText(String.valueOf(format.format(dateupdated)));

            view.setTag(holder);



        }
        return view;
    }
}
