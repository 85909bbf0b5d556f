package com.ralvira.buddycircle.service

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager

/**
 * Plays the device's default ringtone on a loop while a call rings. Called
 * from the web's bridge thread and the UI thread alike.
 */
object BuddyRingtonePlayer {
    private var player: MediaPlayer? = null

    @Synchronized
    fun start(context: Context) {
        if (player != null) return
        val mp = MediaPlayer()
        runCatching {
            mp.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build())
            mp.setDataSource(context.applicationContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            mp.isLooping = true
            mp.prepare()
            mp.start()
            player = mp
        }.onFailure { mp.release() }
    }

    @Synchronized
    fun stop() {
        player?.run { stop(); release() }
        player = null
    }
}
