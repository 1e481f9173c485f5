/*
 * Runnable that ends a failed track-info lookup: it closes dialog 3 and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.dev.app.fadl.chakir;

import android.widget.Toast;

final class Audio469123ErrorRunnable implements Runnable {

    final Audio469123 activity;

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is closed before the toast is shown.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio469123ErrorRunnable(Audio469123 activity) {
        this.activity = activity;
    }
}
