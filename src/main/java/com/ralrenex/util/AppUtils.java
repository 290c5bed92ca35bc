/*
 * Static helpers for camera and network checks and for URL resolution. They also shrink images
 * under a per-account storage quota, convert dp to pixels, locate views and hit-test touches, and
 * colour the status bar.
 */
package com.ralrenex.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.ralrenex.R;
import com.ralrenex.data.sync.NetworkUtilities;
import com.ralrenex.errors.FileSizeException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class AppUtils {
	public static boolean hasCamera(Context c) {
		return c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	/**
	 * Prefixes SERVER_URL only to non-null URLs that do not start with /data, http or /storage.
	 * For example, "img/a.png" gains the prefix, while "/storage/x.jpg" and any URL starting with
	 * http, including https, come back unchanged. Null returns null.
	 */
	public static String toAbsoluteUrl(String url) {
		return url != null && !url.startsWith("/data")
				&& !url.startsWith("http")
				&& !url.startsWith("/storage") ? NetworkUtilities.SERVER_URL + url : url;
	}

	public static boolean isNetworkAvailable(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting also counts as available.
		return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}

	/**
	 * Returns the path of a private, randomly named file holding the downscaled, recompressed
	 * image. It returns null if the source cannot be opened or decoded or compression fails, and
	 * throws FileSizeException when the storage limit would be exceeded.
	 */
	public static String shrinkBitmap(Context c, Uri url, int maxWidth, int maxHeight, Bitmap.CompressFormat format) throws FileSizeException {
		Bitmap original;
		try {
			InputStream in = c.getContentResolver().openInputStream(url);
			original = BitmapFactory.decodeStream(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		// decodeStream returns null for data it cannot decode, and that case returns null here.
		if (original == null) return null;

		int origWidth = original.getWidth(), origHeight = original.getHeight();
		Log.v("Shrink bitmap", "origWidth/maxWidth: " + origWidth + "/" + maxWidth);
		float scaleWidth = ((float) maxWidth / origWidth);
		float scaleHeight = ((float) maxHeight / origHeight);
		// The smaller ratio keeps the aspect ratio and fits both limits. For example, 4000x3000
		// into 1000x1000 gives scales 0.25 and 0.333, so the result is 1000x750. A scale of 1 or
		// more leaves the image unscaled, so images are never enlarged.
		float scale = Math.min(scaleWidth, scaleHeight);

		Log.v("Shrink bitmap", "scale: " + scale);
		if (scale < 1) {
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			original = Bitmap.createBitmap(original, 0, 0, origWidth, origHeight, matrix, true);
		}

		// A random name in the app's private files directory keeps repeated calls from overwriting
		// each other's output.
		String tmpFile = UUID.randomUUID().toString();


		try {
			OutputStream out = c.openFileOutput(tmpFile, Context.MODE_PRIVATE);
			// Quality 70 applies to lossy formats; Android ignores the quality value for PNG.
			boolean compressed = original.compress(format, 70, out);
			out.close();
			if (!compressed) return null;
		} catch (Exception e) {
			Log.w("Shrink bitmap", "Couldn't shrink bitmap, return original img.");
			e.printStackTrace();
			return null;
		}
		original.recycle();

		String filePath = c.getFileStreamPath(tmpFile).getAbsolutePath();
		File f = new File(filePath);
		Account account = NetworkUtilities.getAccount(c);

		// storage limit of 5 MB for anonymous and non-pro users
		if (account == null) {
			// 5242880 bytes is 5 * 1024 * 1024. Anonymous users face only this per-file check, and
			// their usage is not recorded.
			if (f.length() > 5242880L) {
				f.delete();
				throw new FileSizeException();
			}
		} else {
			// Reads the strings that AuthActivity.finishAccountSetup stored. Integer.valueOf
			// throws NumberFormatException if user_storage is not a number.
			String at = NetworkUtilities.getUserData(c, "user_account_type");
			if (!at.equals("pro")) {
                String storageTakenString = NetworkUtilities.getUserData(c, "user_storage");
                int storageTaken = Integer.valueOf(storageTakenString);
				Log.v("shrinkBitmap", "storageTaken: " + storageTaken + " / file.length(): " + f.length());
                // For example, 5,000,000 bytes already used plus a 300,000-byte file makes
                // 5,300,000, which exceeds 5,242,880, so the file is deleted and the call throws.
                if ((f.length() + storageTaken) > 5242880L) {
                    f.delete();
                    throw new FileSizeException();
                }
                // Adds the file size to the stored usage, so each successful call for a non-pro
                // account raises the total.
                AccountManager.get(c).setUserData(NetworkUtilities.getAccount(c), "user_storage", String.valueOf(f.length() + storageTaken));
            }
		}

		return filePath;
	}

	public static String shrinkBitmapSafely(Context c, Uri url, int maxWidth, int maxHeight, Bitmap.CompressFormat format) {
		try {
			// Turns a quota failure into null, so callers cannot tell it apart from a decode or
			// write failure.
			return shrinkBitmap(c, url, maxWidth, maxHeight, format);
		} catch (FileSizeException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static boolean isNumeric(String str) {
		boolean isNumeric = true;
		try {
			// Only values in the int range count. "2147483648" and null both throw
			// NumberFormatException here and return false.
			Integer.parseInt(str);
		} catch (NumberFormatException nfe) {
			isNumeric = false;
		}

		return isNumeric;
	}

	public static float dpToPx(float dp, Context context) {
		Resources r = context.getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		// DENSITY_DEFAULT is 160, so at 480 dpi the density is 3.0 and 16 dp becomes 48 px.
		float density = metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
		return dp * density;
	}

	public static boolean isMultiPane(Context context) {
		return context.getResources().getBoolean(R.bool.multipane);
	}

	public static int getWindowX(View v) {
		int[] p = new int[2];
		// getLocationInWindow fills p with the view's left and top, measured in window
		// coordinates.
		v.getLocationInWindow(p);
		return p[0];
	}

	public static int getWindowY(View v) {
		int[] p = new int[2];
		v.getLocationInWindow(p);
		return p[1];
	}

	/**
	 * Whether a touch is inside the bounds of a view
	 *
	 * @param v view
	 * @param event motion event
	 * @return true, if a touch is inside the bounds of a view
	 */
	public static boolean isTouchInside(View v, MotionEvent event) {
		int x = getWindowX(v);
		int y = getWindowY(v);
		// Bounds are inclusive on all four edges.
		return event.getRawX() >= x && event.getRawX() <=
				x + v.getWidth() && event.getRawY() >= y &&
				event.getRawY() <= y + v.getHeight();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static void setStatusBarStyle(Activity activity, boolean inActionMode) {
		// Below Lollipop the call does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			activity.getWindow().setStatusBarColor(activity.getResources().getColor(inActionMode ?
					R.color.status_bar_context : R.color.status_bar_default));
	}
}
