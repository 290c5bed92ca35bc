/*
 * Holds one comment row's four views, stored as the row's tag for reuse.
 */
package com.ralrenex.data.adapters;

import android.widget.ImageView;
import android.widget.TextView;

class CommentViewHolder {
    TextView author;
    TextView text;
    ImageView avatar;
    ImageView avatarMask;
}
