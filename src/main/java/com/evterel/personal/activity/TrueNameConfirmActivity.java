/*
 * Collects a real-name verification: a name, an ID number and photos of both sides of an ID card,
 * and submits them through IdentityConfirmPresenterImpl. Tapping the front or back slot records
 * that slot in currentImg and opens a bottom popup whose buttons ask the presenter to take or
 * choose a picture. The picked photo arrives in onActivityResult, which previews it in the slot
 * currentImg names and uploads it with the token fetched at start. Successful uploads fill
 * idPathFront and idPathBack, and the confirm button needs both before it calls registration.
 * identityConfirmSuccess returns RESULT_OK to the caller and closes the screen.
 */
package com.evterel.personal.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.evterel.common.entity.PassengerInfoResult;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.rxmvp.RxManager;
import com.evterel.component.utils.CommonPopupWindow;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.utils.GlideRoundTransform;
import com.evterel.component.utils.StringUtils;
import com.evterel.component.utils.ToastUtil;
import com.evterel.component.widget.CusToolbar;
import com.evterel.personal.R;
import com.evterel.personal.contract.IdentityConfirmContract;
import com.evterel.personal.entity.QiNiuYunTokenResult;
import com.evterel.personal.model.ImageUploadModel;
import com.evterel.personal.presenter.IdentityConfirmPresenterImpl;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.List;

public class TrueNameConfirmActivity extends RxBaseActivity implements View.OnClickListener,
        IdentityConfirmContract.IdentityConfirmView {

    private static final String TAG = "TrueNameConfirmActivity";
    public CusToolbar cusToolbar;
    private LinearLayout frontLy, backLy;
    private ImageView frontImg, backImg;
    private EditText name, idCardNumber;
    private Button confirm;
    private IdentityConfirmPresenterImpl mPresenter;
    private int accountStatus;
    private String confirmYorN;
    private String idPathFront;
    private String idPathBack;
    private TextView takePhoto, choosePhoto, cancel;
    /**
     * Key of the extra that identityConfirmSuccess puts on the result intent handed back to the
     * calling activity.
     */
    public static final String RQ_NEED_REAL_NAME_CONFIRM = "REAL_NAME_CONFIRM";

    @Override
    public int getLayoutId() {
        return R.layout.true_name_confirm_activity;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbarTv = findViewById(R.id.toolbar_tv);
        toolbarTv.setText("实名认证");
        ImageView iconIv = toolbar.findViewById(R.id.icon_iv);
        iconIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        frontLy = (LinearLayout) findViewById(R.id.front_ly);
        backLy = (LinearLayout) findViewById(R.id.back_ly);
        frontImg = (ImageView) findViewById(R.id.front_img);
        backImg = (ImageView) findViewById(R.id.back_img);
        name = (EditText) findViewById(R.id.name);
        idCardNumber = (EditText) findViewById(R.id.id_card_number);
        confirm = (Button) findViewById(R.id.confirm);
        confirm.setOnClickListener(this);

        // Only the value "isConfirm" makes the screen ask the presenter for the current
        // verification state; a missing extra skips that call.
        confirmYorN = getIntent().getStringExtra("confirmYorN");

        mPresenter = new IdentityConfirmPresenterImpl(this, this);
        // The token comes back through getTokenSuccess into qiNiuToken, and each upload in
        // onActivityResult passes whatever qiNiuToken holds at that moment.
        mPresenter.getQiNiuToken();
        // Must run before any tap is handled: onClick reads window, and the front and back slots
        // only get their click listeners in the popup's initEvent.
        initPopupWindow();

        if (confirmYorN != null && confirmYorN.equals("isConfirm")) {
            mPresenter.isConfirmed();
        }

    }

    @Override
    public boolean isEnableSwipe() {
        return false;
    }

    @Override
    public void showIdentityInfo() {
    }

    @Override
    public void showPassengerInfo(PassengerInfoResult PassengerInfoResult) {
    }

    private CommonPopupWindow window;

    // 图片选择器
    private void initPopupWindow() {
        DisplayMetrics displaysMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaysMetrics);
        window = new CommonPopupWindow(this, R.layout.popwindow_layout,
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT) {
            @Override
            protected void initView() {
                View view = getContentView();
                takePhoto = (TextView) view.findViewById(R.id.take_photo);
                choosePhoto = (TextView) view.findViewById(R.id.choose_photo);
                cancel = (TextView) view.findViewById(R.id.cancel);
            }

            @Override
            protected void initEvent() {
                takePhoto.setOnClickListener(TrueNameConfirmActivity.this);    // 拍照
                choosePhoto.setOnClickListener(TrueNameConfirmActivity.this);  // 从相册选取
                cancel.setOnClickListener(TrueNameConfirmActivity.this);       // 取消
                frontLy.setOnClickListener(TrueNameConfirmActivity.this);      // 上传身份证正面
                backLy.setOnClickListener(TrueNameConfirmActivity.this);       // 上传身份证反面
            }

            @Override
            protected void initWindow() {
                super.initWindow();
                PopupWindow instance = getPopupWindow();
                // window消失时恢复屏幕
                instance.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        WindowManager.LayoutParams params = TrueNameConfirmActivity.this.getWindow().getAttributes();
                        params.alpha = 1.0f;   // 设置本身透明度
                        TrueNameConfirmActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        TrueNameConfirmActivity.this.getWindow().setAttributes(params);
                    }
                });
            }
        };
    }

    /**
     * Remembers which slot opened the popup; onActivityResult compares its id to decide whether
     * the returned photo belongs to the front or the back.
     */
    private ImageView currentImg;

    /**
     * Refreshed from window at the start of every onClick, so the cancel branch and
     * onActivityResult act on the popup's current PopupWindow.
     */
    PopupWindow win;

    /**
     * Handles every clickable view on the screen and in the popup; each branch tests a different
     * id, so one click runs at most one of them.
     */
    @Override
    public void onClick(View view) {
        win = window.getPopupWindow();
        int viewId = view.getId();
        if (viewId == R.id.front_ly) { // 上传身份证正面
            currentImg = frontImg;
            win.setAnimationStyle(R.style.animTranslate);
            window.showAtLocation(frontLy, Gravity.BOTTOM, 0, 0);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Sets the activity window to alpha 0.3 with FLAG_DIM_BEHIND while the popup is up;
            // the dismiss listener restores 1.0 and clears the flag.
            lp.alpha = 0.3f;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            getWindow().setAttributes(lp);
        }
        if (viewId == R.id.back_ly) { // 上传身份证反面
            currentImg = backImg;
            win.setAnimationStyle(R.style.animTranslate);
            window.showAtLocation(backLy, Gravity.BOTTOM, 0, 0);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.alpha = 0.3f;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            getWindow().setAttributes(lp);
        }
        // Checks run in the order name, ID number, front photo, back photo, and the first that
        // fails shows its toast and stops. The photo paths stay blank until the matching upload
        // succeeds, so a photo that is only previewed does not pass.
        if (viewId == R.id.confirm) { // 确认上传
            String Name = name.getText().toString();
            if (TextUtils.isEmpty(Name)) {
                ToastUtil.showMessage(this, "姓名不能为空");
                return;
            }
            String idCard = idCardNumber.getText().toString();
            if (TextUtils.isEmpty(idCard)) {
                ToastUtil.showMessage(this, "身份证号不能为空");
                return;
            }

            if (StringUtils.isBlank(idPathFront)) {
                ToastUtil.showMessage(this, "请上传身份证正面");
                return;
            }
            if (StringUtils.isBlank(idPathBack)) {
                ToastUtil.showMessage(this, "请上传身份证反面");
                return;
            }

            // All four values are known to be non-empty here; the id from EmUtil.getPasId() is
            // passed first, then the ID number, the name and the two uploaded addresses.
            mPresenter.registration(EmUtil.getPasId(), idCard, Name, idPathFront, idPathBack);
        }
        if (viewId == R.id.take_photo) { // 拍照
            mPresenter.takeAPicture(4, 3);
        }
        if (viewId == R.id.choose_photo) { // 从相册选择
            mPresenter.chooseAPic(4, 3);
        }
        // Dismissing goes through the dismiss listener, which also lifts the dimming.
        if (viewId == R.id.cancel && win.isShowing()) { // 取消
            win.dismiss();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK skip all handling and go straight to super, leaving any
        // open popup as it is.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PictureConfig.CHOOSE_REQUEST) {// 如果是拍照或者从相册选
                List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
                if (selectList != null && selectList.size() > 0) {
                    // Only the first selected item is used, and its cropped path rather than the
                    // original file is both previewed and uploaded.
                    LocalMedia media = selectList.get(0);
                    String path = media.getCutPath();
                    RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                            .dontAnimate()
                            .transform(new GlideRoundTransform());

                    // The upload starts at once while Glide shows the local file, and the slot
                    // placeholder is hidden. If the upload fails, its error handler swaps the
                    // placeholder back in.
                    int viewId = currentImg.getId();
                    if (viewId == R.id.front_img) { // 更换图 1
                        uploadImg2QiNiu_1(qiNiuToken, path);
                        Glide.with(this).load(path).apply(options).into(frontImg);
                        frontLy.setVisibility(View.GONE);
                        frontImg.setVisibility(View.VISIBLE);
                    } else if (viewId == R.id.back_img) {
                        uploadImg2QiNiu_2(qiNiuToken, path);
                        Glide.with(this).load(path).apply(options).into(backImg);
                        backLy.setVisibility(View.GONE);
                        backImg.setVisibility(View.VISIBLE);
                    }
                }
            }
            // Any successful result closes the popup, whatever the request code.
            if (win.isShowing())
                win.dismiss();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void identityConfirmSuccess() {
        // The caller receives RESULT_OK with the status text under RQ_NEED_REAL_NAME_CONFIRM
        // before this screen finishes.
        Intent intent = new Intent();
        intent.putExtra(RQ_NEED_REAL_NAME_CONFIRM, "已认证");
        setResult(RESULT_OK, intent);
        finish();
    }

    String qiNiuToken;

    @Override
    public void getTokenSuccess(QiNiuYunTokenResult result) {
        // 获取七牛云token保存下来
        qiNiuToken = result.qiniuyun;
    }

    /**
     * Hands the base activity's mRxManager to the contract, the same manager the upload
     * subscriptions below are added to.
     */
    @Override
    public RxManager getManager() {
        return mRxManager;
    }

    // The photo's stored address is kept only once the upload succeeded, so confirm asks for the
    // photo until then.
    private void uploadImg2QiNiu_1(String token, String filePath) {
        // Cleared first, so while a replacement photo is uploading, or after its upload fails,
        // confirm is blocked instead of sending the previous photo's address.
        idPathFront = null;
        // The subscription is kept in mRxManager. On success the returned key is turned into a
        // stored address by ImageUploadModel.address.
        mRxManager.add(ImageUploadModel.upload(token, filePath).subscribe(
                key -> idPathFront = ImageUploadModel.address(key),
                e -> {
                    // Shows the upload slot again so the photo can be picked anew.
                    frontLy.setVisibility(View.VISIBLE);
                    frontImg.setVisibility(View.GONE);
                    ToastUtil.showMessage(this, "图片上传失败，请重新选择");
                }));
    }

    /**
     * Same flow as uploadImg2QiNiu_1 for the back of the card, writing idPathBack and restoring
     * backLy when the upload fails.
     */
    private void uploadImg2QiNiu_2(String token, String filePath) {
        idPathBack = null;
        mRxManager.add(ImageUploadModel.upload(token, filePath).subscribe(
                key -> idPathBack = ImageUploadModel.address(key),
                e -> {
                    // Shows the upload slot again so the photo can be picked anew.
                    backLy.setVisibility(View.VISIBLE);
                    backImg.setVisibility(View.GONE);
                    ToastUtil.showMessage(this, "图片上传失败，请重新选择");
                }));
    }

}
