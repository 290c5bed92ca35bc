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
   * Logs out on a background thread, then opens the login screen to add an account again.
   */
  public void signOut() {
    NetworkUtilities.startBackgroundSync(this);
  }
}
