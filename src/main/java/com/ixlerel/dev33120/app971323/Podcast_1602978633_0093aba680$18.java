package com.ixlerel.dev33120.app971323;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a long toast instead of the track info.
 */
final class Podcast_1602978633_0093aba680$18
  implements Runnable
{
  final Podcast_1602978633_0093aba680 this$0;

  Podcast_1602978633_0093aba680$18(Podcast_1602978633_0093aba680 paramPodcast_1602978633_0093aba680)
  {
    this.this$0 = paramPodcast_1602978633_0093aba680;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
