/*
 * Background worker that starts a download for one kind of item, chosen by an integer extra. A
 * request without a type is logged and dropped. Without an account, a local broadcast whose action
 * is suffixed with the type reports the finish with a no-account flag, so listeners stop waiting.
 * Otherwise the type selects the matching NetworkUtilities sync call.
 */
package com.ralrenex.data;

import android.accounts.Account;
import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ralrenex.data.sync.NetworkUtilities;

public class DownloaderService extends IntentService {
	public DownloaderService() {
		super("DownloaderService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Check if any item type has been passed
		int itemType = intent.getIntExtra("extra_item_type", -1);
		if (itemType == -1) {
			Log.e("DownloaderService", "Invalid item type to download");
			return;
		}

		// Check if valid account
		Account account = NetworkUtilities.getAccount(this);
		if (account == null) {
			// Type 703, for example, gives the action "action_loading_finished/703", so only
			// receivers registered for that type hear it.
			Intent toBroadcast = new Intent("action_loading_finished/" + itemType);
			toBroadcast.putExtra("extra_no_account", true);

			LocalBroadcastManager.getInstance(this).sendBroadcast(toBroadcast);
			return;
		}

		// A type not listed here, such as 706, falls through and downloads nothing.
		switch (itemType) {
			case 701:
				// Projects; the first download is flagged by an extra
				if (intent.hasExtra("extra_first_download")) {
					NetworkUtilities.syncProjects(this, account, true);
				} else {
					NetworkUtilities.syncProjects(this, account, false);
				}
				break;
			case 702:
				NetworkUtilities.syncVersions(this, account, intent.getIntExtra("extra_id", 0));
				break;
			case 703:
				NetworkUtilities.syncMockups(this, account, intent.getIntExtra("extra_id", 0));
				break;
			case 704:
				NetworkUtilities.syncHotspots(this, account, intent.getIntExtra("extra_id", 0));
				break;
			case 705:
				NetworkUtilities.syncThreads(this, account, intent.getIntExtra("extra_id", 0));
				break;
			case 707:
				NetworkUtilities.syncUserStats(this, account);
				break;
		}
	}
}
