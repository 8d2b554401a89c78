/*
 * Activity that only inflates its layout when it is created; it holds no state and wires no
 * listeners.
 */
package com.evterel.personal;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_p_main);
    }
}
