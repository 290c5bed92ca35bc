/*
 * Turns edits to one Mockup into writes handed to UpdateInDbService. Each Intent carries a content
 * URI, a notification URI, ContentValues and a where clause on _id. The mockup field is public and
 * read at each call, so whatever it holds at call time is what gets sent.
 */
package com.ralrenex.data.operations;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralrenex.data.LaunchProvider;
import com.ralrenex.data.UpdateInDbService;
import com.ralrenex.data.entities.Mockup;

public class MockupOperations {
    public Mockup mockup;

    public static MockupOperations forMockup(Mockup mockup) {
        return new MockupOperations(mockup);
    }
    public MockupOperations(Mockup mockup) {
        this.mockup = mockup;
    }

    /**
     * Sends dirty = 1 and modified_at in whole seconds (12345 ms gives 12). It also sends each of
     * header height, footer height, the two URLs, name and versionId that is non-null. Width,
     * height, orientation and threadsCount are never sent. The two heights start at 0.0f, so they
     * are sent unless set to null.
     */
    public void updateMockup(final Context context, boolean sync) {
        Intent sendIntent = new Intent(context, UpdateInDbService.class);
        ContentValues values = new ContentValues();

        values.put("dirty", 1);

        if(mockup.headerHeight != null) {
            values.put("header_height", mockup.headerHeight);
        }

        if(mockup.footerHeight != null) {
            values.put("footer_height", mockup.footerHeight);
        }

        if(mockup.imageUrl != null) {
            values.put("img_url", mockup.imageUrl);
        }

        if(mockup.thumbUrl != null) {
            values.put("thumb_url", mockup.thumbUrl);
        }

        if(mockup.name != null) {
            values.put("name", mockup.name);
        }

        if(mockup.versionId != null) {
            values.put("version_id", mockup.versionId);
        }

        values.put("modified_at", System.currentTimeMillis() / 1000);

        sendIntent.putExtra("extra_uri", Uri.parse(LaunchProvider.CONTENT_URI + "/303"));
        sendIntent.putExtra("extra_where", "_id=" + mockup.id);
        sendIntent.putExtra("extra_uri_notification", Uri.parse(LaunchProvider.CONTENT_URI + "/103/sync_to_network"));
        sendIntent.putExtra("extra_content_values", values);
        if(!sync) {
            sendIntent.putExtra("extra_dont_notify", true);
        }
        context.startService(sendIntent);
    }

    /**
     * Marks the row with deleted = 1; with sync false, extra_dont_notify is added.
     */
    public void deleteMockup(final Context context, boolean sync) {
        Intent sendIntent = new Intent(context, UpdateInDbService.class);
        ContentValues values = new ContentValues();

        values.put("deleted", 1);
        sendIntent.putExtra("extra_where", "_id=" + mockup.id);
        sendIntent.putExtra("extra_uri", Uri.parse(LaunchProvider.CONTENT_URI + "/303"));
        sendIntent.putExtra("extra_uri_notification", Uri.parse(LaunchProvider.CONTENT_URI + "/103"));
        sendIntent.putExtra("extra_content_values", values);
        if(!sync) {
            sendIntent.putExtra("extra_dont_notify", true);
        }
        context.startService(sendIntent);
    }

    /**
     * Sends only the two URIs, with no ContentValues and no where clause.
     */
    public static void refreshMockups(Context context) {
        Intent sendIntent = new Intent(context, UpdateInDbService.class);
        sendIntent.putExtra("extra_uri", Uri.parse(LaunchProvider.CONTENT_URI + "/303"));
        sendIntent.putExtra("extra_uri_notification", Uri.parse(LaunchProvider.CONTENT_URI + "/103"));
        context.startService(sendIntent);

    }

}
