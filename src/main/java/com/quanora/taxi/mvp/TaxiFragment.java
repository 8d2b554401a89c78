package com.quanora.taxi.mvp;

import com.quanora.zhuanche.mvp.ZhuancheFragment;

/**
 * The taxi tab of the map home: the special-car panel under the taxi name.
 */
public class TaxiFragment extends ZhuancheFragment {
}
