package com.dev.app.fadl.chakir;

final class Audio469123ShowInfoListener implements HtmlFetchTask.ResultListener {
    final AudioItem item;
    final Audio469123 activity;

    @Override
    public final void onResult(StreamInfo ti) {
        activity.showTrackInfo(item, ti);
    }

    @Override
    public final void onError(String s, int i) {
        // keep the fetched page only for these two status codes
        switch(i) {
		// Only codes -3 and -1 store the page in lastFailedUrl. Any other code keeps the previous
		// value.
		case -3:
        case -1:
		    activity.lastFailedUrl = s;
        }
    }

    Audio469123ShowInfoListener(Audio469123 activity, AudioItem audiotrack) {
        this.activity = activity;
        item = audiotrack;
    }
}
