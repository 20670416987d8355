/*
 * Backend stand-in for the tests and for README's start command (the app pointed at it through the
 * system property "shopyaar.api" = start()'s result). One JDK HttpServer on 127.0.0.1 keeps shops,
 * chats, orders and payments in memory as plain org.json objects (open to test code through
 * `shops`), optionally loaded from stubs/seed.json, and serves the app API under /api/app and the
 * panel API under /api/panel, computing every reply from what it holds. What only an outside party
 * does gets a plain stand-in: one-time codes "sent to WhatsApp" go to `log` and System.out, pairing
 * codes are generated per request, and payments stay pending (only test code marks a shop paid).
 * Run alone: java -cp <test classes + org.json> com.raldavia.shopyaar.stub.StubServerKt [seed.json] [port]
 */
package com.raldavia.shopyaar.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

class StubServer(seed: JSONObject? = null) {
    /** Shops by id: account fields, token, settings, chats, orders, payments, codes, waha_status. */
    val shops = LinkedHashMap<String, JSONObject>()
    /** Prices, plans, prepay discounts, bundle size and low-stock limit. */
    private val config = JSONObject(DEFAULTS)
    /** What happened, one line each; the one-time codes "sent to WhatsApp" are written here. */
    val log: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    private val rnd = SecureRandom()
    private var server: HttpServer? = null
    private var root = ""

    private class Fail(val code: Int, msg: String) : Exception(msg)

    init {
        seed?.optJSONArray("shops").objs().forEach { addShop(resolveTimes(it) as JSONObject) }
    }

    /** Starts on a free port (or [port]) and returns the app API root, e.g. http://127.0.0.1:PORT/api/app. */
    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        root = "http://127.0.0.1:${s.address.port}"
        return "$root/api/app"
    }

    fun stop() { server?.stop(0); server = null }

    /** Adds a shop, filling what a new shop starts with (token, empty data, not activated, WhatsApp "scan"). */
    fun addShop(shop: JSONObject): JSONObject {
        val id = shop.optString("id").ifBlank { ((shops.keys.mapNotNull { it.toIntOrNull() }.maxOrNull() ?: 0) + 1).toString() }
        shop.put("id", id)
        if (shop.optString("token").isBlank()) shop.put("token", (1..32).map { "0123456789abcdef"[rnd.nextInt(16)] }.joinToString(""))
        for (k in listOf("settings", "codes")) if (shop.optJSONObject(k) == null) shop.put(k, JSONObject())
        for (k in listOf("chats", "orders", "payments")) if (shop.optJSONArray(k) == null) shop.put(k, JSONArray())
        if (!shop.has("activated")) shop.put("activated", false)
        if (!shop.has("waha_status")) shop.put("waha_status", "scan")
        if (!shop.has("plan")) shop.put("plan", config.optString("default_plan"))
        shops[id] = shop
        return shop
    }

    private fun note(s: String) { log.add(s); println("[stub] $s") }

    // ── HTTP ──────────────────────────────────────────────────────────────────────────────────────

    private fun handle(ex: HttpExchange) {
        var code = 200
        var type = "application/json; charset=utf-8"
        val bytes = try {
            when (val r = synchronized(this) { route(ex) }) {
                is ByteArray -> { type = "audio/wav"; r }
                else -> r.toString().toByteArray()
            }
        } catch (f: Fail) {
            code = f.code; JSONObject().put("error", f.message).toString().toByteArray()
        } catch (e: Exception) {
            code = 500; note("500 ${ex.requestURI}: $e")
            JSONObject().put("error", "خطای سرور").toString().toByteArray()
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): Any {
        val method = ex.requestMethod
        val p = ex.requestURI.path.split('/').filter { it.isNotEmpty() }
        val text = ByteArrayOutputStream().also { ex.requestBody.copyTo(it) }.toString("UTF-8")
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        if (method == "GET" && p.size == 3 && p[0] == "media") return wav(p[1], p[2])
        if (p.size < 3 || p[0] != "api" || p[1] !in listOf("app", "panel")) throw Fail(400, "مسیر درست نیست")
        if (method == "POST" && p[1] == "app" && p.size == 3 && p[2] == "register") return register(body)
        if (method == "POST" && p[1] == "app" && p.size == 3 && p[2] == "login") return login(body)
        val shop = shops[p[2]] ?: throw Fail(404, "حساب پیدا نشد")
        if (ex.requestHeaders.getFirst("X-Panel-Token") != shop.optString("token"))
            throw Fail(401, "نشست تمام شده — دوباره وارد شو")
        val tail = p.drop(3)
        val arg = tail.getOrNull(1).orEmpty()
        val sig = "$method ${p[1]}/" + tail.mapIndexed { i, s -> if (i == 1 && tail.size == 3) "*" else s }.joinToString("/")
        val s = shop.getJSONObject("settings")
        return when (sig) {
            "GET app/settings" -> JSONObject().put("settings", s).put("shop", flags(shop))
            "POST app/settings" -> { mergeSettings(s, body); JSONObject().put("settings", s) }
            "GET app/analytics" -> analytics(shop)
            "GET app/behaviour" -> behaviour(shop)
            "GET app/chats" -> chatList(shop, Regex("(?:^|&)limit=(\\d+)").find(ex.requestURI.rawQuery.orEmpty())?.groupValues?.get(1)?.toInt() ?: 50)
            "GET app/chats/*/messages" -> messages(shop, arg)
            "GET app/orders" -> JSONObject().put("orders", JSONArray(shop.getJSONArray("orders").objs().sortedByDescending { it.optString("created_at") }))
            "POST app/orders/*/status" -> setStatus(shop, arg, body.optString("status"))
            "GET app/profile" -> JSONObject().put("profile", profile(shop))
            "GET app/profile/photo" -> JSONObject().put("photo", shop.optString("photo"))
            "POST app/profile" -> profileAction(shop, body)
            "POST app/voice-setting" -> { s.put("reply_mode", body.optString("reply_mode")); JSONObject().put("settings", s) }
            "POST app/payment" -> payment(shop, body)
            "GET panel/waha/status" -> JSONObject().put("status", shop.optString("waha_status"))
            "POST panel/waha/request-code" -> pairingCode(shop, body.optString("phone"))
            "GET panel/orders/*/invoice" -> JSONObject().put("invoice", invoice(shop, order(shop, arg)))
            else -> throw Fail(400, "مسیر درست نیست")
        }
    }

    // ── Account ───────────────────────────────────────────────────────────────────────────────────

    private fun register(b: JSONObject): JSONObject {
        // The app checks the fields before sending; the server checks what only it knows.
        val phone = digits(b.optString("phone"))
        if (phoneTaken(phone)) throw Fail(409, "این شماره قبلاً ثبت شده — وارد شو")
        val shop = addShop(JSONObject().put("name", b.optString("shop_name")).put("owner_name", b.optString("owner_name"))
            .put("phone", phone).put("email", b.optString("email")).put("password", b.optString("password"))
            .put("shop_type", b.optString("shop_type")))
        note("registered shop ${shop.optString("id")} (phone $phone)")
        return authReply(shop)
    }

    private fun login(b: JSONObject): JSONObject {
        val phone = digits(b.optString("phone"))
        val shop = shops.values.firstOrNull { it.optString("phone") == phone && phone.isNotEmpty() }
        if (shop == null || shop.optString("password") != b.optString("password"))
            throw Fail(401, "شماره تلفن یا رمز عبور درست نیست")
        return authReply(shop)
    }

    private fun authReply(shop: JSONObject) =
        JSONObject().put("shop_id", shop.optString("id")).put("token", shop.optString("token")).put("shop", flags(shop))

    private fun flags(shop: JSONObject): JSONObject {
        val s = shop.getJSONObject("settings")
        val active = shop.optBoolean("activated")
        return JSONObject().put("id", shop.optString("id"))
            .put("setup_done", s.optBoolean("setup_done")).put("setup_step", s.optInt("setup_step", 0))
            .put("activated", active).put("status", if (active) "active" else "pending")
            .put("pricing", JSONObject().put("first", prices(shop).optLong("first")))
    }

    private fun phoneTaken(phone: String, except: JSONObject? = null) =
        shops.values.any { it !== except && it.optString("phone") == phone }

    // ── Settings: POST merges the keys sent; products get ids, stock is kept by product id ────────

    private fun mergeSettings(s: JSONObject, b: JSONObject) {
        val oldStock = s.optJSONObject("stock") ?: JSONObject()
        val oldIds = s.optJSONArray("products").objs().associate { it.optString("name") to it.optInt("id") }
        b.keys().forEach { s.put(it, b.get(it)) }
        val prods = s.optJSONArray("products").objs()
        if (prods.isEmpty()) return
        val posted = b.optJSONObject("stock")
        var next = (prods.map { it.optInt("id", 0) } + oldIds.values).maxOrNull()!! + 1
        val stock = JSONObject()
        for (p in prods) {
            val name = p.optString("name")
            if (!p.has("id")) p.put("id", oldIds[name] ?: next++)
            val key = p.optInt("id").toString()
            val q = when {
                posted?.has(key) == true -> posted.optInt(key)
                posted?.has(name) == true -> posted.optInt(name)
                p.has("qty") -> p.optInt("qty")
                p.has("stock") -> p.optInt("stock")
                else -> oldStock.optInt(key, 0)
            }
            p.remove("stock")
            p.put("qty", q.coerceAtLeast(0))
            stock.put(key, q.coerceAtLeast(0))
        }
        s.put("stock", stock)
    }

    // ── Analytics ─────────────────────────────────────────────────────────────────────────────────

    private fun analytics(shop: JSONObject): JSONObject {
        val s = shop.getJSONObject("settings")
        val orders = shop.getJSONArray("orders").objs()
        val outs = allMsgs(shop).filter { !isIn(it) }
        val series = JSONArray()
        for (i in 6 downTo 0) {
            val d = day(i)
            series.put(JSONObject().put("date", d).put("replies", outs.count { it.optString("at").startsWith(d) })
                .put("orders", orders.count { it.optString("created_at").startsWith(d) }))
        }
        val pl = plan(shop)
        val pr = prices(shop)
        val pays = shop.getJSONArray("payments").objs()
        val bundlesActive = pays.count { it.optString("kind") == "bundle" && it.optString("status") == "paid" }
        val pending = pays.count { it.optString("status") == "pending" }
        val cap = pl.optInt("monthly", config.optInt("cap"))
        val left = (cap + bundlesActive * config.optInt("bundle_messages") - outs.count { it.optString("at") >= day(29) }).coerceAtLeast(0)
        val end = shop.optString("subscription_end")
        val active = shop.optBoolean("activated")
        val renew = pr.optLong("renew")
        val prepay = JSONArray()
        val disc = config.getJSONObject("prepay_discounts")
        disc.keys().asSequence().map { it.toInt() }.sorted().forEach { m ->
            val total = renew * m * (100 - disc.optInt(m.toString())) / 100
            prepay.put(JSONObject().put("months", m).put("total", total).put("per_month", total / m).put("discount", disc.optInt(m.toString())))
        }
        val plans = JSONArray()
        config.getJSONArray("plans").objs().forEach {
            plans.put(JSONObject().put("key", it.optString("key")).put("label", it.optString("label")).put("daily", it.optInt("daily"))
                .put("monthly", it.optLong("monthly")).put("monthly_fa", fa(it.optLong("monthly")))
                .put("price", it.optLong("price", config.getJSONObject("pricing").optLong("renew")))
                .put("first", it.optLong("first", config.getJSONObject("pricing").optLong("first"))))
        }
        val unanswered = unansweredChats(shop)
        val lowLimit = config.optInt("low_stock")
        val low = JSONArray()
        s.optJSONArray("products").objs().filter { it.optInt("qty") <= lowLimit }
            .forEach { low.put(JSONObject().put("name", it.optString("name")).put("qty", it.optInt("qty"))) }
        val hasAny = { keys: List<String> -> keys.any { s.has(it) } }
        val setup = JSONArray()
        listOf(
            Triple("greeting", "پیام خوش\u200cآمد", s.optString("greeting").isNotBlank()),
            Triple("hours", "ساعت کاری", s.optJSONObject("active_hours") != null),
            Triple("discounts", "تخفیف", s.optJSONArray("discount_percents").let { it != null && it.length() > 0 }),
            Triple("products", "جنس\u200cها و موجودی", s.optJSONArray("products").let { it != null && it.length() > 0 }),
            Triple("instructions", "دستور بات", s.optString("instructions").isNotBlank()),
            Triple("personalize", "شخصی\u200cسازی", hasAny(listOf("bot_tone", "reply_mode", "reply_language", "analyzer_scores"))),
            Triple("whatsapp", "وصل واتس\u200cاپ", shop.optString("waha_status") == "working"),
            Triple("subscription", "اشتراک و پرداخت", active),
        ).forEach { (k, t, done) ->
            setup.put(JSONObject().put("key", k).put("title", t).put("done", done).put("optional", k == "discounts" || k == "personalize"))
        }
        return JSONObject().put("shop_name", shop.optString("name")).put("date", day(0))
            .put("today_replies", outs.count { it.optString("at").startsWith(day(0)) })
            .put("messages_left", left).put("cap", cap)
            .put("orders_today", orders.count { it.optString("created_at").startsWith(day(0)) })
            .put("series", series).put("total_orders", orders.count { it.optString("created_at") >= day(6) })
            .put("subscription_end", end.take(10))
            .put("days_left", if (end.isBlank()) -1 else ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(end.take(10))).coerceAtLeast(0))
            .put("bot_on", s.optBoolean("bot_on")).put("wa_connected", shop.optString("waha_status") == "working")
            .put("malyaar_bundle", shop.optBoolean("malyaar_bundle")).put("malyaar_bundle_until", shop.optString("malyaar_bundle_until").take(10))
            .put("bundle_note", if (pending > 0) "${fa(pending)} درخواست پرداخت در انتظار تایید است" else "")
            .put("price_first", pr.optLong("first")).put("price_renew", renew).put("price_bundle", pr.optLong("bundle"))
            .put("current_renew", if (active) renew else JSONObject.NULL)
            .put("plan_key", pl.optString("key")).put("plan_label", pl.optString("label")).put("plans", plans)
            .put("prepay", prepay).put("bundle_messages", config.optInt("bundle_messages"))
            .put("bundles_active", bundlesActive)
            .put("bundles_pending", pays.count { it.optString("kind") == "bundle" && it.optString("status") == "pending" })
            .put("plan_agreed", s.optBoolean("plan_agreed")).put("activated", active)
            .put("unanswered_count", unanswered.size).put("unanswered", JSONArray(unanswered.map { followup(it, null) }))
            .put("low_stock", low).put("setup", setup)
    }

    private fun plan(shop: JSONObject) =
        config.getJSONArray("plans").objs().firstOrNull { it.optString("key") == shop.optString("plan") } ?: JSONObject()

    /** The shop's own prices win, then its plan's, then the general ones. */
    private fun prices(shop: JSONObject): JSONObject {
        val pl = plan(shop)
        val base = config.getJSONObject("pricing")
        val own = shop.optJSONObject("pricing") ?: JSONObject()
        fun pick(k: String, pk: String) = own.optLong(k, pl.optLong(pk, base.optLong(k)))
        return JSONObject().put("first", pick("first", "first")).put("renew", pick("renew", "price")).put("bundle", pick("bundle", "bundle"))
    }

    // ── Chats and behaviour ───────────────────────────────────────────────────────────────────────

    private fun chats(shop: JSONObject) = shop.getJSONArray("chats").objs()
    private fun msgs(c: JSONObject) = c.optJSONArray("messages").objs()
    private fun allMsgs(shop: JSONObject) = chats(shop).flatMap { msgs(it) }
    private fun isIn(m: JSONObject) = m.optString("direction") == "in"
    private fun textOf(m: JSONObject) = m.optString("text").ifBlank { if (m.optString("audio").isNotBlank()) "🎤 پیام صوتی" else "" }

    /** Chats whose last message is the customer's. */
    private fun unansweredChats(shop: JSONObject) = chats(shop).filter { c -> msgs(c).lastOrNull()?.let { isIn(it) } == true }

    private fun followup(c: JSONObject, reason: String?): JSONObject {
        val last = msgs(c).lastOrNull() ?: JSONObject()
        return JSONObject().put("wa_id", c.optString("wa_id")).put("name", c.optString("name"))
            .put("last_text", textOf(last)).put("last_contact", last.optString("at")).apply { if (reason != null) put("reason", reason) }
    }

    private fun chatList(shop: JSONObject, limit: Int): JSONObject {
        val list = chats(shop).filter { msgs(it).isNotEmpty() }.sortedByDescending { msgs(it).last().optString("at") }
        return JSONObject().put("chats", JSONArray(list.take(limit.coerceIn(1, 500)).map { c ->
            val last = msgs(c).last()
            JSONObject().put("wa_id", c.optString("wa_id")).put("last_text", textOf(last))
                .put("last_direction", if (isIn(last)) "in" else "out").put("updated_at", last.optString("at")).put("count", msgs(c).size)
        }))
    }

    private fun messages(shop: JSONObject, waId: String): JSONObject {
        val c = chats(shop).firstOrNull { it.optString("wa_id") == waId } ?: throw Fail(400, "این گفتگو پیدا نشد")
        return JSONObject().put("messages", JSONArray(msgs(c).map { m ->
            val a = m.optString("audio")
            JSONObject().put("direction", if (isIn(m)) "in" else "out").put("text", m.optString("text")).put("at", m.optString("at"))
                .put("audio_url", if (a.isBlank()) "" else "$root/media/${shop.optString("id")}/$a")
                .put("duration_sec", m.optInt("duration_sec")).put("media_type", if (a.isBlank()) "text" else "audio")
        }))
    }

    private fun behaviour(shop: JSONObject): JSONObject {
        val all = chats(shop)
        val orders = shop.getJSONArray("orders").objs()
        if (all.all { msgs(it).isEmpty() } && orders.isEmpty()) throw Fail(404, "گزارش رفتار مشتری\u200cها هنوز آماده نیست")
        val since = day(6)
        val at = { m: JSONObject -> m.optString("at") }
        val recent = all.filter { c -> msgs(c).any { at(it) >= since } }
        val fresh = recent.count { c -> msgs(c).minOf { at(it) } >= since }
        val inRecent = all.flatMap { msgs(it) }.filter { isIn(it) && at(it) >= since }
        val peaks = inRecent.groupingBy { at(it).drop(11).take(2).toIntOrNull() ?: 0 }.eachCount().entries
            .sortedByDescending { it.value }.take(3).map { JSONObject().put("hour", it.key).put("messages", it.value) }
        val asked = shop.getJSONObject("settings").optJSONArray("products").objs().map { p ->
            p.optString("name") to inRecent.count { it.optString("text").contains(p.optString("name"), ignoreCase = true) }
        }.filter { it.second > 0 }.sortedByDescending { it.second }.map { JSONObject().put("product", it.first).put("mentions", it.second) }
        // Minutes from a customer message to the reply right after it, by the day of the message.
        val waits = all.flatMap { c -> msgs(c).zipWithNext().filter { (a, b) -> isIn(a) && !isIn(b) }
            .map { (a, b) -> at(a) to Duration.between(time(at(a)), time(at(b))).toMinutes().toDouble() } }
        fun median(v: List<Double>): Any = if (v.isEmpty()) JSONObject.NULL else v.sorted().let { (it[(it.size - 1) / 2] + it[it.size / 2]) / 2 }
        val followMsgs = all.flatMap { c -> msgs(c).mapIndexed { i, m -> Triple(c, m, msgs(c).drop(i + 1).any { isIn(it) }) } }
            .filter { it.second.optString("kind") == "followup" }
        val unanswered = unansweredChats(shop)
        val lost = unanswered.filter { at(msgs(it).last()).take(10) < day(2) }
        val ordersToday = orders.count { it.optString("created_at").startsWith(day(0)) }
        val orders7 = orders.count { it.optString("created_at") >= since }
        return JSONObject().put("date", day(0)).put("enabled", shop.getJSONObject("settings").optBoolean("analyzer_enabled", true))
            .put("reply_median_minutes_7d", median(waits.filter { it.first >= since }.map { it.second }))
            .put("reply_median_minutes_today", median(waits.filter { it.first.startsWith(day(0)) }.map { it.second }))
            .put("unanswered_count", unanswered.size).put("unanswered", JSONArray(unanswered.map { followup(it, "جواب داده نشده") }))
            .put("customers_7d", recent.size).put("new_customers_7d", fresh).put("repeat_customers_7d", recent.size - fresh)
            .put("orders_today", ordersToday).put("orders_7d", orders7)
            .put("peak_hours", JSONArray(peaks)).put("most_asked_products", JSONArray(asked))
            .put("followup_answered", followMsgs.count { it.third }).put("followup_unanswered", followMsgs.count { !it.third })
            .put("followups", JSONArray(followMsgs.filter { !it.third }.map { followup(it.first, "به پیگیری جواب نداده") }))
            .put("lost_customers", JSONArray(lost.map { followup(it, "بی\u200cجواب مانده") }))
            .put("summary_text", "در ۷ روز گذشته ${fa(recent.size)} مشتری پیام دادند (${fa(fresh)} تازه)، " +
                "${fa(orders7)} سفارش ثبت شد و ${fa(unanswered.size)} گفتگو بی\u200cجواب مانده است.")
    }

    /** A short WAV tone as long as the voice note that names it. */
    private fun wav(shopId: String, file: String): ByteArray {
        val m = shops[shopId]?.let { allMsgs(it) }?.firstOrNull { it.optString("audio") == file } ?: throw Fail(404, "فایل پیدا نشد")
        val n = 8000 * m.optInt("duration_sec", 1).coerceIn(1, 60)
        val out = ByteArrayOutputStream()
        fun le(v: Int, bytes: Int) = repeat(bytes) { out.write((v shr (8 * it)) and 0xff) }
        out.write("RIFF".toByteArray()); le(36 + n, 4); out.write("WAVEfmt ".toByteArray())
        le(16, 4); le(1, 2); le(1, 2); le(8000, 4); le(8000, 4); le(1, 2); le(8, 2)
        out.write("data".toByteArray()); le(n, 4)
        repeat(n) { out.write(128 + (40 * Math.sin(2 * Math.PI * 440 * it / 8000)).toInt()) }
        return out.toByteArray()
    }

    // ── Orders ────────────────────────────────────────────────────────────────────────────────────

    private fun order(shop: JSONObject, id: String) =
        shop.getJSONArray("orders").objs().firstOrNull { it.optString("id") == id } ?: throw Fail(400, "این سفارش پیدا نشد")

    /** Only the moves the app offers for cash on delivery. */
    private fun setStatus(shop: JSONObject, id: String, to: String): JSONObject {
        val o = order(shop, id)
        val moves = mapOf("new" to listOf("confirmed", "paid"), "confirmed" to listOf("delivered", "paid"), "delivered" to listOf("paid"))
        if (to !in moves[o.optString("status")].orEmpty()) throw Fail(409, "این تغییر وضعیت برای این سفارش ممکن نیست")
        o.put("status", to)
        note("order $id of shop ${shop.optString("id")} -> $to")
        return o
    }

    private fun invoice(shop: JSONObject, o: JSONObject): String {
        val qty = o.optInt("qty", 1)
        val unit = o.optLong("unit_price_afn", o.optLong("unit_price"))
        val labels = mapOf("new" to "ثبت شد", "confirmed" to "تایید شد", "delivered" to "پیک راه افتاد", "paid" to "پول رسید")
        return listOf(
            "🧾 فاکتور — ${shop.optString("name")}",
            "شماره سفارش: ${o.optString("order_no").ifBlank { o.optString("id") }}",
            "تاریخ: ${o.optString("created_at")}",
            "مشتری: ${o.optString("customer").ifBlank { o.optString("phone") }}",
            "جنس: ${o.optString("product")} × ${fa(qty)}",
            "قیمت یک دانه: ${fa(unit)} افغانی",
            "مجموع: ${fa(o.optLong("total_afn", unit * qty))} افغانی",
            "آدرس تحویل: ${o.optString("address")}",
            "وضعیت: ${labels[o.optString("status")] ?: o.optString("status")}",
            "پرداخت: نقد دم در خانه",
        ).joinToString("\n")
    }

    // ── Profile ───────────────────────────────────────────────────────────────────────────────────

    private fun profile(shop: JSONObject): JSONObject {
        val a = analytics(shop)
        val pl = plan(shop)
        return JSONObject().put("name", shop.optString("name")).put("owner_name", shop.optString("owner_name"))
            .put("phone", shop.optString("phone")).put("email", shop.optString("email")).put("shop_type", shop.optString("shop_type"))
            .put("plan_label", pl.optString("label")).put("plan_daily", pl.optInt("daily")).put("plan_monthly", pl.optLong("monthly"))
            .put("messages_left", a.optInt("messages_left")).put("days_left", a.optInt("days_left"))
            .put("subscription_end", a.optString("subscription_end")).put("wa_connected", a.optBoolean("wa_connected"))
            .put("whatsapp_number", shop.optString("whatsapp_number")).put("waha_display_number", shop.optString("waha_display_number"))
            .put("has_photo", shop.optString("photo").isNotBlank()).put("activated", shop.optBoolean("activated"))
    }

    private fun profileAction(shop: JSONObject, b: JSONObject): JSONObject {
        val codes = shop.getJSONObject("codes")
        when (b.optString("action")) {
            "update_name" -> shop.put("name", b.optString("shop_name")).put("owner_name", b.optString("owner_name"))
            "change_password" -> {
                if (b.optString("current_password") != shop.optString("password")) throw Fail(400, "رمز فعلی درست نیست")
                shop.put("password", b.optString("new_password"))
            }
            "request_code" -> {
                val kind = b.optString("kind")
                val v = if (kind == "email") b.optString("value").trim().lowercase() else b.optString("value").filter { it !in " -()" }.removePrefix("+")
                when {
                    kind == "email" && !(v.endsWith("@gmail.com") && v.length > 10) -> throw Fail(400, "ایمیل باید gmail باشد")
                    kind == "phone" && (v.length !in 7..15 || !v.all { it in '0'..'9' }) -> throw Fail(400, "شماره تلفن درست نیست")
                    kind == "phone" && phoneTaken(v, shop) -> throw Fail(409, "این شماره برای حساب دیگری ثبت است")
                }
                val code = (100000 + rnd.nextInt(900000)).toString()
                codes.put(kind, JSONObject().put("value", v).put("code", code))
                note("WhatsApp code for shop ${shop.optString("id")} ($kind -> $v): $code")
            }
            "confirm_code" -> {
                val kind = b.optString("kind")
                val pending = codes.optJSONObject(kind) ?: throw Fail(400, "اول کد بگیر")
                if (b.optString("code").trim() != pending.optString("code")) throw Fail(400, "کد درست نیست")
                shop.put(kind, pending.optString("value"))
                codes.remove(kind)
            }
            "upload_photo" -> shop.put("photo", b.optString("photo"))
            "remove_photo" -> shop.put("photo", "")
        }
        return JSONObject().put("profile", profile(shop)).put("photo", shop.optString("photo")).put("has_photo", shop.optString("photo").isNotBlank())
    }

    // ── Billing and WhatsApp ──────────────────────────────────────────────────────────────────────

    /** Records a manual payment request; it stays pending (nothing here activates a shop). */
    private fun payment(shop: JSONObject, b: JSONObject): JSONObject {
        val kind = b.optString("kind")
        val months = b.optInt("months", 1).coerceAtLeast(1)
        val pr = prices(shop)
        val prepay = analytics(shop).getJSONArray("prepay").objs().firstOrNull { it.optInt("months") == months }
        val amount = when {
            kind == "bundle" -> pr.optLong("bundle")
            months > 1 -> prepay?.optLong("total") ?: (pr.optLong("renew") * months)
            shop.optBoolean("activated") -> pr.optLong("renew")
            else -> pr.optLong("first")
        }
        val pays = shop.getJSONArray("payments")
        val rec = JSONObject().put("id", "pay${pays.length() + 1}").put("kind", kind).put("months", months)
            .put("method", b.optString("method")).put("amount", amount).put("status", "pending")
        pays.put(rec)
        note("payment request ${rec.optString("id")} of shop ${shop.optString("id")}: $kind, $months month(s), $amount AFN, pending")
        return rec
    }

    private fun pairingCode(shop: JSONObject, phone: String): JSONObject {
        if (phone.length !in 8..15 || !phone.all { it in '0'..'9' }) throw Fail(400, "bad_phone")
        if (shop.optString("waha_status") == "no_session") throw Fail(409, "no_session")
        val abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val code = (1..8).map { abc[rnd.nextInt(abc.length)] }.joinToString("").chunked(4).joinToString("-")
        shop.put("pairing", JSONObject().put("phone", phone).put("code", code))
        note("pairing code for shop ${shop.optString("id")} ($phone): $code")
        return JSONObject().put("code", code)
    }

    companion object {
        private val FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        private val REL = Regex("([+-])(\\d+)([mhd])(?: (\\d\\d:\\d\\d))?")
        private const val DEFAULTS = """{"pricing": {"first": 125, "renew": 250, "bundle": 300}, "cap": 1000,
            "bundle_messages": 500, "low_stock": 3, "prepay_discounts": {"3": 5, "6": 10, "12": 15}, "default_plan": "basic",
            "plans": [{"key": "basic", "label": "پایه", "daily": 35, "monthly": 1000},
                      {"key": "pro", "label": "حرفه\u200cای", "daily": 100, "monthly": 3000, "price": 450, "first": 225}]}"""

        /** Loads the seed file (default stubs/seed.json, relative to the project root). */
        fun fromSeedFile(path: String = "stubs/seed.json") = StubServer(JSONObject(File(path).readText()))

        private fun day(ago: Int) = LocalDate.now().minusDays(ago.toLong()).toString()
        private fun time(s: String) = LocalDateTime.parse(s.take(16).replace('T', ' '), FMT)
        private fun digits(s: String) = s.filter { it in '0'..'9' }
        private fun fa(v: Any) = v.toString().map { if (it in '0'..'9') '۰' + (it - '0') else it }.joinToString("")
        private fun JSONArray?.objs(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

        /** Seed times may be relative to now: "-90m", "-2h", "-3d 18:40", "+24d". */
        private fun resolveTimes(v: Any?): Any? = when (v) {
            is JSONObject -> v.apply { keys().asSequence().toList().forEach { put(it, resolveTimes(get(it))) } }
            is JSONArray -> v.apply { for (i in 0 until length()) put(i, resolveTimes(get(i))) }
            is String -> REL.matchEntire(v)?.destructured?.let { (sign, n, unit, hm) ->
                val k = n.toLong() * (if (sign == "-") -1 else 1)
                val t = LocalDateTime.now().withSecond(0).withNano(0)
                    .let { if (unit == "m") it.plusMinutes(k) else if (unit == "h") it.plusHours(k) else it.plusDays(k) }
                (if (hm.isEmpty()) t else t.toLocalDate().atTime(LocalTime.parse(hm))).format(FMT)
            } ?: v
            else -> v
        }
    }
}

/** Starts the stand-in alone: [seed file] [port]; prints the app API root and runs until stopped. */
fun main(args: Array<String>) {
    val s = if (args.isNotEmpty()) StubServer.fromSeedFile(args[0]) else StubServer()
    println(s.start(args.getOrNull(1)?.toInt() ?: 0))
}
