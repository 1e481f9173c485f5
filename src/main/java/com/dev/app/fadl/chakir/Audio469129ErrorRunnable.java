/*
 * Runnable that closes dialog 3 on an Audio469125 screen and shows a long toast saying that track
 * info could not be fetched.
 */
package com.dev.app.fadl.chakir;

import android.widget.Toast;

final class Audio469129ErrorRunnable implements Runnable {
	final Audio469125 audio;
	
Audio469129ErrorRunnable(Audio469125 audio) {
    this.audio = audio;
}

@Override
public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
