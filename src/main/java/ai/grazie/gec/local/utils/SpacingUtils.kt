/*
 * Counts the run of spaces directly before or after a valid index in a string. An invalid index
 * throws IllegalArgumentException.
 */
package ai.grazie.gec.local.utils

object SpacingUtils {
    fun calculateNumSpacesBefore(text: String, idx: Int): Int {
        require(idx in text.indices) { "String index out of bounds" }

        // For "a  b" and idx 3, the loop stops at index 1 and returns 2. The character at idx is
        // never counted.
        for (index in idx downTo 0)
            if (index == 0 || text[index - 1] != ' ')
                return idx - index

        return 0
    }

    fun calculateNumSpacesAfter(text: String, idx: Int): Int {
        require(idx in text.indices) { "String index out of bounds" }

        for (index in idx..text.lastIndex)
            if (index == text.lastIndex || text[index + 1] != ' ')
                return index - idx

        return 0
    }
}
