/*
 * Shows the passenger profile and lets the user change the avatar, name and sex. On creation it
 * builds the presenter and asks it for an upload token, which comes back through getTokenSuccess.
 * The profile is requested on every resume and after each edit, and it arrives in
 * showPassengerInfo, which keeps it in info. To change the avatar, choosePhoto opens the picker,
 * onActivityResult takes the cropped path, and uploadAvatar uploads it with the token and then
 * passes the returned key to updateAvatar. Name and avatar edits send the version from info, or 0
 * if no profile has arrived yet.
 */
package com.evterel.personal.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.evterel.common.CommonService;
import com.evterel.common.entity.PassengerInfoResult;
import com.evterel.common.widget.SexInfoDialog;
import com.evterel.component.Config;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc2;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.network.NoErrSubscriberListener;
import com.evterel.component.rxmvp.RxManager;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.utils.GlideRoundTransform;
import com.evterel.component.utils.ToastUtil;
import com.evterel.personal.R;
import com.evterel.personal.contract.UploadPassengerInfoContract;
import com.evterel.personal.entity.QiNiuYunTokenResult;
import com.evterel.personal.model.ImageUploadModel;
import com.evterel.personal.presenter.UploadHeadPhotoPresenter;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 个人资料: avatar (picked, uploaded to the image host, then saved as the profile's avatar key),
 * name (NameActivity with the profile version) and sex (the common sex dialog). The profile is
 * fetched again on every resume.
 */
@Route(path = "/personal/ThePersonalDataActivity")
public class ThePersonalDataActivity extends RxBaseActivity implements UploadPassengerInfoContract.View {

    private ImageView headIv;
    private TextView nameTv;
    private TextView sexTv;
    private TextView phoneTv;

    private UploadHeadPhotoPresenter presenter;
    /**
     * Last profile received. It stays null until the first response, and while it is null the
     * edits send version 0.
     */
    private PassengerInfoResult info;
    /**
     * Filled by getTokenSuccess and null before that; uploadAvatar uses whatever value it holds
     * when called.
     */
    private String qiNiuToken;
    /**
     * Address of the avatar shown last. showPassengerInfo compares against it, so repeated profile
     * refreshes do not reload the same image.
     */
    private String avatarUrl;

    @Override
    public int getLayoutId() {
        return R.layout.activity_p_personal_data;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        ImageView backIv = toolbar.findViewById(R.id.icon_iv);
        backIv.setOnClickListener(v -> finish());
        TextView title = toolbar.findViewById(R.id.toolbar_tv);
        title.setText("个人资料");

        headIv = findViewById(R.id.data_head_iv);
        nameTv = findViewById(R.id.data_name_tv);
        sexTv = findViewById(R.id.data_sex_tv);
        phoneTv = findViewById(R.id.data_phone_tv);

        findViewById(R.id.data_head_ll).setOnClickListener(v -> choosePhoto());
        findViewById(R.id.data_name_ll).setOnClickListener(v -> {
            Intent intent = new Intent(this, NameActivity.class);
            // The version is read when the row is clicked, so NameActivity gets the latest profile
            // loaded.
            intent.putExtra("version", info == null ? 0 : info.version);
            startActivity(intent);
        });
        // When the sex dialog closes the profile is fetched again, so sexTv shows any change made
        // in the dialog.
        findViewById(R.id.data_sex_ll).setOnClickListener(v ->
                new SexInfoDialog(this, (ViewGroup) findViewById(R.id.data_root))
                        .setOnDismissListener(dialog -> presenter.getPassengerInfo(EmUtil.getPasId()))
                        .show());

        presenter = new UploadHeadPhotoPresenter(this, this);
        // The token is fetched once per creation and kept for every later upload on this screen.
        presenter.getQiNiuToken();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume also picks up a name changed in NameActivity once it returns
        // here.
        presenter.getPassengerInfo(EmUtil.getPasId());
    }

    private void choosePhoto() {
        new AlertDialog.Builder(this)
                .setItems(new String[]{"拍照", "从相册选择"}, (dialog, which) -> {
                    // Item 0 opens the camera and item 1 the gallery. Both crop to a square with
                    // compression and use the same request code, so onActivityResult handles them
                    // the same way.
                    if (which == 0) {
                        PictureSelector.create(this)
                                .openCamera(PictureMimeType.ofImage())
                                .enableCrop(true)
                                .compress(true)
                                .withAspectRatio(1, 1)
                                .circleDimmedLayer(true)
                                .forResult(PictureConfig.CHOOSE_REQUEST);
                    } else {
                        PictureSelector.create(this)
                                .openGallery(PictureMimeType.ofImage())
                                .maxSelectNum(1)
                                .selectionMode(PictureConfig.SINGLE)
                                .enableCrop(true)
                                .compress(true)
                                .withAspectRatio(1, 1)
                                .circleDimmedLayer(true)
                                .forResult(PictureConfig.CHOOSE_REQUEST);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result for any other request, is ignored.
        if (resultCode != Activity.RESULT_OK || requestCode != PictureConfig.CHOOSE_REQUEST) {
            return;
        }
        List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
        if (selectList == null || selectList.isEmpty()) {
            return;
        }
        // Only the first item is used, and its cut path is taken because cropping is on for both
        // sources.
        uploadAvatar(selectList.get(0).getCutPath());
    }

    /**
     * Uploads the picked photo, then saves its key as the avatar with the profile version.
     */
    private void uploadAvatar(String path) {
        // The version is captured before the upload starts, so the value sent is the one from the
        // profile shown at pick time.
        int version = info == null ? 0 : info.version;
        mRxManager.add(ImageUploadModel.upload(qiNiuToken, path)
                .observeOn(Schedulers.io())
                .flatMap(key -> updateAvatar(version, key))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MySubscriber<>(this, true, false, new NoErrSubscriberListener<Object>() {
                    @Override
                    public void onNext(Object o) {
                        ToastUtil.showMessage(ThePersonalDataActivity.this, "头像更新成功");
                        // Reloading the profile brings back the new avatar key. That changes the
                        // address, so showPassengerInfo loads the image again.
                        presenter.getPassengerInfo(EmUtil.getPasId());
                    }
                })));
    }

    /**
     * Builds the form map with the version, the passenger id and the new avatar key, all as
     * strings, and maps the response through HttpResultFunc2.
     */
    private Observable<Object> updateAvatar(int version, String key) {
        Map<String, String> map = new HashMap<>();
        map.put("version", String.valueOf(version));
        map.put("id", String.valueOf(EmUtil.getPasId()));
        map.put("avatar", key);
        return ApiManager.getInstance().createApi(Config.HOST, CommonService.class)
                .updateInfo(map)
                .map(new HttpResultFunc2<>());
    }

    @Override
    public RxManager getRxManager() {
        return mRxManager;
    }

    @Override
    public void showPassengerInfo(PassengerInfoResult passengerInfoResult) {
        // A null result leaves the previous profile and views unchanged.
        if (passengerInfoResult == null) {
            return;
        }
        info = passengerInfoResult;
        nameTv.setText(TextUtils.isEmpty(info.name) ? "未设置" : info.name);
        // A sex of 1 shows male and 2 shows female; any other value shows the not-set text.
        sexTv.setText(info.sex == 1 ? "男" : info.sex == 2 ? "女" : "未设置");
        phoneTv.setText(info.phone);

        // Reloaded only when the address changes, as on the personal centre.
        String url = Config.IMG_SERVER + info.avatar;
        if (!TextUtils.equals(url, avatarUrl)) {
            avatarUrl = url;
            Glide.with(this)
                    .load(url)
                    .apply(new RequestOptions()
                            .centerCrop()
                            .placeholder(R.mipmap.personal_avatar)
                            .transform(new GlideRoundTransform())
                            .diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(headIv);
        }
    }

    @Override
    public void getTokenSuccess(QiNiuYunTokenResult result) {
        // Kept for the next uploadAvatar call.
        qiNiuToken = result.qiniuyun;
    }

    @Override
    public boolean isEnableSwipe() {
        return false;
    }
}
