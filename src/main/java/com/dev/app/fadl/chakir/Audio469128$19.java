package com.dev.app.fadl.chakir;

import android.widget.Toast;

final class Audio469128$19 implements Runnable
{
	final Audio469125 this$0;

	Audio469128$19(Audio469125 paramAudio469128)
	{
		this.this$0 = paramAudio469128;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
