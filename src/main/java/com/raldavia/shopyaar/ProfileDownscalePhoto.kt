/*
 * Wraps downscaleToJpegDataUrl, passing its nullable string result straight back to callers.
 */
package com.raldavia.shopyaar

import android.content.Context
import android.net.Uri

internal fun profileDownscalePhoto(context: Context, uri: Uri): String? =
    downscaleToJpegDataUrl(context, uri)
