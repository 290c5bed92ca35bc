package com.ralrenex.data.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralrenex.activities.AuthActivity;
import com.ralrenex.data.entities.User;

/**
 * Lets the account manager add accounts and hand out tokens. Unless the user must sign in, it
 * answers right away; otherwise it returns a Bundle whose KEY_INTENT opens AuthActivity.
 */
class LaunchAccountAuthenticator extends AbstractAccountAuthenticator {

    private Context context;

    public LaunchAccountAuthenticator(Context context){
        super(context);
        this.context = context;
    }

    //APIs called by the Android system
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        // No account is created here. The returned intent makes the account manager launch
        // AuthActivity, which handles sign-in.
        final Intent i = new Intent(context, AuthActivity.class);
        i.putExtra( "com.ralrenex.android.account", accountType);
        i.putExtra( "auth_type", authTokenType);
        // getAuthToken builds the same intent without this flag, so AuthActivity gets it only when
        // adding an account.
        i.putExtra( "addingnewaccount", true );
        // Passes the response callback along, so the result reaches the waiting caller once the
        // activity finishes.
        i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle retBundle = new Bundle();
        retBundle.putParcelable( AccountManager.KEY_INTENT, i);
        return retBundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        // Confirming credentials is not supported
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Editing properties is not supported
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // No label is provided
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        // Feature queries are not supported
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authType, Bundle options) {
        // We don't support updating credentials.
        return null;
    }

    /**
     * Tries three sources in order: the cached token, then a fresh login with the stored password,
     * then a prompt through AuthActivity.
     */
    @Override
    //called when an auth token is requested for an existing account
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle loginOptions) {

        //First try to get the user's access key
        AccountManager am = AccountManager.get(context);
        String accessKey = am.peekAuthToken(account, authTokenType);

        // if empty, then try to authenticate the username/password to get back a new key
        if (TextUtils.isEmpty(accessKey)) {
            // With no stored password, the login step is skipped and the user is prompted instead.
            final String password = am.getPassword(account);
            if (password != null) {
                //Log in again to get a new token
                final User user = NetworkUtilities.login(account.name, password, context);
                accessKey = (user != null && user.errorCode == 0) ? user.authToken : null;
            }
        }

        // If we got an auth key, then return it as a bundle
        // Otherwise, start up the AuthActivity to prompt user for credentials.
        if (accessKey != null && !TextUtils.isEmpty(accessKey)) {
            // The account name, type and token together make a complete result, so the caller
            // needs no UI.
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, accessKey);
            return result;
        }

        // Reached when neither the cache nor a password login gave a non-empty token.
        final Intent intent = new Intent(context, AuthActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra("com.ralrenex.android.account", account.type);
        intent.putExtra("auth_type", authTokenType);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }
}
