package com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones;

/**
 * A screen's listener for the status changes of the audio cache's items.
 */
public interface AudioCacheListener extends AdHelper.StatusListener {
}
