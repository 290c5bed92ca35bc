/*
 * onChange runs on the main-thread handler: it cancels any queued start and queues this observer
 * for 500 ms. run empties the queue slot and starts UploadService when there is both an account
 * and a network. handler and pendingStart are static and shared by every instance, which is how
 * one write seen by several observers ends in a single start.
 */
package com.ralrenex.data.sync;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

import com.ralrenex.util.AppUtils;

/**
 * Watches LaunchProvider's "/sync_to_network" URI, which every local write notifies, and starts
 * UploadService to push the changes. MainActivity and MockupsContainerFragment each register one,
 * so a single write reaches two observers: the start is put off briefly and the pending one is
 * replaced, so one upload runs after the last change.
 */
public class SyncObserver extends ContentObserver implements Runnable {

    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The one start queued across all instances, or null once it has run. It is touched only on
     * the main thread, because the handler dispatches both onChange and run.
     */
    private static Runnable pendingStart;

    private final Context context;

    public SyncObserver(Context context) {
        super(handler);
        // Keeps the application context, so a queued start does not hold a destroyed activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onChange(boolean selfChange) {
        if (pendingStart != null) {
            // Example: writes at 0 ms and at 300 ms remove the first post, so a single start runs
            // at 800 ms.
            handler.removeCallbacks(pendingStart);
        }
        pendingStart = this;
        handler.postDelayed(this, 500);
    }

    /**
     * UploadService can send nothing without an account and a network, so it is only started with
     * both; the rows stay flagged for the next start. The account is looked up directly, because
     * NetworkUtilities.getAccount opens the login screen when there is none.
     */
    @Override
    public void run() {
        pendingStart = null;
        if (AccountManager.get(context).getAccountsByType("com.ralrenex.android.account").length > 0
                && AppUtils.isNetworkAvailable(context)) {
            context.startService(new Intent(context, UploadService.class));
        }
    }
}
