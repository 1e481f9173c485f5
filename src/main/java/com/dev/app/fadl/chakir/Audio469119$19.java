package com.dev.app.fadl.chakir;

import android.widget.Toast;

final class Audio469119$19 implements Runnable {
    final Audio469119 this$0;
    
    Audio469119$19(final Audio469119 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
