/*
 * Sets the toolbar title and shows a right-hand text that opens InvoiceRecordActivity. It fills a
 * vertical list through BusinessAdapter, which decides what each row shows and what a tap on it
 * does.
 */
package com.evterel.personal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evterel.component.base.RxBaseActivity;
import com.evterel.personal.R;
import com.evterel.personal.adapter.BusinessAdapter;

/**
 * 开具发票: pick the business whose orders to invoice; the toolbar's right text opens the
 * invoice records.
 */
public class InvoiceActivity extends RxBaseActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_p_invoice;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        ImageView backIv = toolbar.findViewById(R.id.icon_iv);
        backIv.setOnClickListener(v -> finish());
        TextView title = toolbar.findViewById(R.id.toolbar_tv);
        title.setText("开具发票");
        TextView rightTv = toolbar.findViewById(R.id.toolbar_right_text);
        rightTv.setText("开票记录");
        rightTv.setVisibility(View.VISIBLE);
        // Inside the lambda, this is the activity, so it serves as the Intent's context.
        rightTv.setOnClickListener(v -> startActivity(new Intent(this, InvoiceRecordActivity.class)));

        RecyclerView businessRv = findViewById(R.id.business_rv);
        businessRv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The adapter is created with the activity and is not kept in a field.
        businessRv.setAdapter(new BusinessAdapter(this));
    }

    @Override
    public boolean isEnableSwipe() {
        return false;
    }
}
