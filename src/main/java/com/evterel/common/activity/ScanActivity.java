/*
 * Scans QR codes with the camera support inherited from CaptureActivity, or decodes one from a
 * gallery image, and acts on the decoded text. Camera scans reach handleResult, an override of
 * CaptureActivity. Gallery picks are decoded in onActivityResult and passed to the inherited
 * handleDecode. handContent then sorts the text into three cases: a driver code with a driverId
 * starts a ticket request whose reply opens the bus purchase route, other links ask for
 * confirmation before opening, and anything else is reported as unreadable. The failure paths in
 * handContent and getNet call restartPreview so that scanning resumes.
 */
package com.evterel.common.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.evterel.common.CommonService;
import com.evterel.common.R;
import com.evterel.common.entity.ScanPojo;
import com.evterel.common.qrcode.CaptureActivity;
import com.evterel.common.qrcode.common.QrUtils;
import com.evterel.common.qrcode.zxing.view.ViewfinderView;
import com.evterel.component.Config;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HaveErrSubscriberListener;
import com.evterel.component.network.HttpResultFunc;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.utils.AlexStatusBarUtils;
import com.evterel.component.utils.ToastUtil;
import com.evterel.component.utils.UIStatusBarHelper;
import com.evterel.component.widget.CusToolbar;
import com.google.zxing.BarcodeFormat;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ScanActivity extends CaptureActivity {

    private ViewfinderView qrscan_vfv;
    private SurfaceView qrscanSv;
    private TextView qrscanTv;
    private CusToolbar qrscanTop;

    @Override
    public int getLayoutId() {
        return R.layout.activity_scan;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Request code 188 matches goPictureSelect. The first picked image is read from
                // its crop path, since cropping is turned on there, and the decoded text goes to
                // handleDecode with null as its second argument.
                case 188:
                    List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
                    if (selectList != null && selectList.size() > 0) {
                        handleDecode(QrUtils.decodeImage(selectList.get(0).getCutPath()), null);
                    } else {
                        ToastUtil.showMessage(this, "图片资源获取失败");
                    }
                    break;
            }
        }
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        // Makes the status bar transparent; changeTopSize at the end of this method then pushes
        // the toolbar down by the status bar height.
        AlexStatusBarUtils.setTransparentStatusBar(this, null);
        qrscanTop = findViewById(R.id.qrscan_top);

        qrscanTop.setTitle("扫一扫")
                .setTitleColor(android.R.color.white)
                .setRightTextColor(android.R.color.white)
                .setBackGroundColor(android.R.color.transparent)
                .setLeftIcon(R.mipmap.center_back_white, v -> {
                    finish();
                })
                .setRightText("相册", v -> {
                    goPictureSelect();
                });

        qrscan_vfv = findViewById(R.id.qrscan_vfv);
        qrscanSv = findViewById(R.id.qrscan_sv);
        qrscanTv = findViewById(R.id.qrscan_tv);

        LinearLayout qrscan_ll = findViewById(R.id.qrscan_ll);
        // Flips the label by comparing its current text, then toggles the flash. Label and flash
        // stay in step only while every toggle goes through this listener.
        qrscan_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.equals(qrscanTv.getText().toString(), "轻点打开闪光灯")) {
                    qrscanTv.setText("轻点关闭闪光灯");
                } else {
                    qrscanTv.setText("轻点打开闪光灯");
                }
                toggleFlashLight();
            }
        });

        changeTopSize();
    }

    private void goPictureSelect() {
        // Opens the gallery for exactly one image, with a camera option. It forces a compressed
        // crop that starts at 1:1 but can be reshaped freely, and the result comes back with
        // request code 188.
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .maxSelectNum(1)
                .minSelectNum(1)
                .imageSpanCount(4)
                .selectionMode(PictureConfig.SINGLE)
                .isCamera(true)
                .isZoomAnim(true)
                .sizeMultiplier(0.5f)
                .setOutputCameraPath("/emdriver")
                .enableCrop(true)
                .compress(true)
                .withAspectRatio(1, 1)
                .hideBottomControls(false)
                .freeStyleCropEnabled(true)
                .showCropFrame(true)
                .showCropGrid(true)
                .previewEggs(true)
                .rotateEnabled(true)
                .scaleEnabled(true)
                .forResult(188);
    }

    private void changeTopSize() {
        // The cast requires the toolbar's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) qrscanTop.getLayoutParams();
        layoutParams.topMargin = UIStatusBarHelper.getStatusbarHeight(getApplicationContext());
        qrscanTop.setLayoutParams(layoutParams);
    }

    @Override
    public boolean isEnableSwipe() {
        return false;
    }

    @Override
    public SurfaceView getSurfaceView() {
        return qrscanSv;
    }

    @Override
    public void handleResult(String result, BarcodeFormat barcodeFormat) {
        // An empty decode result counts as a failure.
        if (!TextUtils.isEmpty(result)) {
            handContent(result);
        } else {
            handleFail();
        }
    }

    private void handContent(String content) {
        Uri uri = Uri.parse(content);

        // A driver code needs a host containing "garvoza" and a driverId parameter; other URLs with
        // a host go to the link warning below.
        if (!TextUtils.isEmpty(uri.getHost()) && uri.getHost().contains("garvoza") && content.contains("driverId=")) {//司机二维码

            // Takes everything from "driverId=" onward and then drops the 9 characters of that
            // key. For example, "...?driverId=42&t=1" gives "driverId=42&t=1"; the first "&" is at
            // index 11, so the id is "42". Without an "&", the rest of the string is used.
            int index = content.indexOf("driverId=");

            String resultStr = content.substring(index);

            String driverIdStr;
            if (resultStr.indexOf("&") > 0) {
                driverIdStr = resultStr.substring(9, resultStr.indexOf("&"));
            } else {
                driverIdStr = resultStr.substring(9);
            }

            // An empty or non-numeric id makes parseLong throw, which is handled like an
            // unreadable code.
            try {
                long driverId = Long.parseLong(driverIdStr);
                getNet(driverId);
            } catch (Exception e) {
                handleFail();
            }

        } else if (!TextUtils.isEmpty(uri.getHost())) {//链接
            // Any other text with a host asks before leaving the app; the button labelled to open
            // the link starts an ACTION_VIEW intent for the parsed uri. However the dialog closes,
            // its dismiss listener restarts the preview, and back or outside taps cannot cancel
            // it.
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("安全警告")
                    .setMessage("该链接将跳转到外部页面，可能存在风险：域名信息，是否继续?")
                    .setNegativeButton("打开链接", (dialog1, which) -> {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        dialog1.dismiss();
                    }).setPositiveButton("取消", (dialog12, which) -> dialog12.dismiss())
                    .setOnDismissListener(dialog13 -> restartPreview())
                    .create();
            dialog.setCancelable(false);
            dialog.show();
        } else {
            handleFail();
        }
    }

    private void getNet(long driverId) {
        // Sends the driver code's time update first as a separate request whose reply is ignored;
        // the ticket request neither waits for it nor depends on it.
        updateInfo(driverId);
        Observable observable = ApiManager.getInstance().createApi(Config.HOST, CommonService.class)
                .buyTicketByScan(driverId)
                .filter(new HttpResultFunc<>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        // A non-null reply opens the bus purchase route with the data and closes the scanner. A
        // null reply or an error returns to scanning.
        mRxManager.add(observable.subscribe(new MySubscriber<ScanPojo>(this, true, false, new HaveErrSubscriberListener<ScanPojo>() {
            @Override
            public void onNext(ScanPojo scanPojo) {
                if (scanPojo != null) {
                    ARouter.getInstance().build("/dzbus/ScanBuyActivity")
                            .withSerializable("data", scanPojo)
                            .navigation();
                    finish();
                } else {
                    ToastUtil.showMessage(ScanActivity.this, "数据返回异常");
                    restartPreview();
                }
            }

            @Override
            public void onError(int code) {
                restartPreview();
            }
        })));
    }

    private void updateInfo(long driverId){
        Observable observable = ApiManager.getInstance().createApi(Config.HOST, CommonService.class)
                .updateDriverCodeTime(driverId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        mRxManager.add(observable.subscribe(new MySubscriber<Object>(this, false, false, (HaveErrSubscriberListener<Object>) null)));
    }


    @Override
    public void handleFail() {
        ToastUtil.showMessage(this, "抱歉,这个无法识别喔~");
        restartPreview();
    }

    @Override
    public ViewfinderView getViewFinderView() {
        return qrscan_vfv;
    }
}
