// Stand-in for a shrunk Play services interface that com.google.android.gms.d.a.a_2 implements.
package com.google.android.gms.c;

public interface aj {
}
