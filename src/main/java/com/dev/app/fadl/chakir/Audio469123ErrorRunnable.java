package com.dev.app.fadl.chakir;

import android.widget.Toast;

final class Audio469123ErrorRunnable implements Runnable {

    final Audio469123 activity;

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG. Dialog 3 is closed before the toast is shown.
        Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, 1);
        toast.show();
    }

    Audio469123ErrorRunnable(Audio469123 activity) {
        this.activity = activity;
    }
}
