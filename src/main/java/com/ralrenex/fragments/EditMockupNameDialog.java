/*
 * Dialog for renaming a mockup. newInstance packs the mockup id and current name into arguments.
 * Once the activity exists, onActivityCreated pre-fills the text field and wires OK to a rename
 * listener and Cancel to a plain dismiss.
 */
package com.ralrenex.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.ralrenex.R;

public class EditMockupNameDialog extends DialogFragment {
  /**
   * Package-private so the rename listener can read and flag the entered text.
   */
  EditText nameEditText;

  public static EditMockupNameDialog newInstance(int mockupId, String name) {
    EditMockupNameDialog f = new EditMockupNameDialog();
    Bundle args = new Bundle();
    args.putInt("mockupId", mockupId);
    args.putString("mockupName", name);
    f.setArguments(args);
    return f;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_edit_mockup_name, container);

    getDialog().setTitle(R.string.dialog_change_mockup_name);
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // Keeps the soft keyboard in whatever state it already had when the dialog window appears.
    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    nameEditText = (EditText) getView().findViewById(R.id.name);
    final int mockupId = getArguments().getInt("mockupId", 0);
    String currentName = getArguments().getString("mockupName", "");
    // Id 0 is also the default for a missing argument, so a dialog without a real mockup closes
    // itself.
    if (mockupId == 0) {
      dismiss();
    }

    // The field keeps its text across recreation. The emptiness check then prefills the old name
    // only on first show, so a restored edit is not overwritten.
    nameEditText.setFreezesText(true);
    if (nameEditText.getText().length() < 1) {
      nameEditText.append(currentName);
    }

    Button okButton = (Button) getView().findViewById(R.id.btn_ok);
    Button cancelButton = (Button) getView().findViewById(R.id.btn_cancel);

    okButton.setOnClickListener(new RenameMockupClickListener(this, mockupId));
    cancelButton.setOnClickListener(new DismissDialogClickListener(this));
  }
}
