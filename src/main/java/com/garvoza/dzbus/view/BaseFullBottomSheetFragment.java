/*
 * Shows a bottom sheet dialog with two tabbed pages for picking a boarding stop and an alighting
 * stop from one ordered station list, then hands both choices to a caller-supplied click listener.
 * onViewCreated reads the arguments and passes them to intiView, which builds one
 * StationSelectFragment per tab. A pick on the boarding page pushes its position to the alighting
 * page through getMinPosition. onStart then sizes the sheet from the station count and creates the
 * behavior that page changes rely on. The confirm button reads both pages' chosen positions and
 * forwards them only when the alighting position comes after the boarding one.
 */
package com.garvoza.dzbus.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.evterel.common.StationBean;
import com.evterel.component.utils.ToastUtil;
import com.evterel.component.utils.UIDisplayHelper;
import com.garvoza.dzbus.R;
import com.garvoza.dzbus.adapter.DialogQueryStationAdapter;
import com.garvoza.dzbus.fragment.StationSelectFragment;

import java.util.ArrayList;
import java.util.List;

public class BaseFullBottomSheetFragment extends BottomSheetDialogFragment implements View
        .OnClickListener, DialogQueryStationAdapter.OnItemClickListener {

    private Button dialogQueryStationBt;

    private ImageView dialogQueryStationIv;

    private TabLayout dialogQueryStationTl;

    private ViewPager dialogQueryStationVp;

    /**
     * Assigned in onStart only when the design bottom sheet view is found, so it is null before
     * that.
     */
    private ViewPagerBottomSheetBehavior<View> behavior;

    /**
     * Holds the two pages in tab order: index 0 is the boarding page and index 1 the alighting
     * page, and onClick and getMinPosition index it directly.
     */
    private List<StationSelectFragment> arrayList;

    /**
     * Pixels subtracted from the display height in getHeight; it only affects sizing if set before
     * onStart runs.
     */
    private int topOffset = 0;

    private View.OnClickListener onClickListener;

    private ArrayList<StationBean> data;//所有站点（按顺序）

    private int topIndex; //将要上车站
    private int downIndex;//将要下车站

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // onStart casts getDialog() to this type to reach its delegate, so the dialog created here
        // must stay a ViewPagerBottomSheetDialog.
        return new ViewPagerBottomSheetDialog(getContext(), R.style.TransparentBottomSheetStyle);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup
            container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_query_station, container, false);
        dialogQueryStationBt = (Button) view.findViewById(R.id.dialog_query_station_bt);
        dialogQueryStationIv = (ImageView) view.findViewById(R.id.dialog_query_station_iv);
        dialogQueryStationTl = (TabLayout) view.findViewById(R.id.dialog_query_station_tl);
        dialogQueryStationVp = (ViewPager) view.findViewById(R.id.dialog_query_station_vp);

        dialogQueryStationIv.setOnClickListener(this);
        dialogQueryStationBt.setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Requires the caller to have set arguments; missing index arguments fall back to -1, and
        // that value is passed on unchanged to both pages.
        data = getArguments().getParcelableArrayList("data");
        topIndex = getArguments().getInt("topIndex", -1);
        downIndex = getArguments().getInt("downIndex", -1);
        // Must run after the fields above are filled, because createFragment copies them into each
        // page's arguments.
        intiView();
    }

    /**
     * Both pages receive the same station list and indices and differ only in the isTop flag; only
     * the boarding page reports item clicks back here, which is how getMinPosition gets called.
     */
    private StationSelectFragment createFragment(boolean isTop) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isTop", isTop);
        bundle.putParcelableArrayList("data", data);
        bundle.putInt("topIndex", topIndex);
        bundle.putInt("downIndex", downIndex);
        StationSelectFragment stationSelectFragment = new StationSelectFragment();
        stationSelectFragment.setArguments(bundle);
        if (isTop) {
            stationSelectFragment.setOnItemClickListener(this);
        }
        return stationSelectFragment;
    }

    private void intiView() {
        arrayList = new ArrayList<>();
        // Order matters: position 0 must be the boarding page for the page titles, onClick and
        // getMinPosition to line up.
        arrayList.add(createFragment(true));
        arrayList.add(createFragment(false));
        FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter
                (getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return arrayList.get(position);
            }

            @Override
            public int getCount() {
                return arrayList.size();
            }

            @Nullable
            @Override
            public CharSequence getPageTitle(int position) {
                // Position 0 is titled boarding point and every other position alighting point.
                return position == 0 ? "上车点" : "下车点";
            }
        };
        dialogQueryStationVp.setAdapter(pagerAdapter);
        dialogQueryStationVp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Posted rather than called directly so the behavior re-finds its scrolling child
                // after the newly selected page has been applied.
                dialogQueryStationVp.post(new Runnable() {
                    @Override
                    public void run() {
                        behavior.updateScrollingChild();
                    }
                });
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Called after the adapter is set so the tabs are built from getPageTitle.
        dialogQueryStationTl.setupWithViewPager(dialogQueryStationVp);
    }

    /**
     * The listener receives the confirm button view tagged with both chosen positions; without a
     * listener the confirm button never closes the dialog.
     */
    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }


    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The sheet container is looked up through the dialog's delegate; if it is absent, no
        // sizing happens and behavior stays null.
        View bottomSheet = ((ViewPagerBottomSheetDialog) getDialog()).getDelegate()
                .findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams)
                    bottomSheet.getLayoutParams();
            int realCount = data.size();//根据数据量设置高度（最多展示6个，最少按2个计算）
            // Clamps the row count to the range 2 to 6: 1 station gives 2, 4 give 4, 9 give 6.
            int count = realCount > 6 ? 6 : (realCount > 2 ? realCount : 2);
            //设置展示高度：上面页签26个，最下面完成按钮40个，中间留白56个，另加12个，每个条目68个
            int peekHeight = UIDisplayHelper.dpToPx(26 + 40 + 56 + 12 + 68 * count);
            // The fixed parts add up to 134 dp, so 2 rows give 270 dp and 6 rows 542 dp before
            // conversion; if the pixel value exceeds getHeight, the sheet falls back to 70 percent
            // of the system display height, e.g. 1344 px on a 1920 px screen.
            if (peekHeight > getHeight()) {
                //屏幕默认高：占70%
                peekHeight = (int) (Resources.getSystem().getDisplayMetrics().heightPixels * 0.7);
            }
            // The same value serves as layout height and peek height, so the expanded sheet opens
            // at exactly that size.
            layoutParams.height = peekHeight;
            bottomSheet.setLayoutParams(layoutParams);
            behavior = ViewPagerBottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(peekHeight);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * 获取屏幕可用高度(px)，扣除顶部偏移
     */
    private int getHeight(){
        // Starts from the resource display height, which is kept without subtracting topOffset
        // when no context or window manager is available.
        int height =  getResources().getDisplayMetrics().heightPixels;
        if(getContext() != null) {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Point point = new Point();
            if(wm != null) {
                wm.getDefaultDisplay().getSize(point);
                // For example, a 1920 px display with topOffset 100 yields 1820.
                height = point.y - getTopOffset();
            }
        }
        return height;
    }

    public int getTopOffset() {
        return topOffset;
    }

    public void setTopOffset(int topOffset) {
        this.topOffset = topOffset;
    }

    /**
     * Returns null before onStart has run or when the sheet view was not found.
     */
    public ViewPagerBottomSheetBehavior<View> getBehavior() {
        return behavior;
    }

    @Override
    public void onClick(View v) {
        // The close icon only dismisses; any other registered click, here the confirm button, goes
        // through the selection check.
        if (v.getId() == R.id.dialog_query_station_iv) {
            dismiss();
        } else {
            if (arrayList.get(0) != null && arrayList.get(1) != null) {
                int i1 = arrayList.get(0).getChoosePosition();
                int i2 = arrayList.get(1).getChoosePosition();
                // Forwards only when both pages have a choice and the alighting position is
                // greater than the boarding one: 2 and 5 forward, while 5 and 2 or 3 and 3 do
                // nothing.
                if (i2 > i1 && i2 > -1 && i1 > -1 && onClickListener != null) {
                    // The positions reach the caller as view tags on the clicked button.
                    v.setTag(R.id.up_position, i1);
                    v.setTag(R.id.down_position, i2);
                    onClickListener.onClick(v);
                    dismiss();
                } else if (i2 == -1) {
                    ToastUtil.showMessage(getContext(), "请选择下车点");
                }
            }
        }

    }

    /**
     * 上车站 item 点击后，设置下车站可选的最小位置
     */
    @Override
    public void getMinPosition(int position) {
        // Reached only from the boarding page, since createFragment registers this listener on
        // that page alone.
        if (arrayList.get(1) != null) {
            arrayList.get(1).setMinPosition(position);
        }
    }
}
