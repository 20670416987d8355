/*
 * Draws the shop profile header: a round avatar tile, the shop and owner names, plan and
 * subscription lines, the remaining-reply count and, when a photo exists, a delete link. All data
 * comes from MutableState holders passed to the constructor, so reading their values inside
 * Content makes the Compose runtime recompose when the caller changes them. Tapping the avatar
 * opens the image picker, whose result is handled by whoever built the launcher. Tapping delete
 * starts deleteShopPhoto in the given coroutine scope.
 */
package com.raldavia.shopyaar

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the launcher, scope, credentials and state holders. Content only reads the states and
 * never assigns them.
 */
class ProfileScreenColumnContent(
    private val photoPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val scope: CoroutineScope,
    private val shopId: String,
    private val token: String,
    private val uploadingPhoto: MutableState<Boolean>,
    private val photoBitmap: MutableState<Bitmap?>,
    private val info: MutableState<ProfileInfo>,
    private val note: MutableState<String>
){
    /**
     * Declared on ColumnScope, so it can only be called from inside a Column's content.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            val launchPicker = remember(photoPicker) { { photoPicker.launch("image/*") } }
            Box(
                Modifier
                    .size(96.dp)
                    .clip(CircleShape)
                    .background(iconTile)
                    .clickable(onClick = launchPicker),
                contentAlignment = Alignment.Center,
            ) {
                // Branches are checked in order. An upload in progress hides even a loaded bitmap,
                // and a bitmap hides the letter fallback. The fallback takes the first character
                // of ownerName, then of name, then a fixed letter; e.g. ownerName "" and name
                // "Ali" shows "A".
                when {
                    uploadingPhoto.value -> CircularProgressIndicator(
                        Modifier.size(32.dp),
                        color = primaryStart,
                        strokeWidth = 3.dp
                    )

                    // The !! holds because the value was checked non-null in this branch condition
                    // within the same composition pass.
                    photoBitmap.value != null -> Image(
                        photoBitmap.value!!.asImageBitmap(), contentDescription = "عکس پروفایل",
                        modifier = Modifier.fillMaxSize()
                    )

                    else -> Text(
                        info.value.ownerName.firstOrNull()?.toString()
                            ?: info.value.name.firstOrNull()?.toString() ?: "ش",
                        color = primary,
                        fontSize = 40.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = vazir
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(
                "عکس را بزن تا عوض شود", color = muted, fontSize = 13.sp,
                fontFamily = vazir
            )
            Spacer(Modifier.height(8.dp))
            // ifBlank also treats a whitespace-only name as missing and shows the fixed word.
            Text(
                info.value.name.ifBlank { "دکان" },
                fontWeight = FontWeight.Bold,
                fontFamily = vazir,
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                info.value.ownerName,
                color = muted,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(8.dp))
            // A whitespace-only label becomes empty, but the Text is still composed and keeps its
            // line height.
            Text(
                info.value.planLabel.takeIf { it.isNotBlank() }.orEmpty(),
                color = primaryStart,
                fontSize = 14.sp,
                fontFamily = vazir
            )
            Text(
                when {
                    // A non-blank end value takes priority over the activated check below.
                    info.value.subscriptionEnd.isNotBlank() -> {
                        // Keeps the first ten characters, e.g. "yyyy-MM-ddTHH:mm:ss" becomes its
                        // "yyyy-MM-dd" part. Shorter strings are kept whole.
                        val day = info.value.subscriptionEnd.take(10)
                        // A negative daysLeft drops the suffix, while zero still shows the count.
                        val left = if (info.value.daysLeft >= 0) " — ${fa(info.value.daysLeft)} روز مانده" else ""
                        "تا $day$left"
                    }

                    // Only an explicit false shows the inactive message. Any other value yields an
                    // empty line.
                    info.value.activated == false -> "اشتراک فعال نیست"
                    else -> ""
                },
                color = muted,
                fontSize = 14.sp,
                fontFamily = vazir
            )
            // Always shown, even when both counts are zero.
            Text(
                "پاسخ مانده: ${fa(info.value.messagesLeft)} از ${fa(info.value.planMonthly)}",
                color = muted,
                fontSize = 14.sp,
                fontFamily = vazir
            )
            // Depends on hasPhoto from info, not on whether photoBitmap is loaded.
            if (info.value.hasPhoto) {
                Spacer(Modifier.height(8.dp))
                // The trailing Unit makes the lambda return Unit, as onClick expects, instead of
                // the Job from launch.
                val onDelete = remember(scope, shopId, token) { { scope.launch { RemovePhotoAction(shopId, token, photoBitmap, info, note)() }; Unit } }
                Text(
                    "حذف عکس",
                    color = danger,
                    fontSize = 13.sp,
                    fontFamily = vazir,
                    modifier = Modifier.clickable(onClick = onDelete)
                )
            }
        }
    }

}
