/*
 * Loads adjective forms from comma-separated lines and maps any known form to the form tagged JJ,
 * JJR or JJS.
 */
package ai.grazie.gec.local.editor.edits.vocabs

class AdjectiveFormsVocabulary(private val adjToForms: Map<String, Map<String, String>>) : WordFormsVocabulary {
    override fun getWordForm(word: String, posTo: String): String? = adjToForms[word]?.get(posTo)

    companion object {
        fun load(content: String): AdjectiveFormsVocabulary {
            val adjToForms = hashMapOf<String, Map<String, String>>()
            content.lines().filter(String::isNotBlank).forEach { line ->
                val (adj, compForm, superForm) = line.split(",", limit = 3)
                val allForms =
                    mapOf(
                        "JJ" to adj,
                        "JJR" to compForm,
                        "JJS" to superForm,
                    )
                // All three forms share one map, and a form repeated on a later line is
                // overwritten.
                adjToForms.putAll(
                    mapOf(adj to allForms, compForm to allForms, superForm to allForms),
                )
            }
            return AdjectiveFormsVocabulary(adjToForms)
        }
    }
}
