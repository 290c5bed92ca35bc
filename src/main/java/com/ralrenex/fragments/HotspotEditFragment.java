/*
 * Mockup fragment that lets users with a permission level of 1 or lower add, select and edit
 * hotspots on the header, slider and footer parts of a mockup. A cursor loader reads the mockup's
 * non-deleted hotspots from the content provider, and each load adds views for hotspots not yet
 * shown, activating the one the container marked as pending. Long presses create a default hotspot
 * around the touch point and save it; activation stores selectedHotspot and starts the hotspot
 * action mode, while deactivation saves the hotspot and ends the mode. A full-size touch overlay
 * deactivates the selected hotspot when a touch falls outside its part.
 */
package com.ralrenex.fragments;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.ralrenex.IntentExtras;
import com.ralrenex.R;
import com.ralrenex.data.DownloaderService;
import com.ralrenex.data.LaunchProvider;
import com.ralrenex.data.entities.Hotspot;
import com.ralrenex.data.entities.Mockup;
import com.ralrenex.data.operations.HotspotOperations;
import com.ralrenex.views.HotspotView;
import com.ralrenex.views.MockupView;
import com.ralrenex.views.OnHotspotActivatedListener;

public class HotspotEditFragment extends MockupFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, OnHotspotActivatedListener {

    /**
     * Latest cursor from the loader; renderHotspots walks it after each load.
     */
    private Cursor cursor;
    /**
     * Hotspot whose view is active, shared with the action mode callback and the outside touch
     * listener; null when none is selected.
     */
    Hotspot selectedHotspot = null;

    /**
     * One callback instance is reused for every action mode, so its removed flag and menu persist
     * between selections until reset on destroy.
     */
    private ActionMode.Callback actionModeCallback = new HotspotActionModeCallback(
            this);

    /**
     * The mockup is passed as a parcelable argument, and MockupFragment.onCreate reads it back
     * from there.
     */
    public static HotspotEditFragment newInstance(Mockup mockup) {
        HotspotEditFragment fragment = new HotspotEditFragment();

        Bundle args = new Bundle();
        args.putParcelable(IntentExtras.extraMockupKey, mockup);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        /*
         * Initialise hotspot view loader
         */
        Bundle args = new Bundle();
        // The mockup id travels in the loader args and is read back in onCreateLoader to build the
        // selection.
        args.putInt(IntentExtras.mockupIdKey, mockup.id);
        getLoaderManager().initLoader(887, args,
                this);

        /*
         * And then load images
         */
        loadImages();
    }

    @Override
    protected void loadImages() {
        // The parent loads the three part images; this override then starts the downloader, wires
        // the editing listeners and adds the overlay.
        super.loadImages();

        // Start the downloader service for this mockup
        Intent intent = new Intent(getActivity(),
                DownloaderService.class);
        // The service is started with an item type code and this mockup's id as extras.
        intent.putExtra("extra_item_type",
                704);
        intent.putExtra("extra_id", mockup.id);
        getActivity().startService(intent);

        /*
         * Allow long-clicks on the parts of the mockup to create hotspots
         * beneath the finger
         */
        if (permissions <= 1) {
            // Each part gets its own listener, and each one calls createHotspot with the pressed
            // view as source.
            slider.setOnMockupLongClickListener(new SliderLongClickListener(this));
            header.setOnMockupLongClickListener(new HeaderLongClickListener(this));
            footer.setOnMockupLongClickListener(new FooterLongClickListener(this));
            /*
             * Ensures that hotspot views fire a hotspot activated event when
             * clicked
             */
            header.setOnHotspotActivatedListener(this);
            slider.setOnHotspotActivatedListener(this);
            footer.setOnHotspotActivatedListener(this);
        }

        /*
         * This touch overlay deactivates the selected hotspot when a touch
         * lands outside its mockup part. For the slider the bounds of the
         * scroll container are used.
         */
        addTouchOverlay();
    }

    /*
     * Called by the mockup view when the long-click happens
     */
    final void createHotspot(MockupView source, float x, float y) {
        // Builds a box 0.2 wide and 0.2 tall centred on the press, clamped to the 0 to 1 range.
        // Example: a press at x 0.05, y 0.5 gives left 0, right 0.15, top 0.4, bottom 0.6.
        Hotspot hotspot = HotspotOperations.createDefaultHotspot();
        hotspot.mockupId = mockup.id;
        hotspot.left = Math.max(x - 0.1f, 0.0f);
        hotspot.top = Math.max(y - 0.1f, 0.0f);
        hotspot.right = Math.min(x + 0.1f, 1.0f);
        hotspot.bottom = Math.min(y + 0.1f, 1.0f);
        // The part name comes from the pressed view's id through partNames, so the source must be
        // the header, slider or footer view.
        hotspot.partOf = partNames.get(source.getId());

        // The view is added under the hotspot's id and activated right away, and then the hotspot
        // is saved.
        HotspotView hotspotView = new HotspotView(getActivity(), hotspot, true);
        source.addHotspotView(hotspotView, hotspot.id);
        source.activateHotspot(hotspot.id);

        HotspotOperations.forHotspot(hotspot).updateHotspot(getActivity(), false);
    }

    /*******************************************************************************************
     * Hotspot Loader
     *******************************************************************************************/

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        // Queries only this mockup's hotspots that are not marked deleted, and a missing id
        // becomes -1 in the selection. Column order matters because renderHotspots reads _id by
        // index 0.
        return new CursorLoader(
                getActivity(),
                Uri.parse(LaunchProvider.CONTENT_URI + "/105"),
                new String[]{"_id", "top", "left", "bottom", "right",
                        "transition", "part_of"}, "mockup_id="
                + bundle.getInt(IntentExtras.mockupIdKey, -1)
                + " AND deleted=0", null, null);
    }

    public void setCursor(Loader<Cursor> cursorLoader, Cursor newCursor) {
        // The notification URI lets changes at the hotspot content URI reload the cursor, which
        // triggers another render.
        newCursor
                .setNotificationUri(getActivity().getContentResolver(),
                        Uri.parse(LaunchProvider.CONTENT_URI + "/105"));
        cursor = newCursor;

        renderHotspots();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        setCursor(loader, data);
    }

    /**
     * The cursor field is left unchanged on reset.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /*
     * Reads from the cursor in this fragment and adds the hotspots not yet shown
     */
    private void renderHotspots() {
        // Read once per render; only the row with a matching id activates it, and the container's
        // pending id is cleared after that.
        Integer pendingHotspotId = getMockupsContainer().getPendingHotspotId();

        if (cursor != null) {
            // Each render walks the whole cursor from the first row. Rows whose id already has a
            // view in its part are skipped, so this method only adds views and never removes them.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int hotspotId = cursor.getInt(0);
                // The target is passed as null; only the fields returned by the query are filled.
                Hotspot hotspot = new Hotspot(
                        hotspotId,
                        mockup.id,
                        cursor.getFloat(cursor.getColumnIndex("top")),
                        cursor.getFloat(cursor.getColumnIndex("left")),
                        cursor.getFloat(cursor.getColumnIndex("bottom")),
                        cursor.getFloat(cursor.getColumnIndex("right")),
                        null,
                        cursor.getString(cursor.getColumnIndex("transition")),
                        cursor.getString(cursor.getColumnIndex("part_of")));

                // A part_of value other than header, slider or footer makes getMockupView throw.
                MockupView mockupView = getMockupView(hotspot.partOf);
                if (mockupView.hasHotspot(hotspotId)) {
                    // The cursor must advance before continue, otherwise the loop would read the
                    // same row forever.
                    cursor.moveToNext();
                    continue;
                }

                /*
                 * Add the new hotspot to the container
                 */
                HotspotView hotspotView = new HotspotView(getActivity(), hotspot, permissions <= 1);
                hotspotView.setAlpha(0.0f);
                ObjectAnimator.ofFloat(hotspotView, View.ALPHA, 1.0f).start();

                mockupView.addHotspotView(hotspotView, hotspotId);

                /*
                 * Activate the hotspot that the container has marked as
                 * pending
                 */
                if (pendingHotspotId != null && hotspotId == pendingHotspotId) {
                    mockupView.activateHotspot(pendingHotspotId);
                    getMockupsContainer().clearPendingHotspotId();
                }

                cursor.moveToNext();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        savedState.putInt("saved_state_permissions", permissions);
    }

    /*******************************************************************************************
     * Add menu
     *******************************************************************************************/

    /*
     * In context mode (a hotspot is selected), offer the ability to choose the
     * target mockup
     */
    @Override
    public void onHotspotActivated(Hotspot source) {
        // A null hotspot is ignored, leaving any current selection and action mode as they are.
        if (source != null) {
            selectedHotspot = source;
            getMockupsContainer().startActionMode(actionModeCallback);
        }
    }

    @Override
    public void onHotspotDeactivated(Hotspot source) {
        // The selection is cleared before the mode is finished, so a destroy callback that follows
        // finds no selection and neither deletes nor deactivates.
        selectedHotspot = null;
        HotspotOperations.forHotspot(source).updateHotspot(getActivity(), true);
        getMockupsContainer().finishActionMode();
    }

    /**
     * A null menu is ignored, and any unlisted transition checks slide_left. A null transition
     * string would throw in the switch.
     */
    void checkTransitionItem(Menu menu, String transition) {
        if (menu != null) {
            switch (transition) {
                case "slide_left":
                    menu.findItem(R.id.action_transition_slide_left).setChecked(
                            true);
                    break;
                case "slide_right":
                    menu.findItem(R.id.action_transition_slide_right)
                            .setChecked(true);
                    break;
                case "slide_up":
                    menu.findItem(R.id.action_transition_slide_up).setChecked(
                            true);
                    break;
                case "slide_down":
                    menu.findItem(R.id.action_transition_slide_down).setChecked(
                            true);
                    break;
                case "fade":
                    menu.findItem(R.id.action_transition_fade).setChecked(true);
                    break;
                case "flip":
                    menu.findItem(R.id.action_transition_flip).setChecked(true);
                    break;
                default:
                    menu.findItem(R.id.action_transition_slide_left).setChecked(
                            true);
                    break;
            }
        }
    }

    public void setTransition(String transition) {
        // Requires a selected hotspot; the change is saved at once.
        selectedHotspot.transition = transition;
        HotspotOperations.forHotspot(selectedHotspot).updateHotspot(getActivity(), false);
    }

    public void deleteHotspot() {
        // Deletes the stored record of selectedHotspot; the action mode callback clears the
        // selection afterwards.
        HotspotOperations.forHotspot(selectedHotspot).deleteHotspot(getActivity());
    }

    /*******************************************************************************************
     * Overlay Listener
     *******************************************************************************************/
    private void addTouchOverlay() {
        // A plain view added as the last child of the root, so it gets touches before the mockup
        // parts. Its listener returns false unless it deactivates a hotspot, which lets other
        // touches pass through. The root view must be a ViewGroup.
        View outsideTouchCatcher = new View(getActivity());
        ((ViewGroup) getView()).addView(outsideTouchCatcher);
        // The params are set after addView because addView is what assigns them.
        outsideTouchCatcher.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        outsideTouchCatcher.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        outsideTouchCatcher
                .setOnTouchListener(new HotspotOutsideTouchListener(this));
    }

}
