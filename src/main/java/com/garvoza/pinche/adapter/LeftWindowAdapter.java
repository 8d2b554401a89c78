package com.garvoza.pinche.adapter;

import android.content.Context;

/**
 * The driver marker's info window (distance and time as HTML in snippet and title); the drawing is
 * the intercity line's, shared through the one resource table.
 */
public class LeftWindowAdapter extends com.quanora.cityline.adapter.LeftWindowAdapter {

    public LeftWindowAdapter(Context context) {
        super(context);
    }
}
