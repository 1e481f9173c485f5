/*
 * Listener that binds one item to an Audio469124 fetch. Results are passed to showTrackInfo with
 * that item, so the dialog shows the track the fetch began for.
 */
package com.dev.app.fadl.chakir;

final class   Audio469124ShowInfoListener implements HtmlFetchTask.ResultListener {
  final Audio469124 owner;

  final AudioItem item;

Audio469124ShowInfoListener(Audio469124 activity, AudioItem item) {
    this.owner = activity;   this.item = item;}
  @Override
  public final void onResult(StreamInfo result) { owner.showTrackInfo(item, result); }
  @Override
  public final void onError(String html, int errorcode) {
    // Only error codes -3 and -1 record the returned html; every other code is ignored.
    if (errorcode != -3)
    {
      if (errorcode != -1) {
        
        return;
    
}}
    owner.lastFailedUrl = html;
}}
