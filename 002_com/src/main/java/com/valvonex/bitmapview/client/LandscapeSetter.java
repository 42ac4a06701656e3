/*
 * Single-method callback that is told whether landscape orientation applies.
 */
package com.valvonex.bitmapview.client;

public interface LandscapeSetter
    {
        void setLandscape(boolean landscape);
    }
