/*
 * Robolectric tests of the personal centre and the personal data screen, each run with a freshly
 * signed-in passenger from the shared Screens setup. The first test sets the name and unread
 * notice count, checks that the centre shows them, then clicks each entry and checks which
 * activity it starts. The other two open the data screen from the home drawer and drive its
 * dialogs. They then check that the picked avatar, the sex and the name reach the backend profile
 * or the passenger record.
 */
package com.evterel.personal;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.evterel.personal.activity.MineCenterActivity;
import com.evterel.personal.activity.MyNoticeMessageActivity;
import com.evterel.personal.activity.MyOrderListActivity;
import com.evterel.personal.activity.MyWalletActivity;
import com.evterel.personal.activity.NameActivity;
import com.evterel.personal.activity.SettingActivity;
import com.evterel.personal.activity.ThePersonalDataActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import backend.CommonServiceEndpoints;
import testsupport.TestHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends Screens {

    @Test
    public void personalCentreShowsNameAndUnreadCountAndOpensItsScreens() {
        passenger.name = "林小雨";
        CommonServiceEndpoints.Data common = CommonServiceEndpoints.data(backend);
        // The unread count is saved before it is overwritten so the finally block can put it back
        // even if the wait below fails.
        Integer unread = common.unreadNotices;
        common.unreadNotices = 3;
        MineCenterActivity centre = start(new Intent(RuntimeEnvironment.getApplication(), MineCenterActivity.class));
        try {
            // Both the name and the visible badge are waited for, because the screen fills them
            // only after it loads.
            TestHost.waitFor(() -> text(centre, R.id.nickname_tv).equals("林小雨")
                    && centre.findViewById(R.id.message_number_tv).getVisibility() == View.VISIBLE);
        } finally {
            common.unreadNotices = unread;
        }
        assertEquals("3", text(centre, R.id.message_number_tv));

        // Entries and expected classes pair by index: the i-th click must start the i-th class in
        // the assertion below. getNextStartedActivity removes each intent it returns, so each loop
        // step reads only what its own click started.
        int[] entries = {R.id.my_head_iv, R.id.order_lilst_tv, R.id.wallet_tv, R.id.more_tv, R.id.my_message_ll};
        String[] opened = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            centre.findViewById(entries[i]).performClick();
            opened[i] = shadowOf(centre).getNextStartedActivity().getComponent().getClassName();
        }
        assertArrayEquals(Arrays.stream(new Class<?>[]{ThePersonalDataActivity.class, MyOrderListActivity.class,
                MyWalletActivity.class, SettingActivity.class, MyNoticeMessageActivity.class}).map(Class::getName).toArray(), opened);
    }

    @Test
    public void avatarPickedFromTheGalleryIsUploadedAndBecomesTheProfileAvatar() throws Exception {
        ThePersonalDataActivity data = fromDrawer(R.id.drawerIv);
        // The avatar flow is started only once the screen holds its token, so the upload that
        // follows the pick can go ahead.
        awaitField(data, "qiNiuToken");
        data.findViewById(R.id.data_head_ll).performClick();
        ((AlertDialog) dialog()).getListView().performItemClick(null, 1, 1);
        byte[] photo = pickPhoto(data);

        awaitToast("头像更新成功");
        // The profile's avatar is used as the key into the recorded uploads, so the test proves
        // the stored avatar refers to exactly the bytes picked.
        String avatar = CommonServiceEndpoints.data(backend).profile(passenger.id).avatar;
        assertArrayEquals(photo, personal.uploads.get(avatar));
    }

    @Test
    public void sexAndNameEditedOnThePersonalDataScreenReachTheProfile() {
        ThePersonalDataActivity data = fromDrawer(R.id.drawerIv);
        TestHost.waitFor(() -> text(data, R.id.data_phone_tv).equals(passenger.phone));
        data.findViewById(R.id.data_sex_ll).performClick();
        Dialog sex = dialog();
        sex.findViewById(R.id.sex_rb_female).performClick();
        ((android.widget.EditText) sex.findViewById(R.id.sex_et_name)).setText("周杰");
        sex.findViewById(R.id.sex_bt).performClick();
        TestHost.waitFor(() -> text(data, R.id.data_sex_tv).equals("女") && text(data, R.id.data_name_tv).equals("周杰"));

        data.findViewById(R.id.data_name_ll).performClick();
        NameActivity name = next(data);
        assertEquals("周杰", text(name, R.id.et_name));
        // An empty name must be refused with a toast while the name screen stays open.
        type(name, R.id.et_name, "");
        name.findViewById(R.id.name_bt).performClick();
        assertEquals("昵称不能为空", toast());
        assertFalse(name.isFinishing());
        type(name, R.id.et_name, "周杰伦");
        name.findViewById(R.id.name_bt).performClick();

        TestHost.waitFor(name::isFinishing);
        assertEquals("更新成功!", toast());
        assertEquals("周杰伦", passenger.name);
        // Choosing the female radio button must store sex 2 in the profile.
        assertEquals(2, CommonServiceEndpoints.data(backend).profile(passenger.id).sex);
    }
}
