package ai.grazie.tree.validation

/** A sentence is valid when it is not blank and has at most [maxLength] characters. */
class LengthTextValidator(private val maxLength: Int = 1000) : TextValidator {
    override fun isSentenceValid(text: String): Boolean = text.isNotBlank() && text.length <= maxLength
}
