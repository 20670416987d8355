/*
 * Posts a remove_photo action to the shop's profile endpoint. On success it clears the shown
 * bitmap, marks the profile as having no photo and sets a confirmation note; any exception but a
 * cancellation sets a retry note instead.
 */
package com.raldavia.shopyaar

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class RemovePhotoAction(
    private val shopId: String,
    private val token: String,
    private val photoBitmap: MutableState<Bitmap?>,
    private val info: MutableState<ProfileInfo>,
    private val note: MutableState<String>
) {
    suspend operator fun invoke() {
        try {
            // The post runs on the IO dispatcher, and local state changes only after it returns
            // without throwing.
            withContext(Dispatchers.IO) {
                Api.post("/$shopId/profile", token, JSONObject().put("action", "remove_photo"))
            }
            photoBitmap.value = null
            info.value = info.value.copy(hasPhoto = false)
            note.value = "عکس حذف شد ✓"
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            note.value = "خطا شد، دوباره کوشش کن"
        }
    }
}

/** The remove_photo call alone; callers update their own state (or reload) once it returns. */
internal fun deleteShopPhoto(shopId: String, token: String): JSONObject =
    Api.post("/$shopId/profile", token, JSONObject().put("action", "remove_photo"))
