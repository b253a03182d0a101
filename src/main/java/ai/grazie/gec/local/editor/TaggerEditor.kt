/*
 * Refines a tokenized sentence by running the tagger several times, each pass tagging the tokens
 * produced by the previous one. calculateSingleIterationEditions turns tags into edits and expands
 * them into per-token editions. updateSentenceEditions folds these into the running editions, so
 * each original token keeps a chain of composed edits. fixStartTokenEditions then removes the
 * artificial start token.
 */
package ai.grazie.gec.local.editor

import ai.grazie.gec.local.editor.edits.core.ComplexEdit
import ai.grazie.gec.local.editor.edits.core.Edit
import ai.grazie.gec.local.editor.edits.single.KeepEdit
import ai.grazie.gec.local.editor.rules.EditFixRule
import ai.grazie.gec.local.tagger.GecTokenTagger
import ai.grazie.gec.local.tagger.GecTokenTagger.Companion.START_TOKEN as START
import ai.grazie.utils.suffix

internal class TaggerEditor(
    internal val tagger: GecTokenTagger,
    private val editsMapper: EditsFactory,
    private val iterationsNumber: Int,
    private val editFixRules: List<EditFixRule>,
) : Editor {
    override suspend fun calculateSentenceEditions(tokens: List<String>): List<TokenEdition> {
        // calculateSingleIterationEditions requires this token to come first.
        val taggerTokens = listOf("$START") + tokens
        var currentEditions = taggerTokens.map(TokenEdition::keepEdition)

        for (iteration in 0 until iterationsNumber) {
            // The tagger sees the current text, which is every edition's changedTokens joined in
            // order, so update holds one edition per current token.
            val update = calculateSingleIterationEditions(currentEditions.flatMap(TokenEdition::changedTokens))
            // Nothing changed in this pass, further passes would not change anything either
            if (update.all(TokenEdition::isKeep)) {
                break
            }

            currentEditions = updateSentenceEditions(currentEditions, update)
        }

        return fixStartTokenEditions(currentEditions)
    }

    // Drops the start token edition; edits attached to it are moved onto the first real token
    private fun fixStartTokenEditions(editions: List<TokenEdition>): List<TokenEdition> {
        // With a single edition there is no real token to receive the start edits. An unchanged
        // start has nothing to move.
        return if (editions.size <= 1 || editions.first().isKeep) {
            editions.suffix(1)
        } else {
            val editionsFixed = editions.toMutableList()
            // Token 1 is prefixed by whatever the start edition produced after its first entry,
            // and it keeps its own merge-delete flag.
            editionsFixed[1] = TokenEdition(
                editions[0].changedTokens.suffix(1) + editions[1].changedTokens,
                editions[0].edits.suffix(1) + editions[1].edits,
                editions[1].isMergeDelete,
            )
            editionsFixed.suffix(1)
        }
    }

    private suspend fun calculateSingleIterationEditions(tokens: List<String>): List<TokenEdition> {
        require(tokens.isNotEmpty() && tokens.first() == START) { "Tagger expects first token to be $START" }

        val tagged = tagger.correct(tokens)

        // Fix rules run in list order, and each one receives the edits returned by the previous
        // one.
        var edits = tagged!!.tags.map(editsMapper::fromLabel)
        for (fix in editFixRules) {
            edits = fix.fixEdits(tokens, edits)
        }
        return buildList {
            // size doubles as the index of the next edit to expand. When an edit returns several
            // editions, they fill the following positions, and those edits are skipped. The
            // require prevents an endless loop.
            while (size < edits.size) {
                val handedEditions = edits[size].generateEditions(tokens, edits, size)
                require(handedEditions.isNotEmpty()) {
                    "Edit return empty editions as a result of generateEditions."
                }
                addAll(handedEditions)
            }
        }
    }

    private fun updateSentenceEditions(
        editions: List<TokenEdition>,
        update: List<TokenEdition>
    ): List<TokenEdition> {
        val sizes = editions.map { it.changedTokens.size }
        // Example: editions with 1, 2, 0 and 1 changed tokens need 4 updates, sliced as [0,1),
        // [1,3), [3,3) and [3,4).
        require(sizes.sum() == update.size) { "All changedTokens in a sentence should have corresponding update." }

        val result = mutableListOf<TokenEdition>()

        var updateIdx = 0
        var inMergeDelete = false
        for (tokenEdition in editions) {
            val newTokenEdition =
                updateTokenEdition(
                    tokenEdition,
                    update.subList(updateIdx, updateIdx + tokenEdition.changedTokens.size),
                    inMergeDelete
                )
            updateIdx += tokenEdition.changedTokens.size

            result.add(newTokenEdition)
            // Passes to the next edition whether the update at its first position is a
            // merge-delete. Only an edition without changed tokens keeps this flag, because
            // updateTokenEdition resets it when updates exist.
            inMergeDelete = updateIdx < update.size && update[updateIdx].isMergeDelete
        }

        return result
    }

    private fun updateTokenEdition(
        edition: TokenEdition,
        updates: List<TokenEdition>,
        inMergeDelete: Boolean
    ): TokenEdition {
        require(edition.changedTokens.size == updates.size) { "updateTokenEdition should have TokenEdition for each changed token" }

        val changedTokens = mutableListOf<String>()
        val changedEdits = mutableListOf<Edit>()
        var isMergeDeleteUpdate = inMergeDelete || edition.isMergeDelete
        if (updates.isNotEmpty()) {
            isMergeDeleteUpdate = false
        }

        for (idx in edition.changedTokens.indices) {
            // Each new edit is composed with the edit that produced that token, so the history of
            // changes stays attached.
            val tokenEdit = edition.edits[idx]
            val tokenUpdate = updates[idx]
            changedTokens.addAll(tokenUpdate.changedTokens)
            changedEdits.addAll(tokenUpdate.edits.map { updateEdit(tokenEdit, it) })
            isMergeDeleteUpdate = isMergeDeleteUpdate || tokenUpdate.isMergeDelete
        }

        return TokenEdition(changedTokens, changedEdits, isMergeDeleteUpdate)
    }

    /**
     * Keep is neutral on either side, and an existing complex edit is extended rather than nested.
     * For example, Complex[a,b] followed by c gives Complex[a,b,c].
     */
    private fun updateEdit(previous: Edit, current: Edit): Edit {
        return when {
            previous is KeepEdit -> current
            current is KeepEdit -> previous
            previous is ComplexEdit -> ComplexEdit(previous.edits + listOf(current))
            else -> ComplexEdit(listOf(previous, current))
        }
    }
}
