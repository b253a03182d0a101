/*
 * Finds the highest-scoring projective dependency tree over tokens 0 to n-1, with token 0 as the
 * root, by dynamic programming over spans. decodeScores fills a score table and a back-pointer
 * table for every span, building longer spans from shorter ones with the four rules. backtrack
 * then follows the back-pointers from the full right-facing complete span to collect arcs, which
 * become a head array.
 */
package ai.grazie.tree.algorithm

class ProjectiveTreeDecoder : TreeDecoder() {
    companion object {
        /**
         * Each rule is (result, left, right): an incomplete result joins two complete halves and
         * adds an arc, and a complete result joins a complete half with an incomplete one.
         * Incomplete rules come first because complete results of the same span read them.
         */
        private val rules by lazy {
            listOf(
                Rule(SpanType(leftFacing = true, complete = false), SpanType(leftFacing = false, complete = true), SpanType(leftFacing = true, complete = true)),
                Rule(SpanType(leftFacing = false, complete = false), SpanType(leftFacing = false, complete = true), SpanType(leftFacing = true, complete = true)),
                Rule(SpanType(leftFacing = true, complete = true), SpanType(leftFacing = true, complete = true), SpanType(leftFacing = true, complete = false)),
                Rule(SpanType(leftFacing = false, complete = true), SpanType(leftFacing = false, complete = false), SpanType(leftFacing = false, complete = true))
            )
        }
    }

    // Collects the (head, dependent) edges of every incomplete span reachable from the given span
    private fun backtrack(btp: HashMap<Span, Pair<Span, Span>?>, span: Span, edgeSet: MutableSet<Pair<Int, Int>>) {
        if (!span.spanType.complete) {
            // A left-facing span's head is its right end.
            edgeSet.add(if (span.spanType.leftFacing) Pair(span.rightIdx, span.leftIdx) else Pair(span.leftIdx, span.rightIdx))
        }
        btp[span]?.let {
            backtrack(btp, it.first, edgeSet)
            backtrack(btp, it.second, edgeSet)
        }
    }

    override fun decodeScores(scores: List<List<Number>>): IntArray {
        val n = scores.size

        val dp = HashMap<Span, Float>()
        val btp = HashMap<Span, Pair<Span, Span>?>()

        // Every span of length one or more starts at negative infinity, so the first real split
        // always wins; single-token spans are complete and score zero.
        for (add in 1 until n) {
            for (i in 0 until n - add) {
                for (leftFacing in listOf(true, false)) {
                    for (complete in listOf(true, false)) {
                        dp[Span(i, i + add, SpanType(leftFacing, complete))] = Float.NEGATIVE_INFINITY
                    }
                }
            }
        }
        for (i in 0 until n) {
            for (leftFacing in listOf(true, false)) {
                val span = Span(i, i, SpanType(leftFacing, true))
                dp[span] = 0.0f
                btp[span] = null
            }
        }

        // Lengths grow, so both halves of any split are already scored.
        for (length in 1 until n) {
            for (begin in 0 until n - length) {
                val end = begin + length
                for (rule in rules) {
                    var edgeWeight = 0.0f
                    var pStart = begin
                    var addition = 0
                    var pEnd = end
                    if (!rule.result.complete) {
                        // scores[d][h] weighs the arc with head h and dependent d: for begin 0 and
                        // end 1, a right-facing result uses scores[1][0] and records arc (0, 1).
                        edgeWeight = if (rule.result.leftFacing) scores[begin][end].toFloat() else scores[end][begin].toFloat()
                        pStart = begin
                        addition = 1
                        pEnd = end
                    } else {
                        edgeWeight = 0.0f
                        // Incomplete results split at p from begin to end-1 into [begin,p] and
                        // [p+1,end]; complete results share p, left-facing with p from begin to
                        // end-1, right-facing from begin+1 to end.
                        pStart = if (rule.result.leftFacing) begin else begin + 1
                        pEnd = if (rule.result.leftFacing) end else end + 1
                        addition = 0
                    }
                    val span = Span(begin, end, rule.result)

                    // A complete span starting at the root is only allowed when it covers the whole sentence
                    if (begin == 0 && rule.result.complete && length < n - 1) {
                        dp[span] = Float.NEGATIVE_INFINITY
                        btp[span] = null
                        continue
                    }

                    for (p in pStart until pEnd) {
                        val leftSpan = Span(begin, p, rule.left)
                        val rightSpan = Span(p + addition, end, rule.right)

                        val score = edgeWeight + dp[leftSpan]!! + dp[rightSpan]!!

                        // The strict comparison keeps the earliest split on ties.
                        if (score > dp[span]!!) {
                            dp[span] = score

                            btp[span] = Pair(leftSpan, rightSpan)
                        }
                    }
                }
            }
        }

        val edgeSet = HashSet<Pair<Int, Int>>()
        backtrack(btp, Span(0, n - 1, SpanType(false, true)), edgeSet)

        // Sorting arcs by dependent puts each token's head at its own index after the root's 0, so
        // arcs (0,2) and (2,1) give [0, 2, 0].
        return (listOf(0) + edgeSet.sortedBy { it.second }.map { it.first }).toIntArray()
    }

    private data class SpanType(val leftFacing: Boolean, val complete: Boolean)

    private data class Span(val leftIdx: Int, val rightIdx: Int, val spanType: SpanType)

    private data class Rule(val result: SpanType, val left: SpanType, val right: SpanType)
}
