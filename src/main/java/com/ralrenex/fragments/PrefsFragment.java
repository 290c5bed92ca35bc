/*
 * Settings screen built from the preferences XML. It wires the logout, feedback and upgrade
 * entries to their listeners. The logout summary shows the signed-in account name. The upgrade
 * entry is adjusted to the stored account type. sendFeedbackEmail builds a feedback message
 * prefilled with platform and app version details.
 */
package com.ralrenex.fragments;

import android.accounts.Account;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.ralrenex.R;
import com.ralrenex.data.sync.NetworkUtilities;

public class PrefsFragment extends PreferenceFragment {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences);

    Preference logout = findPreference("logout");
    logout.setOnPreferenceClickListener(new LogoutPreferenceListener(this));

    // Assumes an account exists; its name fills the logged-as summary.
    Account account = NetworkUtilities.getAccount(getActivity());
    logout.setSummary(getString(R.string.logged_as, account.name));

    Preference feedback = findPreference("feedback");
    feedback.setOnPreferenceClickListener(new PrefsActionListener(this));

    setupUpgradePreference();
  }

  /**
   * Chooses the upgrade entry's title and summary from the account type. "pro" shows the unlimited
   * title with an empty summary and gets no click listener. "team" and "solo" show their type and
   * an upgrade title. Any other type keeps the XML defaults but is still clickable.
   */
  private void setupUpgradePreference() {
    Preference upgrade = findPreference("upgrade");
    String userAccountType = NetworkUtilities.getUserData(getActivity(), "user_account_type");

    if (userAccountType.equals("pro")) {
      upgrade.setTitle(R.string.account_type_unlimited);
      upgrade.setSummary("");
    } else if (userAccountType.equals("team")) {
      upgrade.setSummary(R.string.account_type_team);
      upgrade.setTitle(R.string.upgrade_account);
    } else if (userAccountType.equals("solo")) {
      upgrade.setSummary(R.string.account_type_solo);
      upgrade.setTitle(R.string.upgrade_account);
    }

    if (!userAccountType.equals("pro")) {
      upgrade.setOnPreferenceClickListener(new UpgradeAccountListener(this, userAccountType));
    }
  }

  /**
   * Uses ACTION_SENDTO with a mailto URI so only mail apps match, and wraps it in a chooser.
   */
  final void sendFeedbackEmail() {
    Uri uri = Uri.fromParts("mailto", "support@app.example", null);
    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri);
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
    emailIntent.putExtra(Intent.EXTRA_TEXT, buildFeedbackBody());
    startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
  }

  /**
   * Always starts with "Android " plus the release and a CRLF. The app version name and code in
   * parentheses are appended only when the package lookup succeeds. On failure the body has just
   * the platform line.
   */
  private String buildFeedbackBody() {
    PackageManager pm = getActivity().getPackageManager();
    PackageInfo packageInfo = null;
    try {
      packageInfo = pm.getPackageInfo(getActivity().getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    String body = "Android " + Build.VERSION.RELEASE;
    body += "\r\n";
    if (packageInfo != null) {
      body += "Launch v. " + packageInfo.versionName + " (" + packageInfo.versionCode + ")";
    }
    return body;
  }
}
