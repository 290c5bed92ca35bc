package com.ralrenex.activities;

import android.content.Context;

import com.facebook.AppEventsLogger;

public abstract class BaseAnalyticsActivity extends android.support.v7.app.q {

	/**
	 * The onStart and onStop calls on this instance are paired, so keep both in step when changing
	 * either.
	 */
	@Override
	public void onStart() {
		super.onStart();
		com.google.a.a.a.p.a((Context) this).a(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		com.google.a.a.a.p.a((Context) this).b(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
	}
}
