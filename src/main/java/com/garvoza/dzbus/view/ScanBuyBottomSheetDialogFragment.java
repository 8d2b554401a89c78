/*
 * Shows a bottom sheet dialog with a single list for choosing an alighting station and passes the
 * chosen StationBean to a caller-supplied click listener. onViewCreated reads the station list and
 * a station id from the arguments, and intiView hands both to a ScanBuyAdapter, which tracks the
 * current selection. onStart sizes the sheet from the list length and expands it. The confirm
 * button looks up the adapter's selected id in the list before forwarding the match.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.evterel.common.StationBean;
import com.evterel.component.utils.ToastUtil;
import com.evterel.component.utils.UIDisplayHelper;
import com.garvoza.dzbus.R;
import com.garvoza.dzbus.adapter.ScanBuyAdapter;

import java.util.ArrayList;

public class ScanBuyBottomSheetDialogFragment extends BottomSheetDialogFragment implements View
        .OnClickListener {

    /**
     * Assigned in onStart only when the sheet view is found, so it is null before that.
     */
    private ViewPagerBottomSheetBehavior<View> behavior;

    private View dialogScanBuyBt;

    private View dialogScanBuyIv;

    private TextView dialogScanBuyTv;

    private int topOffset = 0;

    private RecyclerView dialogScanBuyRv;

    private ScanBuyAdapter adapter;

    private View.OnClickListener onClickListener;

    private ArrayList<StationBean> data;
    /**
     * Passed to the adapter; Bundle.getLong yields 0 when the argument is absent.
     */
    private long stationId;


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
        View view = inflater.inflate(R.layout.dialog_scan_buy, container, false);
        dialogScanBuyBt = view.findViewById(R.id.dialog_scan_buy_bt);
        dialogScanBuyIv = view.findViewById(R.id.dialog_scan_buy_iv);
        dialogScanBuyTv = (TextView) view.findViewById(R.id.dialog_scan_buy_tv);
        dialogScanBuyRv = (RecyclerView) view.findViewById(R.id.dialog_scan_buy_rv);

        dialogScanBuyIv.setOnClickListener(this);
        dialogScanBuyBt.setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list is read with getSerializable, so the caller must store it in the arguments as a
        // Serializable under this key.
        data = (ArrayList<StationBean>) getArguments().getSerializable("data");
        stationId = getArguments().getLong("id");
        intiView();
    }

    private void intiView() {
        dialogScanBuyTv.setText("选择下车点");
        dialogScanBuyRv.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is kept in a field because onClick asks it for the selected id.
        dialogScanBuyRv.setAdapter(adapter = new ScanBuyAdapter(stationId, data));
    }

    /**
     * Without a listener the confirm button does nothing and the sheet stays open.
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
            // Clamps the row count to the range 2 to 6: 1 station gives 2, 9 give 6.
            int count = realCount > 6 ? 6 : (realCount > 2 ? realCount : 2);
            //设置展示高度：上面页签24个，标题留白30个，最下面完成按钮44个，另加12个，每个条目68个
            int peekHeight = UIDisplayHelper.dpToPx(24 + 30 + 44 + 12 + 68 * count);

            // The fixed parts total 110 dp, so 2 rows give 246 dp and 6 rows 518 dp; a pixel value
            // taller than getHeight falls back to 70 percent of the system display height.
            if (peekHeight > getHeight()) {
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

    public ViewPagerBottomSheetBehavior<View> getBehavior() {
        return behavior;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_scan_buy_iv) {
            dismiss();
        } else if (v.getId() == R.id.dialog_scan_buy_bt) {
            if (onClickListener != null) {
                StationBean stationBean = null;
                // Linear search for the first station whose id equals the adapter's selected id;
                // if nothing matches, the failure message is shown instead of forwarding.
                for (StationBean stationbean : data) {
                    if (stationbean.id == adapter.getId()) {
                        stationBean = stationbean;
                        break;
                    }
                }
                if (stationBean != null) {
                    v.setTag(R.id.item, stationBean);
                    onClickListener.onClick(v);
                } else {
                    ToastUtil.showMessage(getContext(), "数据获取失败");
                }
                // Dismisses whether or not a station was found, but only when a listener is set.
                dismiss();
            }

        }
    }

}
