/*
 * Shows the login and registration screen and turns a successful server login into an account on
 * the device. onCreate binds the views and listeners and opens in login mode. attemptLogin checks
 * the input, shows the overlay and starts LoginTask with the current mode. finishAccountSetup then
 * stores the account, its user data and its auth token and returns the result. After a login it
 * opens MainActivity in a fresh task; after a registration it shows the teaser dialog. A muted
 * background video player is created in onResume and released in onPause, so one player exists per
 * visible period.
 */
package com.ralrenex.activities;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.ralrenex.R;
import com.ralrenex.data.LaunchProvider;
import com.ralrenex.data.entities.User;
import com.ralrenex.util.AppUtils;
import com.ralrenex.views.LaunchProgressDialog;

/**
 * Activity which displays login screen to the user.
 */
public class AuthActivity extends AccountAuthenticatorActivity {
	private TextView submitButton, passwordField, repeatPasswordField, usernameField, toggleButton;
	View accountTypeView;
	private View sneakPeekButton, videoButton;
	// 1: login, 2: register
	public int mode = 1;
	/**
	 * Valid only between onResume, which replaces it, and onPause, which releases it.
	 */
	private MediaPlayer videoPlayer;
	LaunchProgressDialog loadingOverlay;
	/**
	 * Set when a LoginTask is started; while it is true, attemptLogin returns at once, so repeated
	 * taps cannot start a second request.
	 */
	boolean submitting = false;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_login);

		submitButton = (TextView) findViewById(R.id.btn_submit);
		accountTypeView = findViewById(R.id.account_type);
		sneakPeekButton = findViewById(R.id.btn_sneak_peek);
		videoButton = findViewById(R.id.btn_video);
		usernameField = (TextView) findViewById(R.id.username);
		passwordField = (TextView) findViewById(R.id.password);
		repeatPasswordField = (TextView) findViewById(R.id.repeat_password);
		toggleButton = (TextView) findViewById(R.id.toggle_login_register);
		loadingOverlay = new LaunchProgressDialog(this);

		sneakPeekButton.setOnClickListener(new SneakPeekClickListener(this));
		toggleButton.setOnClickListener(new AuthModeClickListener(this));
		videoButton.setOnClickListener(new VideoClickListener(this));
		passwordField.setOnEditorActionListener(new EditorActionListener(this));
		submitButton.setOnClickListener(new LoginClickListener(this));
		// Opens in login mode, so the register-only fields are hidden before the first draw.
		setMode(1);
	}

	/**
	 * Any value other than 1 selects register mode; for example setMode(0) stores mode 2. Register
	 * mode shows the repeat-password and account-type views, hides the video and sneak-peek
	 * buttons and swaps the two button labels.
	 */
	void setMode(int mode) {
		if (mode == 1) {
			this.mode = 1;
			repeatPasswordField.setVisibility(View.GONE);
			accountTypeView.setVisibility(View.GONE);
			videoButton.setVisibility(View.VISIBLE);
			sneakPeekButton.setVisibility(View.VISIBLE);
			submitButton.setText(R.string.btn_log_in);
			toggleButton.setText(R.string.btn_register);
		} else {
			this.mode = 2;
			repeatPasswordField.setVisibility(View.VISIBLE);
			accountTypeView.setVisibility(View.VISIBLE);
			videoButton.setVisibility(View.GONE);
			sneakPeekButton.setVisibility(View.GONE);
			submitButton.setText(R.string.btn_register);
			toggleButton.setText(R.string.btn_go_to_log_in);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		startVideoBackground();
	}

	private void startVideoBackground() {
		// A new player is created on every resume, after onPause has stopped and released the
		// previous one.
		videoPlayer = new MediaPlayer();
		TextureView videoView = (TextureView) findViewById(R.id.video_bg);
		com.ralrenex.util.VideoBackground.attachPlayer(videoView, videoPlayer);
	}

	public void attemptLogin() {
		//prevent multiple requests at once
		if (submitting) return;

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (this.getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

		int mode = this.mode;
		String username = usernameField.getText().toString();
		String password = passwordField.getText().toString();

		// Checks run in this order, and only the first failure is shown: empty username, empty
		// password, in register mode a mismatched repeat password, then no network. Only when all
		// of them pass is the overlay shown and the task started.
		if (username.isEmpty()) {
			showError(762);
		} else if (password.isEmpty()) {
			showError(763);
		} else if (mode == 2 && !passwordField.getText().toString()
				.equals(repeatPasswordField.getText().toString())) {
			showError(768);
		} else if (!AppUtils.isNetworkAvailable(this)) {
			showError(765);
		} else {
			loadingOverlay.show();
			submitting = true;
			new LoginTask(this, mode, username, password).execute();
		}
	}

	void finishAccountSetup(Intent intent) {
		Bundle data = null;
		// param_action defaults to 1, so an intent without it follows the login path.
		int mode = intent.getIntExtra("param_action", 1);

		if (mode == 1) {
			// On login, deletes the provider entry at CONTENT_URI with "/401" appended before the
			// account is created.
			getContentResolver().delete(Uri.parse(LaunchProvider.CONTENT_URI + "/401"), null, null);
		}

		AccountManager mgr = AccountManager.get(this);
		String username = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		String password = intent.getStringExtra("paramUserPass");
		Account account = new Account(username, intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
		String authToken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
		// The user extra must be present, because its fields are read right after this without a
		// null check.
		User user = intent.getParcelableExtra("extra_user_id");
		data = new Bundle();

		// Non-string fields become text through the empty-string prefix. AppUtils.shrinkBitmap
		// later reads user_account_type from this data and parses user_storage as an integer.
		data.putString("user_id", "" + user.id);
		data.putString("user_name", user.name);
		data.putString("user_account_type", "" + user.email);
		data.putString("user_account_trial", "" + user.active);
		data.putString("user_storage", "" + user.lastSyncTime);
		data.putString("user_icon", user.iconUrl);
		data.putString("user_expires_at", "" + user.status);

		// Creating the account on the device and setting the auth token we got
		mgr.addAccountExplicitly(account, password, data);
		// The token is stored under this fixed token type, so any code that reads it must ask for
		// the same string.
		mgr.setAuthToken(account, "com.ralrenex.android.account", authToken);
		// Only what the account manager's caller can unparcel: no password, no User.
		Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, username);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
		setAccountAuthenticatorResult(result);
		// The incoming intent, with all of its extras, is passed back as the activity result.
		setResult(RESULT_OK, intent);

		// Login clears the task and opens MainActivity, so Back cannot return here. Registration
		// keeps this screen open and shows the teaser dialog.
		if (mode == 1) {
			// finish
			Intent i = new Intent(this, MainActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
			finish();
		} else {
			new ProTeaserDialogFragment().show(getFragmentManager(), ProTeaserDialogFragment.class.getSimpleName());
		}
	}


	/**
	 * Show error message to user.
	 *
	 * @param code error code
	 */
	final void showError(int code) {
		// Codes 761, 765 and 770 show a toast, while the others set an error on the matching
		// field. Any code not listed shows nothing.
		switch (code) {
			case 761:
				Toast.makeText(this, R.string.error_wrong_credentials, Toast.LENGTH_SHORT).show();
				break;
			case 770:
				Toast.makeText(this, R.string.error_other, Toast.LENGTH_SHORT).show();
				break;
			case 765:
				Toast.makeText(this, R.string.error_no_connection, Toast.LENGTH_SHORT).show();
				break;
			case 766:
				usernameField.setError(getString(R.string.error_wrong_username));
				break;
			case 768:
				repeatPasswordField.setError(getString(R.string.error_password_dont_match));
				break;
			case 767:
				usernameField.setError(getString(R.string.error_username_already_used));
				break;
			case 763:
				passwordField.setError(getString(R.string.error_no_password));
				break;
			case 762:
				usernameField.setError(getString(R.string.error_no_username));
				break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with the activityStop call in onStop; keep the two symmetric.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stopped and released here because onResume creates and attaches a fresh player.
		videoPlayer.stop();
		videoPlayer.reset();
		videoPlayer.release();
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
