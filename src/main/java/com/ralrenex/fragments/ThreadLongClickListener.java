package com.ralrenex.fragments;

import android.view.View;

/**
 * Starts dragging a thread icon when it is long-pressed.
 */
class ThreadLongClickListener implements View.OnLongClickListener {
  final ThreadEditorFragment owner;

  ThreadLongClickListener(ThreadEditorFragment fragment) {
    owner = fragment;
  }

  @Override
  public boolean onLongClick(View v) {
    owner.startThreadDrag(v);
    // Returning false leaves the long click unconsumed, so the view's default long-click handling
    // still runs.
    return false;
  }
}
