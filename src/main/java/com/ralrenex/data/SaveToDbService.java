/*
 * Background writer that upserts one row through the provider's insert, then notifies observers of
 * the given URI and of sync_to_network unless told not to. A change to projects (101 or 102) also
 * notifies versions (100).
 */
package com.ralrenex.data;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

public class SaveToDbService extends IntentService {
	public SaveToDbService() {
		super("SaveToDbService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Uri uri = intent.getParcelableExtra("extra_uri");
		Uri uriNotification = intent.getParcelableExtra("extra_uri_notification");
		ContentValues values = intent.getParcelableExtra("extra_content_values");
		// Copying _id into server_id gives the provider's upsert the key it updates by.
		values.put("server_id", values.getAsInteger("_id"));

		getContentResolver().insert(uri, values);

		if (!intent.getBooleanExtra("extra_dont_notify", false)) {
			getContentResolver().notifyChange(uriNotification, null, false);
			getContentResolver().notifyChange(Uri.parse(LaunchProvider.CONTENT_URI + "/sync_to_network"), null, false);

			if (uriNotification.equals(Uri.parse(LaunchProvider.CONTENT_URI + "/102"))
					|| uriNotification.equals(Uri.parse(LaunchProvider.CONTENT_URI + "/101"))) {
				getContentResolver().notifyChange(Uri.parse(LaunchProvider.CONTENT_URI + "/100"), null, false);
			}
		}
	}
}
