/*
 * Handles a picked photo: downscale on IO, upload, then rebuild a Bitmap for display and update
 * the shared Compose state. Every outcome, including failures, ends as a message in note.
 */
package com.raldavia.shopyaar

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun profilePhotoPicker(
    context: Context,
    uri: Uri,
    note: MutableState<String>,
    shopId: String,
    token: String,
    photoBitmap: MutableState<Bitmap?>,
    info: MutableState<ProfileInfo>,
    uploadingPhoto: MutableState<Boolean>
) {
    try {
        val url = withContext(Dispatchers.IO) { profileDownscalePhoto(context, uri) }
        // A null result skips the upload entirely and only sets the retry message.
        if (url == null) {
            note.value = "این عکس خوانده نشد — یک عکس دیگر بگیر"
        } else {
            // The upload runs first; if it throws, photoBitmap and hasPhoto stay unchanged.
            withContext(Dispatchers.IO) { profileUploadPhoto(shopId, token, url) }
            val bmp = withContext(Dispatchers.Default) { profileBitmapFromUrl(url) }
            photoBitmap.value = bmp
            info.value = info.value.copy(hasPhoto = true)
            note.value = "عکس ذخیره شد ✓"
        }
    } catch (e: Api.ApiError) {
        note.value = e.message ?: "خطا شد، دوباره کوشش کن"
    } catch (e: Exception) {
        note.value = "اینترنت نیست"
    }

    // Reached after success and after any caught Exception, so the uploading flag clears.
    uploadingPhoto.value = false
}
