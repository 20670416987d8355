/*
 * Renders one lazy-list item of the shop profile screen as a composable function object: the class
 * implements (LazyItemScope) -> Unit, so an instance is called with the scope wherever an item body is
 * expected. All state is hoisted: every MutableState comes from the caller and is handed on to the
 * section composables, so edits live as long as the caller keeps those states. The shared note
 * state is passed to every section except InfoSection and is shown beneath the cards. The sections
 * receive the coroutine scope, shop id and token, while the item itself only lays them out and
 * bumps reload.
 */
package com.raldavia.shopyaar

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

// Profile list item: the photo, info, name, password, email and phone cards, followed by the status note and a reload button.
class ProfileItemContent(
    private val photoPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val coroutineScope: CoroutineScope,
    private val shopId: String,
    private val token: String,
    private val uploadingPhoto: MutableState<Boolean>,
    private val photoBitmap: MutableState<Bitmap?>,
    private val info: MutableState<ProfileInfo>,
    private val note: MutableState<String>,
    private val editName: MutableState<String>,
    private val editOwner: MutableState<String>,
    private val savingName: MutableState<Boolean>,
    private val curPass: MutableState<String>,
    private val newPass: MutableState<String>,
    private val confirmPass: MutableState<String>,
    private val savingPass: MutableState<Boolean>,
    private val newEmail: MutableState<String>,
    private val emailCodeSent: MutableState<Boolean>,
    private val sendingEmailCode: MutableState<Boolean>,
    private val emailCode: MutableState<String>,
    private val confirmingEmail: MutableState<Boolean>,
    private val newPhone: MutableState<String>,
    private val phoneCodeSent: MutableState<Boolean>,
    private val sendingPhoneCode: MutableState<Boolean>,
    private val phoneCode: MutableState<String>,
    private val confirmingPhone: MutableState<Boolean>,
    private val reload: MutableState<Int>
) : @Composable (LazyItemScope) -> Unit {
    /**
     * The lazy list calls this with its item scope, which the body never uses. The cards always
     * appear in the same fixed order.
     */
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Vertical padding is zero, so the 12dp gaps from spacedBy appear only between children
        // and not at the top or bottom.
        Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 0.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                        GlassCard(modifier = Modifier.fillMaxWidth()) { with(ProfileScreenColumnContent(photoPicker, coroutineScope, shopId, token, uploadingPhoto, photoBitmap, info, note)) { Content() } }
                        GlassCard(modifier = Modifier.fillMaxWidth()) { ProfileInfoColumn(info) }
                        // The name, email and phone sections receive info as well as note, so they
                        // share the same profile state that InfoSection displays.
                        GlassCard(modifier = Modifier.fillMaxWidth()) { ProfileEditNameColumn(coroutineScope, shopId, token, editName, editOwner, savingName, note, info) }
                        // The password section gets no info state and shares only note with the
                        // others.
                        GlassCard(modifier = Modifier.fillMaxWidth()) { ProfilePasswordColumn(coroutineScope, shopId, token, curPass, newPass, confirmPass, savingPass, note) }
                        GlassCard(modifier = Modifier.fillMaxWidth()) { EmailSection(coroutineScope, shopId, token, newEmail, emailCodeSent, sendingEmailCode, note, emailCode, confirmingEmail, info)(this) }
                        GlassCard(modifier = Modifier.fillMaxWidth()) { PhoneSection(coroutineScope, shopId, token, newPhone, phoneCodeSent, sendingPhoneCode, note, phoneCode, confirmingPhone, info)(this) }
                        // The message line is left out whenever note is empty or only whitespace,
                        // so setting note to an empty string hides it.
                        if (note.value.isNotBlank()) Text(note.value, fontFamily = vazir, color = primaryStart, fontSize = 14.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                        // Each tap adds one to reload, so the value changes on every press. At
                        // Int.MAX_VALUE it wraps to a negative number, which is still a change.
                        SecondaryPill("تازه کن") { reload.value++ }
                    }
    }
}
