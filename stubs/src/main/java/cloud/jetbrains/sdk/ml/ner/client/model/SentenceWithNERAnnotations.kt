// Stand-in for the cloud SDK's named-entity model classes (cloud.jetbrains.sdk.ml.ner.client.model):
// the data a named-entity server sends back, as the rule engine builds and reads it.
package cloud.jetbrains.sdk.ml.ner.client.model

/** A sentence and the named entities found in it. */
data class SentenceWithNERAnnotations(val text: String, val annotations: List<Annotation>)

/** The entity at [range] and its kind, e.g. "PERSON". */
data class Annotation(val range: Range, val label: String)

data class Range(val start: Int, val endExclusive: Int)
