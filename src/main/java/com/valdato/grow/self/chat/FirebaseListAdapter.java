/*
 * Keeps a list of chat messages in step with a Firebase query and draws each one as a list row.
 * The constructor shows a blocking progress dialog and starts a one-off read that dismisses it. It
 * also attaches a child listener on the query ordered by "timestamp". That listener keeps the
 * items and keys lists in matching order, marks expert messages as seen, and calls
 * notifyDataSetChanged after each change. getView splits each message on "===" to pick an image
 * row or a text row, and cleanup detaches the child listener. Although generic, the listener and
 * getView cast every model to Message, so T must be Message.
 */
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
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.ValueEventListener;
import com.valdato.grow.self.Model.Message;
import com.valdato.grow.self.Model.Url;
import com.valdato.grow.self.R;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Subclasses get every adapter method from here; no abstract method is declared, so the class only
 * needs to be extended to be created.
 */
public abstract class FirebaseListAdapter<T> extends BaseAdapter {

    private Query query;
    /**
     * Passed to DataSnapshot.getValue to turn each child snapshot into a model object.
     */
    Class<T> modelClass;
    /**
     * ownLayoutId is used for text rows written by this user and for every image row;
     * otherLayoutId is used only for text rows from anyone else.
     */
    private int ownLayoutId,otherLayoutId;
    /**
     * Holds the application context, not the activity, so it is used only to open shared
     * preferences.
     */
    private Context context;
    /**
     * items and keys are parallel lists: keys.get(i) is the Firebase key of items.get(i), and
     * every listener callback changes both at the same index to keep them aligned.
     */
    List<T> items;
    List<String> keys;


    private ChildEventListener childListener;
    ProgressDialog progressDialog;
    /**
     * Used to build the path of each message when it is marked as seen; chatRef is reassigned for
     * every expert message.
     */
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
        this.context = activity.getApplicationContext();
        this.inflater = activity.getLayoutInflater();
        items = new ArrayList<T>();
        keys = new ArrayList<String>();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Loading previous messages ...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        rootRef = new Firebase(url.getLoginFireUrl());
        // An exception thrown by show is swallowed, so construction carries on without the dialog.
        try{
            progressDialog.show();
        }catch (Exception e){}

        // Dismisses the dialog once the initial read finishes, even when there are no messages;
        // onChildAdded also dismisses it as rows arrive.
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            public void onCancelled(FirebaseError firebaseError) {
                progressDialog.dismiss();
            }

            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()) {
                    Log.d("No messages", "NO Messages");
                }
                progressDialog.dismiss();
            }
        });

        prefs = context.getSharedPreferences("myPref.Grow", Context.MODE_PRIVATE);
         // The returned listener is stored so cleanup can detach it.
         childListener = query.orderByChild("timestamp").addChildEventListener(new ChildEventListener() {
            public void onCancelled(FirebaseError firebaseError) {
                Log.e("FirebaseListAdapter",
                        "Listen was cancelled, no more updates will occur");
            }

            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                T model = dataSnapshot.getValue(modelClass);
                String key = dataSnapshot.getKey();
                Log.i("Model ",((Message) model).getUserType().toString());

                // Mark messages from the expert as seen
                if(((Message) model).getUserType().equalsIgnoreCase("Expert")){
                    Log.i("Matching ","for last seen");
                    // Builds chat/room-messages/<roomId>/<message key> from the roomId in shared
                    // preferences and sets its "seen" child to true.
                    chatRef = rootRef.child("chat/room-messages/" + prefs.getString("roomId", null) +"/"+ dataSnapshot.getKey());
                    chatRef.child("seen").setValue(true);
                }
                // A null previousChildKey means the child comes first in timestamp order, so it
                // goes to index 0.
                if (previousChildKey == null) {
                    items.add(0, model);
                    keys.add(0, key);
                }
                else {
                    // If previousChildKey is not in keys, indexOf gives -1, so i is 0 and the item
                    // goes first.
                    int i = 1 + keys.indexOf(previousChildKey);
                    // Example: with keys [a, b, c], previous key "c" gives i = 3, which equals
                    // size, so the item is appended; previous key "b" gives i = 2, so it is
                    // inserted before c.
                    if (i == items.size()) {
                        items.add(model);
                        keys.add(key);
                    } else {
                        items.add(i, model);
                        keys.add(i, key);
                    }
                }
                notifyDataSetChanged();
                progressDialog.dismiss();
            }

            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
                String key = dataSnapshot.getKey();
                T model = dataSnapshot.getValue(modelClass);
                // Only the model is replaced; the key and the position stay the same.
                int i = keys.indexOf(key);
                items.set(i, model);
                notifyDataSetChanged();
            }

            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {
                String key = dataSnapshot.getKey();
                T model = dataSnapshot.getValue(modelClass);
                int i = keys.indexOf(key);
                // The entry is removed before previousChildKey is looked up, so the new index is
                // worked out against the list without the moved item.
                items.remove(i);
                keys.remove(i);
                if (previousChildKey == null) {
                    items.add(0, model);
                    keys.add(0, key);
                } else {
                    int j = 1 + keys.indexOf(previousChildKey);
                    if (j == items.size()) {
                        items.add(model);
                        keys.add(key);
                    } else {
                        items.add(j, model);
                        keys.add(j, key);
                    }
                }
                notifyDataSetChanged();
            }

            public void onChildRemoved(DataSnapshot dataSnapshot) {
                String key = dataSnapshot.getKey();
                int i = keys.indexOf(key);
                // Both lists lose the same index, which keeps them aligned.
                keys.remove(i);
                items.remove(i);
                notifyDataSetChanged();
            }
        });
    }

    /** Stops the updates when the screen that shows them goes. */
    public void cleanup() {
        // Detaches the listener through the same timestamp ordering it was attached with.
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
        // The row position doubles as its id.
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

        // Any text with exactly one "===" takes the image branch whatever its first part; three
        // parts take it only when the first part is "<image>". Example:
        // "<image>===/sdcard/a.jpg===nice" gives path "/sdcard/a.jpg" and comment "nice".
        if(messageText.length==2 || (messageText.length==3 && messageText[0].equals("<image>"))){
                    String path = messageText[1];
                    String comment = "";
                    if (messageText.length >= 3) {
                        comment = messageText[2];
                    } else {
                        Log.i("path", path);
                    }
                    view = inflater.inflate(ownLayoutId, viewGroup, false);

                    holder.image = (ImageView) view.findViewById(R.id.img);
                    holder.comment = (TextView) view.findViewById(R.id.comment);
                    holder.timestamp = (TextView) view.findViewById(R.id.timestamp1);
                     // The comment is shown only when there are three parts; with two parts it is
                     // hidden and left empty.
                     if(messageText.length==3)
                     { comment = messageText[2];
                         holder.comment.setVisibility(View.VISIBLE);
                     }else
                        holder.comment.setVisibility(View.GONE);

                    view.findViewById(R.id.picLayout).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.messageLayout).setVisibility(View.GONE);


                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes the path as a local file; when decoding yields null, the image view
                    // is hidden instead of left blank.
                    Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                    if (bitmap != null) {
                        holder.image.setImageBitmap(bitmap);
                    } else {
                        holder.image.setVisibility(View.GONE);
                    }
                    holder.comment.setText(comment);


                    // The stored timestamp is read as epoch milliseconds and shown as 12-hour time
                    // with an AM/PM marker, for example "03:45 PM".
                    Long time = (Long) msg.getTimestamp();
                    Date dateupdated = new Date(time);
                    Format format = new SimpleDateFormat("hh:mm aa");
                    holder.timestamp.setText(String.valueOf(format.format(dateupdated)));



        }else
        {
            // A message counts as this user's own when its user id equals the "id" value in shared
            // preferences.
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

            // The loading indicator is always hidden in this adapter's text rows.
            view.findViewById(R.id.loading).setVisibility(View.GONE);
            holder.messageText = (TextView) view.findViewById(R.id.message_text_view);
            holder.timestamp = (TextView) view.findViewById(R.id.timestamp);
            holder.messageText.setText(((Message) model).getMessage());

                holder.timestamp.setText(String.valueOf(format.format(dateupdated)));

            // The holder is attached only to text rows; image rows are returned without a tag.
            view.setTag(holder);



        }
        return view;
    }
}
