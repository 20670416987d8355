/*
 * Runs an auth request in a coroutine and reports its outcome through shared Compose state.
 */
package com.raldavia.shopyaar

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Runs the blocking request off the main thread and hands the result to onDone.
internal fun submitAuth(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    onDone: (AuthResult) -> Unit,
    block: () -> AuthResult
) {
    scope.launch {
        busy.value = true
        error.value = ""
        try {
            val r = withContext(Dispatchers.IO) { block() }
            onDone(r)
        } catch (e: Exception) {
            // Any exception becomes the error text; a null message leaves it empty.
            error.value = e.message ?: ""
        } finally {
            // Resets busy after both success and failure, which re-enables the button.
            busy.value = false
        }
    }
}

// Writes an auth screen text state (an error or a field) from outside the composable.
internal fun setAuthText(state: MutableState<String>, s: String) { state.value = s }
