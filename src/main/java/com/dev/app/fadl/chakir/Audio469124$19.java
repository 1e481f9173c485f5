package com.dev.app.fadl.chakir;

import android.widget.Toast;

final class   Audio469124$19
  implements Runnable
{
  Audio469124$19(Audio469124 activity) {
	  this.owner = activity;
}
  final Audio469124 owner;
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // A duration of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
