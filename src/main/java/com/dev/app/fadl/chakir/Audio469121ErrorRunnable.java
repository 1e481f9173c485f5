/*
 * Runnable that dismisses dialog 3 on Audio469121 and shows a long toast that track info could not
 * be fetched.
 */
package com.dev.app.fadl.chakir;

import android.widget.Toast;

final class Audio469121ErrorRunnable implements Runnable {
    final Audio469121 activity;
    
    Audio469121ErrorRunnable(final Audio469121 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
