/*
 * Exposes files of a VirtualFileSystem as editable documents, with the path itself serving as the
 * document handle. A path counts as a document only while a file exists there, and its text is the
 * file's bytes decoded as UTF-8, or empty if the file is gone. The inner VfsDocumentEdit shares
 * the provider's file system and text reader. It either overwrites a whole file or splices new
 * text between two line/column positions, then writes the result back.
 */
package ai.grazie.code.files.vfs.provider

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.vfs.VirtualPath
import ai.grazie.code.files.vfs.memory.VirtualFileSystem
import ai.grazie.code.files.vfs.memory.writeFile

class VfsDocumentProvider(
    private val fs: VirtualFileSystem,
) : DocumentProvider<VirtualPath, VirtualPath> {

    override suspend fun document(path: VirtualPath): VirtualPath? {
        // The path is returned unchanged when present, so callers pass the same VirtualPath to
        // both text and setText.
        return path.takeIf { fs.getFile(it) != null }
    }

    override suspend fun text(document: VirtualPath): CharSequence {
        return fs.getFile(document)?.content?.decodeToString() ?: ""
    }

    inner class VfsDocumentEdit : DocumentProvider.Edit<VirtualPath, VirtualPath> {
        override suspend fun setText(document: VirtualPath, text: String, range: DocumentProvider.DocumentRange?) {
            // With no range the new text replaces the entire file content.
            if (range == null) {
                fs.writeFile(document, text.encodeToByteArray())
            } else {
                // Offsets are computed against the currently stored text. For example, with
                // "ab\ncd" and range (1,0)-(1,1), start is 3 and end is 4, so inserting "X" writes
                // "ab\nXd".
                val currentText = text(document)
                val start = calculateOffset(currentText, range.start)
                val end = calculateOffset(currentText, range.end)
                
                val newText = currentText.subSequence(0, start).toString() + text + currentText.subSequence(end, currentText.length).toString()
                fs.writeFile(document, newText.encodeToByteArray())
            }
        }
        
        // Converts a line/column position into a character offset; positions past the end map to the text length.
        private fun calculateOffset(text: CharSequence, position: DocumentProvider.Position): Int {
            var currentLine = 0
            var currentColumn = 0
            var offset = 0
            
            for (char in text) {
                // Matching happens before the character is consumed, so a position resolves to the
                // offset of the character it sits on. A column beyond its line's end never
                // matches, because the column resets at '\n', and falls through to the text
                // length.
                if (currentLine == position.line && currentColumn == position.column) {
                    return offset
                }
                if (char == '\n') {
                    currentLine++
                    currentColumn = 0
                } else {
                    currentColumn++
                }
                offset++
            }
            return offset
        }
    }
}
