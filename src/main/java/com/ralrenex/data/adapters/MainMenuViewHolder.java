/*
 * Caches the title and subtitle views of ModeSpinnerAdapter's closed spinner row.
 */
package com.ralrenex.data.adapters;

import android.widget.TextView;

class MainMenuViewHolder {
    TextView title;
    TextView subtitle;
}
