/*
 * Shows a dialog for adding or editing a version by choosing a device from a loaded list or
 * entering a custom width and height, plus an orientation and a name. The factory methods put an
 * action code and a project or version id into the arguments. onActivityCreated reads them, starts
 * the devices loader and, when editing, a loader for the stored version row, then wires listener
 * classes that read and write this fragment's package-visible fields. The two loaders can finish
 * in either order, so bindCursor parks the version's device key in the spinner's tag until the
 * device adapter exists. nameMatchesDevice is shared with DeviceSpinnerListener and
 * NameTextWatcher to decide whether the name is rewritten from the chosen device.
 */
package com.ralrenex.fragments;

import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.ralrenex.R;
import com.ralrenex.data.LaunchProvider;
import com.ralrenex.data.adapters.DeviceSpinnerAdapter;

import java.util.HashMap;

public class AddEditVersionDialog extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The two loader ids tell the cursors apart in onCreateLoader and bindCursor, so they must
     * differ from each other within this fragment's LoaderManager.
     */
    private final int DEVICES_LOADER_ID = 338;
    private final int VERSION_LOADER_ID = 339;

    /**
     * Maps Build.MODEL strings to device safe names. It is filled by the static block and read by
     * currentDeviceKey to preselect the running device when no version device is known.
     */
    public static final HashMap<String, String> deviceSafeNames = new HashMap<String, String>();

    /**
     * True while the name field follows the selected device. It is set false when editing so the
     * loaded name is kept, and NameTextWatcher switches it as the user types.
     */
    boolean nameMatchesDevice = true;
    private DeviceSpinnerAdapter deviceAdapter;

    EditText nameInput, customWidthInput, customHeightInput;
    Spinner deviceSpinner;
    CheckBox orientationCheckBox;
    /**
     * Together with projectName, this builds the default name "projectName deviceName" that
     * DeviceSpinnerListener writes and NameTextWatcher compares against. Only newAddInstance puts
     * projectName into the arguments.
     */
    String deviceName;
    String projectName;
    private View customSizeGroup;
    private DimensionTextWatcher dimensionWatcher;

    public AddEditVersionDialog() {

    }

    /**
     * Add arguments: the action code read by onCreateView and onActivityCreated, the owning
     * project id, and the project name that prefixes the default version name.
     */
    public static AddEditVersionDialog newAddInstance(int action, int projectId, String projectName) {
        AddEditVersionDialog f = new AddEditVersionDialog();

        Bundle args = new Bundle();
        args.putInt("action", action);
        args.putInt("projectId", projectId);
        args.putString("projectName", projectName);
        f.setArguments(args);

        return f;
    }

    /**
     * Edit arguments: only the action and the version id are stored, and onActivityCreated loads
     * the version row with that id.
     */
    public static AddEditVersionDialog newEditInstance(int action, int versionId, boolean openModifyActivity) {
        AddEditVersionDialog f = new AddEditVersionDialog();

        Bundle args = new Bundle();
        args.putInt("action", action);
        args.putInt("versionId", versionId);

        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_add_edit_version, container);
        // A missing action falls back to 101, the add title. Any code other than 101 or 102 leaves
        // the dialog title unset.
        int action = getArguments().getInt("action", 101);

        switch (action) {
            case 101:
                getDialog().setTitle(R.string.add_version);
                break;
            case 102:
                getDialog().setTitle(R.string.edit_version);
                break;
        }

        return rootView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);

        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Views are looked up before the loaders start, because initLoader can call back into
        // bindCursor at once when it reconnects to a loader that already has data.
        nameInput = (EditText) getView().findViewById(R.id.name);
        deviceSpinner = (Spinner) getView().findViewById(R.id.devices);
        orientationCheckBox = (CheckBox) getView().findViewById(R.id.orientation);
        customWidthInput = (EditText) getView().findViewById(R.id.custom_device_width);
        customHeightInput = (EditText) getView().findViewById(R.id.custom_device_height);
        customSizeGroup = getView().findViewById(R.id.x);

        int action = getArguments().getInt("action");
        // Missing ids default to 0, which the checks below treat as absent.
        int projectId = getArguments().getInt("projectId", 0);
        projectName = getArguments().getString("projectName");
        int versionId = getArguments().getInt("versionId", 0);

        // Prepare the loaders.  Either re-connect with an existing ones, or start new ones.

        getLoaderManager().initLoader(DEVICES_LOADER_ID, null, this);
        // Editing turns off name-follows-device before the version loader starts, so selecting the
        // loaded device keeps the stored name. A zero version id dismisses the dialog, and
        // likewise a zero project id when adding.
        if (action == 102) {
            if (versionId == 0)
                dismiss();
            nameMatchesDevice = false;
            Bundle args = new Bundle();
            args.putInt("versionId", versionId);
            getLoaderManager().initLoader(VERSION_LOADER_ID, args, this);
        } else {
            if (projectId == 0)
                dismiss();
        }

        // The typed name survives configuration changes. The empty-field checks in bindCursor rely
        // on this so that a reload does not append the stored name a second time.
        nameInput.setFreezesText(true);

        deviceSpinner.setOnItemSelectedListener(new DeviceSpinnerListener(this));
        nameInput.addTextChangedListener(new NameTextWatcher(this));

        // One watcher instance serves both dimension fields because it always reads both fields,
        // not just the one that was edited.
        dimensionWatcher = new DimensionTextWatcher(this);
        customWidthInput.addTextChangedListener(dimensionWatcher);
        customHeightInput.addTextChangedListener(dimensionWatcher);

        orientationCheckBox.setOnClickListener(new SwapDimensionsListener(this));

        Button okButton = (Button) getView().findViewById(R.id.btn_ok);
        Button cancelButton = (Button) getView().findViewById(R.id.btn_cancel);

        // The save listener captures the action and ids now, taken from the arguments.
        okButton.setOnClickListener(new SaveVersionListener(this, action, versionId, projectId));

        cancelButton.setOnClickListener(new CancelVersionClickListener(this));

    }

    /**
     * Shows or hides both dimension fields and the R.id.x view together. DeviceSpinnerListener
     * calls this on every selection.
     */
    final void setCustomSizeVisible(boolean visible) {
        if (visible) {
            customWidthInput.setVisibility(View.VISIBLE);
            customHeightInput.setVisibility(View.VISIBLE);
            customSizeGroup.setVisibility(View.VISIBLE);
        } else {
            customWidthInput.setVisibility(View.GONE);
            customHeightInput.setVisibility(View.GONE);
            customSizeGroup.setVisibility(View.GONE);
        }
    }


    /**
     * Every field is checked, and each failing one gets its own error, so all problems show at
     * once. Dimensions are checked only when the selected item id is 1000, the id that shows the
     * custom fields. Each must be non-empty and at most 3000, so "3000" passes and "3001" fails.
     */
    final boolean validateInput() {
        boolean success = true;
        if (nameInput.getText().toString().isEmpty()) {
            nameInput.setError(getString(R.string.error_no_version_name));
            success = false;
        }
        if (deviceSpinner.getSelectedItemId() == 1000L) {
            if (customWidthInput.getText().toString().isEmpty()) {
                customWidthInput.setError(getString(R.string.error_no_width));
                success = false;
            } else if (Integer.parseInt(customWidthInput.getText().toString()) > 3000) {
                customWidthInput.setError(getString(R.string.error_width_too_big, 3000));
                success = false;
            }
            if (customHeightInput.getText().toString().isEmpty()) {
                customHeightInput.setError(getString(R.string.error_no_height));
                success = false;
            } else if (Integer.parseInt(customHeightInput.getText().toString()) > 3000) {
                customHeightInput.setError(getString(R.string.error_height_too_big, 3000));
                success = false;
            }
        }

        return success;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The devices query returns id, name, thumbnail and safe name ordered by device_order. Any
        // other id builds the single-version query, whose columns bindCursor reads by index: name
        // at 1, device safe name at 2, orientation at 3, width at 4 and height at 5.
        if (id == DEVICES_LOADER_ID)
            return new CursorLoader(getActivity(), Uri.parse(LaunchProvider.CONTENT_URI
                    + "/108"),
                    new String[]{
                            "_id",
                            "name",
                            "thumb_url",
                            "safe_name",
                    }, null, null, "device_order ASC");
        else
            return new CursorLoader(getActivity(), Uri.parse(LaunchProvider.CONTENT_URI
                    + "/102"),
                    new String[]{"version._id",
                            "version.name", "version.device_safe_name",
                            "version.orientation", "version.custom_device_width",
                            "version.custom_device_height"},
                    "version._id=?", new String[]{String.valueOf(args.getInt("versionId", -1))}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        bindCursor(loader, data);
    }

    public void bindCursor(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == DEVICES_LOADER_ID) {
            // A new adapter is built on each delivery of the device cursor. The selection prefers
            // the device key the version loader parked in the spinner tag, and otherwise uses the
            // key for the running device model.
            deviceAdapter
                    = new DeviceSpinnerAdapter(
                    getActivity(), data, 0);
            deviceSpinner.setAdapter(deviceAdapter);

            Log.i("AddEditVersionDialog", "devices info loaded");

            if (deviceSpinner.getTag() != null)
                deviceSpinner.setSelection(deviceAdapter.getPositionBySafeName((String) deviceSpinner.getTag()));
            else
                deviceSpinner.setSelection(deviceAdapter.getPositionBySafeName(currentDeviceKey()));
        } else {
            // An empty version result leaves the form untouched.
            if (data.getCount() > 0) {

                data.moveToFirst();

                // Each field is filled only when empty, so text the user typed or that was
                // restored is not overwritten by a later delivery.
                if (nameInput.getText().length() < 1)
                    nameInput.append(data.getString(1));

                // Width and height are read only for the custom key "__custom__"; other devices
                // leave those fields as they are.
                if (data.getString(2).equals("__custom__")) {
                    if (customWidthInput.getText().length() < 1)
                        customWidthInput.append(data.getString(4));
                    if (customHeightInput.getText().length() < 1)
                        customHeightInput.append(data.getString(5));
                }

                // The tag is set only once. If the device adapter is not yet attached, the devices
                // branch reads the tag later to select this device.
                if (deviceSpinner.getTag() == null)
                    deviceSpinner.setTag(data.getString(2));

                // If devices have already loaded, the version's device is selected now instead.
                if (deviceSpinner.getAdapter() != null)
                    deviceSpinner.setSelection(((DeviceSpinnerAdapter) deviceSpinner.getAdapter()).
                            getPositionBySafeName(data.getString(2)));

                // An orientation value of 1 checks the box; any other value clears it.
                orientationCheckBox.setChecked(data.getInt(3) == 1);

            }

        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Unknown models fall back to a fixed default key.
     */
    private String currentDeviceKey() {
        String key = deviceSafeNames.get(Build.MODEL);
        if (key == null)
            return "nexus5";
        return key;
    }

    static {
        // The static block runs once, when the class loads.
        deviceSafeNames.put("Nexus 4", "nexus4");
        deviceSafeNames.put("Nexus 5", "nexus5");
        deviceSafeNames.put("Nexus 6", "nexus6");
        deviceSafeNames.put("Nexus 7", "nexus7");
        deviceSafeNames.put("Nexus 9", "nexus9");
        deviceSafeNames.put("Nexus 10", "nexus10");
    }
}
