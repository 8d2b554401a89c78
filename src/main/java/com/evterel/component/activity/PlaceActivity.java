/*
 * Runs an AMap POI keyword search as the user types and lists the results' titles and snippets.
 * Each text change stores the trimmed text as keyword and starts an asynchronous search biased to
 * the last known city. A result is shown only if its query still equals keyword, so late answers
 * for older text are ignored. poiItems backs the list: showResult replaces its contents and
 * refreshes PlaceAdapter, and a tap returns the item at the tapped position.
 */
package com.evterel.component.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.evterel.component.R;
import com.evterel.component.base.RxBaseActivity;
import com.evterel.component.utils.EmUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 地点搜索: searches places by keyword (extra "hint" is the input hint, "type" 1 start / 2 end is
 * passed back) and returns the chosen one as the Parcelable extra "poiItem" with RESULT_OK.
 */
public class PlaceActivity extends RxBaseActivity {

    private EditText searchEt;
    private TextView emptyTv;
    private ListView placeLv;

    /**
     * Refilled in place by showResult, so the adapter always reads the same list object.
     */
    private final List<PoiItem> poiItems = new ArrayList<>();
    private PlaceAdapter adapter;

    /**
     * 最新的关键字; older answers are dropped
     */
    private String keyword = "";

    @Override
    public int getLayoutId() {
        return R.layout.activity_component_place;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        searchEt = findViewById(R.id.place_search_et);
        emptyTv = findViewById(R.id.place_empty_tv);
        placeLv = findViewById(R.id.place_lv);

        String hint = getIntent().getStringExtra("hint");
        searchEt.setHint(TextUtils.isEmpty(hint) ? "请输入地点" : hint);

        adapter = new PlaceAdapter();
        placeLv.setAdapter(adapter);
        // The position indexes poiItems directly, since the list has no headers; type defaults to
        // 0 when the caller did not pass it.
        placeLv.setOnItemClickListener((parent, view, position, id) -> {
            Intent data = new Intent();
            data.putExtra("poiItem", poiItems.get(position));
            data.putExtra("type", getIntent().getIntExtra("type", 0));
            setResult(RESULT_OK, data);
            finish();
        });

        findViewById(R.id.place_cancel_tv).setOnClickListener(v -> finish());

        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit; when several searches are in flight, the keyword check in
                // onPoiSearched keeps only the newest.
                search(s.toString().trim());
            }
        });
    }

    private void search(String text) {
        // Set before the early return, so an answer for older text is dropped even after the box
        // has been cleared.
        keyword = text;
        if (TextUtils.isEmpty(text)) {
            // Empty text clears the list without a request, and showResult keeps the empty hint
            // hidden because keyword is empty.
            showResult(new ArrayList<>());
            return;
        }
        // 优先当前城市
        PoiSearch.Query query = new PoiSearch.Query(text, "", EmUtil.getLastLoc().city);
        // Only the first page of up to 20 results is requested.
        query.setPageSize(20);
        query.setPageNum(1);
        try {
            PoiSearch poiSearch = new PoiSearch(this, query);
            poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
                @Override
                public void onPoiSearched(PoiResult result, int rCode) {
                    // Ignores answers that arrive while the screen is finishing or for text that
                    // is no longer current. For example, after typing ab and then abc, a late
                    // answer for ab is dropped.
                    if (isFinishing() || !TextUtils.equals(text, keyword)) {
                        return;
                    }
                    List<PoiItem> list = new ArrayList<>();
                    // 1000 is the success code checked here; any other code, or a null result,
                    // shows an empty list.
                    if (rCode == 1000 && result != null && result.getPois() != null) {
                        list.addAll(result.getPois());
                    }
                    showResult(list);
                }

                @Override
                public void onPoiItemSearched(PoiItem poiItem, int rCode) {
                }
            });
            poiSearch.searchPOIAsyn();
        } catch (Exception e) {
            e.printStackTrace();
            showResult(new ArrayList<>());
        }
    }

    private void showResult(List<PoiItem> list) {
        poiItems.clear();
        poiItems.addAll(list);
        adapter.notifyDataSetChanged();
        // The empty hint shows only when a non-empty search came back with nothing.
        emptyTv.setVisibility(list.isEmpty() && !TextUtils.isEmpty(keyword) ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean isEnableSwipe() {
        return true;
    }

    private class PlaceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return poiItems.size();
        }

        @Override
        public PoiItem getItem(int position) {
            return poiItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // Reuses the recycled row when the list offers one.
                view = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            PoiItem item = getItem(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(item.getTitle());
            ((TextView) view.findViewById(android.R.id.text2)).setText(item.getSnippet());
            return view;
        }
    }
}
