package com.valdato.grow.self.chat;

import android.util.Log;

import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

class FirebaseListAdapter$1 implements ValueEventListener {
	final FirebaseListAdapter adapter;

	FirebaseListAdapter$1(FirebaseListAdapter firebaselistadapter) {
		adapter = firebaselistadapter;
	}

	public void onCancelled(FirebaseError firebaseerror) {
		adapter.progressDialog.dismiss();
	}

	/**
	 * Runs once after the initial read. It dismisses the dialog even for an empty chat, where no
	 * child events would ever arrive.
	 */
	public void onDataChange(DataSnapshot datasnapshot) {
		if (!datasnapshot.exists()) {
			Log.d("No messages", "NO Messages");
		}
		adapter.progressDialog.dismiss();
	}
}
