/*
 * Receives row taps; BanciInfo is null when the footer was tapped.
 */
package com.garvoza.pinche.adapter;

import android.view.View;

import com.garvoza.pinche.entity.BanciInfo;

public interface OnBanciItemClickListener {
    void onItemClick(View v, BanciInfo banciInfo);
}
