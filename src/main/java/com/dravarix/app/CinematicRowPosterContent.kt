/*
 * Composes one row item: the ContentItem at the index is drawn with PosterCard, and its click
 * callback passes that item to onItemClick. The callback is read from the composer's remembered
 * slot and is stored again only when the slot is empty or onItemClick or the item changed.
 */
package com.dravarix.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class CinematicRowPosterContent(
    private val items: List<ContentItem>,
    private val onItemClick: (ContentItem) -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Mark which of scope and index changed since the last composition
        var dirty = changed
        // Where changed carries no scope bits, the composer supplies them: 4 for changed and 2 for
        // unchanged.
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if ((changed and 48) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Traced: changed 0 with scope and index unchanged makes dirty 18, and 18 and 147 is 18,
        // which differs from 146, so the first argument is true.
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // The index has to be within 0 until items.size, or the lookup throws.
            val item = items[index]
            composer.startReplaceGroup(-1726859737)
            sourceInformation(composer, "CN(item)*1148@56766L21,1148@56749L39:MainActivity.kt#d2lpm")
            sourceInformationMarkerStart(composer, 914126698, "CC(remember):MainActivity.kt#9igjgp")
            // Because or does not short-circuit, both onItemClick and item are compared and
            // recorded every time.
            val inputsChanged = composer.changed(onItemClick) or composer.changed(item)
            val remembered = composer.rememberedValue()
            val onClick: () -> Unit
            if (inputsChanged || remembered === Composer.Empty) {
                onClick = { onItemClick(item) }
                composer.updateRememberedValue(onClick)
            } else {
                onClick = remembered as () -> Unit
            }
            sourceInformationMarkerEnd(composer)
            PosterCard(item, onClick, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skips the group and keeps this row's earlier output.
            composer.skipToGroupEnd()
        }
    }
}
