/*
 * Callback that BanciInfoAdapter uses to report a tap on a trip whose status is 1.
 */
package com.quanora.cityline.adapter;

import com.quanora.cityline.entity.BanciInfo;

public interface OnBanciItemClickListener {
    void onItemClick(BanciInfo banciInfo);
}
