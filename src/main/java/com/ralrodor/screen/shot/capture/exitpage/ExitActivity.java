/*
 * Sets up the exit question screen and wires its two buttons: yes sets an OK result before closing
 * so the opener can act on it, while no closes with the default result.
 */
package com.ralrodor.screen.shot.capture.exitpage;

import android.app.Activity;
import android.os.Bundle;

import com.ralrodor.screen.shot.capture.R;

import base.BaseActivity;

/**
 * Asks whether to leave the app. Yes returns RESULT_OK to home, which then closes; no goes back.
 */
public class ExitActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exit);
        findViewById(R.id.exit_yes).setOnClickListener(v -> {
            // setResult has to come before finish() for the result to reach the activity that
            // opened this one.
            setResult(Activity.RESULT_OK);
            finish();
        });
        // Finishing without setResult leaves the default RESULT_CANCELED, so the opener does not
        // close.
        findViewById(R.id.exit_no).setOnClickListener(v -> finish());
    }
}
