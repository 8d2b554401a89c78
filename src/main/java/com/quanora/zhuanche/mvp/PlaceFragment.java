/*
 * Keeps the addresses, the status notice and the business list in fields, and each setter writes
 * its field before its view, so onCreateView can replay values that arrived earlier. Taps on the
 * place rows and the refresh button go to the bridge. Choosing a business stays inside the
 * fragment: tabs, the more sheet and setZcBusinessList all write zcBusiness and then call
 * showBusiness to rebuild the tabs. The host reads the choice back through getZcBusiness.
 */
package com.quanora.zhuanche.mvp;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanora.zhuanche.R;
import com.quanora.zhuanche.entity.ZcBusiness;
import com.quanora.zhuanche.widget.MoreDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Place panel: the business to order, the pickup (the map centre or a picked place) and the
 * destination. Values set before the view exists are kept and shown once it is built.
 */
public class PlaceFragment extends Fragment {

    /**
     * Businesses shown as tabs; the rest are reached through the "更多" sheet.
     */
    private static final int TAB_COUNT = 3;

    /**
     * Optional; every tap that uses it checks it for null first.
     */
    ActFragmentBridge bridge;

    TextView titleStatus;
    TextView startPlace;
    TextView endPlace;
    LinearLayout businessCon;
    TextView moreBusiness;
    ImageButton refreshBtn;

    private String startAddress;
    private String endAddress;
    private String status;
    /**
     * Never null, since setZcBusinessList turns a null list into an empty one, so showBusiness can
     * take subList without a check.
     */
    private List<ZcBusiness> businessList = new ArrayList<>();
    /**
     * showBusiness marks the selected tab by identity, so setZcBusinessList re-picks this business
     * from each new list rather than keeping the old object.
     */
    private ZcBusiness zcBusiness;

    public void setBridge(ActFragmentBridge bridge) {
        this.bridge = bridge;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_zhuanche_place, container, false);
        titleStatus = view.findViewById(R.id.title_status);
        startPlace = view.findViewById(R.id.start_place);
        endPlace = view.findViewById(R.id.end_place);
        businessCon = view.findViewById(R.id.business_con);
        moreBusiness = view.findViewById(R.id.more_business);
        refreshBtn = view.findViewById(R.id.refresh_btn);

        startPlace.setOnClickListener(v -> {
            if (bridge != null) {
                // 0 asks for the pickup and 1 for the destination.
                bridge.toChosePlace(0);
            }
        });
        endPlace.setOnClickListener(v -> {
            if (bridge != null) {
                bridge.toChosePlace(1);
            }
        });
        refreshBtn.setOnClickListener(v -> {
            if (bridge != null) {
                bridge.locRefresh();
            }
        });
        moreBusiness.setOnClickListener(v -> {
            // The sheet gets the whole list, tabbed entries included; a pick there becomes the
            // choice and redraws the tabs.
            MoreDialog moreDialog = new MoreDialog(getContext(), businessList);
            moreDialog.setOnClickTypeListener((business, position) -> {
                zcBusiness = business;
                showBusiness();
            });
            moreDialog.show();
        });

        setStartAddress(startAddress);
        setEndAddress(endAddress);
        setTitleStatus(status);
        showBusiness();
        return view;
    }

    public void setStartAddress(String address) {
        this.startAddress = address;
        if (startPlace != null) {
            startPlace.setText(address);
        }
    }

    public void setEndAddress(String address) {
        this.endAddress = address;
        if (endPlace != null) {
            endPlace.setText(address);
        }
    }

    /**
     * A notice above the addresses; hidden when empty.
     */
    public void setTitleStatus(String status) {
        this.status = status;
        if (titleStatus != null) {
            titleStatus.setText(status);
            // TextUtils.isEmpty counts both null and "" as empty, so either one hides the row.
            titleStatus.setVisibility(TextUtils.isEmpty(status) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Keeps the chosen business if the new list still has it, else chooses the first.
     */
    public void setZcBusinessList(List<ZcBusiness> list) {
        businessList = list == null ? new ArrayList<>() : list;
        ZcBusiness chosen = null;
        // Matches by id, so a business reloaded as a new object still counts; if ids repeat, the
        // last match wins.
        for (ZcBusiness business : businessList) {
            if (zcBusiness != null && business.id == zcBusiness.id) {
                chosen = business;
            }
        }
        // Example: old choice id 5 and new ids 1, 2, 3 give no match, so id 1 is chosen; an empty
        // list leaves the choice null.
        if (chosen == null && !businessList.isEmpty()) {
            chosen = businessList.get(0);
        }
        zcBusiness = chosen;
        showBusiness();
    }

    /**
     * The chosen business, null while none is offered.
     */
    public ZcBusiness getZcBusiness() {
        return zcBusiness;
    }

    /**
     * Rebuilds the tabs from scratch on every call; before onCreateView it returns at once, and
     * onCreateView calls it again.
     */
    private void showBusiness() {
        if (businessCon == null) {
            return;
        }
        businessCon.removeAllViews();
        // Copied because subList is a view, and the set below would otherwise write into
        // businessList.
        List<ZcBusiness> tabs = new ArrayList<>(businessList.subList(0, Math.min(TAB_COUNT, businessList.size())));
        // A business chosen from the sheet takes the last tab, so the choice stays visible.
        if (zcBusiness != null && !tabs.contains(zcBusiness) && !tabs.isEmpty()) {
            // Example: with A, B, C, D, E and E chosen, the tabs are A, B, E; with B chosen they
            // stay A, B, C.
            tabs.set(tabs.size() - 1, zcBusiness);
        }
        for (ZcBusiness business : tabs) {
            TextView tab = (TextView) LayoutInflater.from(getContext())
                    .inflate(R.layout.zc_item_business_tab, businessCon, false);
            tab.setText(business.getText());
            // Identity check, so the tab is selected only when it is the very object held in
            // zcBusiness.
            tab.setSelected(business == zcBusiness);
            tab.setOnClickListener(v -> {
                zcBusiness = business;
                showBusiness();
            });
            businessCon.addView(tab);
        }
        // The more entry shows only when some business has no tab of its own, that is, with four
        // or more.
        moreBusiness.setVisibility(businessList.size() > TAB_COUNT ? View.VISIBLE : View.GONE);
    }
}
