/*
 * Runs an auth request for the auth screen and draws the shop-type picker. authScreenSubmit marks
 * the busy flag and clears the error, then launches on the caller's scope. It runs op on the IO
 * dispatcher and either passes a complete result to onDone or writes an error message and clears
 * busy. The caller owns both MutableState holders, so the screen recomposes when they change.
 * TypeChips keeps no state of its own: the caller holds the selection and updates it through
 * onSelect.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// State readers and writers for the auth screen, the submit routine that runs
// an auth call, and the row of shop-type chips.
// Members used here but declared elsewhere:
//   val ShopTypes: List<String>
//   fun setAuthText(state: MutableState<String>, s: String)

private fun authFlag(state: MutableState<Boolean>) = state.value
private fun setAuthFlag(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun authText(state: MutableState<String>) = state.value

/**
 * Only the failure paths reset busy. After a successful onDone the flag stays true, so the caller
 * decides what the screen shows next.
 */
private fun authScreenSubmit(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    onDone: (AuthResult) -> Unit,
    op: () -> AuthResult
) {
    // These are set before the coroutine is launched, so the screen shows busy and drops any stale
    // error at once.
    setAuthFlag(busy, true)
    setAuthText(error, "")
    scope.launch {
        try {
            // The blocking part of op runs off the main thread.
            val result = withContext(Dispatchers.IO) { op() }
            // A result missing either the shop id or the token counts as a failure. For example, a
            // non-blank token with a blank shopId still shows the fixed message and never reaches
            // onDone.
            if (result.shopId.isBlank() || result.token.isBlank()) {
                setAuthText(
                    error,
                    "\u062E\u0637\u0627 \u0634\u062F\u060C \u062F\u0648\u0628\u0627\u0631\u0647 \u06A9\u0648\u0634\u0634 \u06A9\u0646"
                )
                setAuthFlag(busy, false)
            } else {
                onDone(result)
            }
        } catch (e: Api.ApiError) {
            // Server wording first, the generic message only when there is none.
            setAuthText(
                error,
                e.message ?: "\u062E\u0637\u0627 \u0634\u062F\u060C \u062F\u0648\u0628\u0627\u0631\u0647 \u06A9\u0648\u0634\u0634 \u06A9\u0646"
            )
            setAuthFlag(busy, false)
        } catch (e: Exception) {
            // Any other exception, including one thrown by op on the IO thread, gets this
            // different fixed message. Api.ApiError must stay in the earlier clause, or this
            // broader catch would take it.
            setAuthText(error, "\u0627\u0646\u062A\u0631\u0646\u062A \u0646\u06CC\u0633\u062A")
            setAuthFlag(busy, false)
        }
    }
}

// The shop types, shown as a wrapping row of chips; only the selected chip is
// filled.
@Composable
fun TypeChips(selected: String, onSelect: (String) -> Unit) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        for (t in ShopTypes) {
            // Chips are matched by string equality, so a selected value that is not in ShopTypes
            // leaves every chip unfilled.
            val active = t == selected
            Box(
                modifier = Modifier
                    .clip(PillShape)
                    .background(if (active) Primary else IconTile)
                    .clickable { onSelect(t) }
                    .padding(horizontal = 14.dp, vertical = 9.dp)
            ) {
                // With maxLines = 1 each chip stays one line tall, and a long name is clipped
                // instead of wrapping inside the pill.
                Text(
                    t, fontFamily = Vazir, fontSize = 14.sp,
                    fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                    color = if (active) Color.White else Ink,
                    maxLines = 1
                )
            }
        }
    }
}
