/*
 * Failure path for the track info lookup: it removes dialog 3 and shows unable_to_get_track_info
 * as a long toast, leaving all track info fields and pending references untouched.
 */
package com.ixlerel.dev33120.app971323;

import android.widget.Toast;

final class Podcast_1602964820_bee006afa3_TrackInfoFailedRunnable
  implements Runnable
{
  final Podcast_1602964820_bee006afa3 activity;

  Podcast_1602964820_bee006afa3_TrackInfoFailedRunnable(Podcast_1602964820_bee006afa3 activity)
  {
    this.activity = activity;
  }

  /**
   * Removes dialog 3 and shows a toast saying the track info could not be fetched.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
