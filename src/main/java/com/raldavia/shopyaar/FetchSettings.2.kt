/*
 * Suspends while fetching the given shop's settings path from Api with the caller's token.
 */
package com.raldavia.shopyaar

suspend fun fetchSettings(shopId: String, token: String) = Api.get("/$shopId/settings", token)
