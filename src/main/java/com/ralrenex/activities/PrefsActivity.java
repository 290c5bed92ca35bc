package com.ralrenex.activities;

import android.os.Bundle;

import com.ralrenex.R;
import com.ralrenex.data.sync.NetworkUtilities;

public class PrefsActivity extends BaseAnalyticsActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_prefs);
  }

  /**
   * Signing out here only starts a background sync through NetworkUtilities.
   */
  public void signOut() {
    NetworkUtilities.startBackgroundSync(this);
  }
}
