/*
 * Stores a new mockup order for one version. The intent's list of mockup ids is taken as the
 * display order, then the version is marked order_dirty and the sync and mockup observers are
 * notified. Without the list, nothing happens.
 */
package com.ralrenex.data;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.ralrenex.IntentExtras;

import java.util.ArrayList;

public class UpdateOrderService extends IntentService {
	public UpdateOrderService() {
		super("UpdateOrderService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		int versionId = intent.getIntExtra(IntentExtras.extraVersionIdKey, -1);
		ArrayList<Integer> extraMockupsOrder = intent.getIntegerArrayListExtra("extra_mockups_order");

		if (extraMockupsOrder != null) {
			int counter = 0;
			for (Integer mockupId : extraMockupsOrder) {
				ContentValues values = new ContentValues();
				// Positions are 1-based: the list [12, 7, 9] gives mockup 12 order 1, mockup 7
				// order 2 and mockup 9 order 3.
				values.put("mockup_order", counter + 1);

				getContentResolver().update(Uri.parse(LaunchProvider.CONTENT_URI + "/303"), values, "_id=" + mockupId, null);
				counter++;
			}
			ContentValues values = new ContentValues();
			values.put("order_dirty", 1);
			getContentResolver().update(Uri.parse(LaunchProvider.CONTENT_URI + "/302"), values, "_id=" + versionId, null);
			getContentResolver().notifyChange(Uri.parse(LaunchProvider.CONTENT_URI + "/sync_to_network"), null, false);
			getContentResolver().notifyChange(Uri.parse(LaunchProvider.CONTENT_URI + "/103"), null, false);
		}
	}
}
