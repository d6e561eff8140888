/*
 * Holds the creations screen and, on every click, calls its onBackPressed, so this button and the
 * system key run the same code.
 */
package com.ralrodor.screen.shot.capture.activities;

import android.view.View;

/**
 * The top bar's back button: does what the system Back does.
 */
class BackButtonListener implements View.OnClickListener {
    final CreationsActivity activity;

    BackButtonListener(CreationsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onBackPressed();
    }
}
