/*
 * Pairs a message code with its English text, defaulting to generic grammar wording.
 */
package ai.grazie.gec.local.messages

data class CorrectionMessage(val code: String, val en: String = "Incorrect grammar")
