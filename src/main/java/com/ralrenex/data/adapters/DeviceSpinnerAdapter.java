/*
 * Shows device names from a cursor in a spinner and maps between list positions and device safe
 * names. It reads the name from column 1 and the safe name from column 3 of the cursor it was
 * given.
 */
package com.ralrenex.data.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.ralrenex.R;

public class DeviceSpinnerAdapter extends CursorAdapter {

    Cursor cursor;

    public DeviceSpinnerAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        cursor = c;
    }

    @Override
    public void bindView(View view, Context context, Cursor c) {
        ((TextView)view).setText(c.getString(1));
    }

    @Override
    public View newView(Context context, Cursor c, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.row_spinner_device, parent, false);
    }

    /**
     * Scans from the first row and returns the position of the first match, or -1 when none
     * matches. This leaves the shared cursor on the match or past the end.
     */
    public int getPositionBySafeName(String deviceName){
        cursor.moveToFirst();
        int i = 0;
        while (!cursor.isAfterLast()) {
            if(cursor.getString(3).equals(deviceName)){
                return i;
            }
            i++;
            cursor.moveToNext();
        }
        return -1;
    }

    public String getSafeNameAt(int position){
        cursor.moveToPosition(position);
        return cursor.getString(3);
    }

    public String getNameAt(int position){
        cursor.moveToPosition(position);
        return cursor.getString(1);
    }
}
