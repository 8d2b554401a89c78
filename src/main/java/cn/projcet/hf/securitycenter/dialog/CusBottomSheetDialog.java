package cn.projcet.hf.securitycenter.dialog;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;

/**
 * The module's bottom sheet. setCancelable(false) also stops closing by an outside touch.
 */
public class CusBottomSheetDialog extends BottomSheetDialog {

    public CusBottomSheetDialog(Context context) {
        super(context);
    }
}
