/*
 * Shows ad pages in a ViewPager inside a dialog with a close button. initData creates the pager
 * and its adapter, so setInfoList and the getters depend on it having run first. The pager and
 * adapter are exposed so that outside code can move the pages.
 */
package com.evterel.common.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.evterel.common.R;
import com.evterel.common.adapter.AdvPagerAdapter;
import com.evterel.common.entity.AdvInfo;
import com.evterel.component.widget.CommonDialog;

import java.util.List;

/**
 * Popup ads on the home screen, paged; the home timer turns the pages.
 */
public class HomeDialog extends CommonDialog {

    private ViewPager activityHomeDialogVp;
    private AdvPagerAdapter dialogPagerAdapter;

    public HomeDialog(@NonNull Context context) {
        super(context, R.layout.dialog_home_adv);
    }

    @Override
    public void initData(View view) {
        activityHomeDialogVp = (ViewPager) view.findViewById(R.id.activity_home_dialog_vp);
        dialogPagerAdapter = new AdvPagerAdapter(true);
        activityHomeDialogVp.setAdapter(dialogPagerAdapter);
        // The close button only dismisses the dialog.
        view.findViewById(R.id.activity_home_dialog_close).setOnClickListener(v -> dismiss());
    }

    public void setInfoList(List<AdvInfo> infoList) {
        // Precondition: initData has run; until then the adapter field is still null.
        dialogPagerAdapter.setAdvInfos(infoList);
    }

    public ViewPager getActivityHomeDialogVp() {
        return activityHomeDialogVp;
    }

    public AdvPagerAdapter getDialogPagerAdapter() {
        return dialogPagerAdapter;
    }
}
