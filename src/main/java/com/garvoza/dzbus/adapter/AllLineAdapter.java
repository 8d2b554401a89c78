/*
 * Lists lines, each with a description and a filled or empty icon taken from the bean's status.
 * Tapping a row whose status is false passes the bean's id to the listener set by
 * setOnItemClickListener. A row whose status is true ignores taps, and so does every row when no
 * listener is set.
 */
package com.garvoza.dzbus.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvoza.dzbus.R;
import com.garvoza.dzbus.entity.AirportLineBean;

import java.util.ArrayList;
import java.util.List;

public class AllLineAdapter extends RecyclerView.Adapter<AllLineAdapter.ViewHolder> {

    private Context context;
    private List<AirportLineBean> list;

    public AllLineAdapter(Context context) {
        this.context = context;
        list = new ArrayList<>();
    }

    /**
     * Keeps the given list itself and redraws every row; it expects a non-null list, since
     * getItemCount reads its size.
     */
    public void setList(List<AirportLineBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.all_line_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final AirportLineBean lineBean = list.get(position);

        holder.tv_place.setText(lineBean.lineDescribe);
        // status true shows the full icon, and the click handler below then skips the callback for
        // that row.
        if (lineBean.status) {
            holder.img_zan.setImageResource(R.mipmap.c_zan_full);
        } else {
            holder.img_zan.setImageResource(R.mipmap.c_zan_empty);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    if (!lineBean.status) {
                        itemClickListener.onClick(lineBean.id);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tv_place;
        ImageView img_zan;

        public ViewHolder(View itemView) {
            super(itemView);
            this.tv_place = itemView.findViewById(R.id.tv_place);
            this.img_zan = itemView.findViewById(R.id.img_zan);
        }
    }

    /**
     * Receives the id of a tapped line whose status is false.
     */
    public interface onItemClick {
        void onClick(long id);
    }

    /**
     * Optional; it is null until set, and taps do nothing in that state.
     */
    private onItemClick itemClickListener;

    public void setOnItemClickListener(onItemClick listener) {
        this.itemClickListener = listener;
    }
}
