/*
 * Runnable that removes dialog 3 from the owner and shows a long toast saying track info could not
 * be fetched.
 */
package com.dev.app.fadl.chakir;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio469132 owner;

    TrackInfoErrorTask(Audio469132 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
