/*
 * Saves the wizard's current step as setup_step in the shop settings on the IO dispatcher, ignores
 * any exception, then always calls onFinish.
 */
package com.raldavia.shopyaar

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private suspend fun saveSettingsThenFinish(onFinish: () -> Unit, shopId: String, token: String, step: MutableState<Int>) {
    // A failed save does not block finishing the wizard
    try { withContext(Dispatchers.IO) { Api.post("/$shopId/settings", token, JSONObject().put("setup_step", step.value)) } } catch (e: Exception) {}
    onFinish()
}
