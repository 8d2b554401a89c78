/*
 * Pages through vehicle model images in a ViewPager, loading each picture with Glide under the
 * owning fragment's lifecycle. setmList replaces the list in a way that, through getItemPosition,
 * forces existing pages to be torn down and rebuilt. Each page is its own key object. Tapping an
 * image hands the VehicleModel to the registered ImgSelectInterface.
 */
package com.quanora.cityline.adapter;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.evterel.component.Config;
import com.quanora.cityline.R;
import com.quanora.cityline.entity.VehicleModel;

import java.util.ArrayList;
import java.util.List;

public class ZCAdapter extends PagerAdapter {

    private List<VehicleModel> mList;
    private Fragment fragment;
    private ImgSelectInterface imgSelectInterface;

    public void setImgSelectInterface(ImgSelectInterface imgSelectInterface) {
        this.imgSelectInterface = imgSelectInterface;
    }

    public ZCAdapter(Fragment fragment) {
        this.fragment = fragment;
        mList = new ArrayList<>();
    }

    /**
     * The first notify runs while the list is empty, so getItemPosition returns POSITION_NONE and
     * the pager drops its old pages before the new list is installed. Clearing also empties the
     * list object passed in earlier, because the adapter holds that reference instead of a copy.
     */
    public void setmList(List<VehicleModel> cars) {
        mList.clear();
        notifyDataSetChanged();
        mList = cars;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // An emptied list makes ViewPager destroy its current pages on the next notify. Otherwise
        // the superclass answer leaves pages where they are.
        if (mList != null && mList.size() == 0) {
            return POSITION_NONE;
        }
        return super.getItemPosition(object);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.zc_item_car2,
                container, false);
        VehicleModel car = mList.get(position);
        ImageView imageView = view.findViewById(R.id.car_img);
        RequestOptions options = new RequestOptions()
                .placeholder(R.mipmap.zc_default_car)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        // The URL is Config.IMG_SERVER followed by modelPicture. Any downloaded or transformed
        // data is cached on disk, and the default car picture shows until loading finishes.
        Glide.with(fragment)
                .load(Config.IMG_SERVER + car.modelPicture)
                .apply(options)
                .into(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imgSelectInterface != null) {
                    imgSelectInterface.imgSelectClick(car);
                }
            }
        });
        container.addView(view);
        // The inflated view is returned as the page key, which isViewFromObject matches by
        // identity and destroyItem removes by casting it back to a View.
        return view;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    public interface ImgSelectInterface {
        void imgSelectClick(VehicleModel car);
    }
}
