package com.dev.app.fadl.chakir;

import android.widget.Toast;

final class Audio469129$19 implements Runnable {
	final Audio469125 audio;
	
Audio469129$19(Audio469125 audio) {
    this.audio = audio;
}

@Override
public final void run() {
    audio.removeDialog(3);
    // The duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
}
}
