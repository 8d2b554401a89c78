/*
 * Phone helpers for activities: dialing a number, hiding the soft keyboard, and turning a
 * contact-picker result into a name and a digits-only number.
 */
package com.evterel.component.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class PhoneUtil {

    /**
     * A contact picked from the address book.
     */
    public static class UserPhone {
        public String name;
        public String phone;
    }

    /**
     * Opens the dialer with the number filled in.
     */
    public static void call(Activity activity, String phone) {
        if (activity == null) {
            return;
        }
        // A blank number shows a toast instead of opening an empty dialer.
        if (StringUtils.isBlank(phone)) {
            ToastUtil.showMessage(activity, "暂无联系电话");
            return;
        }
        // ACTION_DIAL only opens the dialer, so no call permission is needed; spaces around the
        // number are trimmed.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.trim()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            // With nothing focused, the decor view still supplies the window token, so the
            // keyboard is hidden anyway.
            view = activity.getWindow().getDecorView();
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Reads the contact a phone-number picker returned; null when nothing was picked or it
     * cannot be read.
     */
    public static UserPhone handleResult(Context context, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            // The projection order fixes the columns read below: column 0 is the display name and
            // column 1 the number.
            cursor = context.getContentResolver().query(data.getData(),
                    new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            UserPhone userPhone = new UserPhone();
            userPhone.name = cursor.getString(0);
            String number = cursor.getString(1);
            // Numbers are stored with spaces, dashes or a +86 prefix; only the digits are kept.
            if (number != null) {
                number = number.replaceAll("[^0-9]", "");
                // Only a 13-digit string starting with 86 is shortened: "+86 139 0000 0000"
                // becomes 8613900000000, then 13900000000.
                if (number.startsWith("86") && number.length() == 13) {
                    number = number.substring(2);
                }
            }
            userPhone.phone = number;
            return userPhone;
        } catch (Exception e) {
            // Query failures, such as a refused contacts permission, give null just like an empty
            // pick.
            return null;
        } finally {
            // The cursor is closed on every path, including the early null return.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
