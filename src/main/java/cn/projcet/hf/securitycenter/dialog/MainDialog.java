/*
 * Entry point of the security center. The constructor writes every argument except the context
 * into CenterConfig, and show() builds a bottom-sheet menu whose items dismiss it and open the
 * share sheet or the police screen. Because this state is static, whichever MainDialog was
 * constructed last decides what those screens show.
 */
package cn.projcet.hf.securitycenter.dialog;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import cn.projcet.hf.securitycenter.CenterConfig;
import cn.projcet.hf.securitycenter.R;
import cn.projcet.hf.securitycenter.activity.CallPoliceActivity;
import cn.projcet.hf.securitycenter.entity.SecOrderInfo;

/**
 * The safety menu (share trip, call police). The constructor only stores its arguments in
 * CenterConfig, for LineShareDialog and CallPoliceActivity to read; show() opens the menu.
 * orderId 0 with a null orderInfo means there is no order yet.
 */
public class MainDialog {

    private final Context context;
    private CusBottomSheetDialog dialog;

    public MainDialog(Context context, long passengerId, String appKey, String aesKey, String token,
                      int orderId, SecOrderInfo orderInfo, String passengerPhone, String address,
                      double lat, double lng, String qqAppId, String wxAppId, String passengerName,
                      String host, String h5Host) {
        this.context = context;
        CenterConfig.PASSENGER_ID = passengerId;
        CenterConfig.APP_KEY = appKey;
        CenterConfig.AES_KEY = aesKey;
        CenterConfig.TOKEN = token;
        // An ORDER_ID of 0 is what makes LineShareDialog refuse to share.
        CenterConfig.ORDER_ID = orderId;
        CenterConfig.ORDER_INFO = orderInfo;
        CenterConfig.PASSENGER_PHONE = passengerPhone;
        CenterConfig.ADDRESS = address;
        CenterConfig.LAT = lat;
        CenterConfig.LNG = lng;
        CenterConfig.QQ_APP_ID = qqAppId;
        CenterConfig.WX_APP_ID = wxAppId;
        CenterConfig.PASSENGER_NAME = passengerName;
        CenterConfig.HOST = host;
        CenterConfig.H5_HOST = h5Host;
    }

    public void show() {
        // The sheet is built on the first show() only and reused afterwards. The click handlers
        // read the dialog field, which is assigned before the sheet can appear.
        if (dialog == null) {
            View view = LayoutInflater.from(context).inflate(R.layout.sec_dialog_main, null, false);
            view.findViewById(R.id.sec_share).setOnClickListener(v -> {
                // The menu is dismissed before the share sheet is shown, so the two bottom sheets
                // are not open at the same time.
                dialog.dismiss();
                new LineShareDialog(context).show();
            });
            view.findViewById(R.id.sec_police).setOnClickListener(v -> {
                dialog.dismiss();
                context.startActivity(new Intent(context, CallPoliceActivity.class));
            });
            view.findViewById(R.id.sec_cancel).setOnClickListener(v -> dialog.dismiss());
            dialog = new CusBottomSheetDialog(context);
            dialog.setContentView(view);
        }
        dialog.show();
    }
}
