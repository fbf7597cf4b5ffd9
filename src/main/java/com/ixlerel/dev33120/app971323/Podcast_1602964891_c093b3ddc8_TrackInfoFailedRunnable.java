/*
 * Runs when a track info lookup fails. It only removes dialog 3 and posts a long toast with
 * unable_to_get_track_info; no track info field or pending reference is changed.
 */
package com.ixlerel.dev33120.app971323;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports in a toast that track info could not be fetched.
 */
final class Podcast_1602964891_c093b3ddc8_TrackInfoFailedRunnable implements Runnable {
  final Podcast_1602964891_c093b3ddc8 outer;

  Podcast_1602964891_c093b3ddc8_TrackInfoFailedRunnable(Podcast_1602964891_c093b3ddc8 activity){
    this.outer = activity;
  }


  @Override
  public final void run() {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
