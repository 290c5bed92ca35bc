/*
 * Takes the form values when it is built, makes the network call in doInBackground and reports in
 * onPostExecute on the main thread. It reads and writes AuthActivity's submitting flag and
 * loadingOverlay, so both must be set up before the task runs. The result is either an error code
 * passed to showError or an account intent passed to finishAccountSetup.
 */
package com.ralrenex.activities;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.RadioGroup;

import com.ralrenex.data.entities.User;
import com.ralrenex.data.sync.NetworkUtilities;

/**
 * Logs in (mode 1) or registers (mode 2) off the UI thread, then either shows the error or hands
 * the account data to AuthActivity.finishAccountSetup.
 */
class LoginTask extends AsyncTask<Void, Void, User> {
	final AuthActivity activity;
	final int mode;
	final String username;
	final String password;
	final String plan;

	LoginTask(AuthActivity activity, int mode, String username, String password) {
		this.activity = activity;
		this.mode = mode;
		this.username = username;
		this.password = password;
		// The plan chooser's checked button carries the plan ("solo" or "pro") as its tag.
		RadioGroup accountType = (RadioGroup) activity.accountTypeView;
		// Read while the task is built, on the main thread, because doInBackground must not touch
		// views. It is read in login mode too, so the chooser always needs a checked button that
		// has a tag.
		this.plan = (String) accountType.findViewById(accountType.getCheckedRadioButtonId()).getTag();
	}

	@Override
	protected User doInBackground(Void... params) {
		if (mode == 1) {
			return NetworkUtilities.login(username, password, activity);
		} else {
			return NetworkUtilities.register(username, password, plan, activity);
		}
	}

	@Override
	protected void onPostExecute(User user) {
		// Cleared before any branch, so after every outcome, error or success, the user can submit
		// again.
		activity.submitting = false;
		activity.loadingOverlay.dismiss();
		// login gives null when the request fails, and a reply it cannot read can come back
		// without error code and without token: both are shown as a general error.
		if (user == null) {
			activity.showError(770);
		} else if (user.errorCode != 0) {
			activity.showError(user.errorCode);
		} else if (user.authToken == null || user.authToken.isEmpty()) {
			activity.showError(770);
		} else {
			Intent intent = new Intent();
			intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, username);
			intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.ralrenex.android.account");
			// The User parcel leaves out authToken, so the token travels on its own.
			intent.putExtra(AccountManager.KEY_AUTHTOKEN, user.authToken);
			intent.putExtra("paramUserPass", password);
			// Carries 1 or 2, so whoever receives the intent can tell a login from a registration.
			intent.putExtra("param_action", mode);
			intent.putExtra("extra_user_id", user);
			activity.finishAccountSetup(intent);
		}
	}
}
