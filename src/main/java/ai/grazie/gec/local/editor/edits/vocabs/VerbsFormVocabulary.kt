/*
 * Builds a verb-form table from lines shaped like inVerb_outVerb:inForm_outForm and keeps only
 * pairs whose source form is VB. readVbForms groups the target forms under each base verb.
 * expandVerbs then lets every listed form reach the same map, so getWordForm can go from any form
 * to the one tagged posTo.
 */
package ai.grazie.gec.local.editor.edits.vocabs

class VerbsFormVocabulary(private val verbToForms: Map<String, Map<String, String>>) : WordFormsVocabulary {
    override fun getWordForm(word: String, posTo: String): String? = verbToForms[word]?.get(posTo)

    companion object {
        fun load(content: String): VerbsFormVocabulary {
            // gather the forms of each verb, keyed by its VB form
            val verbsVocab = readVbForms(content)
            // map every form of a verb to the verb's forms
            val verbsVocabExpanded = expandVerbs(verbsVocab)
            return VerbsFormVocabulary(verbsVocabExpanded)
        }

        private fun readVbForms(content: String): Map<String, Map<String, String>> {
            val verbsVocab = hashMapOf<String, MutableMap<String, String>>()
            content.lines().filter(String::isNotBlank).forEach { line ->
                val (verb, formWithCode) = line.split(':', limit = 2)

                val (inVerb, outVerb) = verb.split('_', limit = 2)
                val (inForm, outForm) = formWithCode.split('_', limit = 2)

                // For example, "go_went:VB_VBD" yields {"go": {"VB": "go", "VBD": "went"}}. A
                // later line with the same base verb and target tag replaces the earlier value.
                if (inForm == "VB") {
                    if (verbsVocab.contains(inVerb)) {
                        verbsVocab[inVerb]?.put(outForm, outVerb)
                    } else {
                        verbsVocab[inVerb] = mutableMapOf(inForm to inVerb, outForm to outVerb)
                    }
                }
            }
            return verbsVocab
        }

        private fun expandVerbs(verbsVocab: Map<String, Map<String, String>>): Map<String, Map<String, String>> {
            val verbsVocabExpanded = hashMapOf<String, Map<String, String>>()
            for ((verbBase, forms) in verbsVocab) {
                verbsVocabExpanded[verbBase] = forms
                // A base verb always points at its own map. A form shared by several verbs keeps
                // whichever map reached it first, which depends on hash map iteration order.
                forms.forEach { (_, form) ->
                    if (!verbsVocabExpanded.contains(form)) {
                        verbsVocabExpanded[form] = forms
                    }
                }
            }
            return verbsVocabExpanded
        }
    }
}
