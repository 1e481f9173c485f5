/*
 * Runnable that closes the screen's dialog 3 and shows a long toast saying that track info is
 * unavailable; no track-info fields change.
 */
package com.dev.app.fadl.chakir;

import android.widget.Toast;

final class Audio469119ErrorRunnable implements Runnable {
    final Audio469119 activity;
    
    Audio469119ErrorRunnable(final Audio469119 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
