/*
 * Copies comment rows from a cursor into an in-memory list of Section objects and renders each one
 * as a list row with an avatar, an author line and the text. The cursor is read once in the
 * constructor, so later changes to it do not reach the adapter. getView reuses row views through
 * CommentViewHolder.
 */
package com.ralrenex.data.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrenex.R;
import com.ralrenex.data.entities.Section;
import com.ralrenex.util.AppUtils;

import java.util.ArrayList;

public class CommentAdapter extends BaseAdapter{
	private LayoutInflater inflater;
	private ArrayList<Section> comments = new ArrayList<Section>();
    private com.androidquery.AQuery imageLoader;
    private String authorSaidText;

    @Override
    public Object getItem(int position) {
        return getComment(position);
    }

    /**
     * The cursor must include _id, comment, name, thumb_url and is_myself columns; is_myself
     * counts as true only when it is exactly 1. An empty cursor gives an empty list, because
     * moveToFirst leaves it after the last row.
     */
    public CommentAdapter(Context context, Cursor c){

        c.moveToFirst();
        while (!c.isAfterLast()) {
            comments.add(new Section(
                    c.getInt(c.getColumnIndex("_id")),
                    c.getString(c.getColumnIndex("comment")),
                    c.getString(c.getColumnIndex("name")),
                    c.getString(c.getColumnIndex("thumb_url")),
                    c.getInt(c.getColumnIndex("is_myself")) == 1
            ));
            c.moveToNext();
        }

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new com.androidquery.AQuery(context);

        authorSaidText = context.getString(R.string.author_said);
	}

    @Override
    public int getCount() {
        return comments.size();
    }

    public Section getComment(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getComment(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommentViewHolder holder;
        if (convertView == null) {
        	convertView = inflater.inflate(R.layout.row_comment, parent, false);
            holder = new CommentViewHolder();
            holder.author = (TextView)convertView.findViewById(R.id.author);
            holder.text = (TextView)convertView.findViewById(R.id.text);
            holder.avatar = (ImageView)convertView.findViewById(R.id.avatar);
            holder.avatarMask = (ImageView)convertView.findViewById(R.id.avatar_mask);
            convertView.setTag(holder);
        } else {
            holder = (CommentViewHolder)convertView.getTag();
        }
        // Every field is reset on each call because a recycled row may still show another
        // comment's text, avatar or background.
        holder.text.setText(getComment(position).text);
        imageLoader.id(holder.avatar).image(AppUtils.toAbsoluteUrl(getComment(position).avatarUrl));
        if (getComment(position).isMyself){
        	holder.author.setText(R.string.you_said);
        	convertView.setBackgroundResource(R.color.bg_grey);
            holder.avatarMask.setImageResource(R.drawable.mask_avatar_g);
        } else {
        	// The author name is joined directly to the author_said text, with no separator added
        	// here.
        	holder.author.setText(getComment(position).authorName + authorSaidText);
        	convertView.setBackgroundResource(R.color.bg_main);
            holder.avatarMask.setImageResource(R.drawable.mask_avatar_w);
        }
        return convertView;
    }
}
