/*
 * Shows a dialog to add or edit a project's name and icon. The factory methods store the mode, and
 * for editing the project id, in the arguments; onActivityCreated reads them, starts a loader that
 * fills the fields when editing, and wires up the buttons. The chosen icon's file path lives in
 * the icon view's tag: setIconFromUri, the edit loader and restored state write it, and
 * ProjectSaveClickListener and onSaveInstanceState read it.
 */
package com.ralrenex.fragments;

import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.ralrenex.R;
import com.ralrenex.data.LaunchProvider;
import com.ralrenex.util.AppUtils;

public class ProjectDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	EditText nameInput;
	ImageView iconView;

	/**
	 * Created in onCreate, so it exists before onActivityCreated and setIconFromUri load images
	 * through it.
	 */
	private com.androidquery.AQuery imageLoader;

	public static ProjectDialogFragment newInstance(int mode) {
		ProjectDialogFragment fragment = new ProjectDialogFragment();
		Bundle args = new Bundle();
		args.putInt("action", mode);
		fragment.setArguments(args);
		return fragment;
	}

	public static ProjectDialogFragment newInstance(int mode, int projectId) {
		ProjectDialogFragment fragment = new ProjectDialogFragment();
		Bundle args = new Bundle();
		args.putInt("action", mode);
		args.putInt("projectId", projectId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v =  inflater.inflate(R.layout.fragment_add_edit_project, container);
		// Picks the title from the mode argument, which defaults to 101 when absent; any other
		// mode leaves the title unset.
		switch (getArguments().getInt("action", 101)) {
		case 101:
			getDialog().setTitle(R.string.add_project);
			break;

		case 102:
			getDialog().setTitle(R.string.edit_project);
			break;

		default:
			break;
		}
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Keeps the keyboard in whatever state it already had when the dialog window appears.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageLoader = new com.androidquery.AQuery(getActivity());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		nameInput = (EditText) getView().findViewById(R.id.name);
		iconView = (ImageView) getView().findViewById(R.id.icon);

		int actionType = getArguments().getInt("action");
		// 0 means no project id, because that is the default when the argument is missing.
		int projectId = getArguments().getInt("projectId", 0);
		if (actionType == 102) {
			if (projectId == 0) {
				// Editing requires a project id
				dismiss();
			}
			Bundle b = new Bundle();
			b.putInt("projectId", projectId);
			// The project id travels in the loader bundle so onCreateLoader can build its
			// selection from it.
			getLoaderManager().initLoader(337, b, this);
		}

		// Lets the name field keep its text across recreation, which fillFromCursor relies on so
		// it does not overwrite that text.
		nameInput.setFreezesText(true);
		if (savedInstanceState != null && savedInstanceState.containsKey("saved_state_file_path")){
			// Restoring the tag before any load finishes keeps fillFromCursor from replacing the
			// restored icon with the stored one.
			iconView.setTag(savedInstanceState.get("saved_state_file_path"));
			imageLoader.id(iconView).image(AppUtils.toAbsoluteUrl(savedInstanceState.getString("saved_state_file_path")));
		}
		iconView.setOnClickListener(new IconClickListener(this));
		Button okButton = (Button) getView().findViewById(R.id.btn_ok);
		Button cancelButton = (Button) getView().findViewById(R.id.btn_cancel);

		okButton.setOnClickListener(new ProjectSaveClickListener(this, actionType, projectId));

		cancelButton.setOnClickListener(new CancelClickListener(this));
	}

	/**
	 * Shrinks the picked image to fit 200 by 200 as a PNG through AppUtils, shows the resulting
	 * path and records it in the tag for saving.
	 */
	public void setIconFromUri(Uri imageUri) {
		String realPath = AppUtils.shrinkBitmapSafely(getActivity(), imageUri, 200, 200, Bitmap.CompressFormat.PNG);

		imageLoader.id(iconView).image(realPath);
		iconView.setTag(realPath);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

		return new CursorLoader(getActivity(), Uri.parse(LaunchProvider.CONTENT_URI + "/101"),
				new String[] { "project._id",
						"project.name",
						"project.thumb_url" },
				"_id=" + bundle.getInt("projectId"), null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		fillFromCursor(loader, data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	public void fillFromCursor(Loader<Cursor> loader, Cursor data) {
		if (data.getCount() > 0) {
			data.moveToFirst();
			String projectName = data.getString(data.getColumnIndex("name"));
			String projectIconUrl = data.getString(data.getColumnIndex("thumb_url"));
			// Fills in the name only when the field is empty, so typed or restored text takes
			// priority over the stored name.
			if (nameInput.getText().length() < 1)
				nameInput.append(projectName);
			// Only load the stored icon if none has been chosen or restored yet
			if (iconView.getTag() == null && projectIconUrl != null && !projectIconUrl.isEmpty()) {
				imageLoader.id(iconView).image(AppUtils.toAbsoluteUrl(projectIconUrl));
				iconView.setTag(projectIconUrl);
			}
		}

	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the icon path only when one is set; the tag must hold a String, or the cast
		// throws.
		if (iconView.getTag() != null){
			outState.putString("saved_state_file_path", (String) iconView.getTag());
		}
	}

}
