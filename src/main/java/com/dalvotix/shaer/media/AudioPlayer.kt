/*
 * Plays a note's audio attachments through a single MediaPlayer and exposes now, playing and
 * buffering as Compose state for the UI to observe. play releases any earlier player, sets the new
 * context and prepares asynchronously, and the prepared listener starts playback. Completion calls
 * next, which plays the following index or stops after the last track. Errors and setup failures
 * go to stop, which releases the player and clears all state.
 */
package com.dalvotix.shaer.media

import android.media.AudioAttributes
import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalvotix.shaer.net.Attachment

/**
 * App-wide audio: one track or a playlist, played in order.
 */
class AudioPlayer {

    /** Now-playing context: the note, its tracks and the current index. */
    data class Now(val noteId: String, val tracks: List<Attachment>, val index: Int) {
        val track: Attachment get() = tracks[index]
        /**
         * Unnamed tracks get a 1-based label, so index 0 becomes "Track 1".
         */
        val title: String get() = track.name ?: "Track ${index + 1}"
    }

    var now by mutableStateOf<Now?>(null)
        private set
    var playing by mutableStateOf(false)
        private set
    var buffering by mutableStateOf(false)
        private set

    private var player: MediaPlayer? = null

    fun play(noteId: String, tracks: List<Attachment>, index: Int = 0) {
        // An empty list or out-of-range index returns early and leaves current playback running.
        if (tracks.isEmpty() || index !in tracks.indices) return
        // Releasing first keeps the old player from sounding or firing its completion listener
        // alongside the new one.
        release()
        now = Now(noteId, tracks, index)
        buffering = true
        val mp = MediaPlayer()
        mp.setAudioAttributes(
            AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build()
        )
        mp.setOnPreparedListener {
            buffering = false
            it.start()
            playing = true
        }
        mp.setOnCompletionListener { next() }
        // Returning true marks the error as handled.
        mp.setOnErrorListener { _, _, _ -> stop(); true }
        player = mp
        // A failing setDataSource or prepareAsync goes to stop, which clears buffering and now.
        runCatching {
            mp.setDataSource(tracks[index].url)
            mp.prepareAsync()
        }.onFailure { stop() }
    }

    fun toggle() {
        val p = player ?: return
        if (p.isPlaying) { p.pause(); playing = false }
        else { p.start(); playing = true }
    }

    fun next() {
        val n = now ?: return
        // With 3 tracks at index 2, 3 < 3 is false, so playback stops.
        if (n.index + 1 < n.tracks.size) {
            play(n.noteId, n.tracks, n.index + 1)
        } else {
            stop()
        }
    }

    fun stop() {
        release()
        now = null
        playing = false
        buffering = false
    }

    private fun release() {
        player?.let { runCatching { it.release() } }
        player = null
    }

    /**
     * Returns false when nothing is loaded.
     */
    fun isCurrent(noteId: String, index: Int): Boolean =
        now?.let { it.noteId == noteId && it.index == index } == true
}
