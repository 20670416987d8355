/*
 * Serves as the cleanup result of a DisposableEffect, unregistering a lifecycle observer when the
 * effect leaves composition.
 */
package com.raldavia.shopyaar

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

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
