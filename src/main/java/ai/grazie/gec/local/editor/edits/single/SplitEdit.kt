/*
 * Splits a token at every hyphen, so "well-known" yields ["well", "known"].
 */
package ai.grazie.gec.local.editor.edits.single

import ai.grazie.gec.local.editor.edits.core.OneToManyEdit

class SplitEdit : OneToManyEdit() {
    override fun apply(token: String): List<String> = token.split("-")
}
