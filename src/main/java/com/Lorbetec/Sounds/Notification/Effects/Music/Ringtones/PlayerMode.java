package com.Lorbetec.Sounds.Notification.Effects.Music.Ringtones;

/**
 * How remote tracks are played.
 */
enum PlayerMode {
    STREAM
}
