/*
 * Holds a project row's name, icon and thumbLoader, kept as the row's tag.
 */
package com.ralrenex.data.adapters;

import android.widget.ImageView;
import android.widget.TextView;

class ProjectViewHolder {
    TextView name;
    ImageView icon;
    com.d.a.a_2 thumbLoader;
}
