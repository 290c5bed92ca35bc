/*
 * Talks to the REST server through Apache HttpClient form posts and mirrors its JSON replies into
 * the local content provider and the Android account store. login and register post credentials
 * and turn the reply into a User. The sync methods post the account's auth token, read the body
 * through readStream, insert rows hasEntry cannot match, and delete local rows whose server_id is
 * absent from the reply, but only when no error was flagged. A 401 reply invalidates the token and
 * re-enters the same method with tries raised by one, up to four retries. Account details live in
 * AccountManager user data, written by fetchUserStats and cacheUserData and read through
 * getUserData.
 */
package com.ralrenex.data.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.ralrenex.activities.AuthActivity;
import com.ralrenex.data.DatabaseHelper;
import com.ralrenex.data.LaunchProvider;
import com.ralrenex.data.entities.User;
import com.ralrenex.util.AppUtils;
import com.ralrenex.errors.CodedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides utility methods for communicating with the server.
 */
public class NetworkUtilities {

    /**
     * The API server's base address; the system property ralrenex.server points it elsewhere.
     */
    public static final String SERVER_URL = System.getProperty("ralrenex.server", "https://app.ralrenex.com");

    /**
     * Authenticates the provided e-mail address and password at the server.
     *
     * @param username The user's e-mail address
     * @param password The user's password
     * @return the logged in user, or null if the request failed
     */
    public static User login(String username, String password, Context context) {
        // Precondition: username and password are non-null, and the e-mail is lowercased before
        // sending. Returns null only when the request or the reading of the body fails. A
        // server-reported error yields a User whose errorCode holds the CodedException code. A JSON
        // parse failure yields a partly filled User.
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // Mixed-case input such as "Foo" is posted as "foo".
        params.add(new BasicNameValuePair("email", username.toLowerCase()));
        params.add(new BasicNameValuePair("password", password));

        InputStream is = null;
        //http post
        try{
            // A fresh DefaultHttpClient is built for every request in this class, so no connection
            // or cookie state is shared between calls.
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(SERVER_URL + "/api/v1/mobile/auth/login/");
            // The form is encoded as UTF-8 here, while the sync posts below use the
            // UrlEncodedFormEntity constructor without a charset argument.
            httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            // The status code is not read, so any reply body, whatever its status, goes on to the
            // JSON parsing below.
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            is = entity.getContent();

        }catch(Exception e){
            // A transport failure (no network, DNS, TLS) ends here with null, which is the only
            // way this method returns null apart from a read failure.
            Log.e("NetworkUtilities", "Error in http connection "+e.toString());
            e.printStackTrace();
            return null;
        }
        //convert response to string
        String result = "";
        try{
            // Each line read gets a "\n" appended, so a non-empty body always ends with a newline;
            // the buffer size of 8 only sets the read chunk, not a line limit.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is,"utf-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            // The stream is closed only after a full read; the catch below returns without closing
            // it.
            is.close();
            result=sb.toString();
        }catch(Exception e){
            Log.e("NetworkUtilities", "Error converting result "+e.toString());
            e.printStackTrace();
            return null;
        }
        // The User is created inside the try before any parsing, so both catch blocks have an
        // object to fill or return.
        User user = null;
        try{
            user = new User();
            // The body is parsed twice, once here for "errors" and once more for "result";
            // optJSONArray gives null when the key is missing or is not an array, so a reply
            // without "errors" goes straight to the result branch.
            JSONArray errors = new JSONObject(result).optJSONArray("errors");

            // Only the first error string is inspected: "error_invalid_credentials" maps to 761
            // and any other error to 770. The code ends up in user.errorCode, and the fields read after
            // this point stay unset; an error reply needs no result object.
            if ((errors != null) && (errors.length() > 0)) {
                // getString(0) requires the first element to be a string or coercible to one; the
                // exact text is compared, case-sensitive.
                if (errors.getString(0).equals("error_invalid_credentials")) {
                    throw new CodedException(761);
                } else {
                    throw new CodedException(770);
                }
            }
            // getJSONObject throws when "result" is missing or not an object, which lands in the
            // JSONException catch and returns a User with no fields set.
            JSONObject jsonResult = new JSONObject(result).getJSONObject("result");
            // optString and optInt never throw: a missing token becomes "" and a missing id
            // becomes 0, unlike register, which uses getString and getInt.
            user.authToken = jsonResult.optString("token");
            user.id = jsonResult.optInt("id");
            // The account_type string is held in user.email; the check below compares it against
            // the two values that get rewritten.
            user.email = jsonResult.getString("account_type");
            if (jsonResult.has("account_trial")) {
                // Without an account_trial key, active keeps whatever default the User constructor
                // gives it.
                user.active = jsonResult.getBoolean("account_trial");
            }
            // The isNull guard lets a JSON null expiry leave status untouched instead of making
            // getInt throw.
            if (jsonResult.has("account_expire_at") && !jsonResult.isNull("account_expire_at")) {
                user.status = jsonResult.getInt("account_expire_at");
            }

            // Example: account_type "team" with account_trial false and account_expire_at 12345
            // ends as email "pro", status -1 and active true, replacing both values read just
            // above.
            if (user.email.equals("unlimited") || user.email.equals("team")) {
                user.email = "pro";
                user.status = -1;
                user.active = true;
            }

            user.iconUrl = jsonResult.getString("icon");
            // Example: first_name "A" and last_name "B" give "A B"; a missing key throws and
            // leaves icon already set but name unset.
            user.name = jsonResult.getString("first_name")+" "+jsonResult.getString("last_name");
        }catch(CodedException e){
            // Only the code carried by the exception is copied; authToken, id and the other fields
            // keep their constructor defaults.
            user.errorCode = e.getCode();
        } catch (JSONException e) {
            // Parsing stops at the first missing required key, so the returned User holds the
            // fields assigned before that point.
            e.printStackTrace();
        }
        return user;
    }

    /**
     * Posts a registration form and never returns null, provided username, password and plan are
     * non-null: transport and read failures give new User(770), server error strings give 767, 766
     * or 770, and a successful reply fills the same fields as login. A JSON parse failure returns
     * the User built up to that point.
     */
    public static User register(String username, String password, String plan, Context context) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("email", username.toLowerCase()));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("source", "android"));
        // Only the exact text "solo" is sent as "solo"; every other plan, "Solo" included, is sent
        // as "pro" because equals is case-sensitive.
        params.add(new BasicNameValuePair("account_type", (plan.equals("solo"))?"solo":"pro"));

        InputStream is = null;
        //http post
        try{
            HttpClient httpclient = new DefaultHttpClient();
            // Same client setup as login, with the extra source and account_type fields in the
            // form.
            HttpPost httppost = new HttpPost(SERVER_URL + "/api/v1/mobile/users/registration/");
            httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            is = entity.getContent();

        }catch(Exception e){
            Log.e("NetworkUtilities", "Error in http connection "+e.toString());
            e.printStackTrace();
            // Unlike login, a connection failure here returns a User carrying code 770 instead of
            // null, so callers can always read errorCode.
            return new User(770);
        }
        //convert response to string
        String result = "";
        try{
            BufferedReader reader = new BufferedReader(new InputStreamReader(is,"utf-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
            result=sb.toString();
        }catch(Exception e){
            Log.e("NetworkUtilities", "Error converting result "+e.toString());
            e.printStackTrace();
            // A read failure also maps to 770, the same code as an unrecognised server error.
            return new User(770);
        }
        User user = null;
        try {
            user = new User();
            JSONObject jsonResult = new JSONObject(result);
            // Both the has check and the length check are needed: an "errors" key holding an empty
            // array falls through to the success branch.
            if ((jsonResult.has("errors")) && (jsonResult.getJSONArray("errors").length() > 0)) {
                JSONArray jArray = jsonResult.getJSONArray("errors");
                // get(0) returns the raw element, so equals matches only when that element is a
                // String with exactly this text; a non-string first element lands in the 770
                // branch.
                if (jArray.get(0).equals("user_already_exists")) {
                    //duplicate user - email in use
                    user = new User(767);
                } else if (jArray.get(0).equals("invalid_email_address")) {
                    // An unrecognised first error string, like any other, becomes 770 in the else
                    // branch below.
                    user = new User(766);
                } else {
                    user = new User(770);
                }
            } else {
                // jsonResult is reassigned to the nested object, so every read below is relative
                // to "result".
                jsonResult = jsonResult.getJSONObject("result");
                // These two reads return values that are discarded; they throw when token or id is
                // missing, before any field of user is written.
                jsonResult.getString("token");
                jsonResult.getString("id");
                Log.i("NetworkUtilities", "user id: " + jsonResult.getInt("id"));
                user.authToken = jsonResult.getString("token");
                // getInt, unlike optInt in login, throws when id is absent or not a number instead
                // of storing 0.
                user.id = jsonResult.getInt("id");

                // Same field mapping as login: account_type goes into email and is rewritten below
                // for the two listed values.
                user.email = jsonResult.getString("account_type");
                if (jsonResult.has("account_trial")) {
                    user.active = jsonResult.getBoolean("account_trial");
                }
                if (jsonResult.has("account_expire_at") && !jsonResult.isNull("account_expire_at")) {
                    user.status = jsonResult.getInt("account_expire_at");
                }
                // Same rewrite as in login; the two methods keep separate copies of this mapping.
                if (user.email.equals("unlimited") || user.email.equals("team")) {
                    user.email = "pro";
                    user.status = -1;
                    user.active = true;
                }
                // A missing icon or name key throws after the token, id and account fields are
                // already set, so the returned User is partly filled.
                user.iconUrl = jsonResult.getString("icon");
                user.name = jsonResult.getString("first_name") + " " + jsonResult.getString("last_name");
            }
        } catch (JSONException e) {
            // On a parse failure the User is returned with its errorCode at the default, which
            // callers can tell apart from the 76x and 770 codes set above.
            Log.e("NetworkUtilities", "JSONException: "+e);
            e.printStackTrace();
        }
        return user;
    }

    /**
     * Reads the whole stream as UTF-8 text with one "\n" per line and closes it on success. Any
     * exception, including the NullPointerException the InputStreamReader constructor throws for a
     * null stream after a failed request, yields "". Every sync caller passes that "" to the JSON
     * parser, whose exception then flags the sync as errored.
     */
    static String readStream(InputStream is) {
        String result = "";
        try{
            BufferedReader reader = new BufferedReader(new InputStreamReader(is,"utf-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
            result = sb.toString();
        }catch(Exception e){
            // The failure is only logged; the partial text read so far is discarded because result
            // is assigned only after the loop completes.
            Log.e("NetworkUtilities", "Error converting result "+e.toString());
        }

        return result;
    }

    /**
     * Returns the first account of the app's type, or null when there is none. With no account and
     * the launched_sneak_peek preference false, it also starts the login screen, so a caller that
     * receives null may have just caused navigation away from the current screen.
     */
    public static Account getAccount(Context context) {
        AccountManager manager = AccountManager.get(context);
        Account[] accounts = manager.getAccountsByType("com.ralrenex.android.account");
        // A sneak-peek user gets null back without being sent to the login screen.
        boolean sneakPeek = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("launched_sneak_peek", false);

        Account acc = null;
        if (accounts.length < 1) {//start login activity
            if (!sneakPeek) {
                // take them to login screen
                Intent intent = new Intent(context, AuthActivity.class);
                intent.putExtra("addingnewaccount", true);
                // FLAG_ACTIVITY_NEW_TASK is required because the context may not be an Activity;
                // together with CLEAR_TASK it replaces the existing task with the login screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }
        } else {
            // When several accounts exist only the first returned by AccountManager is used, by
            // this method and by everything that calls it.
            acc = accounts[0];
        }
        return acc;

    }
    /**
     * Reads one user-data key of the current account; returns null when there is no account or the
     * key is unset. Because getAccount may launch the login screen, calling this with no account
     * can also navigate away.
     */
    public static String getUserData(Context c, String key) {
        AccountManager manager = AccountManager.get(c);
        Account account = NetworkUtilities.getAccount(c);
        String userData = null;

        if (account != null) {
            userData = manager.getUserData(account, key);
            // Only these three keys can be rebuilt from the local user table; any other missing
            // key stays null. The second read sees what cacheUserData just wrote, and stays null
            // if the table had no matching row.
            if ((userData == null) && (key.equals("user_name") || key.equals("user_icon") || key.equals("user_account_type"))) {
                //if querying user name/account info and not available in account manager, cache value not set
                cacheUserData(c, account);
                userData = manager.getUserData(account, key);
            }
        }

        return userData;
    }

    /**
     * Copies name, thumbnail and account type from the local user row of the current user into the
     * account's user data. getUserId only reads the user_id and account_id keys, neither of which
     * triggers this cache, so the nested lookup cannot loop back here.
     */
    private static void cacheUserData(Context c, Account account) {
        // If getUserId returns null, String.valueOf turns it into the text "null" for the
        // selection argument; the provider at path 112 decides how the selection and argument
        // combine.
        Cursor cursor = c.getContentResolver().query(
                Uri.parse( LaunchProvider.CONTENT_URI + "/112"),
                new String[]{"_id", "name", "thumb_url", "account_type"},
                "_id",
                new String[]{String.valueOf(getUserId(c))},
                null);
        // Only the first row is read; with no rows the account data is left unchanged and
        // getUserData returns null.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            AccountManager manager = AccountManager.get(c);
            manager.setUserData(account, "user_name", cursor.getString(cursor.getColumnIndex("name")));
            manager.setUserData(account, "user_icon", cursor.getString(cursor.getColumnIndex("thumb_url")));
            manager.setUserData(account, "user_account_type", cursor.getString(cursor.getColumnIndex("account_type")));
        }
        // Closed separately so an empty but non-null cursor is released too.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Looks for the user id in three places, in order: "user_id", then the older "account_id",
     * then the "logged_user_id" preference. A value found in either fallback is written back under
     * "user_id" when there is an account, so later calls stop at the first lookup. Returns null
     * when none of them holds a numeric value.
     */
    @Deprecated
    public static Integer getUserId(Context c) {
        String storedId = getUserData(c, "user_id");
        Integer userId = null;
        // The empty and numeric checks guard parseInt; any value AppUtils.isNumeric rejects moves
        // on to the next source.
        if ((storedId != null) && !storedId.isEmpty() && AppUtils.isNumeric(storedId)) {
            userId = Integer.parseInt(storedId);
        } else {
            // id stored under the older "account_id" key
            storedId = getUserData(c, "account_id");
            if ((storedId != null) && !storedId.isEmpty() && AppUtils.isNumeric(storedId)) {
                // account is non-null here because getUserData returns a non-null value only when
                // it found an account.
                Account account = NetworkUtilities.getAccount(c);
                AccountManager.get(c).setUserData(account, "user_id", storedId);
                userId = Integer.parseInt(storedId);
            } else {
                // fallback to the id kept in the shared preferences
                Log.v("NetworkUtilities", "fallback - prev version user id retrieval");
                // -1 is the absent marker for this preference and is turned into null just below.
                userId = PreferenceManager.getDefaultSharedPreferences(c).getInt("logged_user_id", -1);
                if (userId == -1) {
                    userId = null;
                } else {
                    Account account = NetworkUtilities.getAccount(c);
                    if (account != null)
                        AccountManager.get(c).setUserData(account, "user_id", String.valueOf(userId));
                }
            }
        }

        return userId;
    }

    /**
     * Entry point into fetchAuthToken that allows one retry.
     */
    private static String getAuthToken(Context c, Account account) {
        return fetchAuthToken(c, account, false);
    }

    /**
     * Blocks on AccountManager until the authenticator answers, so it must not run on the main
     * thread. The third blockingGetAuthToken argument asks the system to notify the user when
     * credentials are needed. A null or empty token invalidates the cached value and tries once
     * more with retried true, so at most two attempts are made; null comes back when account is
     * null or both attempts fail.
     */
    private static String fetchAuthToken(Context c, Account account, boolean retried) {
        String token = null;
        if (account != null) {
            try {
                // Gets the account manager.
                AccountManager manager = AccountManager.get(c);
                // Gets the authorization token, blocking until it is available.
                token = manager.blockingGetAuthToken(account, "com.ralrenex.android.account", true);
            } catch (OperationCanceledException e) {
                e.printStackTrace();
            } catch (AuthenticatorException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if ((token == null) || token.isEmpty()) {
                Log.w("NetworkUtilities", "account token is empty (TODO)");
                // try invalidating existing token
                final AccountManager mgr = AccountManager.get(c);
                // Removing the cached token makes the second blockingGetAuthToken ask the
                // authenticator again instead of returning the same cache entry.
                mgr.invalidateAuthToken("com.ralrenex.android.account", token);

                // retried stops the recursion after the second attempt.
                if (!retried) {
                    token = fetchAuthToken(c, account, true);
                }
            }
        }

        return token;
    }

    /**
     * Starts with no 401 retries used.
     */
    public static void syncProjects(Context c, Account a, boolean syncChildren) {
        syncProjects(c, a, syncChildren, 0);
    }
    /**
     * Downloads owned and shared projects, inserts those hasEntry cannot match, optionally syncs
     * each project's versions, removes local projects missing from the reply, then notifies
     * observers and broadcasts completion. All network and database work runs on the calling
     * thread.
     */
    public static void syncProjects(Context c, Account a, boolean syncChildren, int tries) {
        boolean hasErrors = false;
        boolean updated = false;

        // broadcast sent when loading has finished
        Intent finished = new Intent("action_loading_finished/701");

        // get token
        String token = getAuthToken(c, a);

        // Stays null when the request throws, which readStream turns into "" and the JSON parser
        // into an error.
        InputStream is = null;
        // Collects the server id of every project in either list; the stale-row delete below keeps
        // exactly these.
        ArrayList<Integer> currentProjects = new ArrayList<Integer>();
            //http post
            try{
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(SERVER_URL + "/api/v1/mobile/projects/");
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                // The token travels as a form field, not a header, and may be null when no token
                // could be fetched.
                params.add(new BasicNameValuePair("token", token));
                httppost.setEntity(new UrlEncodedFormEntity(params));
                HttpResponse response = httpclient.execute(httppost);

                HttpEntity entity = response.getEntity();

                // Example: a 401 with tries 0 invalidates the token and re-enters with tries 1;
                // the retry with tries 4 no longer recurses and sets hasErrors, so at most five
                // requests are made. Each retry fetches a new token at its start, and the
                // returning outer frame sends no broadcast; only the innermost call does.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    //retry with a new token, at most 4 times
                    if (tries < 4) {
                        final AccountManager mgr = AccountManager.get(c);
                        mgr.invalidateAuthToken("com.ralrenex.android.account", token);
                        syncProjects(c, a, syncChildren, ++tries);
                        return;
                    } else {
                        hasErrors = true;
                    }
                }
                is = entity.getContent();

            }catch(Exception e){
                // Setting hasErrors blocks the stale-row delete, so a failed request never empties
                // the local project table.
                hasErrors = true;
                Log.e("NetworkUtilities", "Error in http connection "+e.toString());
            }
            String result = readStream(is);
            try {
                JSONObject resultJ = new JSONObject(result);
                // getJSONArray throws when either key is missing, so a reply lacking "owner" or
                // "shared" counts as an error and skips deletion.
                JSONArray ownerJArray = resultJ.getJSONArray("owner");
                JSONArray sharedJArray = resultJ.getJSONArray("shared");
                if ((ownerJArray.length()==0) && (sharedJArray.length()==0)) {
                    finished.putExtra("extra_no_items", true);
                }
                for(int i=0;i<ownerJArray.length();i++){
                    JSONObject jsonData = ownerJArray.getJSONObject(i);

                    // The id is collected before the match check, so a project already stored
                    // locally is still protected from the delete below.
                    currentProjects.add(jsonData.getInt("id"));
                    ContentValues projectValues = new ContentValues();
                    // _id and server_id both take the server id; hasEntry ignores _id, so a row
                    // matches on server_id plus every content column, and a changed name or icon
                    // makes it miss and insert again.
                    projectValues.put("_id", jsonData.getString("id"));
                    projectValues.put("server_id", jsonData.getString("id"));
                    projectValues.put("name", jsonData.getString("name"));
                    projectValues.put("thumb_url", jsonData.getString("icon"));
                    // optBoolean gives false when the key is absent; the flag is stored as 1 or 0.
                    projectValues.put("is_sample_project", jsonData.optBoolean("is_sample_project")?1:0);
                    // Owned projects always get permissions 0; shared ones get 1, 2 or 3 below.
                    projectValues.put("permissions", 0);
                    // hasEntry also compares dirty=0, so a local row with any other dirty value
                    // never matches and an insert is attempted.
                    projectValues.put("dirty", 0);
                    projectValues.put("created_at", jsonData.getString("created_timestamp"));

                    if (!hasEntry(c, "project", projectValues)) {
                        updated = true;
                        c.getContentResolver().insert(Uri.parse( LaunchProvider.CONTENT_URI+"/201"), projectValues);
                    }
                    if (syncChildren) { // also sync the versions of the project
                        // findLocalId maps the server id to the row's _id, or returns the server
                        // id itself when no row has it. Versions are synced synchronously, one
                        // project at a time, each call sending its own broadcast before this loop
                        // continues.
                        NetworkUtilities.syncVersions(c, a, findLocalId(jsonData.getInt("id"), "project", c));
                    }
                }
                // shared projects
                for(int i=0;i<sharedJArray.length();i++){
                    JSONObject jsonData = sharedJArray.getJSONObject(i);

                    currentProjects.add(jsonData.getInt("id"));
                    ContentValues projectValues = new ContentValues();
                    projectValues.put("_id", jsonData.getString("id"));
                    projectValues.put("server_id", jsonData.getString("id"));
                    projectValues.put("name", jsonData.getString("name"));
                    projectValues.put("thumb_url", jsonData.getString("icon"));
                    // Shared rows leave out is_sample_project, so hasEntry does not compare that
                    // column for them.
                    projectValues.put("dirty", 0);
                    projectValues.put("created_at", jsonData.getString("created_timestamp"));

                    // Default for any permission text not matched below.
                    int permissions = 3;
                    // getString turns the JSON array into its text, so only a single-role array
                    // matches: ["creator"] gives 1, ["commentator"] gives 2, and a multi-role
                    // array or any other value keeps 3.
                    if (jsonData.getString("permission").equals("[\"creator\"]")) {
                        permissions = 1;
                    } else if (jsonData.getString("permission").equals("[\"commentator\"]")) {
                        permissions = 2;
                    }
                    projectValues.put("permissions", permissions);
                    if (!hasEntry(c, "project", projectValues)) {
                        updated = true;
                        c.getContentResolver().insert(Uri.parse( LaunchProvider.CONTENT_URI+"/201"), projectValues);
                    }
                    if (syncChildren) { // also sync the versions of the project
                        NetworkUtilities.syncVersions(c, a, findLocalId(jsonData.getInt("id"), "project", c));
                    }
                }
            }catch(JSONException e){
                Log.e("NetworkUtilities", "Json parse exception: "+e.toString());
                hasErrors = true;
            }
            if (!hasErrors) { // only delete missing projects if no errors were encountered on sync update
                // Example: reply ids 4 and 9 give "server_id NOT IN (4,9) AND server_id>0", so
                // rows with server_id 0 or below are never removed. With both lists empty the
                // clause becomes NOT IN (), which SQLite accepts and which removes every
                // server-backed project.
                int count = c.getContentResolver().delete(Uri.parse( LaunchProvider.CONTENT_URI + "/401"), "server_id NOT IN (" + TextUtils.join(",", currentProjects) + ") AND server_id>0", null);
                if (count > 0) {
                    updated = true;
                }
            }
            if (hasErrors) {
                finished.putExtra("extra_error", true);
            }

            // updated is set only by inserts and deletes, so observers are not notified for an
            // unchanged list.
            if (updated) {
                // notify observers of the changed data
                c.getContentResolver().notifyChange(Uri.parse( LaunchProvider.CONTENT_URI + "/100"), null, false);
                c.getContentResolver().notifyChange(Uri.parse(LaunchProvider.CONTENT_URI + "/101"), null, false);
            }

            // Sent whenever children were synced, whether or not anything changed.
            if (syncChildren) {
                c.getContentResolver().notifyChange(Uri.parse(LaunchProvider.CONTENT_URI + "/sync_to_network"), null, false);
            }
        // Every call that reaches here broadcasts, with extra_error when something failed; frames
        // that handed off to a retry returned earlier.
        LocalBroadcastManager.getInstance(c).sendBroadcast(finished);
    }

    /**
     * Starts with no 401 retries used.
     */
    public static void syncVersions(Context c, Account a, int projectId) {
        syncVersions(c, a, projectId, 0);
    }
    /**
     * Fetches the versions of one project. projectId is the local _id; the server id is read from
     * the project table and used only in the URL, while rows store the local id.
     */
    public static void syncVersions(Context c, Account a, int projectId, int tries) {
        boolean hasErrors = false;
        boolean updated = false;
        InputStream is = null;
        ArrayList<Integer> currentVersions = new ArrayList<Integer>();
        // broadcast sent when loading has finished
        Intent finished = new Intent("action_loading_finished/702");
        // The token is fetched before the null check; with a null account fetchAuthToken returns
        // null at once, nothing below runs and no broadcast is sent.
        String token = getAuthToken(c, a);
        if (a != null) {
            // get server id of the project from its local id
            int id = projectId; // as fallback use the local id

            // projectId is an int, so the concatenated SQL always holds a plain number.
            Cursor cursor = DatabaseHelper.getInstance(c).getReadableDatabase().rawQuery("SELECT server_id FROM project WHERE _id="+projectId, null);
            if (cursor.getCount()>0) {
                cursor.moveToFirst();
                id = cursor.getInt(0);
            }
            cursor.close();
            // Example: a project with server_id -3 ends here with extra_no_items and no request; a
            // server_id of 0 still goes to the server.
            if (id < 0) {
                // advertise to view that there are no versions to download.
                finished.putExtra("extra_no_items", true);
                LocalBroadcastManager.getInstance(c).sendBroadcast(finished);
                return;
            }
            //http post
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(SERVER_URL + "/api/v1/mobile/projects/" + id + "/versions/");
                Log.i("NetworkUtilities", SERVER_URL + "/api/v1/mobile/projects/" + id + "/versions/");
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("token", token));
                httppost.setEntity(new UrlEncodedFormEntity(params));
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                Log.i("NetworkUtilities", response.getStatusLine().getStatusCode() + " / " + tries);
                // Same retry scheme as syncProjects: at most four retries, and a 401 on the last
                // one marks the sync as failed.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    //retry with a new token, at most 4 times
                    if (tries < 4) {
                        final AccountManager mgr = AccountManager.get(c);
                        mgr.invalidateAuthToken("com.ralrenex.android.account", token);
                        syncVersions(c, a, projectId, ++tries);
                        return;
                    } else {
                        hasErrors = true;
                    }
                } else if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    hasErrors = true;
                }

                is = entity.getContent();
            } catch (Exception e) {
                hasErrors = true;
                Log.e("NetworkUtilities", "Error in http connection " + e.toString());
            }
            //convert response to string
            String result = readStream(is);
            try {
                // This endpoint replies with a bare JSON array, unlike the object with owner and
                // shared lists used for projects.
                JSONArray jsonArray = new JSONArray(result);
                if (jsonArray.length()==0) {
                    finished.putExtra("extra_no_items", true);
                }
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonData = jsonArray.getJSONObject(i);

                    currentVersions.add(jsonData.getInt("id"));
                    ContentValues values = new ContentValues();
                    values.put("_id", jsonData.getString("id"));
                    values.put("server_id", jsonData.getString("id"));
                    values.put("name", jsonData.getString("name"));
                    values.put("device_safe_name", jsonData.getString("device"));
                    // Any orientation other than exactly "landscape" is stored as 0.
                    values.put("orientation", (jsonData.getString("orientation").equals("landscape")) ? 1 : 0);
                    // The local project id, matching what the delete below filters on.
                    values.put("project_id", projectId);
                    values.put("custom_device_width", jsonData.getInt("device_width"));
                    values.put("custom_device_height", jsonData.getInt("device_height"));
                    values.put("dirty", 0);
                    values.put("created_at", jsonData.getString("created_timestamp"));
                    if (!hasEntry(c, "version", values)) {
                        c.getContentResolver().insert(Uri.parse(LaunchProvider.CONTENT_URI + "/202"), values);
                        updated = true;
                    }
                }
            } catch (JSONException e) {
                Log.e("NetworkUtilities", "Json parse exception: " + e.toString());
                hasErrors = true;
            }
            if (!hasErrors) {
                // delete records that are no longer valid
                int count = c.getContentResolver().delete(Uri.parse(LaunchProvider.CONTENT_URI + "/402"), "server_id NOT IN (" + TextUtils.join(",", currentVersions) + ") AND project_id="+projectId+" AND server_id>0", null);
                if (count > 0) {
                    updated = true;
                }
            }
            if (hasErrors) {
                finished.putExtra("extra_error", true);
            }
            // The two notifications run only when an insert or delete happened.
            if (updated) {
                // notify observers of the changed data
                c.getContentResolver().notifyChange(Uri.parse( LaunchProvider.CONTENT_URI + "/100"), null, false);
                c.getContentResolver().notifyChange(Uri.parse(LaunchProvider.CONTENT_URI + "/102"), null, false);
            }

            LocalBroadcastManager.getInstance(c).sendBroadcast(finished);
        }
    }

    public static void syncMockups(Context c, Account a, int version_id) {
        syncMockups(c, a, version_id, 0);
    }
    /**
     * Pulls one version's mockups from the nestedset endpoint, whose entries may embed hotspots
     * and threads, and mirrors all three in one pass. User stats are refreshed before the
     * completion broadcast, so that broadcast waits for one more request.
     */
    public static void syncMockups(Context c, Account a, int version_id, int tries) {
        boolean hasErrors = false;
        boolean updated = false;

        // broadcast sent when loading has finished
        Intent finished = new Intent("action_loading_finished/703");

        String token = getAuthToken(c, a);
        InputStream is = null;

        ArrayList<Integer> currentMockups = new ArrayList<Integer>();
        ArrayList<Integer> currentHotspots = new ArrayList<Integer>();
        ArrayList<Integer> currentThreads = new ArrayList<Integer>();
        // With a null account nothing below runs and no broadcast is sent.
        if (a != null) {
            //get remote version id from local version id:

            int id = version_id; // as fallback use the local id

            // Unlike syncVersions, a negative server id is not checked; the URL is built with
            // whatever id results.
            Cursor cursor = DatabaseHelper.getInstance(c).getReadableDatabase().rawQuery("SELECT server_id FROM version WHERE _id="+version_id, null);
            if (cursor.getCount()>0) {
                cursor.moveToFirst();
                id = cursor.getInt(0);
            }
            cursor.close();
            //http post
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(SERVER_URL + "/api/v1/mobile/projects/" + id + "/mockups/nestedset/");
                Log.i("NetworkUtilities", SERVER_URL + "/api/v1/mobile/projects/" + id + "/mockups/nestedset/");
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("token", token));
                httppost.setEntity(new UrlEncodedFormEntity(params));

                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                Log.i("NetworkUtilities", response.getStatusLine().getStatusCode() + " / " + tries);
                // Same retry scheme as syncVersions, with non-200 statuses marked as errors but
                // still parsed.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    //retry with a new token, at most 4 times
                    if (tries < 4) {
                        final AccountManager mgr = AccountManager.get(c);
                        mgr.invalidateAuthToken("com.ralrenex.android.account", token);
                        syncMockups(c, a, version_id, ++tries);
                        return;
                    } else {
                        hasErrors = true;
                    }
                } else if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    hasErrors = true;
                }

                is = entity.getContent();
            } catch (Exception e) {
                Log.e("NetworkUtilities", "Error in http connection "+e.toString());
                hasErrors = true;
            }
            //convert response to string
            String result = readStream(is);
            // Logs the whole reply body.
            Log.i("NetworkUtilities", result);
            try {
                JSONArray jsonArray = new JSONArray(result);
                if (jsonArray.length()==0) {
                    finished.putExtra("extra_no_items", true);
                }
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonData = jsonArray.getJSONObject(i);

                    currentMockups.add(jsonData.getInt("id"));
                    ContentValues mockupValues = new ContentValues();
                    mockupValues.put("_id", jsonData.getString("id"));
                    mockupValues.put("server_id", jsonData.getString("id"));
                    mockupValues.put("name", jsonData.getString("name"));
                    // version_id is the local id passed in, which the mockup delete below filters
                    // on.
                    mockupValues.put("version_id", version_id);
                    mockupValues.put("img_url", jsonData.getString("photo"));
                    mockupValues.put("thumb_url", jsonData.getString("photo_preview"));
                    mockupValues.put("header_height", jsonData.getDouble("header_height"));
                    mockupValues.put("footer_height", jsonData.getDouble("footer_height"));
                    mockupValues.put("dirty", 0);
                    // The order value is stored as text in mockup_order.
                    mockupValues.put("mockup_order", jsonData.getString("order"));
                    mockupValues.put("created_at", jsonData.getString("created_timestamp"));
                    mockupValues.put("modified_at", jsonData.getString("updated_timestamp"));
                    if (!hasEntry(c, "mockup", mockupValues)) {
                        c.getContentResolver().insert(Uri.parse(LaunchProvider.CONTENT_URI + "/203"), mockupValues);
                        updated = true;
                    }
                    if (jsonData.has("hotspots")) {
                        JSONArray jsonHotspotArray = jsonData.getJSONArray("hotspots");
                        // Looked up after the insert above, so a just-inserted mockup resolves to
                        // its own row; its hotspots and threads point at this local id.
                        int mockupId = findLocalId(jsonData.getInt("id"), "mockup", c);

                        // currentHotspots and currentThreads accumulate across all mockups of the
                        // reply, so each per-mockup delete below is scoped by mockup_id while its
                        // NOT IN list also holds ids of earlier mockups.
                        for (int j = 0; j < jsonHotspotArray.length(); j++) {
                            JSONObject jsonHotspot = jsonHotspotArray.getJSONObject(j);
                            currentHotspots.add(jsonHotspot.getInt("id"));
                            ContentValues hotspotValues = new ContentValues();
                            hotspotValues.put("_id", jsonHotspot.getString("id"));
                            hotspotValues.put("server_id", jsonHotspot.getString("id"));
                            hotspotValues.put("mockup_id", mockupId);
                            // Edges are narrowed to float before storage, and hasEntry compares
                            // them through their decimal text.
                            hotspotValues.put("top", (float) jsonHotspot.getDouble("top"));
                            hotspotValues.put("left", (float) jsonHotspot.getDouble("left"));
                            hotspotValues.put("bottom", (float) jsonHotspot.getDouble("bottom"));
                            hotspotValues.put("right", (float) jsonHotspot.getDouble("right"));

                            // back_button hotspots store linked_to 0 regardless of what the reply
                            // holds.
                            if (jsonHotspot.getString("hotspot_type").equals("back_button")) {

                                hotspotValues.put("linked_to", 0);
                            } else {
                                hotspotValues.put("linked_to", jsonHotspot.getString("linked_to"));
                            }
                            hotspotValues.put("transition", jsonHotspot.getString("transition"));
                            hotspotValues.put("part_of", jsonHotspot.getString("part_of"));
                            hotspotValues.put("dirty", 0);
                            hotspotValues.put("created_at", jsonHotspot.getString("created_timestamp"));
                            hotspotValues.put("modified_at", jsonHotspot.getString("updated_timestamp"));
                            // don't store hotspots with an empty area
                            if (jsonHotspot.getDouble("bottom") > jsonHotspot.getDouble("top") &&
                                    jsonHotspot.getDouble("right") > jsonHotspot.getDouble("left")) {
                                // A new hotspot here does not set updated; only mockup and thread
                                // inserts and the deletes do.
                                if (!hasEntry(c, "hotspot", hotspotValues)) {
                                    c.getContentResolver().insert(Uri.parse(LaunchProvider.CONTENT_URI + "/205"), hotspotValues);
                                }
                            }
                        }
                        // threads are read only for mockups that also have a hotspots key, since
                        // this block sits inside that check.
                        if (jsonData.has("threads")) {
                            // retrieve threads
                            JSONArray jsonThreadArray = jsonData.getJSONArray("threads");
                            Log.i("NetworkUtilities", "    "+jsonThreadArray.toString());
                            for (int k = 0; k < jsonThreadArray.length(); k++) {
                                JSONObject jsonThread = jsonThreadArray.getJSONObject(k);

                                currentThreads.add(jsonThread.getInt("id"));
                                Log.i("NetworkUtilities", "    "+jsonThread.getString("id")+"/");
                                ContentValues threadValues = new ContentValues();
                                threadValues.put("_id", jsonThread.getString("id"));
                                threadValues.put("server_id", jsonThread.getString("id"));
                                threadValues.put("mockup_id", mockupId);
                                threadValues.put("x", jsonThread.getString("x"));
                                threadValues.put("y", jsonThread.getString("y"));
                                threadValues.put("part_of", jsonThread.getString("part_of"));
                                threadValues.put("dirty", 0);
                                threadValues.put("created_at", jsonThread.getString("created_timestamp"));
                                threadValues.put("modified_at", jsonThread.getString("updated_timestamp"));

                                if (!hasEntry(c, "thread", threadValues)) {
                                    c.getContentResolver().insert(Uri.parse(LaunchProvider.CONTENT_URI + "/206"), threadValues);
                                    updated = true;
                                }
                            }
                        }

                        // Pruning runs per mockup inside the loop, so it happens before later
                        // entries are parsed, and a parse error on a later entry does not undo it.
                        if (!hasErrors) {
                            // An empty currentHotspots gives NOT IN (), which removes every
                            // server-backed hotspot of this mockup.
                            int count = c.getContentResolver().delete(Uri.parse(LaunchProvider.CONTENT_URI + "/405"), "server_id NOT IN (" + TextUtils.join(",", currentHotspots) + ")" + " AND mockup_id=" + mockupId + " AND server_id>0", null);
                            if (count > 0) {
                                updated = true;
                            }

                            int threadCount = c.getContentResolver().delete(Uri.parse(LaunchProvider.CONTENT_URI + "/406"), "server_id NOT IN (" + TextUtils.join(",", currentThreads) + ")" + " AND mockup_id=" + mockupId + " AND server_id>0", null);
                            // Logs the count of threads deleted for this mockup.
                            Log.i("NetworkUtilities", "deleted "+threadCount+" for mockup "+jsonData.getString("id")+"/"+jsonData.getString("name"));
                            if (threadCount > 0) {
                                updated = true;
                            }
                        }

                    }
                }
            } catch (JSONException e) {
                Log.e("NetworkUtilities", "Json parse exception: "+e.toString());
                hasErrors = true;
            }
            if (!hasErrors) {
                // Scoped by the local version_id; mockups of other versions are untouched.
                int count = c.getContentResolver().delete(Uri.parse(LaunchProvider.CONTENT_URI + "/403"), "server_id NOT IN (" + TextUtils.join(",", currentMockups) + ") AND version_id=" + version_id+" AND server_id>0", null);
                if (count > 0) {
                    updated = true;
                }
            }

            if (hasErrors) {
                finished.putExtra("extra_error", true);
            }
            // Called whether or not this sync failed.
            syncUserStats(c, a);
            if (updated) {
                // notify observers of the changed data
                c.getContentResolver().notifyChange(Uri.parse( LaunchProvider.CONTENT_URI + "/103"), null);
            }
            // Sent after the user stats request has returned.
            LocalBroadcastManager.getInstance(c).sendBroadcast(finished);
        }
    }

    /**
     * Starts with no 401 retries used.
     */
    public static void syncHotspots(Context c, Account a, int mockupId) {
        syncHotspots(c, a, mockupId, 0);
    }
    /**
     * Fetches the hotspots of one mockup, keyed by its local id. Unlike the other sync methods it
     * sends no broadcast, and any non-200 status returns without touching the database.
     */
    public static void syncHotspots(Context c, Account a, int mockupId, int tries) {
        boolean hasErrors = false;
        boolean updated = false;
        InputStream is = null;
        ArrayList<Integer> currentHotspots = new ArrayList<Integer>();
        String token = getAuthToken(c, a);
        if (a != null) {
            //get remote mockup id from local mockup id:
            int id = mockupId; // as fallback use the local id

            // Local-to-server id lookup; when no row exists the local id itself is used in the
            // URL.
            Cursor cursor = DatabaseHelper.getInstance(c).getReadableDatabase().rawQuery("SELECT server_id FROM mockup WHERE _id="+mockupId, null);
            if (cursor.getCount()>0) {
                cursor.moveToFirst();
                id = cursor.getInt(0);
            }
            cursor.close();

            //http post
            try{
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(SERVER_URL + "/api/v1/mobile/projects/"+id+"/hotspots/");
                Log.i("NetworkUtilities", SERVER_URL + "/api/v1/mobile/projects/"+id+"/hotspots/");
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("token", token));
                httppost.setEntity(new UrlEncodedFormEntity(params));

                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                Log.i("NetworkUtilities", response.getStatusLine().getStatusCode()+" / "+tries);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    //retry with a new token, at most 4 times
                    if (tries < 4 ) {
                        final AccountManager mgr = AccountManager.get(c);
                        mgr.invalidateAuthToken("com.ralrenex.android.account", token);
                        // The return below runs whether or not a retry was made, so after the
                        // fourth retry a final 401 ends silently.
                        syncHotspots(c, a, mockupId, ++tries);
                    }
                    return;
                } else if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    // Any other non-200 status also returns without parsing, unlike syncVersions.
                    return;
                }
                is = entity.getContent();

            }catch(Exception e){
                // Only a transport exception reaches the parsing code with hasErrors set, and the
                // empty body then fails to parse.
                hasErrors = true;
                Log.e("NetworkUtilities", "Error in http connection "+e.toString());
            }
            String result = readStream(is);
            try{
                JSONArray jsonArray = new JSONArray(result);
                for(int i=0;i<jsonArray.length();i++){
                    JSONObject jsonData = jsonArray.getJSONObject(i);
                    currentHotspots.add(jsonData.getInt("id"));
                    ContentValues values = new ContentValues();
                    values.put("_id", jsonData.getString("id"));
                    values.put("server_id", jsonData.getString("id"));
                    values.put("mockup_id", mockupId);
                    values.put("top", (float)jsonData.getDouble("top"));
                    values.put("left", (float)jsonData.getDouble("left"));
                    values.put("bottom", (float)jsonData.getDouble("bottom"));
                    values.put("right", (float)jsonData.getDouble("right"));
                    if (jsonData.getString("hotspot_type").equals("back_button")) {

                        values.put("linked_to", 0);
                    } else {
                        values.put("linked_to", jsonData.getString("linked_to"));
                    }
                    values.put("transition", jsonData.getString("transition"));
                    values.put("part_of", jsonData.getString("part_of"));
                    values.put("dirty", 0);
                    values.put("created_at", jsonData.getString("created_timestamp"));
                    values.put("modified_at", jsonData.getString("updated_timestamp"));
                    // don't store hotspots with an empty area
                    if (jsonData.getDouble("bottom") > jsonData.getDouble("top") &&
                            jsonData.getDouble("right") > jsonData.getDouble("left")) {
                        // Here a new hotspot does set updated, unlike the embedded hotspots in
                        // syncMockups.
                        if (!hasEntry(c, "hotspot", values)) {
                            updated = true;
                            c.getContentResolver().insert(Uri.parse(LaunchProvider.CONTENT_URI + "/205"), values);
                        }
                    }
                }
            }catch(JSONException e){
                Log.e("NetworkUtilities", "Json parse exception: "+e.toString());
                hasErrors = true;
            }
            if (!hasErrors) {
                // delete records that are no longer valid
                int count = c.getContentResolver().delete(Uri.parse(LaunchProvider.CONTENT_URI + "/405"), "server_id NOT IN (" + TextUtils.join(",", currentHotspots) + ") AND mockup_id=" + mockupId + " AND server_id>0", null);
                if (count > 0) {
                    updated = true;
                }
            }
            if (updated) {
                // notify observers of the changed data
                c.getContentResolver().notifyChange(Uri.parse( LaunchProvider.CONTENT_URI + "/105"), null, false);
            }
        }
    }

    public static void syncThreads(Context c, Account a, int mockupId) {
        syncThreads(c, a, mockupId, 0);
    }
    /**
     * Fetches one mockup's threads together with their comments and each comment's author. Like
     * syncHotspots, a non-200 status returns early without a broadcast, and the only observer
     * notification is at the end.
     */
    public static void syncThreads(Context c, Account a, int mockupId, int tries) {
        boolean hasErrors = false;
        InputStream is = null;
        ArrayList<Integer> currentThreads = new ArrayList<Integer>();
        ArrayList<Integer> currentComments = new ArrayList<Integer>();
        String token = getAuthToken(c, a);
        if (a != null) {
            //get remote mockup id from local mockup id:
            int id = mockupId; // as fallback use the local id

            // Same local-to-server mapping as syncHotspots.
            Cursor cursor = DatabaseHelper.getInstance(c).getReadableDatabase().rawQuery("SELECT server_id FROM mockup WHERE _id="+mockupId, null);
            if (cursor.getCount()>0) {
                cursor.moveToFirst();
                id = cursor.getInt(0);
            }
            cursor.close();

            //http post
            try{
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(SERVER_URL + "/api/v1/mobile/projects/"+id+"/threads/");
                Log.i("NetworkUtilities", SERVER_URL + "/api/v1/mobile/projects/"+id+"/threads/");
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("token", token));
                httppost.setEntity(new UrlEncodedFormEntity(params));
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                Log.i("NetworkUtilities", response.getStatusLine().getStatusCode()+" / "+tries);
                // Same retry-then-return handling as syncHotspots.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    //retry with a new token, at most 4 times
                    if (tries < 4 ) {
                        final AccountManager mgr = AccountManager.get(c);
                        mgr.invalidateAuthToken("com.ralrenex.android.account", token);
                        syncThreads(c, a, mockupId, ++tries);
                    }
                    return;
                } else if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    return;
                }
                is = entity.getContent();

            }catch(Exception e){
                hasErrors = true;
                Log.e("NetworkUtilities", "Error in http connection "+e.toString());
            }
            String result = readStream(is);
            Log.i("NetworkUtilities", result);
            // Declared after the request so the early returns above never reach the notify code.
            boolean updated = false;
            try{
                JSONArray jsonArray = new JSONArray(result);
                for(int i=0;i<jsonArray.length();i++){
                    JSONObject jsonData = jsonArray.getJSONObject(i);
                    currentThreads.add(jsonData.getInt("id"));
                    ContentValues values = new ContentValues();
                    values.put("_id", jsonData.getString("id"));
                    values.put("server_id", jsonData.getString("id"));
                    values.put("mockup_id", mockupId);
                    values.put("x", jsonData.getString("x"));
                    values.put("y", jsonData.getString("y"));
                    values.put("part_of", jsonData.getString("part_of"));
                    values.put("dirty", 0);
                    values.put("created_at", jsonData.getString("created_timestamp"));
                    values.put("modified_at", jsonData.getString("updated_timestamp"));
                    if (!hasEntry(c, "thread", values)) {
                        c.getContentResolver().insert(Uri.parse(LaunchProvider.CONTENT_URI + "/206"), values);
                        updated = true;
                    }
                    // getJSONArray throws when a thread has no "comments" key, which abandons the
                    // rest of the reply and skips the thread delete.
                    JSONArray commentsArray = jsonData.getJSONArray("comments");
                    for (int j = 0; j < commentsArray.length(); j++) {
                        JSONObject jsonComment = commentsArray.getJSONObject(j);
                        // getJSONObject throws when a comment has no nested user object.
                        JSONObject jsonNestedUser = jsonComment.getJSONObject("user");

                        currentComments.add(jsonComment.getInt("id"));
                        ContentValues commentValues = new ContentValues();
                        commentValues.put("_id", jsonComment.getString("id"));
                        commentValues.put("server_id", jsonComment.getString("id"));
                        commentValues.put("comment", jsonComment.getString("body"));
                        // Comments reference their thread by its local id, as the dialog and the
                        // upload do. hasEntry ignores thread_id when checking for duplicates.
                        commentValues.put("thread_id", findLocalId(jsonData.getInt("id"), "thread", c));
                        // user_id holds the author's server id, which is also the _id inserted
                        // into the user table below.
                        commentValues.put("user_id", jsonNestedUser.getString("id"));
                        commentValues.put("dirty", 0);
                        commentValues.put("created_at", jsonComment.getString("created_timestamp"));
                        commentValues.put("modified_at", jsonComment.getString("updated_timestamp"));
                        if (!hasEntry(c, "comment", commentValues)) {
                            c.getContentResolver().insert(Uri.parse(LaunchProvider.CONTENT_URI + "/207"), commentValues);
                            updated = true;
                        }

                        // The author is inserted once per comment on every sync, with no hasEntry
                        // check and without setting updated.
                        ContentValues userValues = new ContentValues();
                        userValues.put("_id", jsonNestedUser.getString("id"));
                        userValues.put("name", jsonNestedUser.getString("first_name"));
                        userValues.put("thumb_url", jsonNestedUser.getString("icon"));

                        c.getContentResolver().insert(Uri.parse(LaunchProvider.CONTENT_URI + "/210"), userValues);
                    }
                    // currentComments accumulates across threads, but the delete is scoped by
                    // thread_id, which findLocalId computes again for the current thread.
                    if (!hasErrors) {
                        // delete records that are no longer valid
                        int countComments = c.getContentResolver().delete(Uri.parse(LaunchProvider.CONTENT_URI + "/407"), "server_id NOT IN (" + TextUtils.join(",", currentComments) + ") AND thread_id=" + findLocalId(jsonData.getInt("id"), "thread", c) + " AND server_id>0", null);
                        if (countComments > 0) {
                            updated = true;
                        }
                    }
                }
            }catch(JSONException e){
                Log.e("NetworkUtilities", "Json parse exception: "+e.toString());
                hasErrors = true;
            }
            if (!hasErrors) {
                // delete records that are no longer valid
                int count = c.getContentResolver().delete(Uri.parse(LaunchProvider.CONTENT_URI + "/406"), "server_id NOT IN (" + TextUtils.join(",", currentThreads) + ") AND mockup_id=" + mockupId + " AND server_id>0", null);
                Log.i("NetworkUtilities", mockupId+" mockup: ddeleted threads="+count);
                if (count > 0) {
                    updated = true;
                }
            }
            Log.i("NetworkUtilities", "downloaded threads / notify: "+updated);
            // Both thread and comment observers are notified together when either changed.
            if (updated) {
                // notify observers of the changed data
                c.getContentResolver().notifyChange(Uri.parse( LaunchProvider.CONTENT_URI + "/106"), null, false);
                c.getContentResolver().notifyChange(Uri.parse( LaunchProvider.CONTENT_URI + "/107"), null, false);
            }
        }
    }

    /**
     * Starts fetchUserStats with no retries used.
     */
    public static void syncUserStats(Context c, Account a) {
        fetchUserStats(c, a, 0);
    }
    /**
     * Posts the token to the stats endpoint, copies the reply into the account's user data and
     * broadcasts user_data_updated on success. Failures are only logged; unlike the sync methods
     * there is no error broadcast.
     */
    public static void fetchUserStats(Context c, Account a, int tries) {
        String token = getAuthToken(c, a);
        InputStream is = null;
        if (a != null) {
            //http post
            HttpPost httppost;
            try {
                HttpClient httpclient = new DefaultHttpClient();
                httppost = new HttpPost(SERVER_URL + "/api/v1/mobile/users/stats/");
                Log.i("NetworkUtilities", SERVER_URL + "/api/v1/mobile/projects/users/stats/");
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("token", token));
                httppost.setEntity(new UrlEncodedFormEntity(params));
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                Log.i("NetworkUtilities", response.getStatusLine().getStatusCode() + " / " + tries);
                // After the fourth retry a 401 falls through and its body is parsed like any other
                // reply; other statuses are not checked.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                    //retry with a new token, at most 4 times
                    if (tries < 4) {
                        final AccountManager mgr = AccountManager.get(c);
                        mgr.invalidateAuthToken("com.ralrenex.android.account", token);
                        fetchUserStats(c, a, ++tries);
                        return;
                    }
                }
                is = entity.getContent();

            } catch (Exception e) {
                Log.e("NetworkUtilities", "Error in http connection " + e.toString());
            }
            //convert response to string
            String result = readStream(is);
            Log.i("NetworkUtilities", "USER STATS: " + result);
            try {
                JSONObject jsonData = new JSONObject(result);
                String accountType = jsonData.getString("account_type");
                // A missing account_trial counts as false, and a missing or null expiry becomes
                // -1.
                boolean isTrialAccount = (jsonData.has("account_trial") ? jsonData.getBoolean("account_trial") : false);
                int expiryTime = (jsonData.has("account_expire_at") && !jsonData.isNull("account_expire_at") ? jsonData.getInt("account_expire_at") : -1);

                // Example: account_type "unlimited" is stored as type "pro", expiry -1 and trial
                // "true", whatever the reply said for those keys.
                if (accountType.equals("unlimited") || accountType.equals("team")) {
                    accountType = "pro";
                    expiryTime = -1;
                    isTrialAccount = true;
                }

                AccountManager manager = AccountManager.get(c);
                // getString stores the numeric id as text, which getUserId later checks and parses
                // back.
                manager.setUserData(a, "user_id", jsonData.getString("id"));
                manager.setUserData(a, "user_name", jsonData.getString("first_name") + " " + jsonData.getString("last_name"));
                // storage comes from the nested stats object; a missing key throws after user_id
                // and user_name are already written, leaving the rest unchanged.
                manager.setUserData(a, "user_storage", jsonData.getJSONObject("stats").getString("storage"));
                manager.setUserData(a, "user_account_trial", String.valueOf(isTrialAccount));
                manager.setUserData(a, "user_account_type", accountType);
                manager.setUserData(a, "user_expires_at", String.valueOf(expiryTime));
                manager.setUserData(a, "user_icon", jsonData.getString("icon"));
                // trigger account UI updates
                LocalBroadcastManager.getInstance(c).sendBroadcast(new Intent("user_data_updated"));
            } catch (JSONException e) {
                Log.e("NetworkUtilities", "Json parse exception: " + e.toString());
            }

        }
    }

    /**
     * True when the given table already holds a row whose columns all equal values, ignoring _id and
     * thread_id. Strings are quoted with sqlEscapeString. Other values are written inline through
     * string concatenation, so a float column is compared against its decimal text.
     */
    private static boolean hasEntry(Context c, String table, ContentValues values) {
        String selection = "";
        for(Map.Entry<String, Object> entry : values.valueSet()){
            Object value = entry.getValue();
            // Both keys are skipped whatever their value, so they never appear in the selection.
            if (entry.getKey().equals("_id") || entry.getKey().equals("thread_id")) {
                // local ids are not compared
            } else if (value instanceof String){
                selection += entry.getKey()+"="+ DatabaseUtils.sqlEscapeString(entry.getValue().toString()) +  " AND ";
        } else {
            // Non-string values are inlined by toString: Integer 0 gives "dirty=0" and Float 0.25
            // gives "top=0.25".
            selection += entry.getKey()+"="+entry.getValue()+" AND ";
        }
        }
        // Example: {_id:7, name:'A', dirty:0} builds "name='A' AND dirty=0 AND ", and trimming
        // four characters leaves "name='A' AND dirty=0 ". values must hold at least one column
        // besides _id and thread_id, otherwise the end index is negative and substring throws.
        selection = selection.substring(0, selection.length()-4);
        SQLiteDatabase db = DatabaseHelper.getInstance(c).getReadableDatabase();
        // Counts matching rows with no selection arguments, since every value is already inlined.
        return DatabaseUtils.queryNumEntries(db, table, selection) > 0;
    }

    /**
     * Returns the _id of the first row in tbl whose server_id equals id, or id itself when no row
     * matches. tbl is concatenated into the SQL, and the calls here pass only the table names
     * "project", "mockup" and "thread".
     */
    private static int findLocalId(int id, String tbl, Context c) {

        Cursor cursor = DatabaseHelper.getInstance(c).getReadableDatabase().rawQuery("SELECT _id FROM "+ tbl +" WHERE server_id="+id, null);
        if (cursor!=null && cursor.getCount()>0) {
            cursor.moveToFirst();
            id = cursor.getInt(0);
        }
        if (cursor != null) cursor.close();

        return id;
    }

    /**
     * Builds a new SyncTask on each call and starts it with execute().
     */
    public static void startBackgroundSync(Context c) {
        new SyncTask(c).execute();
    }
    /**
     * Same intent as in getAccount, started unconditionally, whatever accounts or preferences
     * exist.
     */
    public static void startAddingAccount(Context c) {
        // take them to login screen
        Intent intent = new Intent(c, AuthActivity.class);
        intent.putExtra("addingnewaccount", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        c.startActivity(intent);
    }

    /**
     * Removes the account through removeAccount with no callback or handler, so the call returns
     * without waiting for the removal, then clears seven local tables directly through the
     * database. Deleting through SQLiteDatabase instead of the provider sends no change
     * notifications, so open cursors are not told the data is gone.
     */
    public static void logout(Context c) {

        Account account = NetworkUtilities.getAccount(c);
        AccountManager manager = AccountManager.get(c);
        if (account != null) {
            manager.removeAccount(account, null, null);
        }
        SQLiteDatabase db = DatabaseHelper.getInstance(c).getWritableDatabase();
        // A null where clause deletes every row of each table.
        db.delete("project", null, null);
        db.delete("version", null, null);
        db.delete("mockup", null, null);
        db.delete("hotspot", null, null);
        db.delete("thread", null, null);
        db.delete("comment", null, null);
        db.delete("user", null, null);

    }

}
