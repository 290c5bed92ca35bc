/*
 * Shows a static text screen and gives its text view LinkMovementMethod, so links inside the text
 * respond to taps.
 */
package com.ralrenex.activities;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.ralrenex.R;

public class LibsInfoActivity extends BaseAnalyticsActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_libsinfo);
    TextView libsInfo = (TextView) findViewById(R.id.libsinfo);
    libsInfo.setMovementMethod(LinkMovementMethod.getInstance());
  }
}
