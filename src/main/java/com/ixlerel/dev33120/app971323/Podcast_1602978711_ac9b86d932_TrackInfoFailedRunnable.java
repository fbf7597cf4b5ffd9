/*
 * Failure handler for a track info lookup: it removes dialog 3 and shows unable_to_get_track_info
 * as a long toast, without touching metadataTask or any track info field.
 */
package com.ixlerel.dev33120.app971323;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that no track info could be obtained.
 */
final class Podcast_1602978711_ac9b86d932_TrackInfoFailedRunnable
  implements Runnable
{
  final Podcast_1602978711_ac9b86d932 outer;

  Podcast_1602978711_ac9b86d932_TrackInfoFailedRunnable(Podcast_1602978711_ac9b86d932 activity)
  {
    outer = activity;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
