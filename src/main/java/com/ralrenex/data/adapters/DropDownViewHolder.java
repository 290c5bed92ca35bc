/*
 * Holds the title view of one ModeSpinnerAdapter drop-down row.
 */
package com.ralrenex.data.adapters;

import android.widget.TextView;

class DropDownViewHolder {
    TextView title;
}
