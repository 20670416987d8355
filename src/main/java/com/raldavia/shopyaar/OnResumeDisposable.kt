/*
 * Serves as the cleanup result of a DisposableEffect, unregistering a lifecycle observer when the
 * effect leaves composition. OnResume uses it to run a block on every resume of the screen.
 */
package com.raldavia.shopyaar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner

class OnResumeDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Runs when the effect is disposed, so the observer stops getting lifecycle events.
     */
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}

/**
 * Runs [block] on every ON_RESUME of the current lifecycle owner after the screen has appeared.
 */
@Composable
fun OnResume(block: () -> Unit) {
    val owner = LocalLifecycleOwner.current
    val latest by rememberUpdatedState(block)
    DisposableEffect(owner) {
        // The ON_RESUME that addObserver replays for a screen shown while already resumed is not a
        // resume: the screen's own first load covers it, and a second load would cancel that one.
        var replay = owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) { if (replay) replay = false else latest() }
        }
        owner.lifecycle.addObserver(observer)
        OnResumeDisposable(owner, observer)
    }
}
