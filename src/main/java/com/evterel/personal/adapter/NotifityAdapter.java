/*
 * Binds a list of NoticeBean notices to rows that show each notice's creation time, formatted by
 * TimeUtil.YearMonHm, and its content text. setList swaps the whole list and redraws it. A
 * listener can be registered with setListener, and each row's root view gets a click handler that
 * checks for that listener.
 */
package com.evterel.personal.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evterel.component.utils.TimeUtil;
import com.evterel.personal.R;
import com.evterel.personal.entity.NoticeBean;

import java.util.ArrayList;
import java.util.List;

public class NotifityAdapter extends RecyclerView.Adapter<NotifityAdapter.NotifityHolder> {

    private List<NoticeBean> list;
    private Context context;
    /**
     * Optional; stays null until setListener is called.
     */
    private OnItemClickListener listener;

    /**
     * Starts with an empty list so getItemCount returns 0 before setList is called.
     */
    public NotifityAdapter(Context context) {
        this.context = context;
        list = new ArrayList<>();
    }

    /**
     * Replaces the whole data set and redraws every row.
     */
    public void setList(List<NoticeBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public NotifityHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notice_message_item, parent, false);
        return new NotifityHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull NotifityHolder holder, int position) {
        NoticeBean data = list.get(position);
        // A null entry is skipped without binding anything.
        if (data == null) {
            return;
        }
        holder.noticeTime.setText(TimeUtil.YearMonHm(data.created));
        holder.noticeContent.setText(data.content);
        holder.rootView.setOnClickListener(v -> {
            if (listener != null) {

            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class NotifityHolder extends RecyclerView.ViewHolder {
        TextView noticeTime;
        TextView noticeContent;
        View noticeLine;
        TextView noticeDetails;
        View rootView;

        /**
         * Views are looked up once per holder, and the row's root is found by the rl_root id
         * rather than taken from itemView.
         */
        public NotifityHolder(View itemView) {
            super(itemView);
            noticeTime = itemView.findViewById(R.id.notice_time);
            noticeContent = itemView.findViewById(R.id.notice_content);
            noticeLine = itemView.findViewById(R.id.notice_line);
            noticeDetails = itemView.findViewById(R.id.notice_details);
            rootView = itemView.findViewById(R.id.rl_root);
        }
    }

    /**
     * Callback shape that takes a bill id and the row position.
     */
    public interface OnItemClickListener {
        void onClick(long billId, int position);
    }

}
