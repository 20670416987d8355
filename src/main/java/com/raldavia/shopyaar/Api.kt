/*
 * Sends JSON requests to one fixed base URL through a shared OkHttp client and returns the parsed
 * response body. post and get build the request and attach the token header, then both go through
 * call. call blocks the calling thread until the request finishes, and it turns any failure into
 * ApiError.
 */
package com.raldavia.shopyaar

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object Api {
    const val BASE = "https://api.example/shopyaar/api/app"

    /** The system property "shopyaar.api" points the app at another server; BASE is the default. */
    fun base(default: String = BASE): String = System.getProperty("shopyaar.api") ?: default

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    class ApiError(val code: Int, message: String) : Exception(message)

    private fun call(req: Request): JSONObject {
        // A network IOException becomes ApiError with code 0, so code 0 means no HTTP response
        // arrived.
        val res = try { client.newCall(req).execute() }
        catch (e: IOException) { throw ApiError(0, "انترنت نیست") }
        res.use {
            val text = it.body?.string().orEmpty()
            // A blank or non-JSON body becomes an empty object, so a successful call always
            // returns a JSONObject and the error lookups below fall through to the defaults.
            val obj = try { if (text.isBlank()) JSONObject() else JSONObject(text) } catch (e: Exception) { JSONObject() }
            if (!it.isSuccessful) {
                // Message order is the "error" field, then "message", then a fixed text picked by
                // status. For example, a 403 with an empty body gets the first fixed text.
                var msg = obj.optString("error")
                if (msg.isBlank()) msg = obj.optString("message")
                if (msg.isBlank()) msg = when (it.code) {
                    401, 403 -> "معلومات درست نیست"
                    else -> "خطا شد، دوباره کوشش کن"
                }
                throw ApiError(it.code, msg)
            }
            return obj
        }
    }

    fun post(path: String, token: String?, payload: JSONObject): JSONObject {
        val rb = payload.toString().toRequestBody(jsonType)
        val b = Request.Builder().url(base() + path).post(rb)
        // The header is left off when the token is null or blank, while get always sends it.
        if (!token.isNullOrBlank()) b.header("X-Panel-Token", token)
        return call(b.build())
    }

    fun get(path: String, token: String): JSONObject {
        return call(Request.Builder().url(base() + path).get().header("X-Panel-Token", token).build())
    }
}
