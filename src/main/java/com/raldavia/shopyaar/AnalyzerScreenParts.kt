/*
 * The items of the analyzer screen's list, put together from the pieces beside them: the title
 * (AnalyzerTitleItem), the first-load notice and the two notes (AnalyzerLambdas),
 * the error banner with retry (AnalyzerErrorItem), and the report itself (AnalyzerSummaryCard,
 * ScoreCardsContent, AnalyzerSummaryColumn).
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.AnalyzerSummary(d: BehaviourData) = AnalyzerTitleItem(d).run { Content() }

@Composable
fun LazyItemScope.AnalyzerNotice() = AnalyzerLambdas.loadingItem(this)

@Composable
fun LazyItemScope.AnalyzerMessage(err: MutableState<String>, tick: MutableState<Int>) =
    AnalyzerErrorItem(err, tick).run { Content() }

/**
 * Empty until a first report arrives. Analysis turned off (by the owner's prefs or by the report)
 * shows only the off note; a fallback report shows its note with a refresh in place of the summary.
 * The unanswered list is one of the owner's score choices.
 */
@Composable
fun AnalyzerContent(
    d: BehaviourData,
    scores: Set<String>,
    data: BehaviourData?,
    prefs: PersonalizePrefs,
    onOpenChats: () -> Unit,
    onRetry: () -> Unit
) {
    if (data == null) return
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (!prefs.analyzerEnabled || !d.enabled) {
            GlassCard(Modifier.fillMaxWidth(), content = AnalyzerLambdas.analysisOffNote)
        } else {
            if (d.fromFallback) {
                GlassCard(Modifier.fillMaxWidth()) {
                    AnalyzerLambdas.fallbackNote(this)
                    Spacer(Modifier.height(10.dp))
                    SecondaryPill("تازه کن", onClick = onRetry)
                }
            } else if (d.summaryText.isNotBlank()) {
                GlassCard(Modifier.fillMaxWidth()) { AnalyzerSummaryCard(d).run { Content() } }
            }
            ScoreCardsContent(scores, d).run { Content() }
            if ("unanswered" in scores) {
                GlassCard(Modifier.fillMaxWidth()) { AnalyzerSummaryColumn(d, onOpenChats).run { invoke() } }
            }
        }
    }
}
