/*
 * Carries a model's prediction logits as a plain long array.
 */
package ai.grazie.ner.common.inference

data class TagPredictions(val logits: LongArray)
