/*
 * Shows and edits a shop's stock. A reload counter keys a LaunchedEffect that fetches the
 * inventory JSON on the IO dispatcher and parses it into StockItem rows. The plus and minus
 * buttons change those rows only locally, through setQty, until the save button sends every row's
 * id and quantity in one object. Adding a product instead sends the whole product list plus the
 * new entry, then bumps the counter so the list is fetched again. All state is remembered inside
 * InventoryScreen, and the helper functions take its state holders; load failures go to error, while
 * save and add results go to note.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Label
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

// ─────────────────────────────────────────────────────────────────────────────
//  Inventory — edit the stock amount of each product (product × amount in one
//  table) and save it; new products can be added to the list here too.
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Each call to the helpers below changes remembered state, which recomposes the whole list, so
 * rows always reflect items as it is at that moment.
 */
@Composable
fun InventoryScreen(shopId: String, token: String) {
    /**
     * Always replaced with a new list, never mutated in place, so Compose sees each change and
     * recomposes.
     */
    val itemsState = remember { mutableStateOf(listOf<StockItem>()) }
    var items by itemsState
    /**
     * Separates "not yet fetched" from "fetched but empty". It gates the empty state and the
     * footer hint, and it hides the loading row on later reloads.
     */
    var loaded by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    val noteState = remember { mutableStateOf("") }
    var note by noteState
    /**
     * Starts true so the first frame shows the loading row before the effect has run.
     */
    var loading by remember { mutableStateOf(true) }
    val savingState = remember { mutableStateOf(false) }
    val saving by savingState
    val addingState = remember { mutableStateOf(false) }
    val adding by addingState
    /**
     * Only ever used as the LaunchedEffect key. Each increment cancels any fetch still running and
     * starts a new one.
     */
    val reloadState = remember { mutableStateOf(0) }
    var reload by reloadState
    /**
     * Each product's count as the server last gave or took it, by id. A row whose count differs
     * holds an unsaved edit, which a reload keeps.
     */
    val serverQty = remember { mutableMapOf<Int, Int>() }

    // Fields for adding a new product.
    val newNameState = remember { mutableStateOf("") }
    var newName by newNameState
    /**
     * Kept as raw text while typing; it is parsed only when addProduct runs.
     */
    val newPriceState = remember { mutableStateOf("") }
    var newPrice by newPriceState
    val newQtyState = remember { mutableStateOf("") }
    var newQty by newQtyState
    val scope = rememberCoroutineScope()

    /**
     * Rows with a missing or negative id, or a blank name, are skipped. The quantity comes from
     * the settings "stock" map keyed by the id as a string; otherwise it falls back to the
     * product's own qty, then stock, then quantity field, then 0. For example, {"id":7,"stock":3}
     * gives 5 when the map holds "7":5, and gives 3 when it has no "7".
     */
    fun loadFrom(j: JSONObject) {
        val s = settingsObj(j)
        val stock = s.optJSONObject("stock")
        val arr = s.optJSONArray("products")
        val out = mutableListOf<StockItem>()
        // With no products array the loop is skipped, so items becomes empty while loaded still
        // turns true and the empty state shows.
        if (arr != null) for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val id = obj.optInt("id", -1)
            if (id < 0) continue
            val name = obj.optString("name")
            if (name.isBlank()) continue
            val price = obj.optLong("price", 0L)
            val qty = if (stock != null && stock.has(id.toString())) {
                stock.optInt(id.toString(), 0)
            } else {
                obj.optInt("qty", obj.optInt("stock", obj.optInt("quantity", 0)))
            }
            // Negative counts from the server are clamped to 0.
            out.add(StockItem(id, name, price, qty.coerceAtLeast(0)))
        }
        items = out.map { row -> items.find { it.id == row.id && it.qty != serverQty[row.id] }?.let { row.copy(qty = it.qty) } ?: row }
        out.forEach { serverQty[it.id] = it.qty }
        loaded = true
    }

    /**
     * Runs on first composition and again each time reload changes.
     */
    LaunchedEffect(reload) {
        loading = true
        error = ""
        try {
            val j = withContext(Dispatchers.IO) { fetchInventory(shopId, token) }
            // withContext returns to the effect's dispatcher, so loadFrom writes its state off the
            // IO thread.
            loadFrom(j)
        } catch (e: CancellationException) {
            // Replaced by the load that the new reload value started, which sets the state itself.
            throw e
        } catch (e: Api.ApiError) {
            error = e.message ?: "خطا شد، دوباره کوشش کن"
        } catch (e: Exception) {
            error = "انترنت نیست"
        }
        // Cleared whether the fetch succeeded or failed, so the loading row never sticks.
        loading = false
    }

    // Reload every time the screen resumes.
    OnResume { reload++ }

    /**
     * The 96dp bottom padding leaves room below the add form.
     */
    LazyColumn(
        modifier = Modifier
            .fillMaxSize(),
        contentPadding = PaddingValues(bottom = 96.dp),
    ) {
        item(content = InventoryLambdas.titleItem)
        item {
            Text(
                text = "با فروش هر جنس از داخل ربات، موجودی همین‌جا کم می‌شود و جنسی که صفر شد از منوی خرید می‌افتد.",
                fontFamily = vazir,
                fontSize = 12.5.sp,
                color = textSecondary,
                modifier = Modifier.padding(horizontal = 18.dp),
            )
            Spacer(Modifier.height(10.dp))
        }

        // Shown only before the first successful load; later reloads keep the old rows visible
        // instead.
        if (loading && !loaded) item { LoadingRow() }

        // Shown above any rows already loaded, which stay on screen after a failed reload.
        if (error.isNotBlank()) item {
            Text(
                text = error,
                fontFamily = vazir,
                fontSize = 12.sp,
                color = danger,
                modifier = Modifier.padding(horizontal = 18.dp),
            )
        }

        // All product rows, the footer, the save button and the add form sit in one lazy item, so
        // they are composed together rather than one by one.
        item {
            if (loaded && items.isEmpty()) {
                EmptyState("هنوز جنسی در فروشگاه نیست.", Icons.Outlined.Inventory2)
            }

            items.forEach {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 4.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .background(card)
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = it.name,
                            fontFamily = vazir,
                            fontWeight = FontWeight.Bold,
                            fontSize = 14.sp,
                            color = textPrimary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The price line appears only for a positive price, so 0 shows no price.
                        if (it.price > 0) Text(
                            text = formatToman(it.price),
                            fontFamily = vazir,
                            fontSize = 11.sp,
                            color = textSecondary,
                        )
                    }
                    // Each press changes the count by one; setQty applies the lower bound.
                    StepButton("−") { setQty(itemsState, it.id, it.qty - 1) }
                    // The count turns the danger colour at zero.
                    Text(
                        text = it.qty.toString(),
                        fontFamily = vazir,
                        fontWeight = FontWeight.ExtraBold,
                        fontSize = 16.sp,
                        color = if (it.qty <= 0) danger else textPrimary,
                        modifier = Modifier.widthIn(min = 38.dp),
                        textAlign = TextAlign.Center,
                    )
                    StepButton("+") { setQty(itemsState, it.id, it.qty + 1) }
                }
            }

            if (loaded) Text(
                text = "فقط جنس‌هایی که عدد داخلشان پر است می‌توانند کم شوند؛ صفر یعنی نامحدود.",
                fontFamily = vazir,
                fontSize = 11.sp,
                color = textSecondary,
                modifier = Modifier.padding(horizontal = 18.dp),
            )
            // The colour is picked by suffix: the success messages end with ✓, and every other
            // note is shown as an error.
            if (note.isNotBlank()) Text(
                text = note,
                fontFamily = vazir,
                fontSize = 12.sp,
                color = if (note.endsWith("✓")) ok else danger,
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp),
            )
            Spacer(Modifier.height(8.dp))
            // Passes the saving flag and a call to saveStock; each save sends the full
            // current table.
            BrandButton(if (saving) "در حال ذخیره…" else "ذخیره موجودی", saving) {
                saveStock(scope, savingState, noteState, itemsState, shopId, token, serverQty)
            }
            Spacer(Modifier.height(18.dp))

            // ── Add a new product to the list. ──
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(card)
                    .padding(14.dp),
            ) {
                Text("جنس جدید", fontFamily = vazir, fontWeight = FontWeight.ExtraBold, fontSize = 14.sp, color = textPrimary)
                Spacer(Modifier.height(10.dp))
                // Any edit in the add form clears note, so an old result message disappears once
                // the user starts typing.
                CheckoutField(newName, "نام جنس", Icons.Outlined.Label, error = false) {
                    newName = it; note = ""
                }
                Spacer(Modifier.height(8.dp))
                Row(modifier = Modifier.fillMaxWidth()) {
                    Box(
                        modifier = Modifier
                            .weight(0.55f)
                            .clip(RoundedCornerShape(14.dp))
                            .background(cardSoft)
                            .padding(horizontal = 14.dp, vertical = 15.dp),
                        contentAlignment = Alignment.CenterEnd,
                    ) {
                        BasicTextField(
                            value = newQty,
                            onValueChange = { newQty = it; note = "" },
                            singleLine = true,
                            textStyle = TextStyle(
                                color = textPrimary, fontFamily = vazir, fontSize = 14.sp, textAlign = TextAlign.End,
                            ),
                            cursorBrush = SolidColor(primary),
                            decorationBox = { inner ->
                                if (newQty.isEmpty()) Text(
                                    "موجودی", color = textSecondary, fontFamily = vazir,
                                    fontSize = 13.sp, textAlign = TextAlign.End, modifier = Modifier.fillMaxWidth(),
                                )
                                inner()
                            },
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(14.dp))
                            .background(cardSoft)
                            .padding(horizontal = 14.dp, vertical = 15.dp),
                        contentAlignment = Alignment.CenterEnd,
                    ) {
                        BasicTextField(
                            value = newPrice,
                            onValueChange = { newPrice = it.filter { ch -> ch.isDigit() }; note = "" },
                            singleLine = true,
                            textStyle = TextStyle(
                                color = textPrimary, fontFamily = vazir, fontSize = 14.sp, textAlign = TextAlign.End,
                            ),
                            cursorBrush = SolidColor(primary),
                            decorationBox = { inner ->
                                if (newPrice.isEmpty()) Text(
                                    "قیمت (تومان)", color = textSecondary, fontFamily = vazir,
                                    fontSize = 13.sp, textAlign = TextAlign.End, modifier = Modifier.fillMaxWidth(),
                                )
                                inner()
                            },
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
                // Receives adding || saving, so it shares the state with the save request.
                BrandButton(
                    if (adding) "در حال افزودن…" else "افزودن به فهرست",
                    adding || saving,
                ) {
                    addProduct(scope, newNameState, newPriceState, newQtyState, noteState, addingState, itemsState, shopId, token, reloadState)
                }
            }
        }
    }
}

/**
 * Only the row with the matching id changes. The clamp keeps the minus button from going below
 * zero: qty 0 minus one gives -1, which becomes 0.
 */
fun setQty(itemsState: MutableState<List<StockItem>>, id: Int, q: Int) {
    var items by itemsState
    items = items.map { if (it.id == id) it.copy(qty = q.coerceAtLeast(0)) else it }
}

/**
 * saving is set before launching, so the button label flips at once.
 */
fun saveStock(
    scope: CoroutineScope, savingState: MutableState<Boolean>, noteState: MutableState<String>,
    itemsState: MutableState<List<StockItem>>, shopId: String, token: String,
    serverQty: MutableMap<Int, Int> = mutableMapOf(),
) {
    var saving by savingState
    var note by noteState
    val items by itemsState
    saving = true
    note = ""
    scope.launch {
        try {
            val j = JSONObject()
            // Builds an object keyed by id string, such as {"3":5,"7":0}, from items as read
            // when the coroutine runs.
            items.forEach { j.put(it.id.toString(), it.qty) }
            withContext(Dispatchers.IO) { saveInventory(shopId, token, j) }
            for (k in j.keys()) serverQty[k.toInt()] = j.getInt(k)
            note = "ذخیره شد ✓"
        } catch (e: Api.ApiError) {
            note = e.message ?: "خطا شد، دوباره کوشش کن"
        } catch (e: Exception) {
            note = "انترنت نیست"
        }
        // Runs after both the success and the failure paths, because neither catch block
        // rethrows.
        saving = false
    }
}

/**
 * Trims the inputs and applies latinDigits before parsing, so input like " 12 " becomes 12. An
 * empty or non-numeric price or quantity gives null, shows a message and sends no request.
 */
fun addProduct(
    scope: CoroutineScope, newNameState: MutableState<String>, newPriceState: MutableState<String>,
    newQtyState: MutableState<String>, noteState: MutableState<String>, addingState: MutableState<Boolean>,
    itemsState: MutableState<List<StockItem>>, shopId: String, token: String, reloadState: MutableState<Int>,
) {
    var newName by newNameState
    var newPrice by newPriceState
    var newQty by newQtyState
    var note by noteState
    var adding by addingState
    val items by itemsState
    var reload by reloadState
    val name = newName.trim()
    val price = newPrice.trim().latinDigits().toLongOrNull()
    val qty = newQty.trim().latinDigits().toIntOrNull()
    if (name.isBlank() || price == null || price < 0 || qty == null || qty < 0) {
        note = "نام، قیمت و موجودی را درست بنویس"
        return
    }
    // Set before launching; the add button also reads saving, so it stays unavailable while a
    // stock save runs.
    adding = true
    note = ""
    scope.launch {
        try {
            // Every existing product is sent back with only id, name and price. The new entry
            // is appended with name, price and stock, and has no id.
            val arr = JSONArray()
            items.forEach {
                arr.put(JSONObject().put("id", it.id).put("name", it.name).put("price", it.price))
            }
            arr.put(
                JSONObject().put("name", name).put("price", price).put("stock", qty)
            )
            withContext(Dispatchers.IO) { saveProducts(shopId, token, arr) }
            // The inputs are cleared only after saveProducts returns, so a failed request
            // keeps what the user typed.
            newName = ""
            newPrice = ""
            newQty = ""
            note = "جنس اضافه شد ✓"
            // Triggers the LaunchedEffect to fetch again, so the new product appears as the
            // server now holds it.
            reload++
        } catch (e: Api.ApiError) {
            note = e.message ?: "خطا شد، دوباره کوشش کن"
        } catch (e: Exception) {
            note = "انترنت نیست"
        }
        adding = false
    }
}

/**
 * Draws a 48dp circle that is clickable across its whole area and shows label in the primary
 * colour.
 */
@Composable
fun StepButton(label: String, onClick: () -> Unit) {
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .size(48.dp)
            .clip(CircleShape)
            .background(iconTile)
            .clickable { onClick() },
    ) {
        Text(
            text = label,
            fontFamily = vazir,
            fontWeight = FontWeight.Bold,
            fontSize = 20.sp,
            color = primary,
        )
    }
}
