/*
 * Declares a_2 as an implementation of aj with an empty body, adding nothing.
 */
package com.google.android.gms.d.a;

import com.google.android.gms.c.aj;

public class a_2
  implements aj
{}
