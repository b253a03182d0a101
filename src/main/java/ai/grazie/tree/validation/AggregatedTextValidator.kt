package ai.grazie.tree.validation

/** A sentence is valid when every one of [validators] finds it valid. */
class AggregatedTextValidator(private vararg val validators: TextValidator) : TextValidator {
    override fun isSentenceValid(text: String): Boolean = validators.all { it.isSentenceValid(text) }
}
