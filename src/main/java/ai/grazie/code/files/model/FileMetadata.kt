package ai.grazie.code.files.model

data class FileMetadata(
    val type: FileType,
    val hidden: Boolean,
    val content: FileContent,
) {
    enum class FileType {
        File,
        Directory,
    }

    enum class FileContent {
        Text,
        Binary,

        /**
         * For directories, which have no content of their own.
         */
        Inapplicable,
    }
}
