/*
 * Shows the waiting screen for a ride order. Cancel and location-refresh taps go to an
 * ActFragmentBridge that the host sets, and the security-center button opens MainDialog with
 * passenger data read from preferences and EmUtil. setZhuancheOrder starts a Handler loop that
 * re-posts itself every second and shows the time elapsed since the order's bookTime.
 * removeHandler stops the loop when the view is destroyed or the fragment is hidden. Because
 * setZhuancheOrder can write to text_time, the host should call it after onCreateView.
 */
package com.quanora.zhuanche.mvp;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.projcet.hf.securitycenter.dialog.MainDialog;

import com.evterel.component.Config;
import com.evterel.component.app.XApp;
import com.evterel.component.entity.ZhuancheOrder;
import com.evterel.component.utils.EmUtil;
import com.quanora.zhuanche.R;

public class SendIngFragment extends Fragment {

    LinearLayout cancel_con;
    ImageButton refresh_btn;

    /**
     * May be null; both click handlers check it before forwarding, so taps before setBridge do
     * nothing.
     */
    ActFragmentBridge bridge;

    /**
     * Created lazily by setHandler; removeHandler sets it back to null, so the next setHandler
     * builds a new handler and restarts the tick loop.
     */
    private Handler handler;
    private TextView text_time;
    private ZhuancheOrder zhuancheOrder;

    public void setBridge(ActFragmentBridge bridge) {
        this.bridge = bridge;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_zhuanche_send_order, container, false);
        cancel_con = (LinearLayout) view.findViewById(R.id.cancel_con);
        refresh_btn = (ImageButton) view.findViewById(R.id.refresh_btn);
        text_time = (TextView) view.findViewById(R.id.text_time);
        cancel_con.setOnClickListener(view1 -> {
            if (SendIngFragment.this.bridge != null) {
                SendIngFragment.this.bridge.cancelOrder();
            }
        });

        refresh_btn.setOnClickListener(v -> {
            if (SendIngFragment.this.bridge != null) {
                SendIngFragment.this.bridge.locRefresh();
            }
        });

        view.findViewById(R.id.sec_center).setOnClickListener(v -> {
            // Each preference read falls back to its default when the key is absent, so the dialog
            // always receives non-null strings.
            String aesKey = XApp.getMyPreferences().getString("aes_password", "aaaaaaaaaaaaaaaa");
            String token = XApp.getMyPreferences().getString("sp_token", "");
            new MainDialog(getActivity(), EmUtil.getPasId(), Config.APP_KEY,
                    aesKey, token, 0, null,
                    XApp.getMyPreferences().getString("passenger_phone", ""),
                    EmUtil.getLastLoc().address, EmUtil.getLastLoc().latitude, EmUtil.getLastLoc().longitude,
                    Config.QQ_APP_ID, Config.WX_APP_ID, XApp.getMyPreferences().getString("passenger_name", ""), Config.HOST, Config.H5_HOST
            ).show();
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        removeHandler();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            removeHandler();
        }
    }

    /**
     * Drops every pending tick and clears the field so that a later setHandler rebuilds the loop
     * from scratch.
     */
    private void removeHandler() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    public void setZhuancheOrder(ZhuancheOrder zhuancheOrder) {
        // The label is reset to placeholder text only when a previous order exists and its orderId
        // differs. Re-sending the same order keeps the running count, and the first order skips
        // the check.
        if (this.zhuancheOrder != null) {
            if (this.zhuancheOrder.orderId != zhuancheOrder.orderId) {
                text_time.setText("读取中...");
            }
        }
        this.zhuancheOrder = zhuancheOrder;
        setHandler();
    }

    private void setHandler() {
        if (handler == null) {
            // Ticks every second, showing how long the order has been waiting since bookTime
            handler = new Handler(msg -> {
                if (isAdded() && zhuancheOrder != null) {
                    // bookTime is in seconds and is scaled to milliseconds before being compared
                    // with the clock. For example, 125 elapsed seconds gives min 2 and shows 2分5秒,
                    // while 45 seconds gives min 0 and shows 45秒.
                    long send = zhuancheOrder.bookTime * 1000L;
                    long time = (System.currentTimeMillis() - send) / 1000L;

                    long min = time / 60L;
                    if (min > 0L) {
                        text_time.setText(min + "分" + time % 60L + "秒");
                    } else {
                        text_time.setText(time % 60L + "秒");
                    }
                }

                // The message is re-posted even when the fragment is not added or has no order, so
                // the loop keeps running until removeCallbacksAndMessages clears it.
                handler.sendEmptyMessageDelayed(0, 1000L);
                return true;
            });
            handler.sendEmptyMessage(0);
        }


        // With no order or a zero bookTime there is nothing to count from, so pending ticks are
        // dropped and the label is cleared. The handler object is kept.
        if (zhuancheOrder == null || zhuancheOrder.bookTime == 0L) {
            handler.removeCallbacksAndMessages(null);
            if (text_time != null) {
                text_time.setText("");
            }
        }
    }

}
