/*
 * Lists Station entries in a RecyclerView under letter headers, showing a header tag only on the
 * first row of each first-letter group. Binding asks getSectionForPosition for the row's letter
 * code and getPositionForSection for where that letter first appears; the two match only on a
 * group's first row. The list should already be ordered by letter, since a letter's header appears
 * only at its earliest index.
 */
package com.garvoza.pinche.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evterel.common.entity.Station;
import com.garvoza.pinche.R;

import java.util.ArrayList;
import java.util.List;

public class SortAdapter extends RecyclerView.Adapter {

    private List<Station> mData = new ArrayList<>();
    private Context mContext;
    private SortAdapter.OnItemClickListener mOnItemClickListener;

    public SortAdapter(Context mContext) {
        this.mContext = mContext;
    }

    public void setmData(List<Station> mData) {
        this.mData = mData;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public SortAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_pinche_station, parent, false);
        SortAdapter.ViewHolder viewHolder = new SortAdapter.ViewHolder(view);
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        SortAdapter.ViewHolder viewHolder = (SortAdapter.ViewHolder) holder;
        final int pos = viewHolder.getAdapterPosition();

        // Example: first letters A, A, B give tags on rows 0 and 2 only, because row 1's letter
        // first appears at row 0.
        int sectionID = getSectionForPosition(pos);
        if (pos == getPositionForSection(sectionID)) {

            viewHolder.tvTag.setVisibility(View.VISIBLE);
            viewHolder.tvTag.setText(mData.get(pos).firstLetter);
        } else {
            viewHolder.tvTag.setVisibility(View.GONE);
        }
        // The listener is checked at bind time, so only rows bound after setOnItemClickListener
        // get a click handler; pos is captured here for the tap.
        if (mOnItemClickListener != null) {
            viewHolder.itemView.setOnClickListener(v -> mOnItemClickListener.onItemClick(viewHolder.itemView, mData.get(pos)));
        }
        viewHolder.tvName.setText(mData.get(pos).stationName);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }


    public void setOnItemClickListener(SortAdapter.OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }


    public void updateList(List<Station> mData) {
        this.mData = mData;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return mData.get(position);
    }
    //分类内容

    private int getSectionForPosition(int position) {
        // Returns the character code of the first letter, e.g. 'B' gives 66; firstLetter must be
        // non-empty.
        return mData.get(position).firstLetter.charAt(0);
    }
    //查找第一次出现该首字母的位置

    public int getPositionForSection(int section) {
        // Linear scan over all items that returns the first index whose upper-cased first letter
        // equals section, or -1 when none does.
        for (int i = 0; i < getItemCount(); i++) {
            String sortStr = mData.get(i).firstLetter;
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTag, tvName;

        ViewHolder(View itemView) {
            super(itemView);
            tvTag = itemView.findViewById(R.id.tag_tv);
            tvName = itemView.findViewById(R.id.name_tv);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, Station data);
    }
}
