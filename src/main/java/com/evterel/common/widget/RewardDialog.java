/*
 * Shows a non-cancelable reward dialog built from the dialog_reward layout. The constructor passes
 * that layout to CommonDialog, and initData binds the views and click handlers. setData then fills
 * them from a RecordResource: it picks a background by activity type and formats the reward as a
 * discount or an amount. The close icon dismisses the dialog, and the action button opens the
 * coupon selection screen.
 */
package com.evterel.common.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.evterel.common.R;
import com.evterel.component.entity.RecordResource;
import com.evterel.component.widget.CommonDialog;

public class RewardDialog extends CommonDialog implements View.OnClickListener {

    private ImageView dialogIvBg;
    private TextView dialogTvContent;
    private TextView dialogTvPrise;
    private TextView dialogTvDesc;

    public RewardDialog(@NonNull Context context) {
        super(context, R.layout.dialog_reward);
        setCancelable(false);
    }

    @Override
    public void initData(View view) {

        dialogIvBg = (ImageView) view.findViewById(R.id.dialog_iv_bg);
        dialogTvContent = (TextView) view.findViewById(R.id.dialog_tv_content);
        dialogTvPrise = (TextView) view.findViewById(R.id.dialog_tv_prise);
        dialogTvDesc = (TextView) view.findViewById(R.id.dialog_tv_desc);

        view.findViewById(R.id.dialog_tv_action).setOnClickListener(this);
        ((ImageView) view.findViewById(R.id.dialog_iv)).setOnClickListener(this);

    }

    /**
     * This method relies on the views bound in initData, so it must run after them. Activity types
     * 1 to 4 each choose a background; any other value leaves the current image unchanged.
     */
    public void setData(RecordResource resource) {
        if (resource.activityType == 1) {
            dialogIvBg.setImageResource(R.mipmap.reward_register);
        } else if (resource.activityType == 2) {
            dialogIvBg.setImageResource(R.mipmap.reward_order);
        } else if (resource.activityType == 3) {
            dialogIvBg.setImageResource(R.mipmap.reward_invite);
        } else if (resource.activityType == 4) {
            dialogIvBg.setImageResource(R.mipmap.reward_common);
        }

        dialogTvContent.setText(resource.activityTips);

        dialogTvDesc.setText(resource.resourcesName);

        SpannableString spannableString;
        // A resourcesType of 1 shows discount followed by "折"; every other type shows deductible
        // followed by "元".
        if (resource.resourcesType == 1) {
            spannableString = new SpannableString(resource.discount + "折");
        } else {
            spannableString = new SpannableString(resource.deductible + "元");
        }
        // Only the final unit character is shrunk to 12dp (true means dip units). For deductible 5
        // the text is "5元" and the span covers index 1 to 2, which is just "元".
        spannableString.setSpan(new AbsoluteSizeSpan(12, true), spannableString.length() - 1, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        dialogTvPrise.setText(spannableString);
    }

    @Override
    public void onClick(View v) {
        // Only the close icon and the action button have this listener, so every click other than
        // the close icon is the action button.
        if (v.getId() == R.id.dialog_iv) {
            this.dismiss();
        } else {
            // Navigation does not dismiss the dialog; it stays showing behind the coupon screen.
            ARouter.getInstance().build("/personal/SelectCouponActivity").navigation();
        }
    }
}
