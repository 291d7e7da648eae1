package com.valdato.grow.self.chat;

import android.util.Log;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.valdato.grow.self.Model.Message;

class FirebaseListAdapter$2 implements ChildEventListener {
	final FirebaseListAdapter adapter;

	FirebaseListAdapter$2(FirebaseListAdapter firebaselistadapter) {
		adapter = firebaselistadapter;
	}

	public void onCancelled(FirebaseError firebaseerror) {
		Log.e("FirebaseListAdapter",
				"Listen was cancelled, no more updates will occur");
	}

	public void onChildAdded(DataSnapshot datasnapshot, String s) {
		Object obj = datasnapshot.getValue(adapter.modelClass);
		String s1 = datasnapshot.getKey();
		Log.i("Model ",((Message) obj).getUserType().toString());

		// Mark messages from the expert as seen
		if(((Message) obj).getUserType().equalsIgnoreCase("Expert")){
			Log.i("Matching ","for last seen");
			adapter.chatRef = adapter.rootRef.child("chat/room-messages/" + adapter.prefs.getString("roomId", null) +"/"+ datasnapshot.getKey());
			adapter.chatRef.child("seen").setValue(true);
		}
		// A null previous-sibling key means the child is first in order.
		if (s == null) {
			adapter.items.add(0, obj);
			adapter.keys.add(0, s1);
		}
		else {
			// If s is not in keys, indexOf returns -1, so i is 0 and the item goes first.
			int i = 1 + adapter.keys.indexOf(s);
			if (i == adapter.items.size()) {
				adapter.items.add(obj);
				adapter.keys.add(s1);
			} else {
				adapter.items.add(i, obj);
				adapter.keys.add(i, s1);
			}
		}
		adapter.notifyDataSetChanged();
		// Also dismissed here in case child events arrive before the one-shot read completes.
		adapter.progressDialog.dismiss();
	}

	public void onChildChanged(DataSnapshot datasnapshot, String s) {
		String s1 = datasnapshot.getKey();
		Object obj = datasnapshot.getValue(adapter.modelClass);
		// The item is replaced in place, so its position does not change.
		int i = adapter.keys.indexOf(s1);
		adapter.items.set(i, obj);
		adapter.notifyDataSetChanged();
	}

	public void onChildMoved(DataSnapshot datasnapshot, String s) {
		String s1 = datasnapshot.getKey();
		Object obj = datasnapshot.getValue(adapter.modelClass);
		int i = adapter.keys.indexOf(s1);
		// The moved entry is removed first, so the previous-sibling index is found in the lists
		// without it.
		adapter.items.remove(i);
		adapter.keys.remove(i);
		if (s == null) {
			adapter.items.add(0, obj);
			adapter.keys.add(0, s1);
		} else {
			int j = 1 + adapter.keys.indexOf(s);
			if (j == adapter.items.size()) {
				adapter.items.add(obj);
				adapter.keys.add(s1);
			} else {
				adapter.items.add(j, obj);
				adapter.keys.add(j, s1);
			}
		}
		adapter.notifyDataSetChanged();
	}

	public void onChildRemoved(DataSnapshot datasnapshot) {
		String s = datasnapshot.getKey();
		int i = adapter.keys.indexOf(s);
		// Both lists lose the same index, which keeps them aligned.
		adapter.keys.remove(i);
		adapter.items.remove(i);
		adapter.notifyDataSetChanged();
	}
}
