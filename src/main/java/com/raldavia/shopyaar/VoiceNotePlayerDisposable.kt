/*
 * Stops and releases the MediaPlayer held in the shared state when the Compose effect is disposed.
 */
package com.raldavia.shopyaar

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class VoiceNotePlayerDisposable(
    private val playerState: MutableState<MediaPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        // Separate try blocks let release still run if stop throws.
        try { playerState.value?.stop() } catch (_: Exception) {}
        try { playerState.value?.release() } catch (_: Exception) {}
    }
}
