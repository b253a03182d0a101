package ai.grazie.code.features.common

/**
 * A name an import directive brings in: source holds the segments of the qualified name
 * (["java", "util", "List"]), name the qualified name as written ("java.util.List", "java.util.*").
 */
data class ImportedQualifiedName(val source: List<String>, val name: String)
