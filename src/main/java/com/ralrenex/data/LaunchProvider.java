/*
 * Content provider over the app's SQLite tables, where the operation is chosen by a numeric last
 * path segment under the launch URI rather than by a table name. Read codes 100–114, 501 and 502
 * map to tables or joins. Insert codes (2xx) upsert by server id. Update (3xx) and delete (4xx)
 * codes pass the caller's selection straight to one table. Unmatched codes make query and insert
 * throw, while update and delete return 0.
 */
package com.ralrenex.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.ralrenex.data.sync.NetworkUtilities;

public class LaunchProvider extends ContentProvider {
	public static final String AUTHORITY = "com.ralrenex" + ".data.LaunchProvider";
	/**
	 * This is the base URI: callers append a code, so CONTENT_URI + "/303" matches UPDATE_MOCKUPS.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/launch");

	/**
	 * These are the read codes. Each number is also the URI path segment, so changing a value
	 * changes the URI that callers and observers must use.
	 */
	private static final int PROJECTS = 101;
	private static final int PROJECTS_BY_ID = 102;
	private static final int VERSIONS = 100;
	private static final int MOCKUPS = 103;
	private static final int MOCKUPS_VERSION = 104;
	private static final int HOTSPOTS = 105;
	private static final int THREADS = 106;
	private static final int COMMENTS = 107;
	private static final int DEVICES = 108;
	private static final int DEVICES_VERSION = 109;
	private static final int COMMENTS_USER = 110;
	private static final int COMMENTS_BY_THREAD = 111;
	private static final int USERS = 112;
	private static final int HOTSPOTS_BY_MOCKUP = 113;
	private static final int THREADS_BY_MOCKUP = 114;

	/**
	 * Codes for updates and deletes. The last digit picks the table, as it does for inserts: 1
	 * project, 2 version, 3 mockup, 5 hotspot, 6 thread, 7 comment.
	 */
	private static final int UPDATE_PROJECTS = 301;
	private static final int UPDATE_VERSIONS = 302;
	private static final int UPDATE_MOCKUPS = 303;
	private static final int UPDATE_HOTSPOTS = 305;
	private static final int UPDATE_THREADS = 306;
	private static final int UPDATE_COMMENTS = 307;
	private static final int DELETE_PROJECTS = 401;
	private static final int DELETE_VERSIONS = 402;
	private static final int DELETE_MOCKUPS = 403;
	private static final int DELETE_HOTSPOTS = 405;
	private static final int DELETE_THREADS = 406;
	private static final int DELETE_COMMENTS = 407;

	/**
	 * Insert codes; 210, for users, has no update or delete counterpart.
	 */
	private static final int INSERT_PROJECTS = 201;
	private static final int INSERT_VERSIONS = 202;
	private static final int INSERT_MOCKUPS = 203;
	private static final int INSERT_HOTSPOTS = 205;
	private static final int INSERT_THREADS = 206;
	private static final int INSERT_COMMENTS = 207;
	private static final int INSERT_USERS = 210;

	/**
	 * Special reads: 501 fetches one project by its _id, and 502 fetches project rows joined to
	 * the version whose _id is given.
	 */
	private static final int SYNC_TO_NETWORK = 501;
	private static final int MOCKUP_TOUCHED = 502;

	/**
	 * Each code is registered as "launch/<code>"; any other path matches as NO_MATCH and takes no
	 * case.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URI_MATCHER.addURI(AUTHORITY, "launch/" + PROJECTS, PROJECTS);
		URI_MATCHER.addURI(AUTHORITY, "launch/" + PROJECTS_BY_ID, PROJECTS_BY_ID);
		URI_MATCHER.addURI(AUTHORITY, "launch/" + VERSIONS, VERSIONS);
		URI_MATCHER.addURI(AUTHORITY, "launch/" + MOCKUPS, MOCKUPS);
		URI_MATCHER.addURI(AUTHORITY, "launch/" + MOCKUPS_VERSION, MOCKUPS_VERSION);
		URI_MATCHER.addURI(AUTHORITY, "launch/" + HOTSPOTS, HOTSPOTS);
		URI_MATCHER.addURI(AUTHORITY, "launch/" + THREADS, THREADS);
		URI_MATCHER.addURI(AUTHORITY, "launch/" + COMMENTS, COMMENTS);
		URI_MATCHER.addURI(AUTHORITY, "launch/" + DEVICES, DEVICES);
		URI_MATCHER.addURI(AUTHORITY, "launch/" + DEVICES_VERSION, DEVICES_VERSION);
		URI_MATCHER.addURI(AUTHORITY, "launch/" + COMMENTS_USER, COMMENTS_USER);
		URI_MATCHER.addURI(AUTHORITY, "launch/" + USERS, USERS);
		URI_MATCHER.addURI(AUTHORITY, "launch/" + COMMENTS_BY_THREAD, COMMENTS_BY_THREAD);
		URI_MATCHER.addURI(AUTHORITY, "launch/" + HOTSPOTS_BY_MOCKUP, HOTSPOTS_BY_MOCKUP);
		URI_MATCHER.addURI(AUTHORITY, "launch/" + THREADS_BY_MOCKUP, THREADS_BY_MOCKUP);

		URI_MATCHER.addURI(AUTHORITY, "launch/" + INSERT_PROJECTS, INSERT_PROJECTS);
		URI_MATCHER.addURI(AUTHORITY, "launch/" + INSERT_VERSIONS, INSERT_VERSIONS);
		URI_MATCHER.addURI(AUTHORITY, "launch/" + INSERT_MOCKUPS, INSERT_MOCKUPS);
		URI_MATCHER.addURI(AUTHORITY, "launch/" + INSERT_HOTSPOTS, INSERT_HOTSPOTS);
		URI_MATCHER.addURI(AUTHORITY, "launch/" + INSERT_THREADS, INSERT_THREADS);
		URI_MATCHER.addURI(AUTHORITY, "launch/" + INSERT_COMMENTS, INSERT_COMMENTS);
		URI_MATCHER.addURI(AUTHORITY, "launch/" + INSERT_USERS, INSERT_USERS);

		URI_MATCHER.addURI(AUTHORITY, "launch/" + UPDATE_PROJECTS, UPDATE_PROJECTS);
		URI_MATCHER.addURI(AUTHORITY, "launch/" + UPDATE_VERSIONS, UPDATE_VERSIONS);
		URI_MATCHER.addURI(AUTHORITY, "launch/" + UPDATE_MOCKUPS, UPDATE_MOCKUPS);
		URI_MATCHER.addURI(AUTHORITY, "launch/" + UPDATE_HOTSPOTS, UPDATE_HOTSPOTS);
		URI_MATCHER.addURI(AUTHORITY, "launch/" + UPDATE_THREADS, UPDATE_THREADS);
		URI_MATCHER.addURI(AUTHORITY, "launch/" + UPDATE_COMMENTS, UPDATE_COMMENTS);

		URI_MATCHER.addURI(AUTHORITY, "launch/" + DELETE_PROJECTS, DELETE_PROJECTS);
		URI_MATCHER.addURI(AUTHORITY, "launch/" + DELETE_VERSIONS, DELETE_VERSIONS);
		URI_MATCHER.addURI(AUTHORITY, "launch/" + DELETE_MOCKUPS, DELETE_MOCKUPS);
		URI_MATCHER.addURI(AUTHORITY, "launch/" + DELETE_HOTSPOTS, DELETE_HOTSPOTS);
		URI_MATCHER.addURI(AUTHORITY, "launch/" + DELETE_THREADS, DELETE_THREADS);
		URI_MATCHER.addURI(AUTHORITY, "launch/" + DELETE_COMMENTS, DELETE_COMMENTS);

		URI_MATCHER.addURI(AUTHORITY, "launch/" + SYNC_TO_NETWORK, SYNC_TO_NETWORK);
		URI_MATCHER.addURI(AUTHORITY, "launch/" + MOCKUP_TOUCHED, MOCKUP_TOUCHED);
	}
	/**
	 * Set in onCreate. Each operation then opens a readable or writable database from it on every
	 * call.
	 */
	private DatabaseHelper dbHelper;

	@Override
	public boolean onCreate() {
		dbHelper = DatabaseHelper.getInstance(getContext());
		return false;
	}

	/**
	 * Builds a fresh SQLiteQueryBuilder per call and runs the caller's projection, selection and
	 * order against the table or join the code picks. Some codes override the selection or its
	 * arguments.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		switch (URI_MATCHER.match(uri)) {
			case PROJECTS_BY_ID:
				// An inner join, so a project with no version rows is left out, unlike the outer
				// join used for VERSIONS.
				builder.setTables("project JOIN version ON version.project_id=project._id");
				return builder.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs,
						null, null, sortOrder);
			case PROJECTS:
				builder.setTables("project");
				return builder.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs,
						null, null, sortOrder);
			case VERSIONS:
				// The left outer join keeps projects that have no versions, with null version
				// columns.
				builder.setTables("project LEFT OUTER JOIN version ON version.project_id=project._id");
				return builder.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs,
						null, null, sortOrder);
			case MOCKUPS:
				builder.setTables("mockup");
				return builder.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs,
						null, null, sortOrder);
			case MOCKUPS_VERSION:
				// Comma-separated tables form a cross product, so the caller's selection must
				// supply the join conditions.
				builder.setTables("mockup, version, device");
				return builder.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs,
						null, null, sortOrder);
			case HOTSPOTS:
				builder.setTables("hotspot");
				return builder.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs,
						null, null, sortOrder);
			case THREADS:
				builder.setTables("thread");
				return builder.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs,
						null, null, sortOrder);
			case COMMENTS:
				builder.setTables("comment");
				return builder.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs,
						null, null, sortOrder);
			case DEVICES:
				builder.setTables("device");
				return builder.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs,
						null, null, sortOrder);
			case DEVICES_VERSION:
				// Versions are matched to devices by safe name, not by id.
				builder.setTables("version JOIN device ON device.safe_name=version.device_safe_name");
				return builder.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs,
						null, null, sortOrder);
			case COMMENTS_USER:
				// The caller's selection arguments are replaced by the logged user's id, so the
				// selection must hold exactly one placeholder for it.
				builder.setTables("comment LEFT JOIN user ON comment.user_id=user._id");
				selectionArgs = new String[] {
					String.valueOf(NetworkUtilities.getUserId(getContext()))
				};
				return builder.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs,
						null, null, sortOrder);
			case COMMENTS_BY_THREAD:
				builder.setTables("thread JOIN comment ON thread._id=comment.thread_id");
				// Grouped by thread._id, so each thread yields one row even though it has many
				// comments.
				return builder.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs,
						"thread._id", null, sortOrder);
			case USERS:
				builder.setTables("user");
				// Both the selection and its arguments are overridden, so this returns only the
				// logged user's row, whatever the caller passes.
				selectionArgs = new String[] {
					String.valueOf(NetworkUtilities.getUserId(getContext()))
				};
				selection = "_id=?";
				return builder.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs,
						null, null, sortOrder);
			case HOTSPOTS_BY_MOCKUP:
				builder.setTables("mockup LEFT OUTER JOIN hotspot ON mockup._id=hotspot.mockup_id");
				return builder.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs,
						null, null, sortOrder);
			case THREADS_BY_MOCKUP:
				// A thread matches either the mockup's local _id or its server_id. Grouping by
				// mockup._id gives one row per mockup.
				builder.setTables("mockup LEFT JOIN thread ON (mockup._id=thread.mockup_id OR mockup.server_id=thread.mockup_id)");
				return builder.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs,
						"mockup._id", null, sortOrder);
			case SYNC_TO_NETWORK:
				builder.setTables("project");
				// The caller's selection is ignored, and the project _id must be the only
				// selection argument.
				selection = "project._id=?";
				return builder.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs,
						null, null, sortOrder);
			case MOCKUP_TOUCHED:
				builder.setTables("project JOIN version ON version.project_id=project._id");
				// The version _id must be the only selection argument.
				selection = "version._id=?";
				return builder.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs,
						null, null, sortOrder);
		}
		// Reached by unmatched URIs and by every insert, update or delete code.
		throw new IllegalArgumentException("Unknown URI");
	}

	/**
	 * Runs the caller's selection on the single table the code names and returns the number of
	 * affected rows. An unmatched code updates nothing and returns 0.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase writable = dbHelper.getWritableDatabase();
		int update = 0;
		switch (URI_MATCHER.match(uri)) {
			case UPDATE_PROJECTS:
				update = writable.update("project", values, selection, selectionArgs);
				break;
			case UPDATE_VERSIONS:
				update = writable.update("version", values, selection, selectionArgs);
				break;
			case UPDATE_MOCKUPS:
				update = writable.update("mockup", values, selection, selectionArgs);
				break;
			case UPDATE_HOTSPOTS:
				// Updating a hotspot
				Log.i("LaunchProvider", values.getAsString("transition") + " transition");
				update = writable.update("hotspot", values, selection, selectionArgs);
				break;
			case UPDATE_THREADS:
				update = writable.update("thread", values, selection, selectionArgs);
				break;
			case UPDATE_COMMENTS:
				update = writable.update("comment", values, selection, selectionArgs);
				break;
		}
		return update;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Same shape as update: the code picks one table and the caller's selection is applied
	 * unchanged. A null selection removes every row of that table, and an unmatched code deletes
	 * nothing and returns 0.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int delete = 0;
		switch (URI_MATCHER.match(uri)) {
			case DELETE_PROJECTS:
				delete = db.delete("project", selection, selectionArgs);
				break;
			case DELETE_VERSIONS:
				delete = db.delete("version", selection, selectionArgs);
				break;
			case DELETE_MOCKUPS:
				delete = db.delete("mockup", selection, selectionArgs);
				break;
			case DELETE_HOTSPOTS:
				delete = db.delete("hotspot", selection, selectionArgs);
				break;
			case DELETE_THREADS:
				delete = db.delete("thread", selection, selectionArgs);
				break;
			case DELETE_COMMENTS:
				delete = db.delete("comment", selection, selectionArgs);
				break;
		}
		return delete;
	}

	/**
	 * Each table case is an upsert. insertWithOnConflict with CONFLICT_IGNORE adds the row only
	 * when no constraint clashes. An update keyed by server_id then writes the same values onto
	 * the row holding that server id. The row count lands in res, but the method always returns
	 * null.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = URI_MATCHER.match(uri);
		SQLiteDatabase writable = dbHelper.getWritableDatabase();
		long res = -1;
		switch (match) {
			case INSERT_PROJECTS:
				res = writable.insertWithOnConflict("project", null, values, SQLiteDatabase.CONFLICT_IGNORE);
				// _id is dropped before the update so the existing row's local key is not
				// overwritten by the incoming one.
				if (values.containsKey("_id")) {
					values.remove("_id");
				}
				res = writable.update("project", values, "server_id=?", new String[] {
					values.getAsString("server_id")
				});
				Log.v("LaunchProvider", "update result " + res);
				break;
			case INSERT_VERSIONS:
				res = writable.insertWithOnConflict("version", null, values, SQLiteDatabase.CONFLICT_IGNORE);
				if (values.containsKey("_id")) {
					values.remove("_id");
				}
				res = writable.update("version", values, "server_id=?", new String[] {
					values.getAsString("server_id")
				});
				break;
			case INSERT_MOCKUPS:
				// A name explicitly set to null gets a count-based default: with 2 mockups already
				// under the version, the new one is named "Mockup #3".
				if (values.containsKey("name") && values.get("name") == null) {
					if (values.containsKey("version_id")) {
						Cursor rawCursor = writable.rawQuery("SELECT COUNT(*) FROM mockup WHERE version_id=?",
								new String[] {
									String.valueOf(values.getAsString("version_id"))
								});
						if (rawCursor.getCount() > 0) {
							rawCursor.moveToFirst();
							values.put("name", "Mockup #" + (rawCursor.getInt(0) + 1));
						}
						rawCursor.close();
					}
				}
				// When no order is given, the mockup is placed one past the version's highest
				// mockup_order, so a maximum of 4 gives 5.
				if (!values.containsKey("mockup_order")) {
					if (values.containsKey("version_id")) {
						String maxOrderQuery = "SELECT MAX(mockup_order) "
								+ "FROM mockup WHERE version_id=?";
						Cursor rawCursor = writable.rawQuery(maxOrderQuery, new String[] {
							String.valueOf(values.getAsString("version_id"))
						});
						if (rawCursor.getCount() > 0) {
							rawCursor.moveToFirst();
							values.put("mockup_order", rawCursor.getInt(0) + 1);
						} else {
							values.put("mockup_order", 0);
						}
						rawCursor.close();
					}
				}
				res = writable.insertWithOnConflict("mockup", null, values, SQLiteDatabase.CONFLICT_IGNORE);
				if (values.containsKey("_id")) {
					values.remove("_id");
				}
				res = writable.update("mockup", values, "server_id=?", new String[] {
					values.getAsString("server_id")
				});
				break;
			case INSERT_HOTSPOTS:
				res = writable.insertWithOnConflict("hotspot", null, values, SQLiteDatabase.CONFLICT_IGNORE);
				// The local _id is read before removal so a second update can fall back to it.
				String localId = values.getAsString("_id");
				if (values.containsKey("_id")) {
					values.remove("_id");
				}
				res = writable.update("hotspot", values, "server_id=?", new String[] {
					values.getAsString("server_id")
				});
				// A hotspot made on the device keeps its _id after upload gives it the server's id.
				if (res == 0 && localId != null) {
					// server_id is dropped here, so the fallback update by local _id writes the
					// other values but leaves that row's server_id unchanged.
					values.remove("server_id");
					res = writable.update("hotspot", values, "_id=?", new String[] { localId });
				}
				break;
			case INSERT_THREADS:
				res = writable.insertWithOnConflict("thread", null, values, SQLiteDatabase.CONFLICT_IGNORE);
				if (values.containsKey("_id")) {
					values.remove("_id");
				}
				res = writable.update("thread", values, "server_id=?", new String[] {
					values.getAsString("server_id")
				});
				break;
			case INSERT_COMMENTS:
				// A comment without an author gets the logged user's id. With no logged user the
				// case breaks before any write, and null is still returned.
				if (!values.containsKey("user_id")) {
					Integer uid = NetworkUtilities.getUserId(getContext());
					if (uid == null) {
						Log.w("LaunchProvider", "No logged user!");
						break;
					} else {
						values.put("user_id", uid);
					}
				}
				res = writable.insertWithOnConflict("comment", null, values, SQLiteDatabase.CONFLICT_IGNORE);
				if (values.containsKey("_id")) {
					values.remove("_id");
				}
				res = writable.update("comment", values, "server_id=?", new String[] {
					values.getAsString("server_id")
				});
				break;
			case INSERT_USERS:
				// Users are keyed by _id rather than server_id, and _id stays in the values for
				// the update.
				res = writable.insertWithOnConflict("user", null, values, SQLiteDatabase.CONFLICT_IGNORE);
				res = writable.update("user", values, "_id=?", new String[] {
					values.getAsString("_id")
				});
				break;
			default:
				// Read, update and delete codes are rejected here.
				throw new IllegalArgumentException("Unknown URI");
		}
		return null;
	}
}
