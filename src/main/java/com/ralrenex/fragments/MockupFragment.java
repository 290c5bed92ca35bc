/*
 * Base fragment that shows one mockup as header, slider and footer views inside a device frame.
 * The mockup comes from the arguments in onCreate, the views are found in onCreateView, and
 * onActivityCreated takes the permission level from saved state or the mockups container before
 * loading images. Each part image is cut from the same mockup image by a section processor, and
 * header and footer are skipped when their heights are 0. getMockupView maps a part name to its
 * view, and partNames maps a view id back to its name.
 */
package com.ralrenex.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.ralrenex.IntentExtras;
import com.ralrenex.R;
import com.ralrenex.data.entities.Mockup;
import com.ralrenex.util.AppUtils;
import com.ralrenex.mockup.MockupSectionProcessor;
import com.ralrenex.views.DeviceFrameLayout;
import com.ralrenex.views.MockupView;

public abstract class MockupFragment extends Fragment implements
        MockupHolder {
    /**
     * Maps the three part view ids to the part names used in hotspot data; getMockupView does the
     * reverse lookup.
     */
    protected static final SparseArray<String> partNames = new SparseArray<>();

    static {
        partNames.put(R.id.header, "header");
        partNames.put(R.id.slider, "slider");
        partNames.put(R.id.footer, "footer");
    }

    protected Mockup mockup;
    /*
     * Permissions of the user on this mockup
     */
    protected int permissions = 3;
    protected MockupView header;
    protected MockupView slider;
    protected MockupView footer;
    protected ScrollView sliderContainer;
    protected DeviceFrameLayout frameLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present and hold the mockup under this key.
        mockup = getArguments().getParcelable(IntentExtras.extraMockupKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mockupLayout = inflater.inflate(R.layout.fragment_mockup,
                container, false);

        header = (MockupView) mockupLayout.findViewById(R.id.header);
        slider = (MockupView) mockupLayout.findViewById(R.id.slider);
        footer = (MockupView) mockupLayout.findViewById(R.id.footer);
        sliderContainer = (ScrollView) mockupLayout
                .findViewById(R.id.slider_container);
        frameLayout = (DeviceFrameLayout) mockupLayout
                .findViewById(R.id.device_frame);

        return mockupLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // A restored fragment reuses its saved level instead of asking the container again.
            permissions = savedInstanceState.getInt("ss_permissions");
        } else {
            permissions = getMockupsContainer().getPermissions();
        }

        loadImages();
    }

    /*
     * Load mockup parts
     */
    protected void loadImages() {
        com.androidquery.AQuery mockupLoader = new com.androidquery.AQuery(getActivity().getApplicationContext());

        // The frame's content size is set from the mockup before any image loads.
        frameLayout.setContentSize(mockup.width, mockup.height);
        // Every load uses the whole mockup image; the processor receives both heights and the part
        // name to pick its section.
        if (mockup.headerHeight > 0) {
            mockupLoader.id(header.getImageView()).image(
                    AppUtils.toAbsoluteUrl(mockup.imageUrl), true, true,
                    0,
                    0,
                    new MockupSectionProcessor(mockup.headerHeight, mockup.footerHeight,
                            "header"));
        }
        // The slider is always loaded, even when there is no header or footer.
        mockupLoader.id(slider.getImageView()).image(
                AppUtils.toAbsoluteUrl(mockup.imageUrl), true, true, 0,
                0,
                new MockupSectionProcessor(mockup.headerHeight, mockup.footerHeight,
                        "slider"));

        if (mockup.footerHeight > 0) {
            mockupLoader.id(footer.getImageView()).image(
                    AppUtils.toAbsoluteUrl(mockup.imageUrl), true, true,
                    0,
                    0,
                    new MockupSectionProcessor(mockup.headerHeight, mockup.footerHeight,
                            "footer"));
        }
    }

    protected MockupsContainerFragment getMockupsContainer() {
        // Expects a FragmentActivity that hosts the container at R.id.mockups_container; returns
        // null if no fragment is found there.
        return (MockupsContainerFragment) getActivity().getSupportFragmentManager()
                .findFragmentById(R.id.mockups_container);
    }

    /**
     * A null part name throws NullPointerException, and an unknown name throws
     * IllegalArgumentException.
     */
    protected MockupView getMockupView(String partName) {
        switch (partName) {
            case "header":
                return header;
            case "slider":
                return slider;
            case "footer":
                return footer;
            default:
                throw new IllegalArgumentException(
                        "Hotspot doesn't specifiy a valid part of mockup");
        }
    }

    @Override
    public Mockup getMockup() {
        return mockup;
    }

    @Override
    public void setMockup(Mockup mockup) {
        // Swapping the mockup reloads the images at once; existing hotspot views are not touched
        // here.
        this.mockup = mockup;
        loadImages();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // Written under the key that onActivityCreated reads back.
        savedState.putInt("ss_permissions", permissions);
    }

}
