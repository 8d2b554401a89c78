/*
 * Builds a share text from the order snapshot in CenterConfig and offers it in a bottom sheet. The
 * WeChat and QQ buttons each send that same text with H5_HOST as the link, then close the sheet.
 * CenterConfig is read when show() runs, so MainDialog must have set it before then.
 */
package cn.projcet.hf.securitycenter.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import cn.projcet.hf.securitycenter.CenterConfig;
import cn.projcet.hf.securitycenter.R;
import cn.projcet.hf.securitycenter.entity.SecOrderInfo;
import cn.projcet.hf.securitycenter.utils.ToastUtil;

/**
 * Shares the trip stored by MainDialog (driver, car, addresses, time) to a WeChat chat or QQ.
 * With no stored trip, show() only says so.
 */
public class LineShareDialog {

    private final Context context;

    public LineShareDialog(Context context) {
        this.context = context;
    }

    public void show() {
        SecOrderInfo info = CenterConfig.ORDER_INFO;
        // Sharing needs both an order snapshot and a non-zero ORDER_ID. If either is missing, the
        // user gets only a toast and no sheet opens.
        if (info == null || CenterConfig.ORDER_ID == 0) {
            ToastUtil.showMessage(context, context.getString(R.string.sec_no_trip));
            return;
        }
        // The text is built once and reused for the preview label and both share buttons, so all
        // three show the same words.
        String text = tripText(info);
        View view = LayoutInflater.from(context).inflate(R.layout.sec_dialog_line_share, null, false);
        ((TextView) view.findViewById(R.id.sec_share_info)).setText(text);
        CusBottomSheetDialog dialog = new CusBottomSheetDialog(context);
        view.findViewById(R.id.sec_share_wx).setOnClickListener(v -> {
            shareToWx(text);
            dialog.dismiss();
        });
        view.findViewById(R.id.sec_share_qq).setOnClickListener(v -> {
            shareToQq(text);
            dialog.dismiss();
        });
        view.findViewById(R.id.sec_cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(view);
        dialog.show();
    }

    private String tripText(SecOrderInfo info) {
        // The inner joins use an empty separator, and only the plate gets a space after it. For
        // example, plate "A1", colour "white", brand "X" and an empty model give "A1 whiteX".
        String car = join(info.vehicleNo, join(info.vehicleColor, join(info.brand, info.model, ""), ""), " ");
        String time;
        if (info.appointTime <= 0) {
            time = context.getString(R.string.sec_now);
        } else {
            // Special-car and share callers pass seconds, the police callers milliseconds.
            long ms = info.appointTime < 100000000000L ? info.appointTime * 1000L : info.appointTime;
            time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(ms));
        }
        return context.getString(R.string.sec_share_text, nz(info.driverName), car,
                nz(info.appointAddress), nz(info.endAddress), time);
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /**
     * If a is null or empty, the result is b, with null turned into an empty string. If b is
     * empty, the result is a. The separator appears only when both are present.
     */
    private static String join(String a, String b, String sep) {
        if (TextUtils.isEmpty(a)) return nz(b);
        if (TextUtils.isEmpty(b)) return a;
        return a + sep + b;
    }

    private void shareToWx(String text) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, CenterConfig.WX_APP_ID);
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = CenterConfig.H5_HOST;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = context.getString(R.string.sec_share_title);
        msg.description = text;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds gives each request its own transaction id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = 0; // chat
        api.sendReq(req);
    }

    private void shareToQq(String text) {
        Tencent tencent = Tencent.createInstance(CenterConfig.QQ_APP_ID, context);
        Bundle bundle = new Bundle();
        bundle.putInt("req_type", 1);
        bundle.putString("title", context.getString(R.string.sec_share_title));
        bundle.putString("summary", text);
        bundle.putString("targetUrl", CenterConfig.H5_HOST);
        // The cast requires the sheet to have been built with an Activity context. The listener
        // reports success or error with a toast and stays silent on cancel.
        tencent.shareToQQ((Activity) context, bundle, new IUiListener() {
            @Override
            public void onComplete(Object o) {
                ToastUtil.showMessage(context, context.getString(R.string.sec_share_ok));
            }

            @Override
            public void onError(UiError uiError) {
                ToastUtil.showMessage(context, context.getString(R.string.sec_share_fail));
            }

            @Override
            public void onCancel() {
            }
        });
    }
}
