/*
 * Shows a list of businesses as a three-column grid inside a bottom sheet dialog. The constructor
 * inflates the layout, wires the close button and grid adapter, and creates the dialog. show() and
 * dismiss() act on that dialog. Each cell loads its icon with Glide and shows its text. Tapping a
 * cell passes that business and its position to the registered listener, then closes the sheet.
 */
package com.quanora.zhuanche.widget;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.evterel.component.Config;
import com.quanora.zhuanche.R;
import com.quanora.zhuanche.entity.ZcBusiness;

import java.util.List;

public class MoreDialog {

    View view;
    private List<ZcBusiness> businesses;
    private BottomSheetDialog bottomDialog;
    private OnClickTypeListener listener;

    public MoreDialog(Context context, List<ZcBusiness> businesses) {
        this.businesses = businesses;
        // With a null context or an empty list, the view and dialog stay null, so later show() and
        // dismiss() calls do nothing.
        if (context == null || businesses.size() <= 0) {
            return;
        }
        this.view = LayoutInflater.from(context).inflate(R.layout.business_bottom_dialog, null, false);
        //关闭点击事件
        view.findViewById(R.id.close_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // bottomDialog is only assigned further down, but this click can only happen once
                // the dialog is showing, so it is set by then.
                bottomDialog.dismiss();
            }
        });
        //分隔线
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // Three cells per row, so seven businesses fill rows of 3, 3 and 1.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(context));
        MoreAdapter moreAdapter = new MoreAdapter(context, businesses);
        recyclerView.setAdapter(moreAdapter);

        bottomDialog = new BottomSheetDialog(context);
        bottomDialog.setContentView(view);
        bottomDialog.setCanceledOnTouchOutside(true);
    }

    public void show() {
        if (bottomDialog != null && view != null) {
            // The inflated view's parent is the sheet container that setContentView created.
            // Forcing the collapsed state before each show makes the sheet open at its peek height
            // instead of keeping a state left over from an earlier drag.
            BottomSheetBehavior behavior = BottomSheetBehavior.from((View) view.getParent());
            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            bottomDialog.show();
        }
    }

    public void dismiss() {
        if (bottomDialog != null) {
            bottomDialog.dismiss();
        }
    }

    private class MoreAdapter extends RecyclerView.Adapter {

        private List<ZcBusiness> zcBusinesses;
        private Context context;

        MoreAdapter(Context context, List<ZcBusiness> zcBusinesses) {
            this.context = context;
            // When the list is empty, zcBusinesses stays null and getItemCount reports 0 rows.
            if (zcBusinesses.size() <= 0 || context == null) {
                return;
            }
            this.zcBusinesses = zcBusinesses;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.zc_item_more, parent, false);
            return new MoreHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            MoreHolder holder1 = (MoreHolder) holder;
            final ZcBusiness zcBusiness = zcBusinesses.get(position);

            // Cells show the grey color until the icon loads. Both original and resized images are
            // cached on disk.
            RequestOptions requestOptions = new RequestOptions()
                    .fitCenter()
                    .placeholder(R.color.bar_grey)
                    .diskCacheStrategy(DiskCacheStrategy.ALL);
            Glide.with(context)
                    .load(Config.IMG_SERVER + zcBusiness.getIcon())
                    .apply(requestOptions)
                    .into(holder1.imvType);

            holder1.tvName.setText(zcBusiness.getText());

            // The listener is read when the cell is tapped, so one set after construction still
            // takes effect. Without a listener, a tap does nothing and the sheet stays open.
            holder.itemView.setOnClickListener(v -> {
                if (listener != null) {
                    // The position is the adapter index captured when this cell was bound.
                    listener.onClickType(zcBusiness, position);
                    dismiss();
                }
            });
        }

        @Override
        public int getItemCount() {
            return zcBusinesses == null ? 0 : zcBusinesses.size();
        }
    }

    private class MoreHolder extends RecyclerView.ViewHolder {
        private View itemView;
        private ImageView imvType;
        private TextView tvName;

        MoreHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            imvType = (ImageView) itemView.findViewById(R.id.imv_type);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
        }
    }

    /**
     * Replaces any earlier listener; only one is kept.
     */
    public void setOnClickTypeListener(OnClickTypeListener listener) {
        this.listener = listener;
    }

    public interface OnClickTypeListener {
        void onClickType(ZcBusiness zcBusiness, int position);
    }
}
