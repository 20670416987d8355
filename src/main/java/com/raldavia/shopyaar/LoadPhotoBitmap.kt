/*
 * Turns a data-URL photo string into a Bitmap through bitmapFromDataUrl, and the result may be
 * null.
 */
package com.raldavia.shopyaar

import android.graphics.Bitmap

internal suspend fun loadPhotoBitmap(url: String): Bitmap? = bitmapFromDataUrl(url)
