/*
 * Holds a version row's name view, kept as the row's tag for reuse.
 */
package com.ralrenex.data.adapters;

import android.widget.TextView;

class VersionViewHolder {
    TextView name;
}
