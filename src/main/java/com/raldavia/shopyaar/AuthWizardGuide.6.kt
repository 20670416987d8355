/*
 * Runs two UI actions in a coroutine, each setting a shared busy flag while the work runs.
 * requestPayment builds a JSON payment body and sends it off the main thread, then shows a
 * snackbar on success or writes error text. launchWizardAction wraps a caller-supplied action
 * between busy flag writes.
 */
package com.raldavia.shopyaar

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Part of the top-level functions of the auth and wizard screens: the payment
// request flow and the launch of a wizard action.

fun requestPayment(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    showSnack: (String) -> Unit,
    shopId: String,
    token: String,
    kind: String,
    months: Int
) {
    // The busy flag is set and the error cleared before the coroutine starts, so the UI updates at
    // once.
    busy.value = true
    error.value = ""
    scope.launch {
        try {
            val body = JSONObject().put("kind", kind).put("method", "manual")
            // The months key is sent only above one, so months 0 or 1 leave it out.
            if (months > 1) body.put("months", months)
            withContext(Dispatchers.IO) { requestPaymentRequest(shopId, token, body) }
            showSnack("ثبت شد ✓ بعد از تایید فعال می\u200cشود")
        } catch (e: Api.ApiError) {
            // A null ApiError message falls back to the generic retry text.
            error.value = e.message ?: "خطا شد، دوباره کوشش کن"
        } catch (e: Exception) {
            error.value = "اینترنت نیست"
        }
        // Runs after success and after both caught failures, so busy is reset on each of these
        // paths.
        busy.value = false
    }
}

internal fun launchWizardAction(
    scope: CoroutineScope,
    action: () -> Unit,
    screenId: String,
    elementId: String,
    busy: MutableState<Boolean>
) {
    scope.launch {
        // Unlike requestPayment, the busy flag is set inside the coroutine, so it becomes true
        // only once the launch runs.
        busy.value = true
        action()
        busy.value = false
    }
}
