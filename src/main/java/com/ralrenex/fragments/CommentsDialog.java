/*
 * Shows the comments of one thread in a list and lets the user post a new one. onActivityCreated
 * takes the thread id from saved state first and from the arguments second. It then starts a
 * loader for that thread's comments and hooks SendCommentListener to the send button, which calls
 * postComment. A posted comment is handed to SaveToDbService rather than written here, and the
 * list refreshes because the loaded cursor watches the same notification URI the service is given.
 * Saved state keeps the draft text and the thread id across recreation.
 */
package com.ralrenex.fragments;

import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.ralrenex.IntentExtras;
import com.ralrenex.R;
import com.ralrenex.data.LaunchProvider;
import com.ralrenex.data.SaveToDbService;
import com.ralrenex.data.adapters.CommentAdapter;

import java.util.Random;

public class CommentsDialog extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private ListView commentList;
    EditText commentInput;
    private ImageButton sendButton;
    private final int COMMENTS_LOADER_ID = 332;

    /**
     * 0 means no thread is known yet; onActivityCreated fills it from saved state or from the
     * arguments.
     */
    private int threadId = 0;

    public CommentsDialog() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_comments, container);

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        showComments(loader, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog has no title bar and uses the app's alert dialog theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_AlertDialog);

    }

    @Override
    public void onResume() {

        super.onResume();

    }

    @Override
    public void onPause() {

        super.onPause();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        commentList = (ListView) getView().findViewById(R.id.list);
        commentInput = (EditText) getView().findViewById(R.id.new_comment);
        sendButton = (ImageButton) getView().findViewById(R.id.send);

        commentList.setEmptyView(getView().findViewById(R.id.empty));

        // Restored values are applied before the arguments are read, so a thread id from saved
        // state takes priority.
        if (savedInstanceState != null) {
            commentInput.setText(savedInstanceState.getString("comment_text", ""));
            threadId = savedInstanceState.getInt("thread_id");
        }

        if (getArguments() != null) {
            // A permissions value above 2 hides the input row. A missing value defaults to 3, so
            // the row stays hidden unless the arguments pass 2 or less.
            if (getArguments().getInt("extra_permissions", 3) > 2) {
                getView().findViewById(R.id.layout_new_comment).setVisibility(View.GONE);
            }

            if (threadId == 0)
                threadId = getArguments().getInt("extra_thread_id", 0);

            Bundle args = new Bundle();
            args.putInt(IntentExtras.threadIdKey, threadId);

            // The thread id travels to onCreateLoader in the loader arguments; a missing key there
            // becomes -1.
            getLoaderManager().initLoader(COMMENTS_LOADER_ID, args, this);

            sendButton.setOnClickListener(new SendCommentListener(this));

        } else {
            // Without arguments there is no thread to show, so the dialog reports an error and
            // closes.
            Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();
            dismiss();
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Comments come back oldest first. The is_myself column flags rows whose user_id matches
        // the bound parameter.
        return new CursorLoader(getActivity(), Uri.parse(LaunchProvider.CONTENT_URI
                + "/110"),
                new String[]{
                        "comment._id",
                        "comment.comment",
                        "user.name", "user.thumb_url",
                        "(CASE WHEN comment.user_id=? THEN 1 ELSE 0 END) AS is_myself"
                }, "comment.thread_id="
                + args.getInt(IntentExtras.threadIdKey, -1), null,
                "comment.created_at ASC");

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }


    public void showComments(Loader<Cursor> loader, Cursor data) {

        //noinspection ConstantConditions
        data.setNotificationUri(getActivity().getContentResolver(),
                Uri.parse(LaunchProvider.CONTENT_URI
                        + "/107"));
        // Each delivery replaces the adapter with one built over the new cursor.
        if (commentList != null) {
            commentList.setAdapter(new CommentAdapter(getActivity(), data));
        }

        // With no comments yet, the keyboard is toggled so the user can start the first one.
        if (data.getCount() == 0)
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).
                    toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

    }

    /**
     * Builds the new comment row and sends it, with the insert URI and the URI to notify, to
     * SaveToDbService, which performs the write.
     */
    final void postComment(String text) {

        Intent saveIntent = new Intent(getActivity(), SaveToDbService.class);

        ContentValues values = new ContentValues();
        values.put("comment", text);
        values.put("thread_id", threadId);
        values.put("dirty", 1);
        // This creation time is in milliseconds, whereas SaveVersionListener divides its times by
        // 1000.
        values.put("created_at", System.currentTimeMillis());
        // The negated absolute value of a random int is never positive; Integer.MIN_VALUE stays
        // negative.
        values.put("_id", -Math.abs(new Random().nextInt()));

        saveIntent.putExtra("extra_uri", Uri.parse(LaunchProvider.CONTENT_URI
                + "/207"));
        saveIntent.putExtra("extra_uri_notification", Uri.parse(LaunchProvider.CONTENT_URI
                + "/107"));
        saveIntent.putExtra("extra_content_values", values);

        getActivity().startService(saveIntent);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Nothing is saved before onActivityCreated has looked up the input field.
        if (commentInput != null) {
            outState.putString("comment_text", commentInput.getText().toString());
            outState.putBoolean("comment_focused", commentInput.isFocused());
            outState.putInt("thread_id", threadId);
        }

    }
}
