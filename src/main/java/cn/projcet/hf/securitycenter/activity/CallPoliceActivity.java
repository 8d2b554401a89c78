/*
 * Builds a read-only alarm screen from the values MainDialog last put in CenterConfig, so it needs
 * no intent extras. The screen is only as current as the last MainDialog construction. The alarm
 * button hands the number to the dialler and does not place the call itself.
 */
package cn.projcet.hf.securitycenter.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.TextView;

import cn.projcet.hf.securitycenter.CenterConfig;
import cn.projcet.hf.securitycenter.R;
import cn.projcet.hf.securitycenter.entity.SecOrderInfo;

/**
 * One-tap police alarm: shows the position, address and car stored by MainDialog; the alarm
 * button opens the dialler with 110.
 */
public class CallPoliceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sec_activity_call_police);

        ((TextView) findViewById(R.id.sec_police_position)).setText(
                getString(R.string.sec_position_fmt, CenterConfig.LNG, CenterConfig.LAT));
        ((TextView) findViewById(R.id.sec_police_address)).setText(
                CenterConfig.ADDRESS == null ? "" : CenterConfig.ADDRESS);

        // The car line joins plate, colour, brand and model with single spaces and skips null or
        // empty parts. For example, plate "A1", an empty colour and brand "B" give "A1 B". With no
        // order, or with every part empty, the sec_no_car text is shown instead.
        SecOrderInfo info = CenterConfig.ORDER_INFO;
        StringBuilder car = new StringBuilder();
        if (info != null) {
            for (String s : new String[]{info.vehicleNo, info.vehicleColor, info.brand, info.model}) {
                if (!TextUtils.isEmpty(s)) {
                    if (car.length() > 0) car.append(' ');
                    car.append(s);
                }
            }
        }
        ((TextView) findViewById(R.id.sec_police_car)).setText(
                car.length() > 0 ? car.toString() : getString(R.string.sec_no_car));

        findViewById(R.id.sec_police_alarm).setOnClickListener(v ->
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:110"))));
    }
}
