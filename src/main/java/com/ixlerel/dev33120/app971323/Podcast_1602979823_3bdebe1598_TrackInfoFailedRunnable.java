/*
 * Failure path: it removes dialog 3 and shows unable_to_get_track_info as a long toast;
 * trackInfoTask, trackInfoItem and the track fields are not changed.
 */
package com.ixlerel.dev33120.app971323;

import android.widget.Toast;

final class Podcast_1602979823_3bdebe1598_TrackInfoFailedRunnable implements Runnable
{
  final Podcast_1602979823_3bdebe1598 owner;

  Podcast_1602979823_3bdebe1598_TrackInfoFailedRunnable(Podcast_1602979823_3bdebe1598 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
