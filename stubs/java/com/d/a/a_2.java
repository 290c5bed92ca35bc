/*
 * Stand-in for the unidentified library class com.d.a.a_2 (kept under its given name; no registry
 * serves it). The app builds one per project row from the row's name view and never calls it, so
 * it does nothing.
 */
package com.d.a;

import android.content.Context;
import android.widget.TextView;

public class a_2 {
    public a_2(Context context, TextView view) {
    }
}
