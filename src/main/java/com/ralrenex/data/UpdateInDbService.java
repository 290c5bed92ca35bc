/*
 * Background writer that applies one update through the provider with a where clause from the
 * intent, and skips the write when no values are passed. Unless suppressed, notifications still go
 * to the given URI and sync_to_network. For project URIs 101 or 102, the versions (100) and
 * mockups (103) URIs are notified too.
 */
package com.ralrenex.data;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

public class UpdateInDbService extends IntentService {
	public UpdateInDbService() {
		super("UpdateInDbService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Uri uri = intent.getParcelableExtra("extra_uri");
		Uri uriNotification = intent.getParcelableExtra("extra_uri_notification");
		ContentValues values = intent.getParcelableExtra("extra_content_values");
		String where = intent.getStringExtra("extra_where");

		if (values != null) {
			// The where text goes in with null arguments, so it must be complete, with literal
			// values.
			getContentResolver().update(uri, values, where, null);
		}
		if (!intent.getBooleanExtra("extra_dont_notify", false)) {
			getContentResolver().notifyChange(uriNotification, null, false);
			getContentResolver().notifyChange(Uri.parse(LaunchProvider.CONTENT_URI + "/sync_to_network"), null, false);
			if (uriNotification.equals(Uri.parse(LaunchProvider.CONTENT_URI + "/102"))
					|| uriNotification.equals(Uri.parse(LaunchProvider.CONTENT_URI + "/101"))) {
				getContentResolver().notifyChange(Uri.parse(LaunchProvider.CONTENT_URI + "/100"), null, false);
				getContentResolver().notifyChange(Uri.parse(LaunchProvider.CONTENT_URI + "/103"), null, false);
			}
		}
	}

}
