/*
 * Holds one activity and one AudioItem so that a later metadata result is paired with the item it
 * was requested for. onMetadata hands both to showTrackInfo, and onError may keep the error text
 * in lastBadHtml.
 */
package com.ixlerel.dev33120.app971323;

/**
 * Passes metadata for one AudioItem back to the activity.
 */
final class Podcast_1602964891_c093b3ddc8_StreamInfoCallback implements InfoCallback {
  final Podcast_1602964891_c093b3ddc8 outer;
  final AudioItem item;

  Podcast_1602964891_c093b3ddc8_StreamInfoCallback(Podcast_1602964891_c093b3ddc8 activity, AudioItem audioItem){
    this.outer = activity;
    this.item = audioItem;
  }


  @Override
  public final void onMetadata(StreamMetadata aStreamMetadata) {
    this.outer.showTrackInfo(this.item, aStreamMetadata);
  }

  @Override
  public final void onError(String aError, int aErrorCode) {
    // The error text is kept only for codes -3 and -1. Other codes are dropped without notice.
    if(aErrorCode == -3 || aErrorCode == -1) {
      this.outer.lastBadHtml = aError;
    }

  }
}
