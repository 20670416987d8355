/*
 * Renders the lazy list's title row, using the behaviour data's date as the subtitle.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class AnalyzerTitleItem(private val data: BehaviourData) {
    @Composable
    fun LazyItemScope.Content() {
        ScreenTitle(
            title = "رفتار مشتری\u200cها",
            subtitle = if (data.date.isNotBlank()) faNum(data.date) else ""
        )
    }
}
