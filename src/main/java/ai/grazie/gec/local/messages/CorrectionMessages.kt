/*
 * Holds the fixed correction messages as nested objects that group them by the segments of their
 * dotted codes, such as punct.missing. Each code string is written out literally and is not built
 * from the object path.
 */
package ai.grazie.gec.local.messages

/**
 * Lowercase object names and snake_case properties follow the code segments, so the naming
 * inspections are turned off.
 */
@Suppress("PropertyName", "ClassName")
object CorrectionMessages {

    // General
    val base = CorrectionMessage("base", "Incorrect grammar")
    val complex = CorrectionMessage("complex", "Multiple mistakes")
    val casing = CorrectionMessage("casing", "Incorrect casing")
    val merge = CorrectionMessage("merge", "Typo")

    object punct {

        val missing = CorrectionMessage("punct.missing", "Missing punctuation")
        val replace = CorrectionMessage("punct.replace", "Incorrect punctuation")

    }

    object article {

        val missing = CorrectionMessage("article.missing", "Missing article")
        val replace = CorrectionMessage("article.replace", "Incorrect article")

    }

    object verb {
        object form {
            val incorrect = CorrectionMessage("verb.form.incorrect", "Incorrect verb form")
        }
    }

    object noun {
        object form {
            val singular_plural =
                CorrectionMessage("noun.form.singular_plural", "Incorrect word form")
        }
    }

    object adj {
        object form {
            val comp_superlative =
                CorrectionMessage("adj.form.comp_superlative", "Incorrect adjective form")
        }
    }

    object adv {
        /**
         * This code begins with adverb, not with the adv segment this object and its nested form
         * use.
         */
        val to_adjective = CorrectionMessage("adverb.to_adjective", "Adverb-Adjective confusion")

        object form {
            val comp_superlative =
                CorrectionMessage("adv.form.com_superlative", "Incorrect adverb form")
        }
    }

}
