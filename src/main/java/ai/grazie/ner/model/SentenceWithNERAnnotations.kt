package ai.grazie.ner.model

import ai.grazie.text.TextRange

/** A sentence and the named entities found in it. */
class SentenceWithNERAnnotations(val text: String, val annotations: Array<Annotation>) {
    /** The entity at [range] of the sentence and its kind. */
    data class Annotation(val range: TextRange, val label: Label) {
        enum class Label {
            PERSON, LANGUAGE, QUANTITY, ORDINAL, FACILITY, GEO_POLITICAL_ENTITY, LAW, LOCATION, ORGANIZATION, DATE, MISC,
            NATIONALITY_OR_GROUP, TIME, PERCENT, EVENT, MONEY, WORK_OF_ART, PRODUCT, CARDINAL, EMAIL, IP, URL, FILE, UUID,
        }
    }

    override fun toString(): String = "$text ${annotations.toList()}"
}
