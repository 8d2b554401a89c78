/*
 * Lists business categories in a RecyclerView from a JSON list of HomeInfo kept in shared
 * preferences under "homeList". The list is read once in the constructor and never refreshed.
 * Tapping a row opens InvoiceListActivity for that row's value.
 */
package com.evterel.personal.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evterel.common.entity.HomeInfo;
import com.evterel.component.app.XApp;
import com.evterel.component.utils.StringUtils;
import com.evterel.personal.R;
import com.evterel.personal.activity.InvoiceListActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class BusinessAdapter extends RecyclerView.Adapter<BusinessAdapter.ViewHolder> {

    private Context context;
    private List<HomeInfo> businesses;

    public BusinessAdapter(Context context) {
        this.context = context;

        businesses = new ArrayList<>();

        // An empty or missing "homeList" entry leaves the list empty, so the adapter shows no
        // rows.
        SharedPreferences preferences = XApp.getMyPreferences();
        String data = preferences.getString("homeList", "");
        if (!TextUtils.isEmpty(data)) {
            List<HomeInfo> list = new Gson().fromJson(data, new TypeToken<List<HomeInfo>>() {
            }.getType());
            businesses.addAll(list);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.p_business_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        HomeInfo info = businesses.get(position);

        holder.business.setText(info.getLabel());

        holder.itemView.setOnClickListener(view -> {
            // Rows whose value is null or blank show their label but do nothing when tapped.
            if (StringUtils.isBlank(info.getValue())) {
                return;
            }

            Intent intent1 = new Intent(context, InvoiceListActivity.class);
            // The row's value travels to InvoiceListActivity as the "type_flag" extra.
            intent1.putExtra("type_flag", info.getValue());
            context.startActivity(intent1);
        });
    }

    @Override
    public int getItemCount() {
        return businesses.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        View itemView;
        TextView business;

        public ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            business = itemView.findViewById(R.id.business);
        }
    }
}
