/*
 * Contract for adjusting one TextCorrection within its CorrectionIsland, returning a correction
 * that may be the same one.
 */
package ai.grazie.gec.local.corrector.correction.rules

import ai.grazie.gec.local.corrector.correction.TextCorrection
import ai.grazie.gec.local.corrector.merger.CorrectionIsland

internal fun interface TextCorrectionFixRule {
    fun fixCorrections(island: CorrectionIsland, correction: TextCorrection): TextCorrection
}
