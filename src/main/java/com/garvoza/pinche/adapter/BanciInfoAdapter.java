/*
 * Lists bookable trip slots in a RecyclerView, one row per BanciInfo plus a trailing footer with a
 * phone-booking button. getItemCount and getItemViewType decide the layout: the footer exists only
 * for a non-empty list and sits at index size. Binding fills in the price, time span, optional
 * struck-through price and remaining tickets, then greys the row and blocks taps once its stop
 * time has passed. Taps on a row and on the footer both reach one OnBanciItemClickListener.
 */
package com.garvoza.pinche.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evterel.component.utils.TimeUtil;
import com.garvoza.pinche.R;
import com.garvoza.pinche.entity.BanciInfo;

import java.util.ArrayList;
import java.util.List;

public class BanciInfoAdapter extends RecyclerView.Adapter<BanciInfoAdapter.ViewHolder> {

    private Context context;
    private OnBanciItemClickListener listener;

    /**
     * View type codes that pick both the layout and the bind branch.
     */
    private int ITEM = 1;
    private int ITEM_FOOTER = 2;
    
    private List<BanciInfo> banciInfos;

    public BanciInfoAdapter(Context context) {
        this.context = context;
        banciInfos = new ArrayList<>();
    }

    public void setListener(OnBanciItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the list and redraws all rows; an empty list also drops the footer.
     */
    public void setBanciInfos(List<BanciInfo> banciInfos) {
        this.banciInfos = banciInfos;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = null;
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        if (viewType == ITEM) {
            view = layoutInflater.inflate(R.layout.item_pinche_banci_info, parent, false);
        } else if (viewType == ITEM_FOOTER) {
            view = layoutInflater.inflate(R.layout.item_pinche_banci_footer, parent, false);
        }

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (getItemViewType(position) == ITEM) {
            BanciInfo banciInfo = banciInfos.get(position);

            // Both the visible and gone states are set because recycled holders keep whatever an
            // earlier row left.
            if (banciInfo.showTitle) {
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText(banciInfo.lineName);
            } else {
                holder.title.setVisibility(View.GONE);
            }

            holder.price.setText("¥" + banciInfo.price);
            holder.timeZone.setText(TimeUtil.getTime("HH:mm", banciInfo.startTime) + " - " + TimeUtil.getTime("HH:mm", banciInfo.endTime));
            // The reference price shows struck through for any markingTicket other than 2, and
            // only when markingPrice has text.
            if (banciInfo.markingTicket != 2 && !TextUtils.isEmpty(banciInfo.markingPrice)) {
                holder.stroke.setVisibility(View.VISIBLE);
                holder.stroke.setText(banciInfo.markingPrice);
                //中线
                holder.stroke.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                holder.stroke.setVisibility(View.GONE);
            }
            // A value of -1 shows as plentiful, 0 as sold out with no tap handler, and any other
            // value as a count, e.g. 5 gives 余票：5张.
            if (banciInfo.tickets == -1) {
                //充足
                holder.tvRemain.setText("余票：充足");
                holder.iv_sold_out.setVisibility(View.GONE);
                holder.itemView.setOnClickListener(view -> {
                    if (listener != null) {
                        listener.onItemClick(view, banciInfo);
                    }
                });
            } else if (banciInfo.tickets == 0) {
                //已售罄
                holder.tvRemain.setText("余票：0张");
                holder.iv_sold_out.setVisibility(View.VISIBLE);
                holder.itemView.setOnClickListener(null);
            } else {
                holder.tvRemain.setText("余票：" + banciInfo.tickets + "张");
                holder.iv_sold_out.setVisibility(View.GONE);
                holder.itemView.setOnClickListener(view -> {
                    if (listener != null) {
                        listener.onItemClick(view, banciInfo);
                    }
                });
            }


            //发单时间小于当前时间 不可预约
            if (banciInfo.stopTime * 1000 > System.currentTimeMillis()) {
                holder.itemView.setClickable(true);
                holder.timeZone.setTextColor(ContextCompat.getColor(context, R.color.colorGreen));
                holder.price.setTextColor(ContextCompat.getColor(context, R.color.colorRed));
                holder.image.setVisibility(View.GONE);
            } else {
                holder.iv_sold_out.setVisibility(View.GONE);
                holder.image.setVisibility(View.VISIBLE);
                holder.timeZone.setTextColor(ContextCompat.getColor(context, R.color.colorDesc));
                holder.price.setTextColor(ContextCompat.getColor(context, R.color.colorDesc));
                holder.itemView.setClickable(false);
            }
        } else if (getItemViewType(position) == ITEM_FOOTER) {
            // The footer passes a null BanciInfo, so listeners must check for null to tell a call
            // tap from a row tap.
            holder.tvCallServer.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onItemClick(view, null);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        int type = 0;
        // With 3 items, positions 0 to 2 are ITEM and position 3 is ITEM_FOOTER.
        if (banciInfos.size() == 0) {
            type = ITEM;
        } else if (position == banciInfos.size()) {
            type = ITEM_FOOTER;
        } else {
            type = ITEM;
        }
        return type;
    }

    @Override
    public int getItemCount() {
        // One extra slot holds the footer, e.g. 4 trips give 5 rows; an empty list gives 0, so no
        // lone footer appears.
        int cnt = banciInfos.size() == 0 ? 0 : banciInfos.size() + 1;
        return cnt;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        View itemView;
        ImageView image, iv_sold_out;
        TextView title, timeZone, price, stroke, tvRemain, tvCallServer;

        /**
         * One holder type serves both layouts; views absent from the inflated layout stay null,
         * and binding touches only the views of its own type.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            image = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.title);
            timeZone = itemView.findViewById(R.id.time_zone);
            price = itemView.findViewById(R.id.price_text);
            stroke = itemView.findViewById(R.id.price_stroke);
            tvRemain = itemView.findViewById(R.id.tv_remain_ticket);
            tvCallServer = itemView.findViewById(R.id.tv_call_server);//电话预约
            iv_sold_out = itemView.findViewById(R.id.iv_sold_out);//已售罄
        }
    }

}
