/*
 * Lets the user adjust a mockup's header and footer split. The mockup arrives as a parcelable
 * argument and is bound to the editor view once the activity exists. That means loading its image
 * and applying the stored fractions. When the view reports new positions, they are written into
 * the mockup and persisted at once. setMockup swaps in another mockup and rebinds the same view.
 */
package com.ralrenex.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrenex.IntentExtras;
import com.ralrenex.R;
import com.ralrenex.data.entities.Mockup;
import com.ralrenex.data.operations.MockupOperations;
import com.ralrenex.util.AppUtils;
import com.ralrenex.views.MockupEditorView;
import com.ralrenex.views.PositionListener;

public class MockupEditorFragment extends Fragment implements MockupHolder, PositionListener {
  private MockupEditorView mockupView;
  private Mockup mockup;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_mockup_editor, container, false);
    mockupView = (MockupEditorView) rootView.findViewById(R.id.mockup);
    return rootView;
  }

  /**
   * Returns the base Fragment type; the mockup travels in the arguments so it survives fragment
   * recreation.
   */
  public static Fragment newInstance(Mockup mockup) {
    Fragment myFragment = new MockupEditorFragment();

    Bundle args = new Bundle();
    args.putParcelable(IntentExtras.extraMockupKey, mockup);
    myFragment.setArguments(args);

    return myFragment;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The view from onCreateView must already exist here, since setupMockupView uses it.
    mockup = getArguments().getParcelable(IntentExtras.extraMockupKey);
    setupMockupView();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
  }

  /**
   * Loads the mockup image into the editor's image view with caching enabled, and applies the
   * saved fractions. It also registers this fragment for position changes.
   */
  private void setupMockupView() {
    com.androidquery.AQuery imageLoader = new com.androidquery.AQuery(getActivity().getApplicationContext());
    imageLoader.id(mockupView.getImageView())
        .image(AppUtils.toAbsoluteUrl(mockup.imageUrl), true, true, 0, 0);
    mockupView.setFractions(mockup.headerHeight, mockup.footerHeight);
    mockupView.setMockupPartsListener(this);
  }

  /**
   * Every reported change saves through MockupOperations right away, so dragging produces one
   * update per callback.
   */
  @Override
  public void onPositionChange(float header, float footer) {
    mockup.headerHeight = header;
    mockup.footerHeight = footer;

    MockupOperations.forMockup(mockup).updateMockup(getActivity(), true);
  }

  @Override
  public Mockup getMockup() {
    return mockup;
  }

  /**
   * Replaces the held mockup and rebinds image, fractions and listener; the view must already be
   * created.
   */
  @Override
  public void setMockup(Mockup mockup) {
    this.mockup = mockup;
    setupMockupView();
  }
}
