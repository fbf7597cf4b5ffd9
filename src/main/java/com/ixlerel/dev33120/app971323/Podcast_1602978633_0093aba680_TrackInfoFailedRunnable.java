/*
 * Removes dialog 3 and posts unable_to_get_track_info as a long toast using the outer activity as
 * context; the track info fields and trackInfoTask are left as they were.
 */
package com.ixlerel.dev33120.app971323;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a long toast instead of the track info.
 */
final class Podcast_1602978633_0093aba680_TrackInfoFailedRunnable
  implements Runnable
{
  final Podcast_1602978633_0093aba680 outer;

  Podcast_1602978633_0093aba680_TrackInfoFailedRunnable(Podcast_1602978633_0093aba680 outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
