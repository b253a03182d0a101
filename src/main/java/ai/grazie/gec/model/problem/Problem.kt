package ai.grazie.gec.model.problem

import ai.grazie.gec.model.CorrectionServiceType
import ai.grazie.nlp.langs.Language
import ai.grazie.text.TextRange

/** A problem found in a sentence: its kind, a description, where to underline it and how to fix it. */
class Problem(
    val kindInfo: KindInfo,
    val localizedDescription: String,
    val highlighting: ProblemHighlighting,
    val fixes: Array<ProblemFix>,
) {
    data class KindInfo(val id: ProblemKindID, val category: Category, val service: CorrectionServiceType, val displayName: String)

    override fun toString(): String = "${kindInfo.id}: $localizedDescription ${highlighting.ranges.toList()} ${fixes.toList()}"
}

/** The ranges of the sentence to underline. */
class ProblemHighlighting(val ranges: Array<TextRange>)

/** A sentence in [language] and the problems found in it. */
class SentenceWithProblems(val text: String, val language: Language, val problems: Array<Problem>)
