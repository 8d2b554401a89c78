/*
 * Supplies a ViewPager with one full-size ImageView page per AdvInfo entry, loading each image
 * from the image server prefix with a rounded transform and opening a web page on tap. The
 * isDialog flag is fixed at construction and picks which image field every page shows. setAdvInfos
 * swaps the list, and getItemPosition reports POSITION_NONE once the list is empty so the pager
 * drops its old pages.
 */
package com.evterel.common.adapter;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.evterel.common.R;
import com.evterel.common.entity.AdvInfo;
import com.evterel.component.Config;
import com.evterel.component.activity.WebActivity;
import com.evterel.component.utils.GlideRoundTransform;
import com.evterel.component.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class AdvPagerAdapter extends PagerAdapter {

    private List<AdvInfo> advInfos = new ArrayList<>();

    /**
     * When true, pages load elasticFrame instead of advertisementImg as the image path.
     */
    private boolean isDialog;

    public AdvPagerAdapter(boolean isDialog) {
        this.isDialog = isDialog;
    }

    /**
     * The old list is cleared and announced before the swap, so the pager sees a zero count first;
     * because the field holds the caller's list itself, this clear also empties a list that was
     * passed in earlier.
     */
    public void setAdvInfos(List<AdvInfo> advInfos) {
        if (this.advInfos != null) {
            this.advInfos.clear();
            notifyDataSetChanged();
        }
        this.advInfos = advInfos;
        notifyDataSetChanged();
    }

    public List<AdvInfo> getAdvInfos() {
        if (advInfos == null) {
            return new ArrayList<>();
        }
        return advInfos;
    }

    @Override
    public int getCount() {
        return advInfos.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);                                       // 删除页卡
    }


    @Override
    public int getItemPosition(@NonNull Object object) {
        if (advInfos != null && advInfos.size() == 0) {
            return POSITION_NONE;
        }
        return super.getItemPosition(object);
    }

    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {  // 这个方法用来实例化页卡
        ImageView view = new ImageView(container.getContext());
        view.setScaleType(ImageView.ScaleType.FIT_XY);

        RequestOptions options = new RequestOptions()
                .transform(new GlideRoundTransform())
                .placeholder(R.mipmap.default_img)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        Glide.with(container.getContext())
                .load(Config.IMG_SERVER + (!isDialog ? advInfos.get(position).advertisementImg : advInfos.get(position).elasticFrame))
                .apply(options)
                .into(view);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // A tap on an entry with a blank urlAddress does nothing; otherwise that entry's URL opens
        // in WebActivity under a fixed title. The position is captured when the page is built.
        view.setOnClickListener(v -> {
            if (StringUtils.isBlank(advInfos.get(position).urlAddress)) {
                return;
            }
            Intent intent = new Intent(container.getContext(), WebActivity.class);
            intent.putExtra("title", "广告");
            intent.putExtra("url", advInfos.get(position).urlAddress);
            container.getContext().startActivity(intent);
        });

        container.addView(view, layoutParams);
        return view;
    }


}
