/*
 * Handles the comment send button. Without an account it only shows a login toast. With one, a
 * non-empty draft is posted through postComment and the field is cleared, while an empty draft
 * gets an error on the input.
 */
package com.ralrenex.fragments;

import android.view.View;
import android.widget.Toast;

import com.ralrenex.R;
import com.ralrenex.data.sync.NetworkUtilities;

class SendCommentListener implements View.OnClickListener {
    final CommentsDialog fragment;

    SendCommentListener(CommentsDialog owner) {
        fragment = owner;
    }

    @Override
    public void onClick(View v) {
        if (NetworkUtilities.getAccount(fragment.getActivity()) == null)
            Toast.makeText(fragment.getActivity(),
                    R.string.login_to_add_comment,
                    Toast.LENGTH_SHORT).show();
        else {
            if (fragment.commentInput.getText().length() > 0) {
                fragment.postComment(fragment.commentInput.getText().toString());
                fragment.commentInput.setText("");
            }
            else
                fragment.commentInput.setError(fragment.getString(R.string.error_no_comment));

        }

    }
}
