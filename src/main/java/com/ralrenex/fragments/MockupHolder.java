/*
 * Lets callers read and replace the Mockup an implementing object holds.
 */
package com.ralrenex.fragments;

import com.ralrenex.data.entities.Mockup;

public interface MockupHolder {

    Mockup getMockup();

    void setMockup(Mockup mockup);
}
