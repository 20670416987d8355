/*
 * Shared, stateless composable lambdas for the analyzer voice screen. One is a loading row for a
 * lazy list. The other two are centered text blocks with a ColumnScope receiver, so they must be
 * called inside a Column. Each one is a val inside an object, so the same lambda instance is
 * reused on every call.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

object AnalyzerLambdas {
  /**
   * This is a lazy list item that calls Loading with no arguments, so it holds no state of its
   * own.
   */
  internal val loadingItem: @Composable LazyItemScope.() -> Unit = { Loading() }

  /**
   * This is a small centered note in Persian saying fresh data has not arrived and that customer
   * behavior was built from the data already present.
   */
  internal val fallbackNote: @Composable ColumnScope.() -> Unit = {
    Text(
  		text = "داده‌های تازه نرسیده است؛ رفتار مشتری‌ها از داده‌های موجود ساخته شد.",
    	modifier = Modifier.fillMaxWidth(),
  	textAlign = TextAlign.Center,
    	style = MaterialTheme.typography.bodySmall,
    )
  }

  /**
   * This stacks a title saying analysis is off over a hint that points to Settings →
   * Personalization to turn it on.
   */
  internal val analysisOffNote: @Composable ColumnScope.() -> Unit = {
    Text(
  		text = "تحلیل خاموش است",
    	modifier = Modifier.fillMaxWidth(),
  	textAlign = TextAlign.Center,
    	style = MaterialTheme.typography.titleMedium,
    )
    Text(
  		text = "از «تنظیمات» → «شخصی‌سازی» روشنش کن.",
    	modifier = Modifier.fillMaxWidth(),
  	textAlign = TextAlign.Center,
    	style = MaterialTheme.typography.bodySmall,
    )
  }
}
