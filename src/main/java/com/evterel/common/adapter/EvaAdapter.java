/*
 * Shows EvaInfo entries as checkboxes where at most one is checked at a time, and reports the
 * checked entry's text. Each tap rewrites the checked flags in the shared list and redraws every
 * row, so the model, not the CheckBox, holds the selection.
 */
package com.evterel.common.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.evterel.common.R;
import com.evterel.component.entity.EvaInfo;

import java.util.ArrayList;
import java.util.List;

public class EvaAdapter extends RecyclerView.Adapter<EvaAdapter.ViewHolder> {

    private Context context;
    private List<EvaInfo> evas;

    public EvaAdapter(Context context) {
        this.context = context;
        evas = new ArrayList<>();
    }

    /**
     * The list is kept by reference, so tap handling changes the checked flags on the caller's own
     * objects.
     */
    public void setEvas(List<EvaInfo> evas) {
        this.evas = evas;
        notifyDataSetChanged();
    }

    public List<EvaInfo> getEvas() {
        return evas;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.eva_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        EvaInfo evaInfo = evas.get(position);
        holder.content.setText(evaInfo.content);
        holder.content.setChecked(evaInfo.checked);
        holder.content.setOnClickListener(v->{
            holder.content.requestFocus();
            // Tapping the checked entry clears every flag and leaves nothing selected; tapping any
            // other entry clears every flag and then checks only that one. For example, with B
            // checked, a tap on C leaves only C checked.
            if (evaInfo.checked){
               for (EvaInfo evaInfo1 : evas){
                   evaInfo1.checked = false;
               }
            }else{
                for (EvaInfo evaInfo1 : evas){
                    evaInfo1.checked = false;
                }
                evaInfo.checked = true;
            }
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return evas.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        CheckBox content;

        public ViewHolder(View itemView) {
            super(itemView);
            content = itemView.findViewById(R.id.eva_checkbox);
        }
    }

    /**
     * Scans in list order and returns the first checked entry's content, or the empty fallback
     * when no entry is checked.
     */
    public String getCheckItem(){
        for (EvaInfo evaInfo : evas){
            if (evaInfo.checked){
                return evaInfo.content;
            }
        }
        return "";
    }

}
