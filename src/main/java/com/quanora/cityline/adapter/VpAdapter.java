package com.quanora.cityline.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

/**
 * The pages of the schedule days; the shared fragment pager of the common module.
 */
public class VpAdapter extends com.evterel.common.adapter.VpAdapter {

    public VpAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm, fragments);
    }
}
