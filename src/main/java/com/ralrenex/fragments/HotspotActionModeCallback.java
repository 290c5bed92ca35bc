/*
 * Drives the contextual action mode shown while a hotspot is selected in the hotspot edit
 * fragment. Creation inflates the hotspot menu, switches the status bar style and keeps the menu
 * so transition items can be unchecked later. Preparation checks the item matching the selected
 * hotspot's transition. Menu clicks open a target picker dialog, store a new transition, or remove
 * the hotspot view and finish the mode. On destroy, a removed hotspot is deleted through the
 * fragment, otherwise its view is deactivated; the hotspotRemoved flag carries that choice from
 * the click to the destroy callback.
 */
package com.ralrenex.fragments;

import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.ralrenex.IntentExtras;
import com.ralrenex.R;
import com.ralrenex.util.AppUtils;

class HotspotActionModeCallback implements ActionMode.Callback {
    final HotspotEditFragment fragment;
    /**
     * Menu from onCreateActionMode, used by clearTransitionChecks; set to null again when the mode
     * is destroyed.
     */
    private Menu menu;
    /**
     * Set when the remove item is clicked and read in onDestroyActionMode to choose between
     * deleting and deactivating the hotspot; reset there after use.
     */
    private boolean hotspotRemoved;

    HotspotActionModeCallback(HotspotEditFragment hotspotEditFragment) {
        fragment = hotspotEditFragment;
        hotspotRemoved = false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        AppUtils.setStatusBarStyle(fragment.getActivity(), true);

        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.hotspot_context, menu);

        // Kept because onActionItemClicked receives only the clicked item, yet all transition
        // check marks must be cleared.
        this.menu = menu;

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Relies on selectedHotspot being set before the mode starts, which onHotspotActivated in
        // the fragment does before calling startActionMode.
        fragment.checkTransitionItem(menu, fragment.selectedHotspot.transition);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_select_target:
                android.app.FragmentManager fragmentManager = fragment.getActivity()
                        .getFragmentManager();
                SelectTargetDialogFragment selectTargetDialogFragment = new SelectTargetDialogFragment();
                // The dialog arguments carry the container's version id, this mockup's id and the
                // selected hotspot's id.
                Bundle args = new Bundle();
                args.putInt(IntentExtras.extraVersionIdKey, fragment.getMockupsContainer()
                        .getVersionId());
                args.putInt(IntentExtras.extraMockupIdKey, fragment.mockup.id);
                args.putInt("extra_hotspot_id", fragment.selectedHotspot.id);
                selectTargetDialogFragment.setArguments(args);
                selectTargetDialogFragment.show(fragmentManager, "select_target_mockup");
                break;
            case R.id.action_transition_slide_left:
                // Transition items behave as a single-choice group: every check mark is cleared
                // before the clicked one is set, and setTransition saves the choice on the
                // selected hotspot at once.
                clearTransitionChecks();
                item.setChecked(true);
                fragment.setTransition("slide_left");
                break;
            case R.id.action_transition_slide_right:
                clearTransitionChecks();
                item.setChecked(true);
                fragment.setTransition("slide_right");
                break;
            case R.id.action_transition_slide_up:
                clearTransitionChecks();
                item.setChecked(true);
                fragment.setTransition("slide_up");
                break;
            case R.id.action_transition_slide_down:
                clearTransitionChecks();
                item.setChecked(true);
                fragment.setTransition("slide_down");
                break;
            case R.id.action_transition_fade:
                clearTransitionChecks();
                item.setChecked(true);
                fragment.setTransition("fade");
                break;
            case R.id.action_transition_flip:
                clearTransitionChecks();
                item.setChecked(true);
                fragment.setTransition("flip");
                break;
            case R.id.action_remove_hotspot:
                // Only the view is removed here; the stored hotspot is deleted in
                // onDestroyActionMode, so the flag is set before the mode is finished.
                fragment.getMockupView(fragment.selectedHotspot.partOf).removeHotspot(
                        fragment.selectedHotspot.id);
                hotspotRemoved = true;
                fragment.getMockupsContainer().finishActionMode();
                break;
            default:
                // Items not listed above are reported as not handled.
                return false;
        }
        return true;
    }

    /*
     * Called when the action mode is dismissed: the selected hotspot is
     * deleted if it was removed, otherwise it is deactivated
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Restores the status bar style switched on in onCreateActionMode.
        AppUtils.setStatusBarStyle(fragment.getActivity(), false);

        if (fragment.selectedHotspot != null) {
            if (hotspotRemoved) {
                fragment.deleteHotspot();
                // Cleared only after deleteHotspot, which reads selectedHotspot.
                fragment.selectedHotspot = null;
            } else {
                fragment.getMockupView(fragment.selectedHotspot.partOf).deactivateHotspot(
                        fragment.selectedHotspot.id);
            }

            hotspotRemoved = false;
        }

        menu = null;
    }

    /**
     * Needs the menu kept in onCreateActionMode; unchecks all six transition items.
     */
    private void clearTransitionChecks() {
        menu.findItem(R.id.action_transition_slide_left).setChecked(false);
        menu.findItem(R.id.action_transition_slide_right).setChecked(false);
        menu.findItem(R.id.action_transition_slide_up).setChecked(false);
        menu.findItem(R.id.action_transition_slide_down).setChecked(false);
        menu.findItem(R.id.action_transition_fade).setChecked(false);
        menu.findItem(R.id.action_transition_flip).setChecked(false);
    }
}
