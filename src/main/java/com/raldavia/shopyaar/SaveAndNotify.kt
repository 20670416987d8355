/*
 * Saves the personalization prefs, then sets a user-facing note: a success mark, or the error plus
 * a saved-on-this-phone notice. It clears the saving flag last.
 */
package com.raldavia.shopyaar

import android.content.Context

import androidx.compose.runtime.MutableState

suspend fun saveAndNotify(
    ctx: Context,
    shopId: String,
    token: String,
    p: MutableState<PersonalizePrefs>,
    note: MutableState<String>,
    saving: MutableState<Boolean>
) {
    val err = savePersonalize(ctx, shopId, token, p.value)
    note.value = if (err.isBlank()) "ذخیره شد ✓" else "$err — در همین گوشی ذخیره شد"
    saving.value = false
}
