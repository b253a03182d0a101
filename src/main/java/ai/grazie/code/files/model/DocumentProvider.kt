package ai.grazie.code.files.model

/**
 * Opens the text document of a path.
 */
interface DocumentProvider<Path, Document> {
    /**
     * Null when there is no document at the path.
     */
    suspend fun document(path: Path): Document?

    suspend fun text(document: Document): CharSequence

    interface Edit<Path, Document> {
        /**
         * Replaces the text within range, or the whole text when range is null.
         */
        suspend fun setText(document: Document, text: String, range: DocumentRange?)
    }

    /**
     * Lines and columns count from 0.
     */
    data class Position(val line: Int, val column: Int)

    data class DocumentRange(val start: Position, val end: Position)
}
