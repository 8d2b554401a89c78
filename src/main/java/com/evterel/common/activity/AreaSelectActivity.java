/*
 * Shows a list of region areas passed in by the caller and returns the one tapped as an activity
 * result. The caller puts the list in the "region" extra, and each row shows one item. Tapping a
 * row puts the chosen RegionAreaItem in the "data" extra with RESULT_OK and finishes. The toolbar
 * back icon finishes without setting a result.
 */
package com.evterel.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.evterel.common.R;
import com.evterel.common.entity.RegionAreaItem;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.widget.CusToolbar;

import java.util.ArrayList;

public class AreaSelectActivity extends RxBaseActivity {

    private BaseQuickAdapter<RegionAreaItem, BaseViewHolder> adapter;

    @Override
    public int getLayoutId() {
        return R.layout.activity_area_select;
    }

    @Override
    public void initToolBar() {
        super.initToolBar();
        ((CusToolbar) findViewById(R.id.areaSelectCtl))
                .setTitle("选择区域")
                .setLeftIcon(R.mipmap.center_back_black, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        RecyclerView areaSelectRv = (RecyclerView) findViewById(R.id.areaSelectRv);
        areaSelectRv.setLayoutManager(new LinearLayoutManager(this));

        // The extra must be an ArrayList of RegionAreaItem under the key "region". The cast is
        // unchecked, so a list of another element type would only fail when a row is bound.
        ArrayList<RegionAreaItem> dataList = (ArrayList<RegionAreaItem>) getIntent().getSerializableExtra("region");

        adapter = new BaseQuickAdapter<RegionAreaItem, BaseViewHolder>(R.layout.item_area_select, dataList) {
            @Override
            protected void convert(BaseViewHolder helper, RegionAreaItem item) {
                // Each row shows only the item's area field.
                helper.setText(R.id.nameTv, item.area);
            }
        };

        areaSelectRv.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The adapter parameter here hides the field of the same name, and the item comes
                // from that adapter's current data at the tapped position.
                RegionAreaItem regionAreaItem = (RegionAreaItem) adapter.getData().get(position);
                Intent intent = new Intent();
                intent.putExtra("data", regionAreaItem);
                // The result is set before finish so that the caller's onActivityResult receives
                // the chosen item.
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public boolean isEnableSwipe() {
        // Swipe-to-go-back is turned off for this screen.
        return false;
    }
}
