/*
 * Loads one shop's BehaviourData by delegating to loadBehaviourFallback with its token.
 */
package com.raldavia.shopyaar

class AnalyzerBehaviourLoad(private val shopId: String, private val token: String) {
    suspend fun load(): BehaviourData = loadBehaviourFallback(shopId, token)
}
