/*
 * Runnable that removes dialog 3 from the given audio object and shows a long toast saying track
 * info could not be fetched.
 */
package com.dev.app.fadl.chakir;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable
implements Runnable
{
	final Audio469125 audio;
	
	UnableToGetTrackInfoRunnable(Audio469125 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);

		Toast.makeText(audio, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG)
		.show();
	}
}
