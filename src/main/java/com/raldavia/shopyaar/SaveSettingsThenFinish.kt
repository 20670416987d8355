/*
 * Saves the wizard's current step as setup_step in the shop settings on the IO dispatcher, ignores
 * any exception, then always calls onFinish.
 */
package com.raldavia.shopyaar

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private suspend fun saveSettingsThenFinish(onFinish: () -> Unit, shopId: String, token: String, step: MutableState<Int>) {
    // A failed save does not block finishing the wizard
    try { withContext(Dispatchers.IO) { Api.post("/$shopId/settings", token, JSONObject().put("setup_step", step.value)) } } catch (e: Exception) {}
    onFinish()
}

// Leaves the wizard at the current step: the step is kept on the server so setup can resume there.
fun cancelSetup(scope: CoroutineScope, onFinish: () -> Unit, shopId: String, token: String, step: Int) {
    scope.launch { saveSettingsThenFinish(onFinish, shopId, token, mutableStateOf(step)) }
}
