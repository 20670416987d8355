/*
 * Wraps bitmapFromDataUrl, returning its nullable Bitmap for the given photo string.
 */
package com.raldavia.shopyaar

import android.graphics.Bitmap

internal fun profileBitmapFromUrl(url: String): Bitmap? = bitmapFromDataUrl(url)
