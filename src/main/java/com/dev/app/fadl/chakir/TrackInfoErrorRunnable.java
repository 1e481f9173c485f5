/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.dev.app.fadl.chakir;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio469131 owner;
	TrackInfoErrorRunnable(Audio469131 owner) {
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
