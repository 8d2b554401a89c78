/*
 * Builds a region picker list with a header row type and a content row type, chosen per position
 * by whether the item's cityFirstPinyin is the "↑" marker. The header shows the current city, a
 * retry link that refills it from the last known location, and up to three history shortcuts;
 * content rows show a city name and a letter tag on the first row of each letter group. Taps on
 * history shortcuts and city rows go to a single OnItemClickListener.
 */
package com.evterel.common.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.evterel.common.R;
import com.evterel.common.entity.RegionItem;
import com.evterel.component.utils.EmUtil;

import java.util.ArrayList;
import java.util.List;

/***
 * 地区选择
 */
public class RegionSelectAdapter extends RecyclerView.Adapter {


    /**
     * HEADER and CONTENT only need to differ from each other; getItemViewType returns one of them
     * and onCreateViewHolder tests for HEADER.
     */
    private final int HEADER = 2;

    private final int CONTENT = 4;

    private OnItemClickListener mOnItemClickListener;


    private List<RegionItem> mData = new ArrayList<>();

    private Context mContext;

    public RegionSelectAdapter(Context context) {
        mContext = context;
    }

    /**
     * Replaces the list by reference and redraws all rows; content rows must be grouped by
     * cityFirstPinyin for the tag logic to show one tag per letter.
     */
    public void setmData(List<RegionItem> mData) {
        this.mData = mData;
        notifyDataSetChanged();
    }

    /**
     * History shortcuts pass a null item to the listener, so the listener must read the clicked
     * view's tag, which onBindViewHolder sets to the matching history entry.
     */
    private void createOnClick(TextView textView) {
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, null);
                }
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == HEADER) {
            View headerView = LayoutInflater.from(mContext).inflate(R.layout.item_region_select_header, parent, false);
            return new HeaderViewHolder(headerView);
        } else {
            View contentView = LayoutInflater.from(mContext).inflate(R.layout.item_region_select, parent, false);
            return new ViewHolder(contentView);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return TextUtils.equals(mData.get(position).cityFirstPinyin, "↑") ? HEADER : CONTENT;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        RegionItem item = mData.get(position);
        if (getItemViewType(position) == HEADER) {
            HeaderViewHolder headeHolder = (HeaderViewHolder) holder;

            headeHolder.currentTv.setText(item.city);

            // A null or empty history list hides the history label and scroller; otherwise up to
            // three entries fill the shortcut slots in order, each shown as "city-area".
            if (item.simpleCompanyAreaVoList != null && !item.simpleCompanyAreaVoList.isEmpty()) {
                headeHolder.historyTag.setVisibility(View.VISIBLE);
                headeHolder.historySv.setVisibility(View.VISIBLE);
                if (item.simpleCompanyAreaVoList.size() > 0) {
                    headeHolder.historyTvFirst.setText(item.simpleCompanyAreaVoList.get(0).city + "-" + item.simpleCompanyAreaVoList.get(0).area);
                    headeHolder.historyTvFirst.setTag(item.simpleCompanyAreaVoList.get(0));
                    createOnClick(headeHolder.historyTvFirst);
                }

                if (item.simpleCompanyAreaVoList.size() > 1) {
                    headeHolder.historyTvSecond.setText(item.simpleCompanyAreaVoList.get(1).city + "-" + item.simpleCompanyAreaVoList.get(1).area);
                    headeHolder.historyTvSecond.setTag(item.simpleCompanyAreaVoList.get(1));
                    createOnClick(headeHolder.historyTvSecond);
                }

                if (item.simpleCompanyAreaVoList.size() > 2) {
                    headeHolder.historyTvThird.setText(item.simpleCompanyAreaVoList.get(2).city + "-" + item.simpleCompanyAreaVoList.get(2).area);
                    headeHolder.historyTvThird.setTag(item.simpleCompanyAreaVoList.get(2));
                    createOnClick(headeHolder.historyTvThird);
                }
            } else {
                headeHolder.historyTag.setVisibility(View.GONE);
                headeHolder.historySv.setVisibility(View.GONE);
            }
            headeHolder.retryTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rewrites the header item's city to "city-district" from the last stored
                    // location, then redraws the whole list so the header rebinds with the new
                    // text.
                    item.city = EmUtil.getLastLoc().city + "-" + EmUtil.getLastLoc().district;
                    notifyDataSetChanged();
                }
            });
        } else {
            ViewHolder viewHolder = (ViewHolder) holder;
            // The tag shows only on the first row holding this letter. For example, with data [↑,
            // A, A, B], positions 1 and 3 show their tags and position 2 hides it.
            final int pos = viewHolder.getAdapterPosition();

            //获取该项对应的section
            String section = getSectionForPosition(pos);
            //如果该项是所对应section的第一项则显示分类，否则就隐藏
            if (pos == getPositionForSection(section)) {
                viewHolder.tvTag.setVisibility(View.VISIBLE);
                viewHolder.tvTag.setText(item.cityFirstPinyin);
            } else {
                viewHolder.tvTag.setVisibility(View.GONE);
            }

            // The click listener is attached at bind time, so a listener set after rows are bound
            // only reaches rows bound afterwards.
            if (mOnItemClickListener != null) {
                viewHolder.itemView.setOnClickListener((View v) -> {
                    mOnItemClickListener.onItemClick(viewHolder.itemView, item);
                });
            }

            viewHolder.tvName.setText(item.city);
        }

    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTag;
        TextView tvName;

        ViewHolder(View itemView) {
            super(itemView);
            tvTag = (TextView) itemView.findViewById(R.id.tag_tv);
            tvName = (TextView) itemView.findViewById(R.id.name_tv);
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    /**
     * Receives the tapped view and the chosen city row item; the item is null for header history
     * taps.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, RegionItem item);
    }

    /**
     * The row's letter tag serves as its section key.
     */
    private String getSectionForPosition(int position) {
        return mData.get(position).cityFirstPinyin;
    }

    /**
     * 获取指定Section对应的position
     */
    public int getPositionForSection(String section) {
        // Linear scan returning the first index whose cityFirstPinyin equals section, or -1 when
        // none does; for the "↑" marker it returns the header's own index.
        for (int i = 0; i < getItemCount(); i++) {
            if (TextUtils.equals(section, mData.get(i).cityFirstPinyin)) {
                return i;
            }
        }
        return -1;
    }


    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView currentTv;
        TextView retryTv;
        TextView historyTag;
        HorizontalScrollView historySv;
        TextView historyTvFirst;
        TextView historyTvSecond;
        TextView historyTvThird;

        HeaderViewHolder(View itemView) {
            super(itemView);
            retryTv = (TextView) itemView.findViewById(R.id.retry_tv);
            historyTag = (TextView) itemView.findViewById(R.id.history_tag);
            currentTv = (TextView) itemView.findViewById(R.id.current_tv);
            historySv = (HorizontalScrollView) itemView.findViewById(R.id.history_sv);
            historyTvFirst = (TextView) itemView.findViewById(R.id.history_tv_first);
            historyTvSecond = (TextView) itemView.findViewById(R.id.history_tv_second);
            historyTvThird = (TextView) itemView.findViewById(R.id.history_tv_third);
        }
    }
}
