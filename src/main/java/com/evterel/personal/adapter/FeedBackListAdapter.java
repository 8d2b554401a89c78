/*
 * Lists the user's feedback entries in a RecyclerView, one card per FeedBackItem. Each card shows
 * the service type as a title, the content, the submission time, the order number and a status.
 * Tapping a card opens FeedBackDetailActivity with that item's id. setDataList swaps in a new list
 * and redraws every card.
 */
package com.evterel.personal.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evterel.component.utils.DensityUtil;
import com.evterel.component.utils.TimeUtil;
import com.evterel.personal.R;
import com.evterel.personal.activity.FeedBackDetailActivity;
import com.evterel.personal.entity.FeedBackItem;

import java.util.ArrayList;
import java.util.List;

public class FeedBackListAdapter extends RecyclerView.Adapter<FeedBackListAdapter.ViewHolder> {

    private Context context;
    private List<FeedBackItem> dataList;

    public FeedBackListAdapter(Context context) {
        this.context = context;

        dataList = new ArrayList<>();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feed_back_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Reads the item through getAdapterPosition, while the top margin below is chosen from the
        // position argument.
        FeedBackItem feedBackItem = dataList.get(holder.getAdapterPosition());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, FeedBackDetailActivity.class);
                intent.putExtra("id", feedBackItem.id);
                context.startActivity(intent);
            }
        });

        // Only the first card gets a 10dp top margin. Every other card is set back to 0, which
        // clears the margin a recycled holder may have carried from position 0.
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemFeedBackListLl.getLayoutParams();
        layoutParams.topMargin = DensityUtil.dp2px(context, position == 0 ? 10 : 0);
        holder.itemFeedBackListLl.setLayoutParams(layoutParams);

        // Hidden on every bind; nothing in this adapter ever shows it.
        holder.itemFeedBackListTvSpecial.setVisibility(View.GONE);
        // Maps each known service-type code to its display title; any other code shows 未知类型.
        switch (feedBackItem.serviceType) {
            case "special":
                holder.itemFeedBackListTvTitle.setText("专车");
                break;
            case "cityline":
                holder.itemFeedBackListTvTitle.setText("城际专线");
                break;
            case "taxi":
                holder.itemFeedBackListTvTitle.setText("出租车");
                break;
            case "chartered":
                holder.itemFeedBackListTvTitle.setText("定制包车");
                break;
            case "country":
                holder.itemFeedBackListTvTitle.setText("客运班车");
                break;
            case "carpool":
                holder.itemFeedBackListTvTitle.setText("城际拼车");
                break;
            default:
                holder.itemFeedBackListTvTitle.setText("未知类型");
                break;
        }

        holder.itemFeedBackListTvContent.setText(feedBackItem.content);
        // created is in seconds, so it is multiplied by 1000L to get the milliseconds TimeUtil
        // formats.
        holder.itemFeedBackListTvTime.setText(TimeUtil.getTime("yyyy年MM月dd日 HH:mm", feedBackItem.created * 1000L));
        holder.itemFeedBackListTvOrderId.setText(feedBackItem.orderNo);

        // Status 1 shows 处理中 in yellow; every other value shows 已处理 in the description colour.
        holder.itemFeedBackListTvStatus.setText(feedBackItem.status == 1 ? "处理中" : "已处理");
        holder.itemFeedBackListTvStatus.setTextColor(ContextCompat.getColor(context, feedBackItem.status == 1 ? R.color.colorYellow : R.color.colorDesc));

        // The dot shows only when isRead equals 1, and it is hidden for every other value.
        holder.itemFeedBackListIvDot.setVisibility(feedBackItem.isRead == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Keeps the given list by reference and redraws every card.
     */
    public void setDataList(List<FeedBackItem> dataList) {
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView itemFeedBackListTvSpecial;
        ImageView itemFeedBackListIvArrow;
        ImageView itemFeedBackListIvDot;
        LinearLayout itemFeedBackListLl;
        TextView itemFeedBackListTvTime;
        TextView itemFeedBackListTvTitle;
        TextView itemFeedBackListTvStatus;
        TextView itemFeedBackListTvOrderId;
        TextView itemFeedBackListTvContent;

        public ViewHolder(View itemView) {
            super(itemView);

            itemFeedBackListTvSpecial = itemView.findViewById(R.id.itemFeedBackListTvSpecial);
            itemFeedBackListIvArrow = itemView.findViewById(R.id.itemFeedBackListIvArrow);
            itemFeedBackListIvDot = itemView.findViewById(R.id.itemFeedBackListIvDot);
            itemFeedBackListLl = itemView.findViewById(R.id.itemFeedBackListLl);
            itemFeedBackListTvTime = itemView.findViewById(R.id.itemFeedBackListTvTime);
            itemFeedBackListTvTitle = itemView.findViewById(R.id.itemFeedBackListTvTitle);
            itemFeedBackListTvStatus = itemView.findViewById(R.id.itemFeedBackListTvStatus);
            itemFeedBackListTvOrderId = itemView.findViewById(R.id.itemFeedBackListTvOrderId);
            itemFeedBackListTvContent = itemView.findViewById(R.id.itemFeedBackListTvContent);
        }
    }
}
