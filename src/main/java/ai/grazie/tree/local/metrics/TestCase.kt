/*
 * Parses a whitespace-separated test sentence into tokens, where annotated tokens are written as
 * node elements carrying dep and head attributes. splitText first regroups the split pieces so
 * that each node element stays one string. fromString then turns node strings into annotated
 * tokens via parseNode and every other piece into a plain token.
 */
package ai.grazie.tree.local.metrics

data class TestCase(val tokens: List<TreeTestToken>) {
    companion object {
        private fun parseNode(token: String): TreeTestToken {
            // The greedy match spans from the first '>' to the last '<', so the token text is
            // whatever lies between them.
            val result = Regex(">.*<").find(token)!!
            val text = result.value.drop(1).dropLast(1)

            // \w+ stops at the first non-word character, so an attribute value keeps only its
            // leading word characters, and a missing attribute yields null.
            val dep = Regex("dep=\"\\w+").find(token)?.value?.drop("dep=\"".length)
            val head = Regex("head=\"\\w+").find(token)?.value?.drop("head=\"".length)
            return TreeTestToken(text, dep, head)
        }

        private fun splitText(text: String): List<String> {
            val tokens = mutableListOf<String>()
            var isMarker = false
            text.split(Regex("\\s")).forEach { tok ->
                if (tok == "<node") {
                    tokens += tok
                    isMarker = true
                } else if (tok.endsWith("</node>")) {
                    tokens[tokens.lastIndex] = tokens.last() + " " + tok
                    isMarker = false
                } else if (isMarker) {
                    tokens[tokens.lastIndex] = tokens.last() + " " + tok
                } else {
                    tokens += tok
                }
            }

            return tokens
        }

        fun fromString(raw: String): TestCase {
            val strTokens = splitText(raw)

            val tokens = mutableListOf<TreeTestToken>()
            for (tok in strTokens) {
                if (tok.startsWith("<node")) {
                    tokens += parseNode(tok)
                } else {
                    tokens += TreeTestToken(tok)
                }
            }

            return TestCase(tokens)
        }
    }
}
