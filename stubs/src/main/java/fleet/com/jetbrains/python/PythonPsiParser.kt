/*
 * Stand-in for the editor platform's Python parser (fleet.com.jetbrains.python.PythonPsiParser),
 * which is not to be had. It parses only what the code assistant reads: the class and function
 * blocks of a Python text, nested by indentation.
 */
package fleet.com.jetbrains.python

class PythonPsiParser {
    /**
     * A `class` or `def` block: from its first keyword to the end of its last non-blank line.
     */
    class Element(val kind: String, val name: String, val startOffset: Int, val endOffset: Int, val children: List<Element>)

    fun parse(text: CharSequence): List<Element> {
        val lines = text.split('\n')
        val starts = lines.runningFold(0) { offset, line -> offset + line.length + 1 }
        return blocks(lines, starts, 0, lines.size)
    }

    private fun blocks(lines: List<String>, starts: List<Int>, from: Int, to: Int): List<Element> {
        val result = ArrayList<Element>()
        var i = from
        while (i < to) {
            val header = HEADER.find(lines[i])
            if (header == null) {
                i++
                continue
            }
            val indent = header.groupValues[1].length
            var end = i + 1
            while (end < to && (lines[end].isBlank() || indentOf(lines[end]) > indent)) end++
            val next = end
            while (end > i + 1 && lines[end - 1].isBlank()) end--
            val (kind, name) = header.groupValues[2] to header.groupValues[3]
            result += Element(kind, name, starts[i] + indent, starts[end - 1] + lines[end - 1].trimEnd().length, blocks(lines, starts, i + 1, end))
            i = next
        }
        return result
    }

    private fun indentOf(line: String): Int = line.length - line.trimStart().length

    private companion object {
        val HEADER = Regex("^([ \\t]*)(?:async[ \\t]+)?(class|def)[ \\t]+(\\w+)")
    }
}
