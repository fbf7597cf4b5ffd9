/*
 * Failure path for a track info request: it removes dialog 3 and posts unable_to_get_track_info as
 * a long toast, leaving infoTask, pendingItem and the track fields as they were.
 */
package com.ixlerel.dev33120.app971323;

import android.widget.Toast;

final class Podcast_1602979743_c47cd7f38d_TrackInfoFailedRunnable
  implements Runnable
{
  final Podcast_1602979743_c47cd7f38d owner;

  Podcast_1602979743_c47cd7f38d_TrackInfoFailedRunnable(Podcast_1602979743_c47cd7f38d activity)
  {
    owner = activity;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // Dialog 3 is removed first so it does not stay open behind
    // the message.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
