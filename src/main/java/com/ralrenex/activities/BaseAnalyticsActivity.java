/*
 * Base for activities that report lifecycle to analytics: start and stop go to the EasyTracker,
 * and each resume activates app-event logging.
 */
package com.ralrenex.activities;


import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;

public abstract class BaseAnalyticsActivity extends android.support.v7.app.AppCompatActivity {

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
	}
}
