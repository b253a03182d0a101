/*
 * Works like the adjective table, but for adverbs. Each comma-separated line gives the RB, RBR and
 * RBS forms, and getWordForm returns null when the word or the tag is unknown.
 */
package ai.grazie.gec.local.editor.edits.vocabs

class AdverbFormsVocabulary(private val advToForms: Map<String, Map<String, String>>) : WordFormsVocabulary {
    override fun getWordForm(
        word: String,
        posTo: String
    ) = advToForms[word]?.get(posTo)

    companion object {
        fun load(content: String): AdverbFormsVocabulary {
            val advToForms = hashMapOf<String, Map<String, String>>()
            content.lines().filter(String::isNotBlank).forEach { line ->
                val (adv, compForm, superForm) = line.split(",", limit = 3)
                val value =
                    mapOf(
                        "RB" to adv,
                        "RBR" to compForm,
                        "RBS" to superForm,
                    )
                // Any form maps to all three forms, and a later line replaces the entry for a
                // repeated form.
                advToForms.putAll(
                    mapOf(adv to value, compForm to value, superForm to value),
                )
            }
            return AdverbFormsVocabulary(advToForms)
        }
    }
}
