/*
 * Rewrites one token into exactly one token. If applyToken returns the same string, a keep edition
 * is used instead, so only real changes are attributed to this edit.
 */
package ai.grazie.gec.local.editor.edits.core

import ai.grazie.gec.local.editor.TokenEdition

abstract class OneToOneEdit : SingleTokenEdit() {

    abstract fun applyToken(token: String): String

    override fun generateEdition(token: String): TokenEdition {
        val applied = applyToken(token)
        if (applied != token) {
            return TokenEdition(listOf(applied), listOf(this))
        } else {
            return TokenEdition.keepEdition(token)
        }
    }
}
