/*
 * Stateless composable lambdas for the inventory screen, each kept as one shared value so every
 * use reuses the same instance.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object InventoryLambdas {
  /**
   * This header item shows the warehouse title and a subtitle about viewing and changing each
   * item's stock.
   */
  internal val titleItem: @Composable LazyItemScope.() -> Unit = { ScreenTitle("انبار", "موجودی هر جنس را ببین و عوض کن") }

  internal val loadingItem: @Composable LazyItemScope.() -> Unit = { Loading() }

  /**
   * This empty-state text says no item is recorded yet and that one can be added from below.
   */
  internal val emptyNote: @Composable ColumnScope.() -> Unit = {
    Text(text =
      "هنوز جنسی ثبت نشده — از پایین جنس تازه اضافه کن", style =
      MaterialTheme.typography.bodyMedium,
    )
  }
}
