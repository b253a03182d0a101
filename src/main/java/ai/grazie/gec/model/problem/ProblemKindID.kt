package ai.grazie.gec.model.problem

import ai.grazie.gec.model.CorrectionServiceType
import ai.grazie.nlp.langs.Language

/** Names a kind of problem, e.g. "MLEC.en.VERB_FORM". */
data class ProblemKindID(val id: String) {
    override fun toString(): String = id

    companion object {
        /** The kind [code] of problems that [service] finds in [language] texts on this machine. */
        fun local(service: CorrectionServiceType, language: Language, code: String): ProblemKindID =
            ProblemKindID("${service.name}.${language.iso}.$code")
    }
}
