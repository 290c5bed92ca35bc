/*
 * Opens the comments dialog for a tapped thread icon. It passes on the thread id and permission
 * bundle built when the icon was created.
 */
package com.ralrenex.fragments;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;

class ThreadClickListener implements View.OnClickListener {
  final ThreadEditorFragment owner;
  final Bundle arguments;

  ThreadClickListener(ThreadEditorFragment fragment, Bundle args) {
    owner = fragment;
    arguments = args;
  }
  @Override
  public void onClick(View v) {
    // Uses the activity's framework fragment manager, matching CommentsDialog's DialogFragment
    // base; each tap shows a new instance.
    FragmentManager fm = owner.getActivity().getFragmentManager();
    CommentsDialog d = new CommentsDialog();
    d.setArguments(arguments);
    d.show(fm, "commentsDialog");
  }
}
