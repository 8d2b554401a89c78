/*
 * Displays stations grouped by first letter, showing a letter header only on the first row of each
 * group. It relies on the list being sorted so equal letters are adjacent, because
 * getPositionForSection scans from the top for the first match. Each row view carries its Station
 * as a tag under R.id.item, and clicks hand that view to the listener to read back.
 */
package com.garvoza.dzbus.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evterel.common.entity.Station;
import com.garvoza.dzbus.R;

import java.util.ArrayList;
import java.util.List;

public class SortAdapter extends RecyclerView.Adapter {

    /**
     * Starts empty so getItemCount works before data arrives; setmData and updateList both replace
     * the reference.
     */
    private List<Station> mData = new ArrayList<>();
    private Context mContext;
    private OnItemClickListener mOnItemClickListener;

    public SortAdapter(Context mContext) {
        this.mContext = mContext;
    }

    public void setmData(List<Station> mData) {
        this.mData = mData;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_bus_station, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewHolder mholder = (ViewHolder) holder;
        int curPosition = mholder.getAdapterPosition();
        // Example: for letters "A", "A", "B", row 1's section 'A' first occurs at 0, so its header
        // is hidden; row 2 first occurs at 2, so it shows "B".
        int section = getSectionForPosition(curPosition);
        if (curPosition == getPositionForSection(section)) {
            mholder.tvTag.setVisibility(View.VISIBLE);
            mholder.tvTag.setText(mData.get(curPosition).firstLetter);
        } else {
            mholder.tvTag.setVisibility(View.GONE);
        }

        // Rewritten each bind so a recycled view hands the listener its current Station.
        mholder.itemView.setTag(R.id.item, mData.get(position));
        // Attached only if a listener was set before binding.
        if (mOnItemClickListener != null) {
            mholder.itemView.setOnClickListener(v -> {
                mOnItemClickListener.onItemClick(mholder.itemView);
            });
        }
        mholder.tvName.setText(mData.get(curPosition).stationName);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public void updateList(List<Station> list) {
        this.mData = list;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return mData.get(position);
    }

    /**
     * 获取首字母ascii
     */
    private int getSectionForPosition(int position) {
        // Returns the char code of the first letter; firstLetter must be non-empty, since
        // charAt(0) throws on an empty string.
        return mData.get(position).firstLetter.charAt(0);
    }

    /*
     * 获取首字母第一次出现的位置
     */
    public int getPositionForSection(int section) {
        // Linear scan per call, so each bind costs a pass over the list; returns -1 when no row
        // matches.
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
            tvTag = (TextView) itemView.findViewById(R.id.tag_tv);
            tvName = (TextView) itemView.findViewById(R.id.name_tv);

        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view);
    }
}
