/*
 * The cards of ProfileScreen. They hold no state of their own: each shows the values it is given
 * and hands every edit and tap back to ProfileScreen through its callbacks. The shared note of the
 * screen appears under the photo, name and password cards. Only ChangeRequestBar makes a call
 * itself (removing the photo), then asks the screen to reload.
 */
package com.raldavia.shopyaar

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ProfileHeader() = ScreenTitle("پروفایل", "عکس، نام، رمز و شمارهٔ حساب دکان")

// The status line shared by the cards; nothing when blank.
@Composable
private fun ProfileNote(note: String) {
    if (note.isNotBlank()) Text(note, Modifier.fillMaxWidth(), color = primaryStart, fontSize = 14.sp,
        fontFamily = vazir, textAlign = TextAlign.Center)
}

// Avatar (progress while uploading, the photo, else the first letter), names and plan, then the
// stored account fields. Tapping the avatar part opens the picker.
@Composable
fun ProfilePhotoCard(profile: ProfileInfo, photo: Bitmap?, uploading: Boolean, note: String, onPick: () -> Unit) {
    GlassCard(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().clickable(enabled = !uploading, onClick = onPick),
            horizontalAlignment = Alignment.CenterHorizontally) {
            Box(Modifier.size(96.dp).clip(CircleShape).background(iconTile), contentAlignment = Alignment.Center) {
                when {
                    uploading -> CircularProgressIndicator(Modifier.size(32.dp), color = primaryStart, strokeWidth = 3.dp)
                    photo != null -> Image(photo.asImageBitmap(), "عکس پروفایل", Modifier.fillMaxSize())
                    else -> Text(profile.ownerName.take(1).ifBlank { profile.name.take(1).ifBlank { "ش" } },
                        color = primary, fontSize = 40.sp, fontWeight = FontWeight.Bold, fontFamily = vazir)
                }
            }
            Spacer(Modifier.height(8.dp))
            Text("عکس را بزن تا عوض شود", color = muted, fontSize = 13.sp, fontFamily = vazir)
            Text(profile.name.ifBlank { "دکان" }, fontWeight = FontWeight.Bold, fontFamily = vazir,
                style = MaterialTheme.typography.titleLarge)
            if (profile.planLabel.isNotBlank()) Text(profile.planLabel, color = primaryStart, fontSize = 14.sp, fontFamily = vazir)
        }
        Spacer(Modifier.height(16.dp))
        ProfileInfoColumn(remember(profile) { mutableStateOf(profile) })
        ProfileNote(note)
    }
}

// Remove the photo (only when there is one) and reload; failures go to the snackbar.
@Composable
fun ChangeRequestBar(profile: ProfileInfo, shopId: String, token: String, scope: CoroutineScope, onRefresh: () -> Unit) {
    val showSnack = LocalShowSnack.current
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        if (profile.hasPhoto) Box(Modifier.weight(1f)) {
            SecondaryPill("حذف عکس") {
                scope.launch {
                    try {
                        withContext(Dispatchers.IO) { deleteShopPhoto(shopId, token) }
                        showSnack("عکس حذف شد ✓"); onRefresh()
                    } catch (e: Api.ApiError) {
                        showSnack(e.message ?: "خطا شد، دوباره کوشش کن")
                    } catch (e: Exception) {
                        showSnack("اینترنت نیست")
                    }
                }
            }
        }
        Box(Modifier.weight(1f)) { SecondaryPill("تازه کن", onClick = onRefresh) }
    }
}

@Composable
fun ShopNameCard(name: String, onName: (String) -> Unit, owner: String, onOwner: (String) -> Unit,
                 saving: Boolean, note: String, onSave: () -> Unit) {
    GlassCard(Modifier.fillMaxWidth()) {
        Text("نام را عوض کن", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(12.dp))
        Field(name, onName, "نام دکان")
        Spacer(Modifier.height(12.dp))
        Field(owner, onOwner, "نام صاحب دکان")
        Spacer(Modifier.height(12.dp))
        PrimaryButton("ذخیره کن", loading = saving, onClick = onSave)
        ProfileNote(note)
    }
}

@Composable
fun ChangePasswordCard(cur: String, onCur: (String) -> Unit, new: String, onNew: (String) -> Unit,
                       repeat: String, onRepeat: (String) -> Unit, saving: Boolean, note: String, onSave: () -> Unit) {
    GlassCard(Modifier.fillMaxWidth()) {
        Text("رمز را عوض کن", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(12.dp))
        Field(cur, onCur, "رمز فعلی", isPassword = true)
        Spacer(Modifier.height(12.dp))
        Field(new, onNew, "رمز تازه (حداقل ۶ حرف)", isPassword = true)
        Spacer(Modifier.height(12.dp))
        Field(repeat, onRepeat, "تکرار رمز تازه", isPassword = true)
        Spacer(Modifier.height(12.dp))
        PrimaryButton("رمز را عوض کن", loading = saving, onClick = onSave)
        ProfileNote(note)
    }
}

// A change guarded by a one-time code: the new value and "send code" first; once sent, the code
// field and "confirm", with a link back to the first step. label names the value (phone or e-mail).
@Composable
fun OtpGuardCard(label: String, value: String, onValue: (String) -> Unit, code: String, onCode: (String) -> Unit,
                 sending: Boolean, sent: Boolean, confirming: Boolean, note: String, onSend: () -> Unit, onConfirm: () -> Unit) {
    GlassCard(Modifier.fillMaxWidth()) {
        Text("کد به واتس\u200cاپ شماره\u0654 حساب خودت می\u200cآید.", color = muted, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(12.dp))
        Field(value, onValue, label)
        Spacer(Modifier.height(12.dp))
        if (!sent) PrimaryButton("کد بفرست", loading = sending, onClick = onSend)
        else {
            Field(code, onCode, "کد ۶ عددی", keyboardType = KeyboardType.Number)
            Spacer(Modifier.height(12.dp))
            PrimaryButton("تایید کن", loading = confirming, onClick = onConfirm)
            Spacer(Modifier.height(8.dp))
            Text("کد تازه بخواه", Modifier.clickable(onClick = onSend), color = primaryStart, fontFamily = vazir, fontSize = 13.sp)
        }
        ProfileNote(note)
    }
}
