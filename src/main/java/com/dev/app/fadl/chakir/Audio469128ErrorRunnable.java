/*
 * Runnable for an Audio469125 screen that removes dialog 3 and shows a long toast saying that
 * track info was unavailable.
 */
package com.dev.app.fadl.chakir;

import android.widget.Toast;

final class Audio469128ErrorRunnable implements Runnable
{
	final Audio469125 activity;

	Audio469128ErrorRunnable(Audio469125 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
