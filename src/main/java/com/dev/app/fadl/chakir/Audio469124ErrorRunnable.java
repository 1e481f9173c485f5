/*
 * Runnable that dismisses dialog 3 on Audio469124 and shows a long toast saying that track info
 * could not be read.
 */
package com.dev.app.fadl.chakir;

import android.widget.Toast;

final class   Audio469124ErrorRunnable
  implements Runnable
{
  Audio469124ErrorRunnable(Audio469124 activity) {
	  this.owner = activity;
}
  final Audio469124 owner;
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
