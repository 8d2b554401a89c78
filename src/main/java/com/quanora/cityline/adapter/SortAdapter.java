/*
 * Lists stations in a RecyclerView grouped by first letter, with a letter header above the first
 * station of each group. The caller supplies an already ordered list through setmData or
 * updateList, and both just swap the reference and redraw. getPositionForSection maps a letter to
 * the index of its first station. Binding uses that same lookup to decide where headers appear.
 */
package com.quanora.cityline.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanora.cityline.R;
import com.quanora.cityline.entity.Station;

import java.util.ArrayList;
import java.util.List;

public class SortAdapter extends RecyclerView.Adapter {

    private Context mContext;
    private OnItemClickListener mOnItemClickListener;

    private List<Station> mData = new ArrayList<>();

    public SortAdapter(Context context) {
        this.mContext = context;
    }

    public void setmData(List<Station> mData) {
        this.mData = mData;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_cityline_station
                , viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        ViewHolder vh = (ViewHolder) holder;
        // The position is read from the holder at bind time, and the click lambda below captures
        // it. A click therefore reports the Station that was at that index when the row was bound.
        final int position = vh.getAdapterPosition();
        int section = getSectionForPosition(position);
        // The header is shown only on the first item of its letter group. For letters A, A, B:
        // position 0 finds A at 0 and shows the header, position 1 also finds 0 and hides it, and
        // position 2 finds B at 2 and shows it.
        if (position == getPositionForSection(section)) {
            vh.tvTag.setVisibility(View.VISIBLE);
            vh.tvTag.setText(mData.get(position).firstLetter);
        } else {
            vh.tvTag.setVisibility(View.GONE);
        }
        // A listener is attached only if one was registered before this bind, so rows bound
        // earlier get it only when they are bound again.
        if (mOnItemClickListener != null) {
            vh.itemView.setOnClickListener(v -> {
                mOnItemClickListener.onItemClick(vh.itemView, mData.get(position));
            });
        }
        vh.tvName.setText(mData.get(position).stationName);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, Station customerBean);
    }

    public void updateList(List<Station> data) {
        this.mData = data;
        notifyDataSetChanged();
    }

    public Object getItem(int pos) {
        return mData.get(pos);
    }

    /**
     * 根据position获取首字母的char值
     */
    private int getSectionForPosition(int position) {
        return mData.get(position).firstLetter.charAt(0);
    }

    /**
     * Scans linearly for the first item whose upper-cased first letter equals section. It returns
     * -1 when nothing matches or the list is empty.
     */
    public int getPositionForSection(int section) {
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

        TextView tvTag;
        TextView tvName;

        ViewHolder(View itemView) {
            super(itemView);
            tvTag = itemView.findViewById(R.id.tag_tv);
            tvName = itemView.findViewById(R.id.name_tv);
        }
    }
}
