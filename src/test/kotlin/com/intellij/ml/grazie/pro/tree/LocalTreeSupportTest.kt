/*
 * Checks the English local tree parser built from a TreeSupport. It parses a batch of sentences,
 * each distinct sentence once, and returns the trees keyed by their text. The anonymous support
 * gives the en-US language, a CrazyParseDetector for English and curly quotes.
 */
package com.intellij.ml.grazie.pro.tree

import ai.grazie.rules.common.Quotes
import ai.grazie.rules.tree.CrazyParseDetector
import ai.grazie.rules.tree.TreeSupport
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.languagetool.Languages

class LocalTreeSupportTest {
    private val support = object : TreeSupport(Languages.getLanguageForShortCode("en-US")) {
        override fun crazyParseDetector() = CrazyParseDetector(ai.grazie.nlp.langs.Language.ENGLISH)
        override fun quote(text: String) = "“$text”"
        // Both curly and straight quote pairs are recognized, while quote wraps text in curly
        // ones.
        override fun getAllQuotes() = Quotes("“” \"\"")
    }

    @Test
    fun englishParserBuildsLocalTreesOncePerSentence() = runBlocking {
        val parser = LocalTreeSupport.englishParser(support)
        val parsed = parser.parseAsync(listOf("He goes to school.", "She does like zebras.", "He goes to school."))
        // The repeated sentence appears once, and the keys keep the order in which sentences were
        // first seen.
        assertEquals(listOf("He goes to school.", "She does like zebras."), parsed.keys.toList())
        // The values are nullable, so !! asserts that this sentence got a tree.
        val tree = parsed.getValue("He goes to school.")!!
        assertTrue(tree.isLocal)
        // Nodes come in text order, with the final dot as a node of its own.
        assertEquals(listOf("He", "goes", "to", "school", "."), tree.nodes().map { it.form() })

        // The same support gives the same parser, which keeps the trees it built.
        assertSame(tree, LocalTreeSupport.englishParser(support).parseAsync(listOf("He goes to school."))["He goes to school."])
    }
}
