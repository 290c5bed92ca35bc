/*
 * Pushes locally changed records to the server over HTTP, one kind at a time, and writes each
 * server reply back into the local content provider. syncAll first gets an account and an auth
 * token. It then runs a delete pass and an upload pass for each kind, in parent-to-child order,
 * because each child query only picks rows whose parent already has a positive server id. Rows are
 * chosen by their dirty, deleted or order_dirty flags. A negative server_id goes to an add
 * endpoint and is then replaced by the id the server returns. The accountManager and authToken
 * fields are shared by every pass, and a 401 in any pass swaps authToken for a fresh token that
 * later passes keep using.
 */
package com.ralrenex.data.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.ralrenex.data.LaunchProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an IntentService, each start request is handled in turn on one background worker thread. This
 * keeps the blocking account and network calls below off the main thread, and two sync runs from
 * this service never overlap.
 */
public class UploadService extends IntentService {
    /**
     * Sent as the token field of every request. syncAll fills it before any pass runs, and each
     * pass overwrites it after a 401, so later passes start with the refreshed value.
     */
    private String authToken;
    /**
     * Set at the start of syncAll and read by findAccount and by every pass's 401 handling, so
     * syncAll must run before any of those methods.
     */
    private AccountManager accountManager;

    /**
     * The simple class name is passed to IntentService, which uses it to name its worker thread.
     */
    public UploadService() {
        super(UploadService.class.getSimpleName());
    }

    /**
     * The intent's extras and action are not read; any start request triggers one full run of
     * syncAll.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        syncAll();
    }

    /**
     * Runs one full sync. If no account exists, or no usable token can be got, it calls
     * handleAuthFailure and returns before any request is sent. Otherwise the passes run in a
     * fixed order and none of them returns a result, so a request that fails in one pass is logged
     * and the following passes still run.
     */
    public void syncAll() {
        Account account;

        try {
            // Stored in the field so findAccount and the 401 handling in every pass can reuse the
            // same instance.
            accountManager = AccountManager.get(this);

            account = findAccount();

            // A missing account is turned into an AuthenticatorException so it shares the catch
            // path below that ends the run through handleAuthFailure.
            if (account == null) throw new AuthenticatorException("");

            // Blocks the worker thread until the token is ready. With notifyAuthFailure set to
            // true, AccountManager returns null and posts a notification instead of prompting when
            // the user must enter credentials again, which is why the result is checked for null
            // next.
            authToken = accountManager.blockingGetAuthToken(account, "com.ralrenex.android.account", true);
            // A null or empty token is treated like an authenticator error, so every way of
            // failing to authenticate leads to the same handleAuthFailure call.
            if (authToken == null || authToken.isEmpty())
                throw new AuthenticatorException("");

        } catch (OperationCanceledException e) {
            // All three catches do the same thing: the stack trace is printed, handleAuthFailure
            // runs, and the method returns before any pass, so no local row is sent or changed.
            e.printStackTrace();
            handleAuthFailure();
            return;
        } catch (AuthenticatorException e) {
            e.printStackTrace();
            handleAuthFailure();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            handleAuthFailure();
            return;
        }

        // Deletes run before uploads for each kind, and parents run before children: projects,
        // versions, mockups, hotspots, threads, then comments. Each child upload query filters on
        // a positive parent server id. A parent added earlier in this run therefore gets its
        // server id first and its children can go out in the same run; otherwise they wait for a
        // later run.
        deleteProjects(account);
        uploadProjects(account);

        deleteVersions(account);
        uploadVersions(account);

        // uploadMockups rewrites hotspot linked_to values from a mockup's old server id to the
        // returned one, so it must run before uploadHotspots sends those values.
        deleteMockups(account);
        uploadMockups(account);

        deleteHotspots(account);
        uploadHotspots(account);

        deleteThreads(account);
        uploadThreads(account);

        // Comments have only an upload pass; there is no delete pass for them here.
        uploadComments(account);

        // Runs after uploadMockups so that mockups added in this run already carry their server
        // ids when the order fields are built.
        uploadMockupOrder(account);

        // Runs only after every pass above has returned, whatever each pass managed to send.
        NetworkUtilities.syncUserStats(this, account);
    }

    /**
     * Sends each project row with dirty=1 to the add or change endpoint and copies the returned
     * id, name, icon and creation time back into the row, clearing dirty. The update matches on
     * the old server_id, so a row with server_id -3 that is answered with id 128 ends up with
     * server_id 128. If the reply cannot be parsed, the row keeps dirty=1 and is sent again on the
     * next run.
     */
    private void uploadProjects(Account account) {
        Log.i("UploadService", "upload projects");

        // The loop reads these columns by index, so their order matters: 0 is server_id, 1 is name
        // and 2 is thumb_url.
        String[] projection = {
                "server_id",
                "name",
                "thumb_url",
                "_id"
        };

        ContentResolver resolver = getContentResolver();

        Uri uri = Uri.parse(LaunchProvider.CONTENT_URI + "/101");
        Cursor cursor = resolver.query(uri, projection, "dirty=1", null, null);

        // With no dirty rows, no HTTP client is created and no change notification is sent; the
        // cursor is still closed at the end.
        if (cursor.getCount() > 0)
        {
            // One client and one retry counter serve the whole loop. retries counts every 401 in
            // this call, not per row, so once the fifth 401 arrives the loop stops retrying and
            // goes on to read that reply.
            HttpClient httpClient = new DefaultHttpClient();
            // Declared outside the loop; after each request it is handed to
            // NetworkUtilities.readStream for the JSON text.
            InputStream inputStream = null;
            int retries = 0;

            HttpPost httpPost;
            // The loop checks isAfterLast on every turn, and a 401 retry skips moveToNext so that
            // the same row is sent again.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // A negative server_id goes to the add endpoint. Zero or a positive id goes to the
                // change endpoint, with that id in the path, for example projects/128/change/.
                if (cursor.getInt(0) < 0) {
                    Log.i("UploadService", "Add project: " + cursor.getString(1));
                    httpPost = new HttpPost(NetworkUtilities.SERVER_URL + "/api/v1/mobile/projects/add/");
                } else {
                    Log.i("UploadService", "Modify project: " + cursor.getString(1));
                    httpPost = new HttpPost(NetworkUtilities.SERVER_URL + "/api/v1/mobile/projects/"+cursor.getInt(0)+"/change/");
                }

                try {
                    // Browser-compatible multipart with UTF-8 so that non-ASCII project names keep
                    // their characters; the token part uses StringBody's default charset.
                    MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));
                    multipartEntity.addPart("token", new StringBody(authToken));
                    multipartEntity.addPart("name", new StringBody(cursor.getString(1), Charset.forName("UTF-8")));

                    if (cursor.getString(2) != null) {
                        // Only paths under /data or /storage (or the app's own files) are treated as
                        // local files. Any other value is the server's "icon" field stored below, and
                        // it is not sent again.
                        if(cursor.getString(2).startsWith("/data") || cursor.getString(2).startsWith("/storage") || cursor.getString(2).startsWith(getFilesDir().getPath())) {
                            // The file part is named after the project with a .png suffix and is
                            // labelled image/png.
                            FileBody fb = new FileBody(new File(cursor.getString(2)), cursor.getString(1)+".png", "image/png", "UTF-8");
                            multipartEntity.addPart("icon", fb);
                        }
                    }

                    httpPost.setEntity(multipartEntity);

                    // Blocks on the network. Any exception here or while building the parts lands
                    // in the catch below, which only logs it.
                    HttpResponse response = httpClient.execute(httpPost);
                    HttpEntity httpEntity = response.getEntity();

                    // A 401 means the token was rejected. Its reply is read out, which frees the
                    // client's one connection for the retry. The token is invalidated so the
                    // account manager does not hand back the same cached value, a fresh one is
                    // fetched, and the row is retried.
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                        Log.w("UploadService", "unauthorized, invalidate token");
                        httpEntity.consumeContent();

                        accountManager.invalidateAuthToken("com.ralrenex.android.account", authToken);

                        try {
                            // The refreshed token is written to the shared field, so the rebuilt
                            // request on retry and every later pass use it. If fetching throws,
                            // the exception is only printed and the field keeps its old value.
                            authToken = accountManager.blockingGetAuthToken(account, "com.ralrenex.android.account", true);
                        } catch (OperationCanceledException e) {
                            e.printStackTrace();
                        } catch (AuthenticatorException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        retries++;

                        // Below five, continue restarts the loop body for the same row without
                        // moveToNext. For example, the first 401 makes retries 1, and the row is
                        // posted again with a multipart body rebuilt around the new token.
                        if (retries < 5) {
                            Log.w("UploadService", "retry with new token");
                            continue;
                        }
                    }

                    // The JSON is parsed after this try block, so a parse error is logged
                    // separately from a connection error.
                    inputStream = httpEntity.getContent();
                } catch (Exception e) {
                    Log.e("UploadService", "Error in http connection "+e.toString());
                    e.printStackTrace();
                }

                String json = NetworkUtilities.readStream(inputStream);
                Log.i("UploadService", json);

                try {
                    // The reply must hold a result object. A missing result or a missing key
                    // throws JSONException, which leaves the row unchanged with dirty=1.
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject result = jsonObject.getJSONObject("result");

                    Log.i("UploadService", "name / icon: " + result.getString("name") + " / " + result.getString("icon"));

                    ContentValues values = new ContentValues();
                    values.put("server_id", result.getString("id"));
                    values.put("name", result.getString("name"));
                    // thumb_url takes the server's icon value, replacing the local file path that
                    // was just uploaded.
                    values.put("thumb_url", result.getString("icon"));
                    values.put("dirty", 0);
                    values.put("created_at", result.getString("created_timestamp"));

                    Uri u = Uri.parse(LaunchProvider.CONTENT_URI + "/301");
                    // Matches the row by the old server_id, read from the cursor before this
                    // update, so a locally added row is re-keyed to the server's id.
                    getContentResolver().update(u, values, "server_id=?", new String[]{cursor.getString(0)});
                } catch (JSONException e) {
                    Log.e("UploadService", "Json parse exception: " + e.toString());
                }

                cursor.moveToNext();
            }

            // One notification is sent after the loop. The false syncToNetwork argument tells the
            // resolver not to request a network sync for this change, while observers of the
            // notified URI are still told about it.
            resolver.notifyChange(Uri.parse(LaunchProvider.CONTENT_URI + "/100/dont_sync_to_network"), null, false);
        }

        // Reached on every path through the method, including when no rows matched.
        cursor.close();
    }

    /**
     * Removes projects flagged deleted=1. A row with a negative server_id was never added on the
     * server, so it is only deleted locally. Other rows are posted to the delete endpoint. The
     * local row is deleted only on a 200 reply; any other status except 401 leaves it flagged for
     * a later run, and the loop moves on to the next row.
     */
    private void deleteProjects(Account account)
    {
        Log.i("UploadService", "delete projects");

        String[] projection = {
                "server_id"
        };

        ContentResolver resolver = getContentResolver();

        Uri uri = Uri.parse(LaunchProvider.CONTENT_URI + "/101");
        Cursor cursor = resolver.query(uri, projection,
                "deleted=1", null, null);

        if (cursor.getCount() > 0) {
            // Like the upload passes, one client and one retries counter serve every row, so the
            // five-retry limit covers all 401s in this call together.
            HttpClient httpClient = new DefaultHttpClient();
            int retries=0;

            cursor.moveToFirst();
            HttpPost httpPost;

            while (!cursor.isAfterLast()) {
                Log.i("UploadService", "delete project (id): " + cursor.getString(0));

                // No request is needed for a negative id. The row is dropped locally, and the
                // cursor is advanced before the continue, because the continue skips the
                // moveToNext at the bottom.
                if(cursor.getInt(0) < 0) {
                    Uri u = Uri.parse(LaunchProvider.CONTENT_URI + "/401");
                    getContentResolver().delete(u, "server_id=?", new String[] { cursor.getString(0) });

                    cursor.moveToNext();

                    continue;
                }

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                // The token is the only form field; the project id travels in the URL path.
                nameValuePairs.add(new BasicNameValuePair("token", authToken));

                try {

                    httpPost = new HttpPost(NetworkUtilities.SERVER_URL + "/api/v1/mobile/projects/"+cursor.getString(0)+"/delete/");
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    HttpResponse response = httpClient.execute(httpPost);
                    HttpEntity entity = response.getEntity();
                    // The body is read out right away whatever the status. Only the status code is
                    // used, and reading the body frees the client's connection before the next
                    // request.
                    entity.consumeContent();

                    Log.i("UploadService", "status: " + response.getStatusLine().getStatusCode());

                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                        Log.w("UploadService", "unauthorized, invalidate token");
                        accountManager.invalidateAuthToken("com.ralrenex.android.account", authToken);

                        try {
                            authToken = accountManager.blockingGetAuthToken(account, "com.ralrenex.android.account", true);
                        } catch (OperationCanceledException e) {
                            e.printStackTrace();
                        } catch (AuthenticatorException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        retries++;

                        if (retries < 5) {
                            Log.w("UploadService", "retry with new token");
                            // As in uploadProjects, continue retries this same row, and the form
                            // holding the token is rebuilt at the top of the loop with the new
                            // value.
                            continue;
                        }
                    } else if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        // Only a 200 removes the local row. The delete goes through a different
                        // URI from the query and matches on server_id.
                        Uri u = Uri.parse(LaunchProvider.CONTENT_URI + "/401");
                        getContentResolver().delete(u, "server_id=?", new String[] { cursor.getString(0) });
                    }
                } catch (Exception e) {
                    // A connection error is logged and the row keeps deleted=1, so it is tried
                    // again on the next run.
                    Log.e("UploadService", "Error in http connection " + e.toString());
                }

                cursor.moveToNext();
            }

            resolver.notifyChange(Uri.parse(LaunchProvider.CONTENT_URI + "/100/dont_sync_to_network"), null, false);
        }

        cursor.close();
    }

    /**
     * Sends version rows with dirty=1 whose project already has a positive server id, as form
     * fields. It writes the returned id, name, device and creation time back and clears dirty. The
     * project's server id comes from a subquery in the projection and is used both in the URL and,
     * through its alias project_server_id, in the selection.
     */
    private void uploadVersions(Account account)
    {
        Log.i("UploadService", "upload versions");

        String[] projection = {
                "version.server_id",
                "version.name",
                "(SELECT project.server_id FROM project WHERE version.project_id=project._id) AS project_server_id",
                "device.safe_name",
                "version.custom_device_width",
                "version.custom_device_height",
                "version.orientation",
        };

        ContentResolver resolver = getContentResolver();

        Uri uri = Uri.parse(LaunchProvider.CONTENT_URI + "/109");
        // project_server_id>0 holds back versions of projects that are not yet on the server. They
        // stay dirty until a run in which their project is uploaded first.
        Cursor cursor = resolver.query(uri, projection, "dirty=1 AND "+"project_server_id>0", null, null);

        Log.i("UploadService", "upload " + cursor.getCount() + " versions");

        if (cursor.getCount() > 0) {
            HttpClient httpClient = new DefaultHttpClient();
            InputStream inputStream = null;
            int retries=0;

            HttpPost httpPost;
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String url;
                if(cursor.getInt(0) < 0){
                    Log.i("UploadService", "Add version: " + cursor.getString(1));
                    // Column 2 is the project's server id, so the URL nests the version under its
                    // project. For example, project 12 with version server_id -1 posts to
                    // projects/12/versions/add/.
                    url = NetworkUtilities.SERVER_URL + "/api/v1/mobile/projects/"+cursor.getInt(2)+"/versions/add/";
                } else {
                    Log.i("UploadService", "Modify version: " + cursor.getString(1));
                    // For an existing version both ids go in the path, for example
                    // projects/12/versions/40/change/.
                    url = NetworkUtilities.SERVER_URL + "/api/v1/mobile/projects/"+cursor.getInt(2)+"/versions/"+cursor.getInt(0)+"/change/";
                }

                Log.i("UploadService", "url: "+url);

                httpPost = new HttpPost(url);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("token", authToken));
                nameValuePairs.add(new BasicNameValuePair("name", cursor.getString(1)));
                // The projection reads device.safe_name, so the provider's query for this URI must
                // make the device table available.
                nameValuePairs.add(new BasicNameValuePair("device", cursor.getString(3)));
                nameValuePairs.add(new BasicNameValuePair("device_width", cursor.getString(4)));
                nameValuePairs.add(new BasicNameValuePair("device_height", cursor.getString(5)));

                // Orientation is stored as an integer. 1 is sent as landscape, and any other
                // value, 0 included, is sent as portrait.
                nameValuePairs.add(new BasicNameValuePair("orientation", cursor.getInt(6) == 1 ? "landscape" : "portrait"));

                try {
                    // UTF-8 is given explicitly, so names with non-ASCII characters are
                    // percent-encoded as UTF-8 in the form body.
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                    HttpResponse response = httpClient.execute(httpPost);
                    HttpEntity httpEntity = response.getEntity();

                    Log.i("UploadService", "status: " + response.getStatusLine().getStatusCode());

                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                        Log.w("UploadService", "unauthorized, invalidate token");
                        httpEntity.consumeContent();

                        accountManager.invalidateAuthToken("com.ralrenex.android.account", authToken);

                        try {
                            authToken = accountManager.blockingGetAuthToken(account, "com.ralrenex.android.account", true);
                        } catch (OperationCanceledException e) {
                            e.printStackTrace();
                        } catch (AuthenticatorException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        retries++;

                        if (retries < 5) {
                            Log.w("UploadService", "retry with new token");
                            continue;
                        }
                    }

                    // On a 401 that has run out of retries, execution also reaches this point with
                    // the reply body already consumed.
                    inputStream = httpEntity.getContent();
                } catch (Exception e) {
                    Log.e("UploadService", "Error in http connection "+e.toString());
                }

                String json = NetworkUtilities.readStream(inputStream);

                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject result = jsonObject.getJSONObject("result");

                    Log.i("UploadService", "Device: " + result.getString("device"));

                    ContentValues values = new ContentValues();
                    values.put("server_id", result.getString("id"));
                    values.put("name", result.getString("name"));
                    // The device value the server returns is stored in device_safe_name, the
                    // column the projection read as device.safe_name.
                    values.put("device_safe_name", result.getString("device"));
                    values.put("dirty", 0);
                    values.put("created_at", result.getString("created_timestamp"));

                    Uri u = Uri.parse(LaunchProvider.CONTENT_URI + "/302");
                    // Re-keys the row by its old server_id, as in uploadProjects; the write goes
                    // through a different URI from the query.
                    getContentResolver().update(u, values, "server_id=?", new String[]{cursor.getString(0)});

                } catch (JSONException e) {
                    Log.e("UploadService", "Json parse exception: " + e.toString());
                }

                cursor.moveToNext();
            }

            resolver.notifyChange(Uri.parse(LaunchProvider.CONTENT_URI + "/100/dont_sync_to_network"), null, false);
        }

        cursor.close();
    }

    /**
     * Deletes versions flagged deleted=1. Negative server ids are removed locally only. Other rows
     * are posted to a delete URL built from the parent project's server id and the version's own
     * id. A 200 removes the local row, and a 401 refreshes the token and retries. Any other status
     * closes the cursor and returns at once, so later rows stay flagged and no change notification
     * is sent for this pass.
     */
    private void deleteVersions(Account account)
    {
        Log.i("UploadService", "delete versions");

        String[] projection = {
                "version.server_id",
                "(SELECT project.server_id FROM project WHERE version.project_id=project._id)"
        };

        ContentResolver resolver = getContentResolver();

        Uri uri = Uri.parse(LaunchProvider.CONTENT_URI + "/102");
        Cursor cursor = resolver.query(uri, projection,
                "version.deleted=1", null, null);

        if (cursor.getCount() > 0) {
            HttpClient httpClient = new DefaultHttpClient();
            int retries=0;

            cursor.moveToFirst();
            HttpPost httpPost;

            while (!cursor.isAfterLast()) {
                Log.i("UploadService", "delete version (id): " + cursor.getString(0));

                // Same local-only removal for negative ids as in deleteProjects, with the cursor
                // advanced before the continue.
                if(cursor.getInt(0) < 0) {
                    Uri u = Uri.parse(LaunchProvider.CONTENT_URI + "/402");
                    getContentResolver().delete(u, "server_id=?", new String[] { cursor.getString(0) });

                    cursor.moveToNext();

                    continue;
                }

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("token", authToken));

                try {
                    // For example, project 12 and version 40 give projects/12/versions/40/delete/.
                    httpPost = new HttpPost(NetworkUtilities.SERVER_URL + "/api/v1/mobile/projects/"+cursor.getString(1)+"/versions/"+cursor.getString(0)+"/delete/");
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    HttpResponse response = httpClient.execute(httpPost);
                    HttpEntity entity = response.getEntity();
                    entity.consumeContent();

                    Log.i("UploadService", "status: " + response.getStatusLine().getStatusCode());

                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                        Log.w("UploadService", "unauthorized, invalidate token");
                        accountManager.invalidateAuthToken("com.ralrenex.android.account", authToken);

                        try {
                            authToken = accountManager.blockingGetAuthToken(account, "com.ralrenex.android.account", true);
                        } catch (OperationCanceledException e) {
                            e.printStackTrace();
                        } catch (AuthenticatorException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        retries++;

                        if (retries < 5) {
                            Log.w("UploadService", "retry with new token");
                            continue;
                        }
                    } else if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        Uri u = Uri.parse(LaunchProvider.CONTENT_URI + "/402");
                        getContentResolver().delete(u, "server_id=?", new String[] { cursor.getString(0) });
                    } else {
                        // Stops the whole pass on any other status. The cursor is closed here
                        // because the return skips the close at the end of the method.
                        cursor.close();
                        return;
                    }
                } catch (Exception e) {
                    // A connection error only skips the current row; unlike an unexpected status,
                    // it does not end the pass.
                    Log.e("UploadService", "Error in http connection " + e.toString());
                }

                cursor.moveToNext();
            }

            resolver.notifyChange(Uri.parse(LaunchProvider.CONTENT_URI + "/100/dont_sync_to_network"), null, false);
        }

        cursor.close();
    }

    /**
     * Sends mockup rows with dirty=1 whose version already has a positive server id, as multipart
     * forms. The image file is attached when img_url is a local path. The reply's id, name, image
     * and preview values, header and footer heights and timestamps are written back and dirty is
     * cleared. The method then points every hotspot that linked to the mockup's old server id at
     * the new one.
     */
    private void uploadMockups(Account account)
    {
        Log.i("UploadService", "upload mockups");

        // IFNULL makes header_height and footer_height come back as 0 instead of null, so a value
        // is always sent. Both are later found by the AS aliases, not by index.
        String[] projection = {
                "server_id",
                "name",
                "img_url",
                "(SELECT version.server_id FROM version WHERE mockup.version_id=version._id) as version_server_id",
                "IFNULL(header_height, 0) AS header_height",
                "IFNULL(footer_height, 0) AS footer_height"
        };

        ContentResolver resolver = getContentResolver();

        Uri uri = Uri.parse(LaunchProvider.CONTENT_URI + "/103");
        // Mockups of versions that are not yet on the server are held back until a later run.
        Cursor cursor = resolver.query(uri, projection, "dirty=1 AND "+"version_server_id>0", null, null);

        if (cursor.getCount() > 0)
        {
            HttpClient httpClient = new DefaultHttpClient();
            InputStream inputStream = null;
            int retries=0;

            HttpPost httpPost;
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                if (cursor.getInt(0) < 0) {
                    Log.i("UploadService", "Add mockups: " + cursor.getString(1));
                    // Column 3, the version's server id from the subquery, fills the id segment
                    // after projects/ in the URL.
                    httpPost = new HttpPost(NetworkUtilities.SERVER_URL + "/api/v1/mobile/projects/"+cursor.getInt(3)+"/mockups/add/");
                } else {
                    Log.i("UploadService", "Modify mockup: " + cursor.getString(1));
                    httpPost = new HttpPost(NetworkUtilities.SERVER_URL + "/api/v1/mobile/projects/"+cursor.getInt(3)+"/mockups/"+cursor.getInt(0)+"/change/");
                }

                try {
                    MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));
                    multipartEntity.addPart("token", new StringBody(authToken));
                    multipartEntity.addPart("name", new StringBody(cursor.getString(1), Charset.forName("UTF-8")));
                    // getColumnIndex looks these two up by the alias names given in the
                    // projection.
                    multipartEntity.addPart("header_height", new StringBody(cursor.getString(cursor.getColumnIndex("header_height")), Charset.forName("UTF-8")));
                    multipartEntity.addPart("footer_height", new StringBody(cursor.getString(cursor.getColumnIndex("footer_height")), Charset.forName("UTF-8")));

                    // Only local files are uploaded as the photo
                    if(cursor.getString(2).startsWith("/data") || cursor.getString(2).startsWith("/storage") || cursor.getString(2).startsWith(getFilesDir().getPath())) {
                        FileBody fb = new FileBody(new File(cursor.getString(2)), cursor.getString(1)+".png", "image/png", "UTF-8");
                        // When img_url holds a value that does not start with one of the local
                        // prefixes, no photo part is attached and only the text parts are sent.
                        multipartEntity.addPart("photo", fb);
                    }

                    httpPost.setEntity(multipartEntity);

                    HttpResponse response = httpClient.execute(httpPost);
                    HttpEntity httpEntity = response.getEntity();

                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                        Log.w("UploadService", "unauthorized, invalidate token");
                        httpEntity.consumeContent();

                        accountManager.invalidateAuthToken("com.ralrenex.android.account", authToken);

                        try {
                            authToken = accountManager.blockingGetAuthToken(account, "com.ralrenex.android.account", true);
                        } catch (OperationCanceledException e) {
                            e.printStackTrace();
                        } catch (AuthenticatorException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        retries++;

                        if (retries < 5) {
                            Log.w("UploadService", "retry with new token");
                            continue;
                        }
                    }

                    inputStream = httpEntity.getContent();
                } catch (Exception e) {
                    Log.e("UploadService", "Error in http connection " + e.toString());
                }

                String json = NetworkUtilities.readStream(inputStream);
                Log.i("UploadService", json);

                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject result = jsonObject.getJSONObject("result");

                    Log.i("UploadService", "id / icon: " + result.getString("id") + " / " + result.getString("photo"));

                    ContentValues values = new ContentValues();

                    values.put("server_id", result.getString("id"));
                    values.put("name", result.getString("name"));
                    // img_url and thumb_url take the server's photo and preview values, replacing
                    // the local file path that was just uploaded.
                    values.put("img_url", result.getString("photo"));
                    values.put("thumb_url", result.getString("photo_preview"));
                    values.put("header_height", result.getString("header_height"));
                    values.put("footer_height", result.getString("footer_height"));
                    values.put("dirty", 0);
                    values.put("created_at", result.getString("created_timestamp"));
                    values.put("modified_at", result.getString("updated_timestamp"));

                    Uri u = Uri.parse(LaunchProvider.CONTENT_URI + "/303");
                    // Re-keys the mockup row from its old server_id to the returned id.
                    getContentResolver().update(u, values, "server_id=?", new String[]{cursor.getString(0)});

                    // Update associated hotspots
                    values = new ContentValues();
                    // Any hotspot whose linked_to still holds this mockup's old server id, for
                    // example -3, is changed to the new id, for example 128. uploadHotspots, which
                    // runs later, then sends the new id.
                    values.put("linked_to", result.getString("id"));

                    u = Uri.parse(LaunchProvider.CONTENT_URI + "/305");
                    getContentResolver().update(u, values, "linked_to=?", new String[]{cursor.getString(0)});
                } catch (JSONException e) {
                    Log.e("UploadService", "Json parse exception: " + e.toString());
                }

                cursor.moveToNext();
            }

            // Notifies a URI built on the mockup path rather than the project path used by the
            // earlier passes, again without requesting a network sync.
            resolver.notifyChange(Uri.parse(LaunchProvider.CONTENT_URI + "/103/dont_sync_to_network"), null, false);
        }

        cursor.close();
    }

    /**
     * Handles mockups flagged deleted=1 in the same way as deleteProjects. Negative ids are
     * removed locally only, and a 200 removes the row. Any other status besides 401 leaves the row
     * flagged and moves on, instead of ending the pass.
     */
    private void deleteMockups(Account account)
    {
        Log.i("UploadService", "delete mockups");

        String[] projection = {
                "mockup.server_id",
                "(SELECT version.server_id FROM version WHERE mockup.version_id=version._id)"
        };

        ContentResolver resolver = getContentResolver();

        Uri uri = Uri.parse(LaunchProvider.CONTENT_URI + "/103");
        Cursor cursor = resolver.query(uri, projection,
                "deleted=1", null, null);

        if (cursor.getCount() > 0) {
            HttpClient httpClient = new DefaultHttpClient();
            int retries=0;

            cursor.moveToFirst();
            HttpPost httpPost;

            while (!cursor.isAfterLast()) {
                Log.i("UploadService", "delete mockup (id): " + cursor.getString(0));

                if(cursor.getInt(0) < 0) {
                    Uri u = Uri.parse(LaunchProvider.CONTENT_URI + "/403");
                    getContentResolver().delete(u, "server_id=?", new String[]{cursor.getString(0)});

                    cursor.moveToNext();

                    continue;
                }

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("token", authToken));

                try {

                    // Column 1 is the version's server id from the subquery; it and the mockup's
                    // id make up the delete URL, for example projects/40/mockups/128/delete/.
                    httpPost = new HttpPost(NetworkUtilities.SERVER_URL + "/api/v1/mobile/projects/"+cursor.getString(1)+"/mockups/"+cursor.getString(0)+"/delete/");
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    HttpResponse response = httpClient.execute(httpPost);
                    HttpEntity entity = response.getEntity();
                    entity.consumeContent();

                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                        Log.w("UploadService", "unauthorized, invalidate token");
                        accountManager.invalidateAuthToken("com.ralrenex.android.account", authToken);

                        try {
                            authToken = accountManager.blockingGetAuthToken(account, "com.ralrenex.android.account", true);
                        } catch (OperationCanceledException e) {
                            e.printStackTrace();
                        } catch (AuthenticatorException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        retries++;

                        if (retries < 5) {
                            Log.w("UploadService", "retry with new token");
                            continue;
                        }
                    } else if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        Uri u = Uri.parse(LaunchProvider.CONTENT_URI + "/403");
                        getContentResolver().delete(u, "server_id=?", new String[]{cursor.getString(0)});
                    }

                } catch (Exception e) {
                    Log.e("UploadService", "Error in http connection " + e.toString());
                }

                cursor.moveToNext();
            }

            resolver.notifyChange(Uri.parse(LaunchProvider.CONTENT_URI + "/103/dont_sync_to_network"), null, false);
        }

        cursor.close();
    }

    /**
     * Sends hotspot rows with dirty=1 whose mockup already has a positive server id, as form
     * fields, and writes the server's copy back. linked_to also sets the hotspot type. 0 means a
     * back button, and any other value means a link to that mockup's server id, which
     * uploadMockups has already re-keyed in this run.
     */
    private void uploadHotspots(Account account)
    {
        Log.i("UploadService", "upload hotspots");

        String[] projection = {
                "server_id",
                "(SELECT mockup.server_id FROM mockup WHERE hotspot.mockup_id=mockup._id) AS mockup_server_id",
                "linked_to",
                "transition",
                "top",
                "left",
                "bottom",
                "right",
                "part_of"
        };

        ContentResolver resolver = getContentResolver();

        Uri uri = Uri.parse(LaunchProvider.CONTENT_URI + "/105");
        // mockup_server_id>0 holds back hotspots on mockups that have not been added on the server
        // yet.
        Cursor cursor = resolver.query(uri, projection, "dirty=1 AND mockup_server_id>0", null, null);

        Log.i("UploadService", "upload "+cursor.getCount()+" hotspots");

        if (cursor.getCount() > 0)
        {
            HttpClient httpClient = new DefaultHttpClient();
            InputStream inputStream = null;
            int retries=0;

            HttpPost httpPost;
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String url;
                if (cursor.getInt(0) < 0) {
                    Log.i("UploadService", "Add hotspot: " + cursor.getString(0));
                    // Column 1, the mockup's server id, fills the id after projects/ in the URL.
                    url = NetworkUtilities.SERVER_URL + "/api/v1/mobile/projects/"+cursor.getInt(1)+"/hotspots/add/";
                } else {
                    Log.i("UploadService", "Modify hotspot: " + cursor.getString(0));
                    url = NetworkUtilities.SERVER_URL + "/api/v1/mobile/projects/"+cursor.getInt(1)+"/hotspots/"+cursor.getInt(0)+"/change/";
                }

                Log.i("UploadService", "url: "+url);
                Log.i("UploadService", "linked to: "+cursor.getString(2));

                httpPost = new HttpPost(url);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("token", authToken));
                // For example, linked_to 0 is sent as back_button, and linked_to 128 is sent as
                // link.
                nameValuePairs.add(new BasicNameValuePair("hotspot_type", cursor.getInt(2) == 0 ? "back_button" : "link"));

                // Add linked_to value only if not a back button
                if (cursor.getType(2) != Cursor.FIELD_TYPE_NULL && cursor.getInt(2) != 0) {
                    // The type check comes first, so a null linked_to adds no field. For example,
                    // 128 adds linked_to=128, while 0 or null adds nothing.
                    nameValuePairs.add(new BasicNameValuePair("linked_to", cursor.getString(2)));
                }
                nameValuePairs.add(new BasicNameValuePair("transition", cursor.getString(3)));
                nameValuePairs.add(new BasicNameValuePair("top", cursor.getString(4)));
                nameValuePairs.add(new BasicNameValuePair("left", cursor.getString(5)));
                nameValuePairs.add(new BasicNameValuePair("bottom", cursor.getString(6)));
                nameValuePairs.add(new BasicNameValuePair("right", cursor.getString(7)));
                // part_of is found by name, unlike the columns before it, which are read by
                // positions 2 through 7.
                nameValuePairs.add(new BasicNameValuePair("part_of", cursor.getString(cursor.getColumnIndex("part_of"))));

                try {
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                    HttpResponse response = httpClient.execute(httpPost);
                    HttpEntity httpEntity = response.getEntity();

                    Log.i("UploadService", "status: " + response.getStatusLine().getStatusCode());

                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                        Log.w("UploadService", "unauthorized, invalidate token");
                        httpEntity.consumeContent();

                        accountManager.invalidateAuthToken("com.ralrenex.android.account", authToken);

                        try {
                            authToken = accountManager.blockingGetAuthToken(account, "com.ralrenex.android.account", true);
                        } catch (OperationCanceledException e) {
                            e.printStackTrace();
                        } catch (AuthenticatorException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        retries++;

                        if (retries < 5) {
                            Log.w("UploadService", "retry with new token");
                            continue;
                        }
                    }

                    // The reply is read after the try block; a 401 that has used up its retries
                    // also reaches this point.
                    inputStream = httpEntity.getContent();
                } catch (Exception e) {
                    Log.e("UploadService", "Error in http connection "+e.toString());
                }

                String json = NetworkUtilities.readStream(inputStream);
                Log.i("UploadService", json);

                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject result = jsonObject.getJSONObject("result");

                    ContentValues values = new ContentValues();
                    values.put("server_id", result.getString("id"));

                    // Back buttons are stored with linked_to 0
                    if(result.getString("hotspot_type").equals("back_button")) {
                        values.put("linked_to", 0);
                    } else {
                        values.put("linked_to", result.getString("linked_to"));
                    }

                    values.put("transition", result.getString("transition"));
                    // The four coordinates are read as doubles and narrowed to float before
                    // storing.
                    values.put("top", (float)result.getDouble("top"));
                    values.put("left", (float)result.getDouble("left"));
                    values.put("bottom", (float)result.getDouble("bottom"));
                    values.put("right", (float)result.getDouble("right"));
                    // part_of, like the rest of the reply, replaces the local value, so the row
                    // ends up matching the server's copy.
                    values.put("part_of", result.getString("part_of"));

                    values.put("dirty", 0);
                    values.put("created_at", result.getString("created_timestamp"));
                    values.put("modified_at", result.getString("updated_timestamp"));

                    Uri u = Uri.parse(LaunchProvider.CONTENT_URI + "/305");
                    // Re-keys the hotspot by its old server_id, so a hotspot added locally takes
                    // the server's id.
                    getContentResolver().update(u, values, "server_id=?", new String[]{cursor.getString(0)});

                } catch (JSONException e) {
                    Log.e("UploadService", "Json parse exception: " + e.toString());
                }

                cursor.moveToNext();
            }

            resolver.notifyChange(Uri.parse(LaunchProvider.CONTENT_URI + "/105/dont_sync_to_network"), null, false);
        }

        cursor.close();
    }

    /**
     * Deletes hotspots flagged deleted=1 in the same way as deleteVersions. Negative ids are
     * removed locally only, a 200 removes the row, and a 401 refreshes the token and retries. Any
     * other status ends the pass at once, with the cursor closed and no notification.
     */
    private void deleteHotspots(Account account)
    {
        Log.i("UploadService", "delete hotspots");

        String[] projection = {
                "server_id",
                "(SELECT mockup.server_id FROM mockup WHERE hotspot.mockup_id=mockup._id)"
        };

        ContentResolver resolver = getContentResolver();

        Uri uri = Uri.parse(LaunchProvider.CONTENT_URI + "/105");
        Cursor cursor = resolver.query(uri, projection,
                "deleted=1", null, null);

        if (cursor.getCount() > 0) {
            HttpClient httpClient = new DefaultHttpClient();
            int retries=0;

            cursor.moveToFirst();
            HttpPost httpPost;

            while (!cursor.isAfterLast()) {
                // Negative ids are removed before the log line below, so only rows that reach the
                // server are logged as deleted.
                if(cursor.getInt(0) < 0) {
                    Uri u = Uri.parse(LaunchProvider.CONTENT_URI + "/405");
                    getContentResolver().delete(u, "server_id=?", new String[]{cursor.getString(0)});

                    cursor.moveToNext();

                    continue;
                }

                Log.i("UploadService", "delete hotspot (id): " + cursor.getString(0));

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("token", authToken));

                try {

                    // Column 1, the mockup's server id, and the hotspot's own id make up the
                    // delete URL.
                    httpPost = new HttpPost(NetworkUtilities.SERVER_URL + "/api/v1/mobile/projects/"+cursor.getString(1)+"/hotspots/"+cursor.getString(0)+"/delete/");
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    HttpResponse response = httpClient.execute(httpPost);
                    HttpEntity entity = response.getEntity();
                    entity.consumeContent();

                    Log.i("UploadService", "status: " + response.getStatusLine().getStatusCode());

                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                        Log.w("UploadService", "unauthorized, invalidate token");
                        accountManager.invalidateAuthToken("com.ralrenex.android.account", authToken);

                        try {
                            authToken = accountManager.blockingGetAuthToken(account, "com.ralrenex.android.account", true);
                        } catch (OperationCanceledException e) {
                            e.printStackTrace();
                        } catch (AuthenticatorException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        retries++;

                        if (retries < 5) {
                            Log.w("UploadService", "retry with new token");
                            continue;
                        }
                    } else if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        Uri u = Uri.parse(LaunchProvider.CONTENT_URI + "/405");
                        getContentResolver().delete(u, "server_id=?", new String[]{cursor.getString(0)});
                    } else {
                        // Closes the cursor before returning, because the close at the end of the
                        // method is skipped.
                        cursor.close();
                        return;
                    }

                } catch (Exception e) {
                    Log.e("UploadService", "Error in http connection " + e.toString());
                }

                cursor.moveToNext();
            }

            resolver.notifyChange(Uri.parse(LaunchProvider.CONTENT_URI + "/105/dont_sync_to_network"), null, false);
        }

        cursor.close();
    }

    /**
     * Sends thread rows with dirty=1 whose mockup has a positive server id, posting x, y and
     * part_of. It writes the server's values, id and timestamps back and clears dirty. A thread
     * whose reply fails to parse keeps dirty=1 and is sent again on the next run.
     */
    private void uploadThreads(Account account)
    {
        Log.i("UploadService", "upload threads");

        String[] projection = {
                "thread.server_id",
                "(SELECT mockup.server_id FROM mockup WHERE thread.mockup_id=mockup._id) AS mockup_server_id",
                "thread.x",
                "thread.y",
                "thread.part_of"
        };

        ContentResolver resolver = getContentResolver();

        Uri uri = Uri.parse(LaunchProvider.CONTENT_URI + "/106");
        // thread.dirty is qualified with its table name, while mockup_server_id is the alias
        // defined in the projection.
        Cursor cursor = resolver.query(uri, projection, "thread.dirty=1 AND "+"mockup_server_id>0", null, null);

        Log.i("UploadService", "upload "+cursor.getCount()+" threads");

        if (cursor.getCount() > 0)
        {
            HttpClient httpClient = new DefaultHttpClient();
            InputStream inputStream = null;
            int retries=0;

            HttpPost httpPost;
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String url;
                if (cursor.getInt(0) < 0) {
                    Log.i("UploadService", "Add thread: " + cursor.getString(0));
                    // For example, mockup 128 with thread server_id -2 posts to
                    // projects/128/threads/add/.
                    url = NetworkUtilities.SERVER_URL + "/api/v1/mobile/projects/"+cursor.getInt(1)+"/threads/add/";
                } else {
                    Log.i("UploadService", "Modify thread: " + cursor.getString(0));
                    url = NetworkUtilities.SERVER_URL + "/api/v1/mobile/projects/"+cursor.getInt(1)+"/threads/"+cursor.getInt(0)+"/change/";
                }

                Log.i("UploadService", "url: "+url);

                httpPost = new HttpPost(url);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("token", authToken));
                nameValuePairs.add(new BasicNameValuePair("x", cursor.getString(2)));
                nameValuePairs.add(new BasicNameValuePair("y", cursor.getString(3)));
                // part_of is found by its column name; the qualified projection entry is still
                // reported under that name.
                nameValuePairs.add(new BasicNameValuePair("part_of", cursor.getString(cursor.getColumnIndex("part_of"))));

                try {
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                    HttpResponse response = httpClient.execute(httpPost);
                    HttpEntity httpEntity = response.getEntity();

                    Log.i("UploadService", "status: " + response.getStatusLine().getStatusCode());

                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                        Log.w("UploadService", "unauthorized, invalidate token");
                        httpEntity.consumeContent();

                        accountManager.invalidateAuthToken("com.ralrenex.android.account", authToken);

                        try {
                            authToken = accountManager.blockingGetAuthToken(account, "com.ralrenex.android.account", true);
                        } catch (OperationCanceledException e) {
                            e.printStackTrace();
                        } catch (AuthenticatorException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        retries++;

                        if (retries < 5) {
                            Log.w("UploadService", "retry with new token");
                            continue;
                        }
                    }

                    inputStream = httpEntity.getContent();
                } catch (Exception e) {
                    Log.e("UploadService", "Error in http connection "+e.toString());
                }

                String json = NetworkUtilities.readStream(inputStream);
                Log.i("UploadService", json);

                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject result = jsonObject.getJSONObject("result");

                    ContentValues values = new ContentValues();
                    values.put("server_id", result.getString("id"));

                    values.put("x", result.getString("x"));
                    values.put("y", result.getString("y"));
                    values.put("part_of", result.getString("part_of"));

                    values.put("dirty", 0);
                    values.put("created_at", result.getString("created_timestamp"));
                    values.put("modified_at", result.getString("updated_timestamp"));

                    Uri u = Uri.parse(LaunchProvider.CONTENT_URI + "/306");
                    // Re-keys the thread by its old server_id. Comments that point at this thread
                    // locally are matched through thread._id, so they find the new server id on
                    // the next query.
                    getContentResolver().update(u, values, "server_id=?", new String[]{cursor.getString(0)});

                } catch (JSONException e) {
                    Log.e("UploadService", "Json parse exception: " + e.toString());
                }

                cursor.moveToNext();
            }

            resolver.notifyChange(Uri.parse(LaunchProvider.CONTENT_URI + "/106/dont_sync_to_network"), null, false);
        }

        cursor.close();
    }

    /**
     * Deletes threads flagged deleted=1 in the same way as deleteVersions. Negative ids are
     * removed locally only, a 200 removes the row, and a 401 retries with a new token. Any other
     * status closes the cursor and ends the pass, leaving later rows flagged.
     */
    private void deleteThreads(Account account)
    {
        Log.i("UploadService", "delete threads");

        String[] projection = {
                "server_id",
                "(SELECT mockup.server_id FROM mockup WHERE thread.mockup_id=mockup._id)"
        };

        ContentResolver resolver = getContentResolver();

        Uri uri = Uri.parse(LaunchProvider.CONTENT_URI + "/106");
        Cursor cursor = resolver.query(uri, projection,
                "deleted=1", null, null);

        if (cursor.getCount() > 0) {
            HttpClient httpClient = new DefaultHttpClient();
            int retries=0;

            cursor.moveToFirst();
            HttpPost httpPost;

            while (!cursor.isAfterLast()) {
                Log.i("UploadService", "delete thread (id): " + cursor.getString(0));

                // A thread that never reached the server is removed locally without a request.
                if(cursor.getInt(0) < 0) {
                    Uri u = Uri.parse(LaunchProvider.CONTENT_URI + "/406");
                    getContentResolver().delete(u, "server_id=?", new String[]{cursor.getString(0)});

                    cursor.moveToNext();

                    continue;
                }

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("token", authToken));

                try {

                    // Column 1, the mockup's server id, and the thread's id make up the delete
                    // URL.
                    httpPost = new HttpPost(NetworkUtilities.SERVER_URL + "/api/v1/mobile/projects/"+cursor.getString(1)+"/threads/"+cursor.getString(0)+"/delete/");
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    HttpResponse response = httpClient.execute(httpPost);
                    HttpEntity entity = response.getEntity();
                    entity.consumeContent();

                    Log.i("UploadService", "status: " + response.getStatusLine().getStatusCode());

                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                        Log.w("UploadService", "unauthorized, invalidate token");
                        accountManager.invalidateAuthToken("com.ralrenex.android.account", authToken);

                        try {
                            authToken = accountManager.blockingGetAuthToken(account, "com.ralrenex.android.account", true);
                        } catch (OperationCanceledException e) {
                            e.printStackTrace();
                        } catch (AuthenticatorException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        retries++;

                        if (retries < 5) {
                            Log.w("UploadService", "retry with new token");
                            continue;
                        }
                    } else if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        Uri u = Uri.parse(LaunchProvider.CONTENT_URI + "/406");
                        getContentResolver().delete(u, "server_id=?", new String[]{cursor.getString(0)});
                    } else {
                        // Ends the pass early; the cursor is closed here because the final close
                        // is skipped.
                        cursor.close();
                        return;
                    }
                } catch (Exception e) {
                    Log.e("UploadService", "Error in http connection " + e.toString());
                }

                cursor.moveToNext();
            }

            resolver.notifyChange(Uri.parse(LaunchProvider.CONTENT_URI + "/106/dont_sync_to_network"), null, false);
        }

        cursor.close();
    }

    /**
     * Posts comment rows with dirty=1 whose thread already has a positive server id, sending only
     * the body text. It then stores the returned id, body and timestamps and clears dirty. Only a
     * negative server_id gets a URL here, and only the add endpoint is used.
     */
    private void uploadComments(Account account)
    {
        Log.i("UploadService", "upload comments");

        String[] projection = {
                "server_id",
                "(SELECT thread.server_id FROM thread WHERE comment.thread_id=thread._id) AS thread_server_id",
                "comment"
        };

        ContentResolver resolver = getContentResolver();

        Uri uri = Uri.parse(LaunchProvider.CONTENT_URI + "/107");
        // Comments on threads that are not yet on the server wait for a later run.
        Cursor cursor = resolver.query(uri, projection, "dirty=1 AND "+"thread_server_id >0", null, null);

        Log.i("UploadService", "upload "+cursor.getCount()+" comments");

        if (cursor.getCount() > 0)
        {
            HttpClient httpClient = new DefaultHttpClient();
            InputStream inputStream = null;
            int retries=0;

            HttpPost httpPost;
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String url=null;
                if (cursor.getInt(0) < 0) {
                    Log.i("UploadService", "Add comment: " + cursor.getString(0));
                    // Column 1 is the thread's server id; for example, thread 55 gives
                    // projects/55/comments/add/.
                    url = NetworkUtilities.SERVER_URL + "/api/v1/mobile/projects/"+cursor.getInt(1)+"/comments/add/";
                }

                Log.i("UploadService", "url: "+url);

                httpPost = new HttpPost(url);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("token", authToken));
                // The local comment column is sent under the form name body, and the reply's body
                // is stored back into comment.
                nameValuePairs.add(new BasicNameValuePair("body", cursor.getString(2)));

                try {
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                    HttpResponse response = httpClient.execute(httpPost);
                    HttpEntity httpEntity = response.getEntity();

                    Log.i("UploadService", "status: " + response.getStatusLine().getStatusCode());

                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                        Log.w("UploadService", "unauthorized, invalidate token");
                        httpEntity.consumeContent();

                        accountManager.invalidateAuthToken("com.ralrenex.android.account", authToken);

                        try {
                            authToken = accountManager.blockingGetAuthToken(account, "com.ralrenex.android.account", true);
                        } catch (OperationCanceledException e) {
                            e.printStackTrace();
                        } catch (AuthenticatorException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        retries++;

                        if (retries < 5) {
                            Log.w("UploadService", "retry with new token");
                            continue;
                        }
                    }

                    inputStream = httpEntity.getContent();
                } catch (Exception e) {
                    Log.e("UploadService", "Error in http connection "+e.toString());
                }

                String json = NetworkUtilities.readStream(inputStream);

                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject result = jsonObject.getJSONObject("result");

                    ContentValues values = new ContentValues();
                    // The id is read as an int here, while the other passes read it as a string;
                    // ContentValues keeps the type it is given.
                    values.put("server_id", result.getInt("id"));

                    values.put("comment", result.getString("body"));

                    values.put("dirty", 0);
                    values.put("created_at", result.getString("created_timestamp"));
                    values.put("modified_at", result.getString("updated_timestamp"));

                    Uri u = Uri.parse(LaunchProvider.CONTENT_URI + "/307");
                    // Re-keys the comment from its old server_id to the returned id.
                    getContentResolver().update(u, values, "server_id=?", new String[]{cursor.getString(0)});

                } catch (JSONException e) {
                    Log.e("UploadService", "Json parse exception: " + e.toString());
                }

                cursor.moveToNext();
            }

            resolver.notifyChange(Uri.parse(LaunchProvider.CONTENT_URI + "/107/dont_sync_to_network"), null, false);
        }

        cursor.close();
    }

    /**
     * Sends the mockup order of each version flagged order_dirty=1. For each such version it reads
     * that version's mockups sorted by mockup_order and posts one form field per mockup, named by
     * the mockup's server id, with its order as the value. A reply without an error key clears
     * order_dirty on the version.
     */
    private void uploadMockupOrder(Account account)
    {
        Log.i("UploadService", "upload mockups order");

        String[] projection = {
                "version.server_id",
                "version._id"
        };

        ContentResolver resolver = getContentResolver();

        Uri uri = Uri.parse(LaunchProvider.CONTENT_URI + "/102");
        // Get versions that have an updated order
        Cursor cursor = resolver.query(uri, projection, "order_dirty=1", null, null);

        if (cursor.getCount() > 0) {
            HttpClient httpClient = new DefaultHttpClient();
            InputStream inputStream = null;
            // As in the other passes, retries is shared by every version in this call, so at most
            // five 401s lead to a retry here.
            int retries=0;

            HttpPost httpPost;
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Column 0, the version's server id, fills the id after projects/ in the URL.
                String url = NetworkUtilities.SERVER_URL + "/api/v1/mobile/projects/"+cursor.getInt(0)+"/mockups/order/";
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("token", authToken));

                String[] orderProjection = {
                        "mockup.server_id",
                        "mockup.mockup_order"
                };

                // The local _id from column 1 is joined into the selection text, so mockups are
                // matched by their local version_id. Sorting ascending sends them in mockup_order.
                Cursor orderCursor = resolver.query(Uri.parse(LaunchProvider.CONTENT_URI + "/103"),
                        orderProjection, "version_id="+cursor.getInt(1), null, "mockup_order ASC");

                if (orderCursor.getCount() > 0) {
                    orderCursor.moveToFirst();
                    while(!orderCursor.isAfterLast()) {
                        // For example, mockups with server ids 7 and 9 at orders 0 and 1 give the
                        // form fields token, 7=0 and 9=1.
                        nameValuePairs.add(new BasicNameValuePair(orderCursor.getString(0), orderCursor.getString(1)));
                        orderCursor.moveToNext();
                    }
                }

                // Closed before the request, so the inner cursor is not held open during the
                // network call or a retry.
                orderCursor.close();

                Log.i("UploadService", "url: "+url);

                httpPost = new HttpPost(url);

                try {
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                    HttpResponse response = httpClient.execute(httpPost);
                    HttpEntity httpEntity = response.getEntity();

                    Log.i("UploadService", "status: " + response.getStatusLine().getStatusCode());

                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                        Log.w("UploadService", "unauthorized, invalidate token");
                        httpEntity.consumeContent();

                        accountManager.invalidateAuthToken("com.ralrenex.android.account", authToken);

                        try {
                            authToken = accountManager.blockingGetAuthToken(account, "com.ralrenex.android.account", true);
                        } catch (OperationCanceledException e) {
                            e.printStackTrace();
                        } catch (AuthenticatorException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        retries++;

                        if (retries < 5) {
                            Log.w("UploadService", "retry with new token");
                            continue;
                        }
                    }

                    inputStream = httpEntity.getContent();
                } catch (Exception e) {
                    Log.e("UploadService", "Error in http connection "+e.toString());
                }

                String json = NetworkUtilities.readStream(inputStream);

                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // Success is judged by whether the reply has an error key, not by the status
                    // code. A reply with error leaves order_dirty=1 for a later run.
                    if(!jsonObject.has("error")) {

                        ContentValues values = new ContentValues();
                        values.put("order_dirty", 0);

                        // Clears the flag on the version matched by its server_id, through the
                        // same URI that uploadVersions writes to.
                        getContentResolver().update(Uri.parse(LaunchProvider.CONTENT_URI + "/302"), values, "server_id=?", new String[]{cursor.getString(0)});
                    }

                } catch (JSONException e) {
                    Log.e("UploadService", "Json parse exception: " + e.toString());
                }

                cursor.moveToNext();
            }

            // One notification after the loop, on the mockup path, without requesting a network
            // sync.
            resolver.notifyChange(Uri.parse(LaunchProvider.CONTENT_URI + "/103/dont_sync_to_network"), null, false);
        }

        cursor.close();
    }

    /**
     * Returns the first account of the app's account type, or null when there is none. When there
     * are several accounts, only index 0 is used.
     */
    private Account findAccount() {

        Account[] accounts = accountManager.getAccountsByType("com.ralrenex.android.account");

        if (accounts.length < 1) {
            return null;
        } else {
            return accounts[0];
        }
    }

    /**
     * Called by syncAll when it cannot get an account or a token. It calls NetworkUtilities.logout
     * and then NetworkUtilities.startAddingAccount, in that order, passing this service as the
     * context.
     */
    private void handleAuthFailure() {
        NetworkUtilities.logout(this);
        NetworkUtilities.startAddingAccount(this);
    }
}
