/*
 * One page of a station picker, listing the stations passed in its arguments. In top mode the
 * topIndex row is preselected. Otherwise topIndex becomes the lowest selectable position and
 * downIndex is preselected. The adapter exists only after onCreateView, so the click listener must
 * be set before the view is created, and the other public methods do nothing or report -1 until
 * then.
 */
package com.garvoza.dzbus.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evterel.common.StationBean;
import com.garvoza.dzbus.R;
import com.garvoza.dzbus.adapter.DialogQueryStationAdapter;

import java.util.ArrayList;

public class StationSelectFragment extends Fragment {

    private RecyclerView dialogQueryStationRv;
    private DialogQueryStationAdapter adapter;
    private boolean isTop;
    private ArrayList<StationBean> data;
    private DialogQueryStationAdapter.OnItemClickListener onItemClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_station_select, container, false);
        dialogQueryStationRv = root.findViewById(R.id.dialog_query_station_rv);
        setData();
        return root;
    }

    /**
     * -1 means the view has not been created yet; other values come from the adapter.
     */
    public int getChoosePosition() {
        if (adapter != null) {
            return adapter.getChoosePosition();
        } else {
            return -1;
        }
    }

    public void setOnItemClickListener(DialogQueryStationAdapter.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setMinPosition(int position) {
        if (adapter != null) {
            adapter.setMinPosition(position);
        }
    }

    /**
     * getArguments must be non-null. topIndex and downIndex default to -1 when absent.
     */
    private void setData() {
        isTop = getArguments().getBoolean("isTop", false);
        data = getArguments().getParcelableArrayList("data");
        int topIndex = getArguments().getInt("topIndex", -1);
        int downIndex = getArguments().getInt("downIndex", -1);
        adapter = new DialogQueryStationAdapter(getContext());
        adapter.setData(data);
        adapter.setIsTop(isTop);
        if (onItemClickListener != null) {
            adapter.setOnItemClickListener(onItemClickListener);
        }
        dialogQueryStationRv.setLayoutManager(new LinearLayoutManager(getContext()));
        if (isTop) {
            adapter.setChoosePosition(topIndex);
        } else {
            adapter.setMinPosition(topIndex);
            adapter.setChoosePosition(downIndex);
        }

        // Change animations are turned off on the default item animator, so updating the chosen
        // row does not crossfade it.
        dialogQueryStationRv.setAdapter(adapter);
        ((DefaultItemAnimator) dialogQueryStationRv.getItemAnimator()).setSupportsChangeAnimations(false);
    }
}
