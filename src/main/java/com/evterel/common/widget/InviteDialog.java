/*
 * Builds a bottom-sheet share chooser with four targets (two WX scenes, QQ and Qzone) and fetches
 * the share link, title, summary and picture from the server as soon as it is constructed. The
 * constructor inflates the layout, creates the WX and Tencent SDK clients, wires the buttons and
 * starts the request; its callback fills the shared text fields and starts an async Glide load of
 * the thumbnail bitmap. Each button refuses to share until the link has arrived. Both share paths
 * then read the same fields, fall back to a bundled drawable when no bitmap is loaded, and set the
 * share flag after sending.
 */
package com.evterel.common.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.projcet.hf.securitycenter.dialog.CusBottomSheetDialog;
import cn.projcet.hf.securitycenter.entity.ShareUrl;
import cn.projcet.hf.securitycenter.network.MySubscriber;
import cn.projcet.hf.securitycenter.network.MySubscriberListener;
import cn.projcet.hf.securitycenter.rxmvp.RxManager;
import cn.projcet.hf.securitycenter.utils.ToastUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.evterel.common.CommonService;
import com.evterel.common.R;
import com.evterel.component.Config;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc2;
import com.evterel.component.utils.LogUtil;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 邀请分享的弹窗
 */

public class InviteDialog {

    /**
     * Used for inflation, SDK creation, toasts and the Glide load; share2QQ also casts it to
     * Activity, so QQ sharing needs an Activity here.
     */
    private Context context;
    private final TextView cancel;
    private CusBottomSheetDialog dialog;
    LinearLayout lin_weixin;
    LinearLayout lin_circle;
    LinearLayout lin_qq;
    private final LinearLayout lin_qq_circle;
    private IWXAPI iwxapi;
    private Tencent mTencent;

    /**
     * These three stay null until getShareUrl's callback runs; every button checks shareUrl, so
     * nothing can be sent before the request succeeds.
     */
    private String shareUrl;
    private String shareTitle;
    private String shareContent;

    /**
     * One instance receives the results of every shareToQQ and shareToQzone call and only shows a
     * toast for each outcome.
     */
    private BaseUiListener listener;

    /**
     * Becomes true once any share request has been handed to an SDK, whatever its outcome; it is
     * never reset inside this class.
     */
    private boolean share;

    public BaseUiListener getListener() {
        return listener;
    }

    /**
     * Thumbnail used by both share paths: the Glide result when a picture URL was returned,
     * otherwise the bundled share_img_bg drawable, created on first use and then reused.
     */
    Bitmap bitmap;

    public InviteDialog(Context context) {
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.layout_invite_share, null, false);
        lin_weixin = view.findViewById(R.id.lin_weixin);
        lin_circle = view.findViewById(R.id.lin_circle);
        lin_qq = view.findViewById(R.id.lin_qq);
        lin_qq_circle = view.findViewById(R.id.lin_qq_circle);
        cancel = view.findViewById(R.id.cancel);
        dialog = new CusBottomSheetDialog(context);
        dialog.setCancelable(false);
        dialog.setContentView(view);
        listener = new BaseUiListener();
        // The SDK clients must exist before a button can call wxShare or share2QQ, so registration
        // runs before the listeners are wired and the request is started.
        getData();
        initView();
        getShareUrl();
    }

    public void getData() {
        reg2QQ();
        reg2Wx();
    }

    private void reg2Wx() {
        iwxapi = WXAPIFactory.createWXAPI(context, Config.WX_APP_ID, true);
    }

    private void reg2QQ() {
        mTencent = Tencent.createInstance(Config.QQ_APP_ID, context);
    }

    public void initView() {
        // Cancel is the only button that closes the dialog without sharing, because
        // setCancelable(false) also blocks back-press and outside-touch dismissal.
        cancel.setOnClickListener(view -> dialog.dismiss());
        lin_weixin.setOnClickListener(view -> {
            // When the request is still running or has failed, the user only gets a toast and the
            // dialog stays open, so they can try again later.
            if (TextUtils.isEmpty(shareUrl)) {
                ToastUtil.showMessage(context, "获取分享链接失败");
                return;
            }
            // The dialog is dismissed right after the request is handed to the WX client, without
            // waiting for a result.
            wxShare(WXSceneSession);
            dialog.dismiss();
        });
        lin_circle.setOnClickListener(view -> {
            if (TextUtils.isEmpty(shareUrl)) {
                ToastUtil.showMessage(context, "获取分享链接失败");
                return;
            }
            wxShare(WXSceneTimeline);
            dialog.dismiss();
        });
        lin_qq.setOnClickListener(view -> {
            if (TextUtils.isEmpty(shareUrl)) {
                ToastUtil.showMessage(context, "获取分享链接失败");
                return;
            }
            // true selects the QQ branch of share2QQ; the Qzone button below passes false.
            share2QQ(true);
            dialog.dismiss();
        });
        lin_qq_circle.setOnClickListener(view -> {
            if (TextUtils.isEmpty(shareUrl)) {
                ToastUtil.showMessage(context, "获取分享链接失败");
                return;
            }
            share2QQ(false);
            dialog.dismiss();
        });
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        // Null-safe so callers can query the dialog without knowing its internal state.
        if (dialog == null) {
            return false;
        }
        return dialog.isShowing();
    }

    public void getShareUrl() {

        // HttpResultFunc2 unwraps the response into a ShareUrl; the request runs on the io
        // scheduler and the result arrives on the main thread, so the fields and the Glide call
        // below are touched only from the UI thread.
        Observable observable = ApiManager.getInstance().createApi(Config.HOST, CommonService.class)
                .getUrl()
                .map(new HttpResultFunc2<>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        RxManager rxManager = new RxManager();
        // The subscription is kept only in this local RxManager, so the dialog holds no handle to
        // stop the request.
        rxManager.add(observable.subscribe(new MySubscriber(context,
                true,
                false,
                (MySubscriberListener<ShareUrl>) res -> {
                    // A null result leaves every field unchanged, which keeps all four buttons in
                    // their empty-link state.
                    if (res != null) {
                        shareUrl = res.url;
                        shareTitle = res.title;
                        shareContent = res.minTitle;

                        // Without a picture URL, bitmap stays null and the share methods fall back
                        // to the bundled drawable.
                        if (!TextUtils.isEmpty(res.picture)) {
                            Glide.with(context)
                                    .asBitmap()
                                    .load(res.picture)
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                            // If a share already put the fallback drawable into
                                            // bitmap, a late load replaces it, so later shares use
                                            // the server picture.
                                            bitmap = resource;
                                        }
                                    });
                        }
                    }
                })));
    }

    /**
     * 微信分享
     */
    private static final int WXSceneSession = 0;
    /**
     * These values go straight into req.scene: 0 for the chat session button and 1 for the
     * timeline button.
     */
    private static final int WXSceneTimeline = 1;

    private void wxShare(int flag) {
        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = shareUrl;
        WXMediaMessage msg = new WXMediaMessage(webpageObject);

        msg.title = shareTitle;
        msg.description = shareContent;

        // Converted lazily and stored in the field, so the fallback drawable is drawn into a
        // bitmap at most once.
        if (bitmap == null) {
            bitmap = drawableToBitmap(ContextCompat.getDrawable(context, R.drawable.share_img_bg));
        }
        msg.setThumbImage(bitmap);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the request's transaction tag, so two sends
        // in the same millisecond get the same tag.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = flag;
        iwxapi.sendReq(req);
        // Set as soon as the request is handed to the WX client; this class never receives the WX
        // result.
        setShare(true);
    }

    private Bitmap drawableToBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();   //获取drawable的宽
        int height = drawable.getIntrinsicHeight();
        // The config follows the drawable's opacity: an opaque 120×120 drawable gives a 120×120
        // RGB_565 bitmap, and any other opacity gives ARGB_8888 to keep alpha. Intrinsic sizes of
        // zero or less make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(width, height, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888: Bitmap.Config.RGB_565);
        //获取drawable的颜色格式
        Canvas canvas = new Canvas(bitmap);
        // Drawables start with empty bounds, so without this call draw would paint nothing into
        // the canvas.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Receives the Tencent SDK's result for both QQ and Qzone shares and turns each outcome into a
     * short toast; errors are also logged with message, detail and code.
     */
    private class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(Object o) {
            LogUtil.e("BaseUiListener", "onComplete");
            Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(UiError uiError) {
            Log.e("BaseUiListener", uiError.errorMessage + " " + uiError.errorDetail + " " + uiError.errorCode);
            Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
            Log.e("BaseUiListener", "onCancel");
            Toast.makeText(context, "分享取消", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 保存一个图片文件到sdcard上面，分享的时候使用
     *
     * @return 图片文件的绝对路径
     */
    private String copyToSD() {
        // The file lives in a fixed temp folder under external storage, so every share overwrites
        // the same ic_launcher.png.
        String path = Environment.getExternalStorageDirectory().getPath() + "/temp";
        String fileName = path + "/ic_launcher.png";
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(fileName);
        // Any previous image is deleted before writing, so the file always holds the current
        // bitmap.
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            // For PNG the quality value 100 has no effect because PNG is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The path is returned whether or not compress succeeded; a caught exception is only
        // printed.
        return file.getAbsolutePath();
    }


    /**
     * 分享
     *
     * @param toQq true为qq;false为空间
     */
    void share2QQ(boolean toQq) {
        // Same lazy fallback as wxShare, needed here because copyToSD compresses bitmap directly.
        if (bitmap == null) {
            bitmap = drawableToBitmap(ContextCompat.getDrawable(context, R.drawable.share_img_bg));
        }

        Bundle bundle = new Bundle();
        // Both branches send the same title, summary, link and app name. QQ takes a single local
        // image path under imageLocalUrl, while Qzone takes a list under imageUrl, and the two use
        // different cflag values.
        if (toQq) {
            bundle.putInt("req_type", 1);//类型设为图文
            bundle.putString("title", shareTitle);//分享的标题
            bundle.putString("targetUrl", shareUrl);//分享的地址
            bundle.putString("summary", shareContent);
            // A fresh copy is written to external storage on every QQ share.
            bundle.putString("imageLocalUrl", copyToSD());//本地图片地址
            bundle.putString("appName", context.getString(R.string.app_name));
            bundle.putInt("cflag", 2);  //隐藏分享到空间选项
        } else {
            bundle.putInt("req_type", 1);
            bundle.putString("title", shareTitle);
            bundle.putString("summary", shareContent);
            bundle.putString("targetUrl", shareUrl);
            ArrayList<String> imgUrlList = new ArrayList<>();
            imgUrlList.add(copyToSD());
            bundle.putStringArrayList("imageUrl", imgUrlList);
            bundle.putString("appName", context.getString(R.string.app_name));
            bundle.putInt("cflag", 1);
        }

        // The cast throws ClassCastException when the dialog was built with a non-Activity
        // context; results reach listener.
        if (toQq)
            mTencent.shareToQQ((Activity) context, bundle, listener);
        else mTencent.shareToQzone((Activity) context, bundle, listener);

        setShare(true);
    }

    /**
     * Lets the host find out whether this dialog has sent any share request.
     */
    public boolean isShare() {
        return share;
    }

    public void setShare(boolean share) {
        this.share = share;
    }
}
