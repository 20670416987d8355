/*
 * Shows and edits a shop's profile with Jetpack Compose. Server JSON is mapped into ProfileInfo,
 * and ProfileScreen keeps all form and busy state in remembered MutableStates. Each action
 * launches a coroutine on the screen's scope, calls the server on Dispatchers.IO and writes the
 * reply back into that state. A refreshKey counter drives every reload: bumping it on resume, on
 * retry or from the change-request bar restarts the load effect. All actions share one note line
 * for status. A phone or email change takes two calls in order: first request a code, then confirm
 * it.
 */
package com.raldavia.shopyaar

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// — Profile screen: shop and owner names, business photo, password, and changes
// — confirmed with a one-time code sent to WhatsApp.

/**
 * Reads each field with the org.json opt getters, so a missing key never throws. Missing strings
 * become empty and missing numbers take the defaults given here. "activated" is checked with has
 * and isNull, so both an absent key and a JSON null give null rather than false.
 */
fun parseProfile(j: JSONObject?): ProfileInfo {
    /**
     * A null object, for example a response with no "profile" key, yields an all-default
     * ProfileInfo instead of an error.
     */
    if (j == null) return ProfileInfo()
    return ProfileInfo(
        name = j.optString("name"),
        ownerName = j.optString("owner_name"),
        phone = j.optString("phone"),
        email = j.optString("email"),
        shopType = j.optString("shop_type"),
        planLabel = j.optString("plan_label"),
        planDaily = j.optInt("plan_daily", 0),
        planMonthly = j.optLong("plan_monthly", 0L),
        messagesLeft = j.optInt("messages_left", 0),
        daysLeft = j.optInt("days_left", -1),
        subscriptionEnd = j.optString("subscription_end"),
        waConnected = j.optBoolean("wa_connected", false),
        whatsappNumber = j.optString("whatsapp_number"),
        wahaDisplayNumber = j.optString("waha_display_number"),
        hasPhoto = j.optBoolean("has_photo", false),
        activated = if (j.has("activated") && !j.isNull("activated")) j.optBoolean("activated") else null,
    )
}

/** Decode a `data:image/…;base64,…` URL into a [Bitmap], or null on failure. */
fun bitmapFromDataUrl(dataUrl: String): Bitmap? {
    // The payload is everything after the first comma. If there is no comma, the empty default
    // comes back and the function returns null below.
    val b64 = dataUrl.substringAfter(",", "")
    if (b64.isBlank()) return null
    return try {
        // Malformed base64 makes decode throw, which is caught. Bytes that are not a decodable
        // image make decodeByteArray return null, so both cases end as null.
        val bytes = Base64.decode(b64, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } catch (_: Exception) {
        null
    }
}

/**
 * Loads the profile and photo for shopId and token, then renders the editing cards. Every action
 * sets its own busy flag, clears note, does its work off the main thread and resets the flag
 * afterwards, whether it succeeded or failed. An Api.ApiError shows its own message, falling back
 * to a fixed text when the message is null. Any other exception shows a fixed network message.
 */
@Composable
fun ProfileScreen(shopId: String, token: String) {
    val ctx = LocalContext.current

    val profile = remember { mutableStateOf(ProfileInfo()) }
    val photoBmp = remember { mutableStateOf<Bitmap?>(null) }
    // Stays true after the first successful load, so later refreshes keep the cards on screen and
    // only the very first load shows the loading item.
    val loaded = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // shared status line for photo, name, password and code actions
    val note = remember { mutableStateOf("") }
    // Starts true so the loading item is visible before the effect's first pass has run.
    val loading = remember { mutableStateOf(true) }
    // Incrementing this is the only way to reload, because it is the LaunchedEffect key.
    val refreshKey = remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()

    // shop name
    val editShopName = remember { mutableStateOf("") }
    val editOwnerName = remember { mutableStateOf("") }
    val savingName = remember { mutableStateOf(false) }

    // change password
    val pwCurrent = remember { mutableStateOf("") }
    val pwNew = remember { mutableStateOf("") }
    val pwRepeat = remember { mutableStateOf("") }
    val pwSaving = remember { mutableStateOf(false) }

    // phone change, confirmed by a one-time code
    val newPhone = remember { mutableStateOf("") }
    val phoneCode = remember { mutableStateOf("") }
    val phoneSending = remember { mutableStateOf(false) }
    val phoneSent = remember { mutableStateOf(false) }
    val phoneConfirming = remember { mutableStateOf(false) }

    // email change, confirmed by a one-time code
    val newEmail = remember { mutableStateOf("") }
    val emailCode = remember { mutableStateOf("") }
    val emailSending = remember { mutableStateOf(false) }
    val emailSent = remember { mutableStateOf(false) }
    val emailConfirming = remember { mutableStateOf(false) }

    // business photo
    val photoUploading = remember { mutableStateOf(false) }

    // Runs again whenever refreshKey changes. The work is launched as a child of the effect's own
    // coroutine, so a newer key cancels a load that is still running.
    LaunchedEffect(refreshKey.value) {
        launch {
            // Clearing error at the start hides an old error banner while a retry is running.
            loading.value = true; error.value = ""
            try {
                val r = withContext(Dispatchers.IO) { loadProfile(shopId, token) }
                profile.value = parseProfile(r.optJSONObject("profile"))
                // The edit fields are refilled from the loaded profile, so any unsaved typing in
                // the name fields is replaced on every reload.
                editShopName.value = profile.value.name
                editOwnerName.value = profile.value.ownerName
                // Photo is decoded off the main thread.
                val photo = withContext(Dispatchers.IO) { loadProfilePhoto(shopId, token) }.optString("photo")
                // A blank photo clears any bitmap left from an earlier load.
                photoBmp.value = if (photo.isNotBlank())
                    withContext(Dispatchers.Default) { bitmapFromDataUrl(photo) } else null
                loaded.value = true
            } catch (e: CancellationException) {
                // Replaced by the load of the newer key, which sets the state itself.
                throw e
            } catch (e: Api.ApiError) {
                error.value = e.message ?: "خطا شد، دوباره کوشش کن"
            } catch (e: Exception) {
                error.value = "اینترنت نیست"
            }
            // Reached on success and on both error paths, so the loading item never sticks.
            loading.value = false
        }
    }

    // Each OnResume callback bumps the key and triggers a full reload.
    OnResume { refreshKey.value++ }

    // GetContent hands back null when the picker is cancelled; in that case nothing changes.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The busy flag is set before the coroutine starts, so the photo card shows it at once.
        photoUploading.value = true; note.value = ""
        scope.launch {
            try {
                // Scaling and encoding run on IO. A null result means the image could not be read
                // or could not fit the size limit, and then nothing is uploaded.
                val dataUrl = withContext(Dispatchers.IO) { downscaleToJpegDataUrl(ctx, uri) }
                if (dataUrl == null) {
                    note.value = "این عکس قابل استفاده نیست — عکس دیگری انتخاب کن"
                } else {
                    val r = withContext(Dispatchers.IO) { profileUploadPhoto(shopId, token, dataUrl) }
                    val url = r.optString("photo")
                    // The bitmap is replaced only when the server reports has_photo and also
                    // returns a photo; otherwise it is cleared. Only hasPhoto is copied into
                    // profile, with no full reload.
                    photoBmp.value = if (r.optBoolean("has_photo") && url.isNotBlank()) {
                        withContext(Dispatchers.Default) { bitmapFromDataUrl(url) }
                    } else null
                    profile.value = profile.value.copy(hasPhoto = r.optBoolean("has_photo"))
                    note.value = "عکس ذخیره شد ✓"
                }
            } catch (e: Api.ApiError) {
                note.value = e.message ?: "خطا شد، دوباره کوشش کن"
            } catch (e: Exception) {
                note.value = "اینترنت نیست"
            }
            photoUploading.value = false
        }
    }

    // Persist the shop name & owner name (both required).
    fun saveName() {
        // Both names must be non-blank before any call; otherwise only note is set and nothing is
        // launched.
        if (editShopName.value.isBlank() || editOwnerName.value.isBlank()) {
            note.value = "نام دکان و نام صاحب را بنویس"; return
        }
        savingName.value = true; note.value = ""
        scope.launch {
            try {
                val r = withContext(Dispatchers.IO) {
                    profileSaveName(shopId, token, editShopName, editOwnerName)
                }
                // The server's returned profile replaces the local one. The edit fields are left
                // as they were typed.
                profile.value = parseProfile(r.optJSONObject("profile"))
                note.value = "نام ذخیره شد ✓"
            } catch (e: Api.ApiError) {
                note.value = e.message ?: "خطا شد، دوباره کوشش کن"
            } catch (e: Exception) {
                note.value = "اینترنت نیست"
            }
            savingName.value = false
        }
    }

    // Validate + change password: the new one needs at least 6 chars and must match its repeat.
    fun savePassword() {
        // Checks run in order. A blank current password or a new one of five characters, such as
        // "abc12", fails the first check before the repeat is compared.
        if (pwCurrent.value.isBlank() || pwNew.value.length < 6) {
            note.value = "رمز فعلی را بنویس و رمز تازه حداقل ۶ حرف باشد"; return
        }
        if (pwNew.value != pwRepeat.value) {
            note.value = "رمز تازه و تکرارش یکی نیست"; return
        }
        pwSaving.value = true; note.value = ""
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    profileSavePassword(shopId, token, pwCurrent, pwNew)
                }
                // The fields are cleared only after success. On failure the typed values stay, so
                // the user can retry without retyping.
                pwCurrent.value = ""; pwNew.value = ""; pwRepeat.value = ""
                note.value = "رمز عوض شد ✓ — دفعه\u0654 بعد با رمز تازه وارد شو"
            } catch (e: Api.ApiError) {
                note.value = e.message ?: "خطا شد، دوباره کوشش کن"
            } catch (e: Exception) {
                note.value = "اینترنت نیست"
            }
            pwSaving.value = false
        }
    }

    // Ask the server to send a one-time code for the given change.
    fun requestCode(kind: String, value: String, setSending: (Boolean) -> Unit, setSent: (Boolean) -> Unit) {
        // kind is "phone" or "email" and is passed through unchanged. setSent(true) runs only when
        // the send succeeded, and a failed send leaves the sent flag as it was.
        setSending(true); note.value = ""
        scope.launch {
            try {
                withContext(Dispatchers.IO) { profileRequestCode(shopId, token, kind, value) }
                setSent(true)
                note.value = "کد به واتس\u200cاپ آمد — آن را اینجا بنویس"
            } catch (e: Api.ApiError) {
                note.value = e.message ?: "خطا شد، دوباره کوشش کن"
            } catch (e: Exception) {
                note.value = "اینترنت نیست"
            }
            setSending(false)
        }
    }

    // Second step of a phone or email change: sends the code for kind and applies the returned
    // profile. The length check trims the code, so " 123456 " passes and "12345" is rejected, but
    // the code is passed on as typed.
    fun confirmChange(kind: String, code: String, setBusy: (Boolean) -> Unit, onDone: () -> Unit) {
        if (code.trim().length != 6) { note.value = "کد ۶ عددی را بنویس"; return }
        setBusy(true); note.value = ""
        scope.launch {
            try {
                val r = withContext(Dispatchers.IO) { confirmCodeRequest(shopId, token, kind, code) }
                profile.value = parseProfile(r.optJSONObject("profile"))
                note.value = "عوض شد ✓"
                // onDone runs only on success. A failed confirm keeps the typed code and new value
                // for another try.
                onDone()
            } catch (e: Api.ApiError) {
                note.value = e.message ?: "خطا شد، دوباره کوشش کن"
            } catch (e: Exception) {
                note.value = "اینترنت نیست"
            }
            setBusy(false)
        }
    }

    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 96.dp)) {
        item { ProfileHeader() }

        // Shown only while nothing has loaded yet; later reloads happen behind the existing cards.
        if (loading.value && !loaded.value) item { LoadingItem() }
        // The banner's retry action reuses the same key bump as resume.
        if (error.value.isNotBlank()) item { ErrorBanner(error.value) { refreshKey.value++ } }

        if (loaded.value) item {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Spacer(Modifier.height(0.dp))
                // The same note is handed to several cards, so a message from any action is passed
                // to all of them.
                ProfilePhotoCard(profile.value, photoBmp.value, photoUploading.value, note.value) {
                    pickPhoto.launch("image/*")
                }
                // This bar gets its own refresh callback, which reloads the whole profile through
                // refreshKey.
                ChangeRequestBar(profile.value, shopId, token, scope) { refreshKey.value++ }
                ShopNameCard(editShopName.value, { editShopName.value = it },
                    editOwnerName.value, { editOwnerName.value = it },
                    savingName.value, note.value) { saveName() }
                ChangePasswordCard(pwCurrent.value, { pwCurrent.value = it },
                    pwNew.value, { pwNew.value = it }, pwRepeat.value, { pwRepeat.value = it },
                    pwSaving.value, note.value) { savePassword() }
                // Phone and email use the same card type with separate state. Their onDone resets
                // the sent flag, the code and the input, so the card returns to its first step.
                OtpGuardCard("شمارهٔ تازه (مثل 0700123456)", newPhone.value, { newPhone.value = it }, phoneCode.value, { phoneCode.value = it },
                    phoneSending.value, phoneSent.value, phoneConfirming.value, note.value,
                    { requestCode("phone", newPhone.value, { phoneSending.value = it }, { phoneSent.value = it }) },
                    { confirmChange("phone", phoneCode.value, { phoneConfirming.value = it }, {
                        phoneSent.value = false; phoneCode.value = ""; newPhone.value = ""
                    }) })
                OtpGuardCard("ایمیل تازه (Gmail)", newEmail.value, { newEmail.value = it }, emailCode.value, { emailCode.value = it },
                    emailSending.value, emailSent.value, emailConfirming.value, note.value,
                    { requestCode("email", newEmail.value, { emailSending.value = it }, { emailSent.value = it }) },
                    { confirmChange("email", emailCode.value, { emailConfirming.value = it }, {
                        emailSent.value = false; emailCode.value = ""; newEmail.value = ""
                    }) })
                Spacer(Modifier.height(0.dp))
            }
        }
    }
}

/**
 * One label and value pair on a row. A blank value shows as a dash instead of an empty cell.
 */
@Composable
fun ProfileInfoRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = muted, style = MaterialTheme.typography.bodyMedium)
        Text(value.ifBlank { "—" }, fontWeight = FontWeight.Bold, fontFamily = vazir,
            textAlign = TextAlign.Start, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Read the picked image, downscale to ~512px and re-encode as a base64 `data:image/jpeg`
 * URL of at most 300 000 bytes. Returns null if it can't be read/fit.
 */
fun downscaleToJpegDataUrl(ctx: Context, uri: Uri): String? {
    // Any exception while reading or compressing ends as null instead of reaching the upload code.
    return try {
        // First pass: bounds only.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        // A missing stream or a non-image leaves the bounds at zero or below, and the function
        // returns null before a full decode.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
        var sample = 1
        val maxDim = 512
        // The sample size doubles until the longer side fits. For a 3000×2000 image, 3000/1, /2,
        // /4 are all over 512, and 3000/8 = 375 fits, so sample = 8 and the image decodes to about
        // 375×250.
        while (maxOf(opts.outWidth, opts.outHeight) / sample > maxDim) sample *= 2
        val decode = BitmapFactory.Options().apply { inSampleSize = sample }
        val bmp = ctx.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, decode)
        } ?: return null
        // Quality starts at 80 and drops by 20 per pass. The loop tries 80, 60, 40 and 20 at most,
        // stopping early once the JPEG is 280 000 bytes or less.
        var quality = 80
        var bytes: ByteArray
        do {
            val baos = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos)
            bytes = baos.toByteArray()
            quality -= 20
        } while (bytes.size > 280_000 && quality >= 20)
        // This limit applies to the raw JPEG bytes. The base64 text built below is about a third
        // larger.
        if (bytes.size > 300_000) return null
        "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
    } catch (_: Exception) {
        null
    }
}
