/*
 * Renders home-screen service tiles, each a circular icon from the image server plus a label, and
 * acts as its own item click listener. A click first requires login, then reads the tile's value
 * string and routes through ARouter to the matching module, or shows a notice for services not
 * offered. The "special" value also checks the stored user profile and may ask the user to set
 * their sex first when sexState is 1.
 */
package com.evterel.common.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.evterel.common.JumpUtil;
import com.evterel.common.R;
import com.evterel.common.entity.HomeInfo;
import com.evterel.common.entity.PassengerInfoResult;
import com.evterel.common.widget.SexInfoDialog;
import com.evterel.component.Config;
import com.evterel.component.app.XApp;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.utils.GlideCircleTransform;
import com.evterel.component.utils.StringUtils;
import com.evterel.component.utils.ToastUtil;
import com.google.gson.Gson;

public class HomeAdapter extends BaseQuickAdapter<HomeInfo, BaseViewHolder>
        implements BaseQuickAdapter.OnItemClickListener {

    private Context context;

    public void setSexState(int sexState) {
        this.sexState = sexState;
    }

    /**
     * Set by the caller; only the value 1 turns on the sex check for "special" tiles.
     */
    private int sexState;

    public HomeAdapter(Context context, int layoutResId) {
        super(layoutResId);
        this.context = context;
        // Registering itself here is what makes onItemClick run for taps on any tile.
        setOnItemClickListener(this);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, HomeInfo item) {
        ImageView imageView = baseViewHolder.getView(R.id.icon_iv);

        RequestOptions options = new RequestOptions()
                .centerCrop()
                .transform(new GlideCircleTransform())
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        Glide.with(imageView.getContext())
                .load(Config.IMG_SERVER + item.getIcon())
                .apply(options)
                .into(imageView);

        baseViewHolder.setText(R.id.select_tv, item.getLabel());
    }


    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Logged-out users go to the login screen and no route is taken.
        if (!EmUtil.getIsLogin()) {
            JumpUtil.jumpToLogin(context);
            return;
        }

        // Reads the tile from the adapter's current data, so position must match the shown list.
        String value = ((HomeInfo) (adapter.getData().get(position))).getValue();

        if (StringUtils.isBlank(value)) {
            return;
        }

        if (value.equals("special")) {
            // A null preference shows a wait message and stops; an empty one skips the sex check
            // and goes straight to the route.
            String userInfo = XApp.getMyPreferences().getString("userInfo", "");
            if (userInfo == null) {
                ToastUtil.showMessage(context, "正在获取个人信息,请稍候");
                return;
            }
            if (!TextUtils.isEmpty(userInfo) && sexState == 1) {
                PassengerInfoResult user = new Gson().fromJson(userInfo, PassengerInfoResult.class);
                // Sex values 0 and 3 show SexInfoDialog and stop, so navigation waits until
                // another value is stored; other values fall through to the route, which passes
                // the tile label as the title.
                if (user.sex == 3 || user.sex == 0) {
                    SexInfoDialog sexInfoDialog = new SexInfoDialog(context, null);
                    sexInfoDialog.show();
                    return;
                }
            }
            ARouter.getInstance().build("/zhuanche/ZhuancheActivity")
                    .withString("title", ((HomeInfo) (adapter.getData().get(position))).getLabel())
                    .navigation();


        } else if (value.equals("cityline")) {
            ARouter.getInstance().build("/cityline/CityLineMainActivity").navigation();
        } else if (value.equals("taxi")) {
            ARouter.getInstance().build("/taxi/TaxiActivity").navigation();
        } else if (value.equals("chartered") || value.equals("rental")) {
            // Both chartered and rental show this notice instead of routing; country and custom
            // share the DzBus route below, and values matching no branch do nothing.
            ToastUtil.showMessage(context, "业务正在重新梳理中,敬请期待...");
        } else if (value.equals("country") || value.equals("custom")) {
            ARouter.getInstance().build("/dzbus/DzBusActivity").navigation();
        } else if (value.equals("carpool")) {
            ARouter.getInstance().build("/pinche/PincheMainActivity").navigation();
        } else if (value.equals("airline")) {
            ARouter.getInstance().build("/airline/MainActivity").navigation();
        }

    }

}
