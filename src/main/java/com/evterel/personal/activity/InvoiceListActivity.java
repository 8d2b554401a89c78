/*
 * Lists the orders of one service type that can be invoiced, page by page, lets the user tick some
 * of them, and sends one invoice request that covers the ticked orders. initViews wires the views
 * and gives showTotal to the adapter as its tick callback. A refresh sets page to 1 and calls
 * queryData, while load-more raises page first. queryData adds each page to the shared orders
 * list, which the adapter holds by reference, and then recomputes the total. submit takes the
 * ticked orders from the adapter, checks the form fields in a fixed order, joins the order ids and
 * sends them with the chosen invoice type, closing the screen on success.
 */
package com.evterel.personal.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evterel.component.Config;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HaveErrSubscriberListener;
import com.evterel.component.network.HttpResultFunc;
import com.evterel.component.network.HttpResultFunc2;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.network.NoErrSubscriberListener;
import com.evterel.component.utils.CommonUtil;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.utils.ToastUtil;
import com.evterel.component.widget.SwipeRecyclerView;
import com.evterel.personal.PersenalService;
import com.evterel.personal.R;
import com.evterel.personal.adapter.InvoiceOrderAdapter;
import com.evterel.personal.entity.InvoiceListResult;
import com.evterel.personal.entity.MyOrderBean;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Invoice application for one business (extra "type_flag" = serviceType): tick the orders, fill in
 * the invoice title (and tax number for a company) and the e-mail, then submit.
 */
public class InvoiceListActivity extends RxBaseActivity {

    /**
     * invoiceType sent for a company title; a personal title sends 2.
     */
    public static final int INVOICE_TYPE_COMPANY = 1;
    public static final int INVOICE_TYPE_PERSONAL = 2;

    private SwipeRecyclerView recyclerView;
    private ImageView emptyImg;
    private InvoiceOrderAdapter adapter;
    private RadioGroup typeRg;
    private EditText riseEt;
    private EditText dutyEt;
    private EditText emailEt;
    private TextView totalTv;

    /**
     * Read from the "type_flag" extra in initViews and passed unchanged to every invoiceOrders
     * request; it is null when the extra is absent.
     */
    private String serviceType;
    /**
     * One-based number of the page to request. The page size is fixed at 10 in queryData, so page
     * 3 asks for orders 21 to 30.
     */
    private int page = 1;
    /**
     * Orders from every page loaded so far. The same instance is passed to adapter.setList, so
     * clearing it on page 1 also empties what the adapter shows until the new rows are added.
     */
    private List<MyOrderBean> orders = new ArrayList<>();

    @Override
    public int getLayoutId() {
        return R.layout.activity_p_invoice_list;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        serviceType = getIntent().getStringExtra("type_flag");

        Toolbar toolbar = findViewById(R.id.toolbar);
        ImageView backIv = toolbar.findViewById(R.id.icon_iv);
        backIv.setOnClickListener(v -> finish());
        TextView title = toolbar.findViewById(R.id.toolbar_tv);
        title.setText("按行程开票");

        recyclerView = findViewById(R.id.recyclerView);
        emptyImg = findViewById(R.id.empty_img);
        typeRg = findViewById(R.id.invoice_type_rg);
        riseEt = findViewById(R.id.et_invoice_rise);
        dutyEt = findViewById(R.id.et_duty_paragraph);
        emailEt = findViewById(R.id.et_email);
        totalTv = findViewById(R.id.invoice_total_tv);
        Button submit = findViewById(R.id.invoice_submit);

        // The tax number applies to company titles only.
        typeRg.setOnCheckedChangeListener((group, checkedId) ->
                dutyEt.setVisibility(checkedId == R.id.invoice_type_company ? View.VISIBLE : View.GONE));

        adapter = new InvoiceOrderAdapter(this);
        // Each tick or untick in the adapter reruns showTotal, so the summary line follows the
        // selection.
        adapter.setOnCheckChanged(this::showTotal);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.setOnLoadListener(new SwipeRecyclerView.OnLoadListener() {
            @Override
            public void onRefresh() {
                // A refresh starts over at page 1, which makes onNext drop the earlier pages
                // before adding the new one.
                page = 1;
                queryData();
            }

            @Override
            public void onLoadMore() {
                // page is raised before the request, so onNext sees the number of the page that
                // was just loaded.
                page++;
                queryData();
            }
        });
        submit.setOnClickListener(v -> submit());
        // Nothing is ticked yet, so this shows a count of 0 and 0.00 before any data arrives.
        showTotal();
        // initViews never calls queryData itself; the first page is requested only through the
        // listener's onRefresh.
        recyclerView.setRefreshing(true);
    }

    private void queryData() {
        mRxManager.add(ApiManager.getInstance().createApi(Config.HOST, PersenalService.class)
                .invoiceOrders(serviceType, page, 10)
                .filter(new HttpResultFunc<InvoiceListResult>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MySubscriber<>(this, false, false, new HaveErrSubscriberListener<InvoiceListResult>() {
                    @Override
                    public void onNext(InvoiceListResult result) {
                        // The refresh and load indicators are stopped first, on success here and
                        // on failure in onError.
                        recyclerView.complete();
                        if (page == 1) {
                            orders.clear();
                        }
                        if (result.data != null) {
                            orders.addAll(result.data);
                        }
                        adapter.setList(orders);
                        // Load-more stays on while the server total is larger than the rows
                        // fetched so far. With total 25, page 2 gives 25 > 20, so it stays on;
                        // page 3 gives 25 > 30, which is false, so it turns off.
                        recyclerView.setLoadMoreEnable(result.total > page * 10);
                        emptyImg.setVisibility(orders.size() == 0 ? View.VISIBLE : View.GONE);
                        // Ticked ids in the adapter outlive a refresh, so the total is computed
                        // again against the new list. getChecked returns only ticked orders that
                        // are still in it.
                        showTotal();
                    }

                    @Override
                    public void onError(int code) {
                        recyclerView.complete();
                        // On failure the empty image is shown even when earlier pages are still
                        // listed.
                        emptyImg.setVisibility(View.VISIBLE);
                    }
                })));
    }

    /**
     * Adds up InvoiceOrderAdapter.fee for each ticked order and shows the count with a two-decimal
     * sum. For example, fees of 12.5 and 30 give a count of 2 and 42.50.
     */
    private void showTotal() {
        double total = 0;
        List<MyOrderBean> checked = adapter.getChecked();
        for (MyOrderBean bean : checked) {
            total += InvoiceOrderAdapter.fee(bean);
        }
        totalTv.setText("共" + checked.size() + "个行程，" + CommonUtil.d2s(total, "0.00") + "元");
    }

    /**
     * Checks run in this order: a selection, the title, the tax number for a company only, then
     * the e-mail. The first check that fails shows a toast and returns, so no request is sent.
     */
    private void submit() {
        List<MyOrderBean> checked = adapter.getChecked();
        if (checked.isEmpty()) {
            ToastUtil.showMessage(this, "请选择开票行程");
            return;
        }
        // Only the company radio button counts as company; any other checked button, or none,
        // sends the personal type.
        boolean company = typeRg.getCheckedRadioButtonId() == R.id.invoice_type_company;
        String rise = riseEt.getText().toString().trim();
        String duty = dutyEt.getText().toString().trim();
        String email = emailEt.getText().toString().trim();
        if (TextUtils.isEmpty(rise)) {
            ToastUtil.showMessage(this, "请填写发票抬头");
            return;
        }
        if (company && TextUtils.isEmpty(duty)) {
            ToastUtil.showMessage(this, "请填写税号");
            return;
        }
        if (TextUtils.isEmpty(email)) {
            ToastUtil.showMessage(this, "请填写电子邮箱");
            return;
        }
        // Ids are joined with commas in the order they were ticked, so ids 101 and 205 give
        // "101,205".
        StringBuilder ids = new StringBuilder();
        for (MyOrderBean bean : checked) {
            if (ids.length() > 0) {
                ids.append(",");
            }
            ids.append(bean.id);
        }
        // The tax number is sent only for a company title and is an empty string otherwise. The
        // remaining trailing parameters are all passed as empty strings.
        mRxManager.add(ApiManager.getInstance().createApi(Config.HOST, PersenalService.class)
                .invoiceSave(rise, email, company ? INVOICE_TYPE_COMPANY : INVOICE_TYPE_PERSONAL,
                        company ? duty : "", ids.toString(), "", EmUtil.getPasId(),
                        "", "", "", "", "", "")
                .map(new HttpResultFunc2<>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MySubscriber<>(this, true, false, new NoErrSubscriberListener<Object>() {
                    @Override
                    public void onNext(Object o) {
                        ToastUtil.showMessage(InvoiceListActivity.this, "提交成功");
                        // The screen closes only after the request succeeds; the form stays open
                        // for another try otherwise.
                        finish();
                    }
                })));
    }

    @Override
    public boolean isEnableSwipe() {
        return false;
    }
}
