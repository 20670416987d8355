/*
 * The actions behind the profile section cards (name, password, e-mail and phone). Each one checks
 * its input first, then runs its profile call on Dispatchers.IO in the given scope: the busy flag
 * is set for the call's length, and the shared note gets a confirmation or the error text, the
 * same texts ProfileScreen shows for the same actions.
 */
package com.raldavia.shopyaar

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Busy on, note cleared, call, then the ok text or the error's own message (a fixed text without one).
private fun profileAction(scope: CoroutineScope, note: MutableState<String>, setBusy: (Boolean) -> Unit,
                          ok: String, call: suspend () -> Unit) {
    setBusy(true); note.value = ""
    scope.launch {
        try {
            call()
            note.value = ok
        } catch (e: Api.ApiError) {
            note.value = e.message ?: "خطا شد، دوباره کوشش کن"
        } catch (e: Exception) {
            note.value = "اینترنت نیست"
        }
        setBusy(false)
    }
}

// Both names are required; the server's returned profile replaces info.
fun saveName(scope: CoroutineScope, editName: MutableState<String>, editOwner: MutableState<String>,
             note: MutableState<String>, savingName: MutableState<Boolean>, shopId: String, token: String,
             info: MutableState<ProfileInfo>) {
    if (editName.value.isBlank() || editOwner.value.isBlank()) {
        note.value = "نام دکان و نام صاحب را بنویس"; return
    }
    profileAction(scope, note, { savingName.value = it }, "نام ذخیره شد ✓") {
        val r = withContext(Dispatchers.IO) { profileSaveName(shopId, token, editName, editOwner) }
        info.value = parseProfile(r.optJSONObject("profile"))
    }
}

// The new password needs at least 6 characters and must match its repeat; fields clear on success.
fun savePassword(scope: CoroutineScope, curPass: MutableState<String>, newPass: MutableState<String>,
                 note: MutableState<String>, confirmPass: MutableState<String>, savingPass: MutableState<Boolean>,
                 shopId: String, token: String) {
    if (curPass.value.isBlank() || newPass.value.length < 6) {
        note.value = "رمز فعلی را بنویس و رمز تازه حداقل ۶ حرف باشد"; return
    }
    if (newPass.value != confirmPass.value) {
        note.value = "رمز تازه و تکرارش یکی نیست"; return
    }
    profileAction(scope, note, { savingPass.value = it }, "رمز عوض شد ✓ — دفعه\u0654 بعد با رمز تازه وارد شو") {
        withContext(Dispatchers.IO) { profileSavePassword(shopId, token, curPass, newPass) }
        curPass.value = ""; newPass.value = ""; confirmPass.value = ""
    }
}

// First step of a phone or e-mail change: setSent(true) only after the code was sent.
fun requestCode(scope: CoroutineScope, note: MutableState<String>, shopId: String, token: String, kind: String,
                value: String, setSending: (Boolean) -> Unit, setSent: (Boolean) -> Unit) =
    profileAction(scope, note, setSending, "کد به واتس\u200cاپ آمد — آن را اینجا بنویس") {
        withContext(Dispatchers.IO) { profileRequestCode(shopId, token, kind, value) }
        setSent(true)
    }

// Second step: a 6-digit code, then the returned profile replaces info and onDone resets the form.
fun confirmCode(scope: CoroutineScope, note: MutableState<String>, shopId: String, token: String,
                info: MutableState<ProfileInfo>, kind: String, code: String, setBusy: (Boolean) -> Unit,
                onDone: () -> Unit) {
    if (code.trim().length != 6) { note.value = "کد ۶ عددی را بنویس"; return }
    profileAction(scope, note, setBusy, "عوض شد ✓") {
        val r = withContext(Dispatchers.IO) { confirmCodeRequest(shopId, token, kind, code) }
        info.value = parseProfile(r.optJSONObject("profile"))
        onDone()
    }
}
