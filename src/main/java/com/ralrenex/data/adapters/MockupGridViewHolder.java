/*
 * Caches the name and thumbnail views of one mockup grid cell.
 */
package com.ralrenex.data.adapters;

import android.widget.ImageView;
import android.widget.TextView;

class MockupGridViewHolder {
    TextView name;
    ImageView thumb;
}
