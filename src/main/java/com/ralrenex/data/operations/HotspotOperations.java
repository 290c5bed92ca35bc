/*
 * Turns edits to one Hotspot into database writes carried out by background services. Each method
 * fills a ContentValues and puts it in an Intent. The Intent also gets a target content URI, a
 * notification URI and, for deletes, a where clause on _id. The method then calls startService.
 */
package com.ralrenex.data.operations;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralrenex.data.LaunchProvider;
import com.ralrenex.data.SaveToDbService;
import com.ralrenex.data.UpdateInDbService;
import com.ralrenex.data.entities.Hotspot;

import java.util.Random;

public class HotspotOperations {
    private final Hotspot hotspot;

    public static HotspotOperations forHotspot(Hotspot hotspot) {
        return new HotspotOperations(hotspot);
    }
    public HotspotOperations(Hotspot hotspot) {
        this.hotspot = hotspot;
    }

    /**
     * Position and mockup fields are null. The id is zero or negative: a draw of 7 gives -7, and
     * Integer.MIN_VALUE, which Math.abs cannot make positive, stays Integer.MIN_VALUE.
     */
    public static Hotspot createDefaultHotspot() {
        Random random = new Random();
        int generatedId = -Math.abs(random.nextInt());

        return new Hotspot(generatedId, null,null,null,null,null,null,"fade", "slider" );
    }

    /**
     * Throws IllegalStateException when id is null. It sets dirty to 1. partOf is always sent,
     * even when null, while the other fields are sent only when set. With sync false, the intent
     * carries extra_dont_notify.
     */
    public void updateHotspot(final Context context, boolean sync) {
        if(hotspot.id != null)
        {
            Intent sendIntent = new Intent(context, SaveToDbService.class);
            ContentValues values = new ContentValues();

            values.put("_id", hotspot.id);
            values.put("dirty", 1);

            values.put("part_of", hotspot.partOf);

            if(hotspot.left != null) {
                values.put("left", hotspot.left);
            }

            if(hotspot.top != null) {
                values.put("top", hotspot.top);
            }

            if(hotspot.right != null) {
                values.put("right", hotspot.right);
            }

            if(hotspot.bottom != null) {
                values.put("bottom", hotspot.bottom);
            }

            if(hotspot.mockupId != null) {
                values.put("mockup_id", hotspot.mockupId);
            }

            if(hotspot.alternateMockupId != null) {
                values.put("linked_to", hotspot.alternateMockupId);
            }

            if(hotspot.transition != null) {
                values.put("transition", hotspot.transition);
            }

            sendIntent.putExtra("extra_uri", Uri.parse(LaunchProvider.CONTENT_URI + "/205"));
            sendIntent.putExtra("extra_uri_notification", Uri.parse(LaunchProvider.CONTENT_URI + "/105/sync_to_network"));
            sendIntent.putExtra("extra_content_values", values);
            if(!sync) {
                sendIntent.putExtra("extra_dont_notify", true);
            }
            context.startService(sendIntent);
        }
        else {
            throw new IllegalStateException("You cannot update hotspot with a null id");
        }
    }

    /**
     * Sends deleted = 1 for the row whose _id matches instead of removing it. The method takes no
     * sync flag, so extra_dont_notify is never added.
     */
    public void deleteHotspot(final Context context) {
        Intent sendIntent = new Intent(context, UpdateInDbService.class);
        ContentValues values = new ContentValues();

        values.put("deleted", 1);
        sendIntent.putExtra("extra_where", "_id=" + hotspot.id);
        sendIntent.putExtra("extra_uri", Uri.parse(LaunchProvider.CONTENT_URI + "/305"));
        sendIntent.putExtra("extra_uri_notification", Uri.parse(LaunchProvider.CONTENT_URI + "/105"));
        sendIntent.putExtra("extra_content_values", values);
        context.startService(sendIntent);
    }

}
