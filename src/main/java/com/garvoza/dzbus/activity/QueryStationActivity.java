/*
 * Lists the bus lines between two stations' cities for one day, with pull-to-refresh, and lets the
 * user pick a line and then its boarding and alighting stops. getData loads the lines into
 * QueryStationAdapter. Tapping a line, or on first load the line whose id came in the intent,
 * calls loadStationData. That method filters the line's stops, marks the chosen ones, stores them
 * in data and opens a bottom sheet. The sheet's confirm button comes back to onClick with stop
 * positions in its tags, which are looked up in data to launch QueryBusActivity.
 */
package com.garvoza.dzbus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.FrameLayout;

import com.evterel.common.StationBean;
import com.evterel.common.entity.Station;
import com.evterel.component.Config;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.network.ApiManager;
import com.evterel.component.network.HaveErrSubscriberListener;
import com.evterel.component.network.HttpResultFunc2;
import com.evterel.component.network.MySubscriber;
import com.evterel.component.widget.CusToolbar;
import com.evterel.component.widget.SwipeRecyclerView;
import com.garvoza.dzbus.BusService;
import com.garvoza.dzbus.R;
import com.garvoza.dzbus.adapter.QueryStationAdapter;
import com.garvoza.dzbus.entity.Busline;
import com.garvoza.dzbus.view.BaseFullBottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class QueryStationActivity extends RxBaseActivity implements View.OnClickListener {

    private String day;
    private Station startStation;//出发站

    private Station endStation;//下车站

    /**
     * -1 when the intent carries no "id" extra, which turns off automatically opening a line's
     * stops after loading.
     */
    private long lineId;

    private SwipeRecyclerView queryStationSrv;
    private FrameLayout queryStationFl;

    private QueryStationAdapter adapter;

    private ArrayList<StationBean> data;//站点数据
    /**
     * Set on the first non-empty result when lineId is given, so the automatic stop sheet opens at
     * most once and pull-to-refresh does not reopen it.
     */
    private boolean isLoaded = false;


    @Override
    public void initToolBar() {
        super.initToolBar();
        CusToolbar toolbar = findViewById(R.id.query_station_ct);
        // Uses startStation and endStation, so it needs initViews to have read them from the
        // intent already.
        toolbar.setTitle(startStation.stationName + "-" + endStation.stationName).setSelect(true);
        // The activity itself handles the back tap; onClick recognises it by the toolbar id or by
        // left_icon.
        toolbar.setLeftBack(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_query_station;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        startStation = (Station) getIntent().getSerializableExtra("startStation");
        endStation = (Station) getIntent().getSerializableExtra("endStation");
        day = getIntent().getStringExtra("day");
        lineId = getIntent().getLongExtra("id", -1);
        queryStationSrv = findViewById(R.id.query_station_srv);
        queryStationFl = findViewById(R.id.query_station_fl);
        setRecyclerView();

    }

    private void setRecyclerView() {
        adapter = new QueryStationAdapter(this, startStation);
        adapter.setOnClickListener(this);

        queryStationSrv.setLayoutManager(new LinearLayoutManager(this));
        queryStationSrv.setAdapter(adapter);
        // Only refresh is wired up; each refresh reloads the whole line list through getData.
        queryStationSrv.setLoadMoreEnable(false);
        queryStationSrv.setOnLoadListener(new SwipeRecyclerView.OnLoadListener() {
            @Override
            public void onRefresh() {
                getData();
            }

            @Override
            public void onLoadMore() {

            }
        });
        getData();
    }

    /**
     * 根据起点终点请求数据
     */
    private void getData() {
        // The query is keyed by the two stations' city codes and the day; results are delivered on
        // the main thread because onNext touches views.
        Observable<List<Busline>> busline = ApiManager.getInstance()
                .createApi(Config.HOST, BusService.class)
                .getBusLine(startStation.cityCode, endStation.cityCode, day)
                .map(new HttpResultFunc2<>())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());

        mRxManager.add(busline.subscribe(new MySubscriber<List<Busline>>(
                this, false, false, new HaveErrSubscriberListener<List<Busline>>() {
            @Override
            public void onNext(List<Busline> buslineList) {
                // Called on both success and error so the refresh indicator always stops.
                queryStationSrv.complete();
                // On an empty result the placeholder frame is shown and the adapter is not given
                // the empty list, so rows from an earlier load stay behind it.
                if (buslineList.isEmpty()) {
                    queryStationFl.setVisibility(View.VISIBLE);
                } else {
                    queryStationFl.setVisibility(View.GONE);
                    adapter.setData(buslineList);

                    // Finds the incoming line id in the new list and opens its stops using that
                    // line's own start and end station ids. If no line matches, nothing opens, and
                    // isLoaded is still set, so later refreshes do not retry.
                    if (lineId != -1) {
                        if (!isLoaded) {
                            isLoaded = true;
                            for (Busline busline : buslineList) {
                                if (busline.id == lineId) {
                                    loadStationData(lineId, busline.startStationId, busline.endStationId);
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(int code) {
                queryStationSrv.complete();
            }
        })));

    }


    @Override
    public void onClick(View v) {
        // Views are told apart by id. Toolbar and back icon finish the activity, and the dialog's
        // confirm button carries stop positions in its tags. Any other view is taken to be a line
        // row carrying Long tags for the line, start and end ids.
        if (v.getId() == R.id.query_station_ct) {
            finish();
        } else if (v.getId() == R.id.dialog_query_station_bt) {
            // Positions index into data, which loadStationData stored after filtering; they match
            // because the dialog received that same filtered list.
            int upPosition = (int) v.getTag(R.id.up_position);
            int downPosition = (int) v.getTag(R.id.down_position);
            Intent intent = new Intent(this, QueryBusActivity.class);
            intent.putExtra("day", day);
            intent.putExtra("startId", data.get(upPosition).id);
            intent.putExtra("startName", data.get(upPosition).name);
            intent.putExtra("startAddress", data.get(upPosition).address);
            intent.putExtra("startSequence", data.get(upPosition).sequence);
            intent.putExtra("endId", data.get(downPosition).id);
            intent.putExtra("endName", data.get(downPosition).name);
            intent.putExtra("endAddress", data.get(downPosition).address);
            startActivity(intent);
        } else if (v.getId() == R.id.left_icon) {
            finish();
        } else {
            // The tags are unboxed as long, so whoever sets them must store Long values.
            long lineId = (long) v.getTag(R.id.dz_line_id);
            long startId = (long) v.getTag(R.id.dz_start_id);
            long endId = (long) v.getTag(R.id.dz_end_id);
            loadStationData(lineId, startId, endId);
        }
    }


    /**
     * 加载站点数据
     *
     * @param lineId  线路id
     * @param startId 上车站点id
     * @param endId   下车站点id
     */
    private void loadStationData(long lineId, long startId, long endId) {

        mRxManager.add(ApiManager.getInstance().createApi(Config.HOST, BusService.class)
                .getLineDetailByLineId(lineId)
                .map(new HttpResultFunc2<>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MySubscriber<>(this, true, false, data -> {
                    // An empty stop list shows no dialog and leaves the stored data unchanged.
                    if (data.size() > 0) {
                        // Stops with onOff 0 are dropped first; per the checks below, 1 or 3 allow
                        // boarding and 2 or 3 allow alighting.
                        Iterator<StationBean> iterator = data.iterator();
                        while (iterator.hasNext()) {
                            if (iterator.next().onOff == 0) {
                                iterator.remove();
                            }
                        }
                        // Both stay -1 when no qualifying stop matches, and the dialog receives -1
                        // as is.
                        int upPosition = -1;
                        int downPosition = -1;
                        for (int i = 0; i < data.size(); i++) {
                            // A stop counts as the boarding stop only if its id matches and it
                            // allows boarding; if several match, the last index wins.
                            if (data.get(i).id == startId && (data.get(i).onOff == 1 || data.get(i).onOff == 3)) {
                                data.get(i).isTop = true;
                                upPosition = i;
                            }

                            if (data.get(i).id == endId && (data.get(i).onOff == 2 || data.get(i).onOff == 3)) {
                                data.get(i).isDown = true;
                                downPosition = i;
                            }
                        }
                        // Kept in the field so onClick can resolve the confirm button's positions
                        // later; the lambda parameter shadows the field, hence this.
                        this.data = data;
                        BaseFullBottomSheetDialogFragment dialog = new BaseFullBottomSheetDialogFragment();
                        Bundle bundle = new Bundle();
                        bundle.putParcelableArrayList("data", data);
                        bundle.putInt("topIndex", upPosition);
                        bundle.putInt("downIndex", downPosition);
                        dialog.setArguments(bundle);
                        dialog.setOnClickListener(this);
                        dialog.show(getSupportFragmentManager(), "tag");
                    }
                })));
    }


    @Override
    public boolean isEnableSwipe() {
        return false;
    }
}
