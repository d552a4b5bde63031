/*
 * Shows the content layout and closes itself about 15 seconds after each resume. onResume posts a
 * new finish every time, so returning to this screen schedules another one.
 */
package com.velvanix.rambala;

import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

public class FastWaitForContActivity extends AppCompatActivity
{




    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fast_content);

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        new Handler().postDelayed(() -> finish(), 15050);
    }
}
