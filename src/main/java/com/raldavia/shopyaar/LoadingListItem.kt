/*
 * Shared lazy-list item that only calls Loading and takes no state, so one instance serves every
 * use.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val LoadingListItem: @Composable LazyItemScope.() ->
    Unit = { Loading() }
