/*
 * Owns a SoundPool that loads every Sounds entry when constructed and again on each onResume,
 * while onPause releases it. Each load-complete callback marks the matching enum entry as loaded.
 * playSound plays an entry only if it is loaded and the sounds preference is on. The top-level
 * helpers go through the app-wide instance in JigsawApp.
 */
package com.d.jigsaw.util

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build

import com.d.jigsaw.app.JigsawApp

class SoundPoolManager(private val context: Context) : SoundPool.OnLoadCompleteListener {

    companion object {
        const val DEFAULT_VOLUME = 1f

        private const val SOUND_PRIORITY = 1
        private const val LOOP_MODE = 0
        private const val LOAD_STATUS_SUCCESS = 0
        private const val STREAM_PRIORITY = 0
        private const val PLAYBACK_RATE = 1f
        private const val MAX_NUM_STREAMS = 2
    }

    private lateinit var soundPool: SoundPool

    init {
        createSoundPool()
    }

    private fun createSoundPool() {
        // MAX_NUM_STREAMS applies only to the pre-Lollipop constructor.
        soundPool = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder()
                    .setAudioAttributes(AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                            .build())
                    .build()
        } else {
            SoundPool(MAX_NUM_STREAMS, AudioManager.STREAM_MUSIC, 0)
        }
        soundPool.setOnLoadCompleteListener(this)
        loadSounds()
    }

    private fun loadSounds() {
        for (sound in Sounds.values()) {
            // Resetting the flag makes playback wait for this pool's callback, since ids from a
            // released pool no longer apply.
            sound.isLoaded = false
            sound.id = soundPool.load(context, sound.rawId, SOUND_PRIORITY)
        }
    }

    fun onResume() = createSoundPool()

    /**
     * After release, onResume must build a new pool before any sound plays again.
     */
    fun onPause() = soundPool.release()

    /**
     * Matches the sample id to an enum entry; the status is not checked.
     */
    override fun onLoadComplete(soundPool: SoundPool, sampleId: Int, status: Int) {
        for (sound in Sounds.values()) {
            if (sound.id == sampleId) {
                sound.isLoaded = true
                break
            }
        }
    }

    fun playSound(sound: Sounds) {
        if (!JigsawApp.prefs.areSoundsOn) return
        if (sound.isLoaded) playSound(sound.id)
    }

    /**
     * Plays once with no loop, at full volume on both channels and at normal rate.
     */
    private fun playSound(soundId: Int) = soundPool.play(
            soundId,
            DEFAULT_VOLUME,
            DEFAULT_VOLUME,
            STREAM_PRIORITY,
            LOOP_MODE,
            PLAYBACK_RATE)
}

fun clickSound() = JigsawApp.sounds.playSound(Sounds.Click)

fun correctSound() = JigsawApp.sounds.playSound(Sounds.Correct)

fun winSound() = JigsawApp.sounds.playSound(Sounds.Win)
