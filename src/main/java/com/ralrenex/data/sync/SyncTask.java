/*
 * Logs the user out on a background thread, then, back on the main thread, starts adding an
 * account again, so a sign-in flow follows every logout.
 */
package com.ralrenex.data.sync;

import android.content.Context;
import android.os.AsyncTask;

final class SyncTask extends AsyncTask<Void, Void, Boolean> {

    final Context context;

    SyncTask(Context context){
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return logout(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        handleResult(result);
    }

    /**
     * Logs the user out.
     */
    protected Boolean logout(Void... nil) {
        //log the user out
        NetworkUtilities.logout(context);
        // The result is always true, and handleResult never reads it.
        return true;
    }

    protected void handleResult(Boolean result) {
        //start adding an account again
        NetworkUtilities.startAddingAccount(context);
    }
}
