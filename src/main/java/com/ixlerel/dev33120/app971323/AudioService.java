package com.ixlerel.dev33120.app971323;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Placeholder until the player service lands: only what Playlist and the PlaylistManagers need.
 * The player's branch replaces this file.
 */
public class AudioService extends Service {
   public enum PlaybackState { Stopped, Preparing, Playing, Paused }

   static void onPlaylistLoaded(Playlist playlist) {
   }

   static void onPlaylistExpanded(Playlist playlist) {
   }

   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }
}
