/*
 * Leaves a token unchanged. Any two instances compare equal, so a shared instance is enough.
 */
package ai.grazie.gec.local.editor.edits.single

import ai.grazie.gec.local.editor.edits.core.OneToOneEdit

class KeepEdit : OneToOneEdit() {
    override fun applyToken(token: String): String {
        return token
    }

    /**
     * Equality depends only on the class, so every KeepEdit is equal to every other one. hashCode
     * uses the class as well, so equal objects hash the same.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || this::class != other::class) return false
        return true
    }

    override fun hashCode(): Int {
        return this::class.hashCode()
    }

    companion object {
        val instance = KeepEdit()
    }
}
