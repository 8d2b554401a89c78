/*
 * Lists bus lines for a given start station, showing each line's short name, a start-station note
 * when the line starts in another city, and its first and last departure times. Instead of a
 * per-item callback, each bind stores the line id and its start and end station ids as tags on the
 * row layout, and one caller-supplied View.OnClickListener reads them back. That listener is
 * attached in the ViewHolder constructor, so setOnClickListener must be called before rows are
 * created.
 */
package com.garvoza.dzbus.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evterel.common.entity.Station;
import com.evterel.component.utils.TimeUtil;
import com.garvoza.dzbus.R;
import com.garvoza.dzbus.entity.Busline;

import java.util.ArrayList;
import java.util.List;

public class QueryStationAdapter extends RecyclerView.Adapter<QueryStationAdapter.ViewHolder> {

    private Context context;
    private View.OnClickListener onClickListener;
    private List<Busline> list;
    private Station startStation;

    public QueryStationAdapter(Context context, Station startStation) {
        this.context = context;
        this.startStation = startStation;
        list = new ArrayList<>();
    }

    public void setData(List<Busline> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.activity_query_station_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        Busline line = list.get(i);
        viewHolder.queryStationItemTvTitle.setText(line.shortName);
        // Visible only when the line has a start city code that differs from the start station's;
        // an empty code hides it.
        viewHolder.queryStationItemTvSubtitle.setVisibility(!TextUtils.isEmpty(line.startCityCode) && !TextUtils.equals(line.startCityCode, startStation.cityCode) ? View.VISIBLE : View.GONE);
        // The text is set even when hidden and always names the adapter's start station, not the
        // line's.
        viewHolder.queryStationItemTvSubtitle.setText("(" + startStation.stationName + "/上车点)");
        // Zero means no time; otherwise the seconds value is scaled by 1000 to ms for TimeUtil.
        if (line.firstHour != 0) {
            viewHolder.queryStationItemTvFrom.setText("早班 "+TimeUtil.getTime("HH:mm", line.firstHour * 1000L));
        } else {
            viewHolder.queryStationItemTvFrom.setText("暂无早班时间");
        }
        if (line.lastHour != 0) {
            viewHolder.queryStationItemTvTo.setText("末班 "+TimeUtil.getTime("HH:mm", line.lastHour * 1000L));
        } else {
            viewHolder.queryStationItemTvTo.setText("暂无末班时间");
        }
        // Separate tag keys let three values share one view; they are rewritten each bind so a
        // recycled row carries the current line's ids.
        viewHolder.queryStationItemRl.setTag(R.id.dz_line_id, line.id);
        viewHolder.queryStationItemRl.setTag(R.id.dz_start_id, line.startStationId);
        viewHolder.queryStationItemRl.setTag(R.id.dz_end_id, line.endStationId);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView queryStationItemTvSubtitle;
        private TextView queryStationItemTvTitle;
        private TextView queryStationItemTvFrom;
        private TextView queryStationItemTvTo;
        private RelativeLayout queryStationItemRl;

        public ViewHolder(View itemView) {
            super(itemView);
            queryStationItemTvSubtitle = itemView.findViewById(R.id.query_station_item_tv_subtitle);
            queryStationItemTvTitle = itemView.findViewById(R.id.query_station_item_tv_title);
            queryStationItemTvFrom = itemView.findViewById(R.id.query_station_item_tv_from);
            queryStationItemTvTo = itemView.findViewById(R.id.query_station_item_tv_to);
            queryStationItemRl = itemView.findViewById(R.id.query_station_item_rl);
            // Runs once per holder, so holders created before setOnClickListener never get the
            // listener.
            if (onClickListener != null) {
                queryStationItemRl.setOnClickListener(onClickListener);
            }
        }
    }
}
