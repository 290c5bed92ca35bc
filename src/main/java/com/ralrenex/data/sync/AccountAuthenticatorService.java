/*
 * Serves the app's account authenticator to the Android account framework. When bound with the
 * authenticator action, onBind returns the binder of a LaunchAccountAuthenticator that is created
 * on first use; any other action gets null.
 */
package com.ralrenex.data.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AccountAuthenticatorService extends Service {

    private static LaunchAccountAuthenticator mAuthenticator = null;

    public AccountAuthenticatorService() {
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {
        IBinder ret = null;

        //return the authenticator's IBinder if the authenticator action is requested
        if (intent.getAction().equals(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT)) {
            ret = getAuthenticator().getIBinder();
        }

        return ret;
    }

    private LaunchAccountAuthenticator getAuthenticator() {
        // The field is static, so the first authenticator, built with the first service instance
        // as its context, is reused by later instances in the same process.
        if(mAuthenticator == null){
            mAuthenticator = new LaunchAccountAuthenticator(this);
        }
        return mAuthenticator;
    }
}
