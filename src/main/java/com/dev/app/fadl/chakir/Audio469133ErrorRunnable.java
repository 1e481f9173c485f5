/*
 * Runnable for Audio469132 that runs when track info cannot be fetched. It holds only a reference
 * to the screen and changes no state of its own.
 */
package com.dev.app.fadl.chakir;

import android.widget.Toast;

final class Audio469133ErrorRunnable implements Runnable {
    final Audio469132 audio;

    Audio469133ErrorRunnable( Audio469132 audio ) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast. No track fields are changed.
        this.audio.removeDialog( 3 );
        Toast.makeText( this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG )
            .show();
    }
}
