/*
 * Caches the two views of a cell, so an adapter can reuse them without calling findViewById again.
 */
package com.ralrenex.data.adapters;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the name and device image views of one version grid cell.
 */
class VersionGridViewHolder {
    TextView name;
    ImageView device;
}
