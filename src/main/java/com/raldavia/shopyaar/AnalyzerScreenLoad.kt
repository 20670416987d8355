/*
 * Loads what the analyzer screen shows: the owner's analyzer prefs (settings merged with this
 * device's copy by loadPersonalize) and the behaviour report from GET /{shop}/behaviour. When the
 * server answers but has no report, the reduced report of loadBehaviourFallback takes its place.
 * Results go out through the screen's setter lambdas; old data is kept when a reload fails.
 */
package com.raldavia.shopyaar

import android.content.Context
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadAnalyzerScreen(
    context: Context,
    shopId: String,
    loading: (Boolean) -> Unit,
    err: (String) -> Unit,
    token: String,
    data: (BehaviourData?) -> Unit,
    prefs: (PersonalizePrefs) -> Unit
) {
    loading(true)
    err("")
    try {
        // Without the settings (offline) the prefs saved on this device are used.
        val settings = try {
            withContext(Dispatchers.IO) { AnalyzerSettingsFetch(shopId, token).fetch() }
        } catch (e: Api.ApiError) {
            null
        }
        prefs(loadPersonalize(context, shopId, settings).first)
        val report = withContext(Dispatchers.IO) {
            try {
                parseBehaviour(AnalyzerBehaviourFetch(shopId, token).fetch())
            } catch (e: Api.ApiError) {
                // No answer at all (0) or a rejected token is an error, not a missing report.
                if (e.code == 0 || e.code == 401 || e.code == 403) throw e
                AnalyzerBehaviourLoad(shopId, token).load()
            }
        }
        data(report)
    } catch (e: CancellationException) {
        // A newer load (tick bumped) replaced this one; it sets the state itself.
        throw e
    } catch (e: Api.ApiError) {
        err(e.message ?: "خطا شد، دوباره کوشش کن")
    } catch (e: Exception) {
        err("انترنت نیست")
    }
    loading(false)
}
