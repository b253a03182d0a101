/*
 * Common lookup from a word to its form under a given tag.
 */
package ai.grazie.gec.local.editor.edits.vocabs

interface WordFormsVocabulary {
    fun getWordForm(word: String, posTo: String): String?
}
