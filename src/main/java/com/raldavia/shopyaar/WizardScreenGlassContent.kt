/*
 * Draws the body of the setup wizard's current step inside WizardScreen's card. Every value is
 * hoisted in WizardScreen and arrives with its setter, so edits made here are what
 * wizardScreenSaveAndGo later sends. The error line under each step shows both the hour check and
 * a failed save.
 */
package com.raldavia.shopyaar

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Draws the wizard body in the caller's column, using with(col), from values that all arrive with
 * their setters. It keeps only three pieces of its own state: the new-product row of step 3, the
 * product choices of step 5 and the month choice of the last step. Each of these is remembered
 * inside its branch of the when, so Compose forgets it once that step leaves the screen. For
 * example, a product name typed on step 3 but never added is gone when the user returns to that
 * step.
 */
@Composable
fun wizardScreenGlassContent(
    col: ColumnScope,
    discounts: SnapshotStateList<String>,
    products: SnapshotStateList<WizardProduct>,
    shopId: String,
    token: String,
    ctx: Context,
    scope: CoroutineScope,
    showSnack: (String) -> Unit,
    step: Int, setStep: (Int) -> Unit,
    greeting: String, setGreeting: (String) -> Unit,
    alwaysOpen: Boolean, setAlwaysOpen: (Boolean) -> Unit,
    hourStart: String, setHourStart: (String) -> Unit,
    hourEnd: String, setHourEnd: (String) -> Unit,
    priceFirstInput: String, setPriceFirstInput: (String) -> Unit,
    priceRenewInput: String, setPriceRenewInput: (String) -> Unit,
    planLabelInput: String, setPlanLabelInput: (String) -> Unit,
    instructions: String, setInstructions: (String) -> Unit,
    personalize: PersonalizePrefs, setPersonalize: (PersonalizePrefs) -> Unit,
    error: String, setError: (String) -> Unit,
    wPlanLabel: String, setWPlanLabel: (String) -> Unit,
    wPlanAgreed: Boolean, setWPlanAgreed: (Boolean) -> Unit,
    wPriceFirst: Long, setWPriceFirst: (Long) -> Unit,
    wPriceRenew: Long, setWPriceRenew: (Long) -> Unit,
    wPrepay: List<PrepayOption>, setWPrepay: (List<PrepayOption>) -> Unit,
    loading: Boolean, setLoading: (Boolean) -> Unit,
) = with(col) {
    val hint = MaterialTheme.typography.bodySmall
    // Step numbers: 0 greeting, 1 opening hours, 2 discounts, 3 products, 4 bot instructions, 5
    // personalisation, 6 WhatsApp connection. Any other value, 7 or more, shows the plan and
    // payment.
    when (step) {
        0 -> {
            Text("اگر مشتری فقط سلام کند، بات همین پیام را می‌فرستد.", style = hint)
            Spacer(Modifier.height(12.dp))
            Field(greeting, setGreeting, "پیام خوش‌آمد", singleLine = false, minLines = 3)
        }
        1 -> {
            ToggleRow("همیشه باز", "بات در همهٔ ساعت‌ها جواب بدهد", alwaysOpen, setAlwaysOpen)
            // With always-open on, the hours are neither checked nor edited.
            if (!alwaysOpen) {
                Spacer(Modifier.height(12.dp))
                Field(hourStart, setHourStart, "از ساعت", placeholder = "08:00")
                Spacer(Modifier.height(12.dp))
                Field(hourEnd, setHourEnd, "تا ساعت", placeholder = "22:00")
            }
        }
        2 -> {
            Text("فیصدی‌های تخفیف که بات می‌تواند پیشنهاد بدهد (۰ تا ۱۰۰).", style = hint)
            // The delete lambda runs on a later click, not while this loop runs, so removeAt does
            // not disturb the iteration. The next composition renumbers the rows: deleting the
            // second of ["10", "20", "30"] leaves ["10", "30"], labelled ۱ and ۲. Values stay as
            // typed text, and this step does not check the 0 to 100 range from the hint.
            discounts.forEachIndexed { i, d ->
                Spacer(Modifier.height(12.dp))
                Field(d, { discounts[i] = it }, "فیصدی تخفیف ${fa(i + 1)}", keyboard = KeyboardType.Number)
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                    LinkText("حذف") { discounts.removeAt(i) }
                }
            }
            Spacer(Modifier.height(8.dp))
            // An empty string adds one more blank field to the list above.
            LinkText("+ تخفیف تازه") { discounts.add("") }
        }
        3 -> {
            products.forEachIndexed { i, p ->
                ProductRowContent(p, i, products)
                Spacer(Modifier.height(12.dp))
            }
            // A new row is typed here and joins the list only with a name.
            var name by remember { mutableStateOf("") }
            var price by remember { mutableStateOf("") }
            var qty by remember { mutableStateOf("") }
            Field(name, { name = it }, "نام جنس")
            Spacer(Modifier.height(12.dp))
            Field(price, { price = it }, "قیمت (افغانی)", keyboard = KeyboardType.Number)
            Spacer(Modifier.height(12.dp))
            Field(qty, { qty = it }, "تعداد موجود", keyboard = KeyboardType.Number)
            Spacer(Modifier.height(12.dp))
            SecondaryPill("+ افزودن جنس") {
                if (name.isBlank()) setError("نام جنس را بنویس")
                else {
                    // Only the name is required; price and quantity are trimmed text and may be
                    // blank. A successful add also clears any earlier name error.
                    products.add(WizardProduct(name.trim(), price.trim(), qty.trim()))
                    name = ""; price = ""; qty = ""; setError("")
                }
            }
        }
        4 -> {
            Text("به بات بگو چطور با مشتری رفتار کند؛ مثلاً فقط جنس‌های موجود را پیشنهاد بده.", style = hint)
            Spacer(Modifier.height(12.dp))
            Field(instructions, setInstructions, "دستور بات", singleLine = false, minLines = 3)
        }
        5 -> {
            // The products the server knows (with their ids) feed the "which products to sell" list.
            var choices by remember { mutableStateOf<List<ProductChoice>>(emptyList()) }
            // Keyed on Unit, so it runs once each time step 5 enters the screen. The shop is
            // loaded on the IO dispatcher, and any exception leaves the list empty, so the form
            // still draws without product choices.
            LaunchedEffect(Unit) {
                choices = try {
                    productsFromSettings(settingsObj(withContext(Dispatchers.IO) { loadShop(shopId, token) }))
                } catch (e: Exception) {
                    emptyList()
                }
            }
            PersonalizeForm(personalize, setPersonalize, choices)
        }
        6 -> {
            val waStatus = remember { mutableStateOf("") }
            // The status holder is remembered in this branch, so it starts empty each time step 6
            // is shown. invoke(this) runs the returned content in this column's scope.
            ConnectWhatsAppContent(shopId, token, ctx, showSnack, waStatus).invoke(this)
        }
        else -> {
            if (wPlanLabel.isNotBlank()) Text(wPlanLabel, style = MaterialTheme.typography.titleMedium)
            Text("ماه اول: ${fa(wPriceFirst)} افغانی", style = MaterialTheme.typography.bodyMedium)
            Text("هر ماه بعد: ${fa(wPriceRenew)} افغانی", style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(12.dp))
            ToggleRow("با این شرایط موافقم", "پرداخت بعد از موافقت ثبت می‌شود", wPlanAgreed, setWPlanAgreed)
            Spacer(Modifier.height(12.dp))
            // "1" is a single month; each prepay option pays its months at once.
            var months by remember { mutableStateOf("1") }
            // With no prepay options the choice row is not drawn, and months stays "1".
            if (wPrepay.isNotEmpty()) {
                ChoiceRow(
                    "مدت پرداخت",
                    listOf("1" to "یک ماه") + wPrepay.map { "${it.months}" to "${fa(it.months)} ماه" },
                    months,
                ) { months = it }
                wPrepay.forEach {
                    Text(
                        "${fa(it.months)} ماه: ${fa(it.total)} افغانی (ماهانه ${fa(it.perMonth)}، ${fa(it.discount)}٪ تخفیف)",
                        style = hint,
                    )
                }
                Spacer(Modifier.height(12.dp))
            }
            // Tapping is blocked until the user agrees. While loading is true the button shows a
            // spinner and ignores taps, which stops a second request being sent. requestPayment
            // receives the loading and error values with their setters, so it can change both.
            PrimaryButton("درخواست پرداخت", enabled = wPlanAgreed, busy = loading) {
                requestPayment(
                    scope, SetterState(loading, setLoading), SetterState(error, setError), showSnack,
                    shopId, token, "renew", months.toInt(),
                )
            }
            Spacer(Modifier.height(8.dp))
            Text("پرداخت دستی است: درخواست را ثبت کن، در واتس‌اپ رسید را بفرست؛ بعد از تایید فعال می‌شود.", style = hint)
        }
    }
    // Placed after the when, so the one error line shows under every step, for example the
    // missing-name message of step 3.
    ErrorText(error)
}
