/*
 * Drives identity verification: it submits the ID number, real name and both ID-card image URLs,
 * fetches an upload token and the passenger record, and opens a camera or gallery picker for card
 * photos. Network calls go through the model; each subscription is added to view.getManager() and
 * successes are forwarded to the view, except isConfirmed, whose result is dropped. Both pickers
 * cast the stored context to Activity and pass request code 188 to forResult, so the calling
 * activity must handle that code. setContext changes the context used by later calls.
 */
package com.evterel.personal.presenter;

import android.app.Activity;
import android.content.Context;

import com.evterel.common.entity.PassengerInfoResult;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.network.NoErrSubscriberListener;
import com.evterel.personal.contract.IdentityConfirmContract;
import com.evterel.personal.entity.QiNiuYunTokenResult;
import com.evterel.personal.model.IdentityConfirmModelImpl;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;

public class IdentityConfirmPresenterImpl implements IdentityConfirmContract.IdentityConfirmPresenter {

    private IdentityConfirmContract.IdentityConfirmView view;
    private IdentityConfirmContract.IdentityConfirmModel model;
    private Context context;

    /**
     * The model is built once from this first context; a later setContext does not rebuild it.
     */
    public IdentityConfirmPresenterImpl(IdentityConfirmContract.IdentityConfirmView view, Context context) {
        this.view = view;
        this.context = context;
        model = new IdentityConfirmModelImpl(context);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Affects only subscribers and pickers created afterwards, not requests already running or the
     * model.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The response payload is not read; success only triggers identityConfirmSuccess.
     */
    @Override
    public void registration(long id, String idcardNum, String realName,
                             String idcardFace_url, String idcardBack_url) {
        view.getManager().add(model.
                registration(id, idcardNum, realName, idcardFace_url, idcardBack_url)
                .subscribe(new MySubscriber<>(context, false, false,
                        new NoErrSubscriberListener<Object>() {
                            @Override
                            public void onNext(Object object) {
                                view.identityConfirmSuccess();
                            }
                        })));
    }

    /**
     * The context must be an Activity or the cast throws ClassCastException. width and heigh set
     * the crop ratio, e.g. 16 and 9 give a 16:9 frame, which freeStyleCropEnabled still lets the
     * user drag.
     */
    @Override
    public void takeAPicture(int width, int heigh) {
        PictureSelector.create((Activity) context)
                .openCamera(PictureMimeType.ofImage())
                .maxSelectNum(1)// 最大图片选择数量
                .minSelectNum(1)// 最小选择数量
                .selectionMode(PictureConfig.SINGLE)// 多选 or 单选
                .isCamera(true)// 是否显示拍照按钮
                .isZoomAnim(true)//图片点击缩放效果
                .sizeMultiplier(0.5f)
                .setOutputCameraPath("/emdriver")
                .enableCrop(true)// 是否裁剪
                .compress(true)// 是否压缩
                .glideOverride(100, 100)// int glide加载宽高，越小图片列表越流畅，但会影响列表图片浏览的清晰度
                .withAspectRatio(width, heigh)// int 裁剪比例 如16:9 3:2 3:4 1:1 可自定义
                .hideBottomControls(false)// 是否显示uCrop工具栏，默认不显示
                .isGif(false)// 是否显示gif图片
                .freeStyleCropEnabled(true)// 裁剪框是否可拖拽
                .circleDimmedLayer(false)// 是否圆形裁剪
                .showCropFrame(true)// 是否显示裁剪矩形边框 圆形裁剪时建议设为false
                .showCropGrid(true)// 是否显示裁剪矩形网格 圆形裁剪时建议设为false
                .openClickSound(false)// 是否开启点击声音
                .previewEggs(false)// 预览图片时 是否增强左右滑动图片体验(图片滑动一半即可看到上一张是否选中)
                .rotateEnabled(true) // 裁剪是否可旋转图片
                .scaleEnabled(true)// 裁剪是否可放大缩小图片
                .forResult(188);
    }

    @Override
    public void chooseAPic(int width, int heigh) {
        PictureSelector.create((Activity) context)
                .openGallery(PictureMimeType.ofImage())
                .maxSelectNum(9)// 最大图片选择数量
                .minSelectNum(1)// 最小选择数量
                .imageSpanCount(4)// 每行显示个数
                .selectionMode(PictureConfig.SINGLE)// 多选 or 单选
                .isCamera(true)// 是否显示拍照按钮
                .isZoomAnim(true)//图片点击缩放效果
                .sizeMultiplier(0.5f)
                .setOutputCameraPath("/emdriver")
                .enableCrop(true)// 是否裁剪
                .compress(true)// 是否压缩
                .withAspectRatio(width, heigh)// int 裁剪比例 如16:9 3:2 3:4 1:1 可自定义
                .hideBottomControls(false)// 是否显示uCrop工具栏，默认不显示
                .isGif(false)// 是否显示gif图片
                .freeStyleCropEnabled(true)// 裁剪框是否可拖拽
                .circleDimmedLayer(false)// 是否圆形裁剪
                .showCropFrame(true)// 是否显示裁剪矩形边框 圆形裁剪时建议设为false
                .showCropGrid(true)// 是否显示裁剪矩形网格 圆形裁剪时建议设为false
                .openClickSound(false)// 是否开启点击声音
                .previewEggs(false)// 预览图片时 是否增强左右滑动图片体验(图片滑动一半即可看到上一张是否选中)
                .rotateEnabled(true) // 裁剪是否可旋转图片
                .scaleEnabled(true)// 裁剪是否可放大缩小图片
                .forResult(188);
    }

    @Override
    public void getQiNiuToken() {
        view.getManager().add(model.getQiNiuToken()
                .subscribe(new MySubscriber<>(context, false, false,
                        new NoErrSubscriberListener<QiNiuYunTokenResult>() {
                            @Override
                            public void onNext(QiNiuYunTokenResult qiNiuYunTokenResult) {
                                view.getTokenSuccess(qiNiuYunTokenResult);
                            }
                        })));
    }

    @Override
    public void getPassengerInfo(long id) {
        view.getManager().add(model.
                getPassengerInfo(id)
                .subscribe(new MySubscriber<>(context, true, true,
                        new NoErrSubscriberListener<PassengerInfoResult>() {
                            @Override
                            public void onNext(PassengerInfoResult passengerInfoResult) {
                                view.showPassengerInfo(passengerInfoResult);
                            }
                        })));
    }

    @Override
    public void isConfirmed() {
        view.getManager().add(model.isConfirmed()
                .subscribe(new MySubscriber<>(context, true, true,
                        new NoErrSubscriberListener<Object>() {
                            @Override
                            public void onNext(Object object) {

                            }
                        })));
    }
}
