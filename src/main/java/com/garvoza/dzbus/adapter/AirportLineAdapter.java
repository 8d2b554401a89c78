/*
 * Drives a list whose first row (item type 0) is a search header and whose other rows are fixed
 * lines. The header keeps the chosen start and end stations, a day offset current from today and
 * the formatted day string. Tapping its start or end area opens SelectStationActivity through the
 * hosting fragment and records which area was tapped in index, so the returned station can be
 * passed to setStation. The header's query button and each line row both open QueryStationActivity
 * with start, end and day extras, and every header tap or line tap first requires login.
 */
package com.garvoza.dzbus.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evterel.common.JumpUtil;
import com.evterel.common.entity.Station;
import com.evterel.component.utils.EmUtil;
import com.evterel.component.utils.TimeUtil;
import com.evterel.component.utils.ToastUtil;
import com.jzxiang.pickerview.TimePickerDialog;
import com.jzxiang.pickerview.data.Type;
import com.garvoza.dzbus.R;
import com.garvoza.dzbus.activity.AllLineActivity;
import com.garvoza.dzbus.activity.QueryStationActivity;
import com.garvoza.dzbus.activity.SelectStationActivity;
import com.garvoza.dzbus.entity.AirportLineBean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AirportLineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;

    private final int BANCHE_DAODA = 2;
    private final int BANCHE_CHUFA = 1;

    /**
     * Start and end stations picked in the header; end is cleared whenever a new start is set,
     * because the end list is fetched for the start's city code.
     */
    private Station start;
    private Station end;
    /**
     * Departure day as an offset in days from today, kept between 0 and 6 by the enabled state of
     * the day buttons and by the date picker's range.
     */
    private int current;
    /**
     * Last formatted yyyy-MM-dd day, set by getDate and sent as the "day" extra of a header query.
     */
    private String day;
    private List<AirportLineBean> list;
    private Fragment fragment;

    public AirportLineAdapter(Context context, Fragment fragment) {
        this.context = context;
        this.fragment = fragment;
        current = 0;
        list = new ArrayList<>();
    }

    /**
     * Id of the header area last tapped, R.id.ly_start or R.id.ly_end; while it is still -1,
     * setStation stores nothing but still rebinds the header.
     */
    private int index = -1;

    /**
     * Takes the station returned from SelectStationActivity; rebinding row 0 assumes the header is
     * the first item.
     */
    public void setStation(Station station) {
        if (index == R.id.ly_start) {
            start = station;
            end = null;
        } else if (index == R.id.ly_end) {
            end = station;
        }
        notifyItemChanged(0);
    }

    /**
     * Replaces the list reference; the list must hold a bean with item type 0, or no header is
     * shown.
     */
    public void setList(List<AirportLineBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0) {
            View view = layoutInflater.inflate(R.layout.activity_dz_bus_header, parent, false);
            return new HeaderViewHolder(view);
        } else {
            View view = layoutInflater.inflate(R.layout.airport_line_item, parent, false);
            return new ContentViewHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The view type comes from the bean: 0 inflates the header, any other value a line row.
        return list.get(position).getItemType();
    }

    /**
     * Builds the header date text for today plus current days. As side effects it stores day,
     * enables the previous-day button only above 0 and enables the next-day button only below 6.
     * "yyyy-MM-dd" becomes "yyyy月MM月dd", substring(5) drops "yyyy月", and 日 plus the weekday are
     * appended, giving "MM月dd日 " followed by the weekday.
     */
    private String getDate(View beforeDay, View afterDay) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, this.current);
        day = TimeUtil.getTime("yyyy-MM-dd", calendar.getTimeInMillis());
        beforeDay.setEnabled(current > 0);
        afterDay.setEnabled(current < 6);
        String s = day.replace("-", "月");
        s = s.substring(5) + "日 " + TimeUtil.getWeekDayXingqi(calendar);
        return s;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (list.get(position).getItemType() == 0) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

            headerViewHolder.tvStartDate.setText(getDate(headerViewHolder.tvBeforeDay, headerViewHolder.tvAfterDay));

            // A null start leaves the start text as it was bound earlier, while a null end clears
            // the end text.
            if (start != null) {
                headerViewHolder.tvStartPlace.setText(start.stationName);
            }
            if (end != null) {
                headerViewHolder.tvEndPlace.setText(end.stationName);
            } else {
                headerViewHolder.tvEndPlace.setText("");
            }
            // The query button stays gray and not clickable until both stations are set.
            if (start == null || end == null) {
                headerViewHolder.btnQueryBus.setClickable(false);
                headerViewHolder.btnQueryBus.setBackgroundResource(R.drawable.shape_gray_btn);
            } else {
                headerViewHolder.btnQueryBus.setClickable(true);
                headerViewHolder.btnQueryBus.setBackgroundResource(R.drawable.shape_green_btn);
            }
        } else {
            ContentViewHolder contentViewHolder = (ContentViewHolder) holder;

            AirportLineBean bean = list.get(position);

            if (bean.startStation != null) {
                contentViewHolder.tv_start_place.setText(bean.startStation);
            }
            if (bean.endStation != null) {
                contentViewHolder.tv_end_place.setText(bean.endStation);
            }

            // Line rows need no header selection: they build stations from the bean's names and
            // city codes and always send today's date, not the header's day.
            contentViewHolder.itemView.setOnClickListener((View v) -> {
                if (!EmUtil.getIsLogin()) {
                    JumpUtil.jumpToLogin(context);
                    return;
                }
                Intent intent = new Intent(context, QueryStationActivity.class);
                intent.putExtra("startStation", createStation(bean.startStation, bean.startCityCode));
                intent.putExtra("endStation", createStation(bean.endStation, bean.endCityCode));
                intent.putExtra("id", bean.id);
                intent.putExtra("day", TimeUtil.getTime("yyyy-MM-dd", Calendar.getInstance().getTimeInMillis()));
                context.startActivity(intent);
            });
        }
    }

    /**
     * Builds a Station carrying the name and city code that the query screen receives.
     */
    @NonNull
    private Station createStation(String startStation, String startCityCode) {
        Station station = new Station();
        station.stationName = startStation;
        station.cityCode = startCityCode;
        return station;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }


    /**
     * Header row; a single listener handles all seven tappable views by id.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView tvStartPlace;
        ImageView imgEnd;
        TextView tvEndPlace;
        TextView tvBeforeDay;
        TextView tvStartDay;
        TextView tvStartDate;
        TextView tvAfterDay;
        Button btnQueryBus;
        ImageView imgToAllLine;
        LinearLayout LyStart;
        LinearLayout LyEnd;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            this.tvStartPlace = itemView.findViewById(R.id.tv_start_place);
            this.imgEnd = itemView.findViewById(R.id.img_end);
            this.tvEndPlace = itemView.findViewById(R.id.tv_end_place);
            this.tvBeforeDay = itemView.findViewById(R.id.tv_before_day);
            this.tvStartDay = itemView.findViewById(R.id.tv_start_day);
            this.tvStartDate = itemView.findViewById(R.id.tv_start_date);
            this.tvAfterDay = itemView.findViewById(R.id.tv_after_day);
            this.btnQueryBus = itemView.findViewById(R.id.btn_query_bus);
            this.imgToAllLine = itemView.findViewById(R.id.img_to_all_line);

            this.LyStart = itemView.findViewById(R.id.ly_start);
            this.LyEnd = itemView.findViewById(R.id.ly_end);

            LyStart.setOnClickListener(this);
            LyEnd.setOnClickListener(this);
            imgToAllLine.setOnClickListener(this);
            btnQueryBus.setOnClickListener(this);
            tvBeforeDay.setOnClickListener(this);
            tvAfterDay.setOnClickListener(this);
            tvStartDate.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Every header tap, even a day change, sends a logged-out user to login instead.
            if (!EmUtil.getIsLogin()) {
                JumpUtil.jumpToLogin(context);
                return;
            }
            int id = v.getId();

            if (id == R.id.tv_after_day) {
                // tv_after_day is disabled at 6 and tv_before_day at 0, so these steps keep
                // current within that range.
                current++;
                tvStartDate.setText(getDate(tvBeforeDay, tvAfterDay));
            }
            if (id == R.id.tv_before_day) {
                current--;
                tvStartDate.setText(getDate(tvBeforeDay, tvAfterDay));
            }
            if (id == R.id.ly_start || id == R.id.ly_end) {
                // The end list depends on the start's city, so the end cannot be chosen first.
                if (id == R.id.ly_end && start == null) {
                    ToastUtil.showMessage(context, "请先选择起点");
                    return;
                }
                Intent intent = new Intent(context, SelectStationActivity.class);
                // flag 2 asks for start stations; 3 asks for ends reachable from the start, whose
                // city code and name are sent when a start exists.
                intent.putExtra("flag", id == R.id.ly_start ? 2 : 3);
                if (null != start) {
                    intent.putExtra("cityCode", start.cityCode);
                    intent.putExtra("name", start.stationName);
                }
                // Launched from the fragment, so the result reaches its onActivityResult with
                // request code 1; index is set here so setStation knows which station to fill.
                fragment.startActivityForResult(intent, 1);
                index = id;
            }
            if (id == R.id.img_to_all_line) {
                context.startActivity(new Intent(context, AllLineActivity.class));
            }
            if (id == R.id.btn_query_bus) {
                if (start == null || end == null) {
                    ToastUtil.showMessage(context, "请选择出发地和目的地");
                    return;
                }
                Intent intent = new Intent(context, QueryStationActivity.class);
                intent.putExtra("startStation", start);
                intent.putExtra("endStation", end);
                // day holds the value from the last getDate call, matching the shown date.
                intent.putExtra("day", day);
                context.startActivity(intent);
            }
            if (id == R.id.tv_start_date) {
                // The picker allows today through six days ahead, matching the 0..6 range, and
                // shows year, month and day only; context must be a FragmentActivity for the
                // dialog to show.
                new TimePickerDialog.Builder()
                        .setCallBack((dialog, millSeconds) -> {
                            Calendar calendar1 = Calendar.getInstance();
                            calendar1.setTimeInMillis(millSeconds);
                            Calendar today = Calendar.getInstance();
                            int dayOfYear1 = calendar1.get(Calendar.DAY_OF_YEAR);
                            int dayOfYear2 = today.get(Calendar.DAY_OF_YEAR);
                            current = dayOfYear1 - dayOfYear2;
                            // picked date falls in the next year
                            if (calendar1.get(Calendar.YEAR) > today.get(Calendar.YEAR)) {
                                // Across a year end the day-of-year difference is negative, so the
                                // length of the current year is added, e.g. day 2 picked on day
                                // 365 of a 365-day year gives 2 - 365 + 365 = 2.
                                current += today.getActualMaximum(Calendar.DAY_OF_YEAR);
                            }
                            tvStartDate.setText(getDate(tvBeforeDay, tvAfterDay));
                        })
                        .setCancelStringId("取消")
                        .setSureStringId("确定")
                        .setTitleStringId("出发时间")
                        .setYearText("年")
                        .setMonthText("月")
                        .setDayText("日")
                        .setHourText("时")
                        .setMinuteText("分")
                        .setCyclic(false)
                        .setMinMillseconds(System.currentTimeMillis())
                        .setMaxMillseconds(System.currentTimeMillis() + (long) 6 * 24 * 60 * 60 * 1000)
                        .setCurrentMillseconds(System.currentTimeMillis())
                        .setType(Type.YEAR_MONTH_DAY)
                        .setThemeColor(ContextCompat.getColor(context, R.color.colorGreen))
                        .setWheelItemTextNormalColor(ContextCompat.getColor(context, R.color.colorSub))
                        .setWheelItemTextSelectorColor(ContextCompat.getColor(context, R.color.colorBlack))
                        .setWheelItemTextSize(12)
                        .build()
                        .show(((FragmentActivity) context).getSupportFragmentManager(), "");

            }
        }
    }

    /**
     * Line row showing a start and an end name; a null name leaves the text the reused view
     * already holds.
     */
    public class ContentViewHolder extends RecyclerView.ViewHolder {

        TextView tv_start_place;
        TextView tv_end_place;

        public ContentViewHolder(View itemView) {
            super(itemView);
            this.tv_start_place = itemView.findViewById(R.id.tv_start_place);
            this.tv_end_place = itemView.findViewById(R.id.tv_end_place);
        }
    }
}
