/*
 * Forwards a long press on a mockup part to ThreadEditorFragment.addThread, passing the part and
 * the press position unchanged; the target view, not this class, identifies the part.
 */
package com.ralrenex.fragments;

import com.ralrenex.views.LongPressListener;
import com.ralrenex.views.MockupView;

class HeaderThreadLongClickListener implements LongPressListener {
  final ThreadEditorFragment fragment;

  HeaderThreadLongClickListener(ThreadEditorFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onLongPressAt(MockupView target, float x, float y) {
    fragment.addThread(target, x, y);
  }
}
