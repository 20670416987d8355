/*
 * Builds and uploads setup-wizard progress for a shop. wizardSaveAndGo marks the screen busy and
 * chooses a payload. It sends either progress keys alone or the current step's fields built by
 * wizardPayloadFor. It then runs sendSetup on the IO dispatcher inside the caller's scope.
 * Afterwards it clears busy and either calls onFinish or moves the wizard to nextStep.
 */
package com.raldavia.shopyaar

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Step decides which fields join the progress keys; a step outside 0 to 5 sends only setup_step
 * and setup_done.
 */
private fun wizardPayloadFor(
done: Boolean,
discounts: SnapshotStateList<String>,
products: SnapshotStateList<WizardProduct>,
context: Context,
shopId: String,
greeting: MutableState<String>,
hoursOff: MutableState<Boolean>,
hoursStart: MutableState<String>,
hoursEnd: MutableState<String>,
instructions: MutableState<String>,
personalizePrefs: MutableState<PersonalizePrefs>,
step: Int,
nextStep: Int,
finish: Boolean
): JSONObject {
val o = JSONObject()
.put("setup_step", nextStep)
.put("setup_done", finish || done)
when (step) {
0 -> o.put("greeting", greeting.value.trim())
1 -> o.put(
"active_hours",
JSONObject()
.put("enabled", !hoursOff.value)
.put("start", latinDigits(hoursStart.value.trim()))
.put("end", latinDigits(hoursEnd.value.trim())),
)
2 -> {
val arr = JSONArray()
// For example "15", "150" and "x" give [15]: values that are not numbers or fall outside 0 to 100
// are dropped.
discounts.mapNotNull { latinDigits(it.trim()).toIntOrNull() }
.filter { it in 0..100 }.forEach { arr.put(it) }
o.put("discount_percents", arr)
}
3 -> {
val arr = JSONArray()
val stockObj = JSONObject()
// Rows with blank names are skipped, and a price or qty that will not parse is sent as 0.
products.filter { it.name.isNotBlank() }.forEach {
val price = latinDigits(it.price.trim()).toLongOrNull() ?: 0L
val qty = latinDigits(it.qty.trim()).toIntOrNull() ?: 0
arr.put(
JSONObject().put("name", it.name.trim())
.put("price", price).put("qty", qty),
)
// Stock is keyed by trimmed name, so for duplicate names stock keeps the last qty while products
// lists every row.
stockObj.put(it.name.trim(), qty)
}
o.put("products", arr).put("stock", stockObj)
}
4 -> o.put("instructions", instructions.value.trim())
5 -> {
// Prefs are stored locally before the upload, so they are kept even if sending fails.
savePersonalizeLocal(context, shopId, personalizePrefs.value)
val settings = personalizePrefs.value.toSettingsJson()
// Settings keys are merged at the top level, so any key named setup_step or setup_done replaces
// the progress values.
settings.keys().forEach { k -> o.put(k, settings.get(k)) }
}
}
return o
}

private fun wizardSaveAndGo(
done: Boolean,
scope: CoroutineScope,
busy: MutableState<Boolean>,
error: MutableState<String>,
step: MutableState<Int>,
discounts: SnapshotStateList<String>,
products: SnapshotStateList<WizardProduct>,
context: Context,
shopId: String,
greeting: MutableState<String>,
hoursOff: MutableState<Boolean>,
hoursStart: MutableState<String>,
hoursEnd: MutableState<String>,
instructions: MutableState<String>,
personalizePrefs: MutableState<PersonalizePrefs>,
onFinish: () -> Unit,
token: String,
moved: MutableState<Boolean>,
nextStep: Int,
full: Boolean,
finish: Boolean = false,
) {
busy.value = true
error.value = ""
// Plain partials save just progress; everything else sends
// this step's fields.
val o = if (full || finish) {
wizardPayloadFor(
done,
discounts,
products,
context,
shopId,
greeting,
hoursOff,
hoursStart,
hoursEnd,
instructions,
personalizePrefs,
step.value,
nextStep,
finish,
)
} else {
JSONObject().put("setup_step", nextStep).put("setup_done", done)
}
scope.launch {
try {
withContext(Dispatchers.IO) {
sendSetup(shopId, token, o)
}
} catch (e: Api.ApiError) {
error.value = (e.message ?: "\u062e\u0637\u0627 \u0634\u062f") + " \u2014 \u0630\u062e\u06cc\u0631\u0647 \u0646\u0634\u062f"
} catch (e: Exception) {
// Any other failure is treated as a connectivity problem.
error.value = "\u0627\u0646\u062a\u0631\u0646\u062a \u0646\u06cc\u0633\u062a \u2014 \u0630\u062e\u06cc\u0631\u0647 \u0646\u0634\u062f"
}
busy.value = false
// When finishing, an error keeps the user on the current step. Otherwise the step advances even
// after a failed save, and the error text stays set.
if (finish) {
if (error.value.isBlank()) {
onFinish()
}
} else {
moved.value = true
step.value = nextStep
}
}
}

/**
 * A MutableState over a caller's value and setter: it starts at the given value and hands every
 * write to the setter, so the MutableState-based helpers can drive state hoisted as value + setter.
 */
internal class SetterState<T>(initial: T, private val write: (T) -> Unit) : MutableState<T> {
override var value: T = initial
set(v) { field = v; write(v) }
override fun component1(): T = value
override fun component2(): (T) -> Unit = { value = it }
}

/**
 * The value + setter form of wizardSaveAndGo used by WizardScreen. Values the save only reads go in
 * as plain states; loading, error, step and moved write back through their setters.
 */
fun wizardScreenSaveAndGo(
done: Boolean,
scope: CoroutineScope,
setBusy: (Boolean) -> Unit,
setError: (String) -> Unit,
step: Int,
setStep: (Int) -> Unit,
discounts: SnapshotStateList<String>,
products: SnapshotStateList<WizardProduct>,
context: Context,
shopId: String,
greeting: String,
hoursOff: Boolean,
hoursStart: String,
hoursEnd: String,
instructions: String,
personalizePrefs: PersonalizePrefs,
onFinish: () -> Unit,
token: String,
setMoved: (Boolean) -> Unit,
nextStep: Int,
full: Boolean,
finish: Boolean = false,
) = wizardSaveAndGo(
done, scope, SetterState(false, setBusy), SetterState("", setError), SetterState(step, setStep),
discounts, products, context, shopId, mutableStateOf(greeting), mutableStateOf(hoursOff),
mutableStateOf(hoursStart), mutableStateOf(hoursEnd), mutableStateOf(instructions),
mutableStateOf(personalizePrefs), onFinish, token, SetterState(false, setMoved), nextStep, full, finish,
)
