/*
 * Collects the user's name and sex in a bottom sheet and sends them to the server. The fields are
 * prefilled from the userInfo JSON stored in preferences. onCheckedChanged records the chosen
 * radio id, and onClick validates the input, then calls updateInfo with the cached version. On
 * success it writes the new name and sex back into the stored JSON and dismisses the sheet. show,
 * dismiss and setOnDismissListener wrap the BottomSheetDialog so callers do not touch it directly.
 */
package com.evterel.common.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.BottomSheetDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.evterel.common.CommonService;
import com.evterel.common.R;
import com.evterel.common.entity.PassengerInfoResult;
import com.evterel.component.Config;
import com.evterel.component.app.XApp;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HttpResultFunc2;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.network.NoErrSubscriberListener;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.utils.ToastUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 用户性别弹窗。
 */
public class SexInfoDialog implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    private BottomSheetDialog dialog;
    private Context context;

    /**
     * 0 means no radio button has been chosen yet; onClick treats it as a missing sex.
     */
    private int checkId;

    private EditText sexEtName;
    private RadioGroup sexRg;
    private ImageView sexIv;
    private Button sexBt;
    private ImageView sexIvCancel;

    /**
     * Parsed once in the constructor; onClick reads its version, and a null result blocks
     * submission.
     */
    private PassengerInfoResult result;

    public boolean isShowing(){
        if (dialog == null){
            return false;
        }
        return dialog.isShowing();
    }

    public SexInfoDialog(Context context, ViewGroup rootView) {
        this(context, rootView, false);
    }

    /**
     * When show is true the cancel icon is hidden. Because the dialog is also non-cancelable, the
     * user can then leave it only by a successful submit or by the version check failing.
     */
    public SexInfoDialog(Context context, ViewGroup rootView, boolean show) {
        this.context = context;

        View view = LayoutInflater.from(context).inflate(R.layout.home_dialog_sex, rootView, false);

        sexIvCancel = (ImageView) view.findViewById(R.id.sex_iv_cancel);
        sexIvCancel.setOnClickListener(v -> this.dismiss());
        if (show) {
            sexIvCancel.setVisibility(View.GONE);
        }

        sexEtName = (EditText) view.findViewById(R.id.sex_et_name);
        sexRg = (RadioGroup) view.findViewById(R.id.sex_rg);
        sexRg.setOnCheckedChangeListener(this);
        sexBt = (Button) view.findViewById(R.id.sex_bt);
        sexBt.setOnClickListener(this);

        dialog = new BottomSheetDialog(context, R.style.BottomSheetEdit);
        dialog.setCancelable(false);
        dialog.setContentView(view);

        // The bottom sheet's own container gets a transparent background so the layout's own
        // background is the only one visible.
        if (dialog.getWindow() != null) {
            dialog.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        sexIv = (ImageView) view.findViewById(R.id.sex_iv);

        String auth = XApp.getMyPreferences().getString("userInfo", "");
        sexIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sexEtName.setText("");
            }
        });

        // The watcher is added before the prefill below, so setting the stored name also shows the
        // clear icon.
        sexEtName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                sexIv.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        if (!TextUtils.isEmpty(auth)) {
            result = new Gson().fromJson(auth, PassengerInfoResult.class);
            if (result != null) {
                if (!TextUtils.isEmpty(result.name)) {

                    sexEtName.setText(result.name);

                    // The cursor is moved to the end of the prefilled name so typing appends to
                    // it.
                    sexEtName.setSelection(result.name.length());
                }
            }
        }

    }

    /**
     * Returns this so the call can be chained, for example with show().
     */
    public SexInfoDialog setOnDismissListener(DialogInterface.OnDismissListener listener) {
        if (dialog != null) {
            dialog.setOnDismissListener(listener);
        }
        return this;
    }


    public void show() {
        if (dialog != null) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        this.checkId = checkedId;
    }

    @Override
    public void onClick(View v) {
        // The combined check runs first so that one message covers both missing inputs; the next
        // two checks each report a single missing field.
        if (TextUtils.isEmpty(sexEtName.getText()) && (checkId == 0)) {
            ToastUtil.showMessage(context, "未填写姓名和选择性别，请填写及选择后提交");
            return;
        }

        if (TextUtils.isEmpty(sexEtName.getText())) {
            ToastUtil.showMessage(context, "未填写姓名，请填写后提交");
            return;
        }

        if (checkId == 0) {
            ToastUtil.showMessage(context, "未选择性别，请选择后提交");
            return;
        }

        // Without parsed user info there is no version, so the sheet shows a toast and closes
        // instead of sending. A stored version that is itself -1 takes the same path.
        int version = result != null ? result.version : -1;

        if (version == -1) {
            ToastUtil.showMessage(context, "获取用户信息失败");
            dismiss();
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("version", String.valueOf(version));
        map.put("id", String.valueOf(EmUtil.getPasId()));
        map.put("name", sexEtName.getText().toString());
        // The male radio button is sent as "1"; any other checked id is sent as "2".
        map.put("sex", String.valueOf(checkId == R.id.sex_rb_male ? 1 : 2));

        ApiManager.getInstance().createApi(Config.HOST, CommonService.class)
                .updateInfo(map)
                .map(new HttpResultFunc2<>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MySubscriber(context, true, true, new NoErrSubscriberListener<Object>() {
                    @Override
                    public void onNext(Object o) {
                        // The stored JSON is read again rather than reusing the field, so the
                        // update applies to the latest cached copy; if nothing is stored, only the
                        // toast and dismiss run.
                        String auth = XApp.getMyPreferences().getString("userInfo", "");
                        if (!TextUtils.isEmpty(auth)) {
                            PassengerInfoResult result = new Gson().fromJson(auth, PassengerInfoResult.class);
                            result.name = sexEtName.getText().toString();
                            result.sex = checkId == R.id.sex_rb_male ? 1 : 2;
                            // apply() writes the updated record asynchronously, so the new name
                            // and sex reach disk after this callback returns.
                            XApp.getEditor().putString("userInfo", new Gson().toJson(result)).apply();
                        }
                        ToastUtil.showMessage(context, "提交成功!");
                        dismiss();
                    }
                }));

    }

}
