/*
 * Counts total and passed results per group name, and also counts every result under the extra key
 * _all. toString prints one line per group showing passed/total and their ratio.
 */
package ai.grazie.tree.local.metrics

class TestCasesCounter {
    private val total = HashMap<String, Int>()
    private val passed = HashMap<String, Int>()

    fun addResult(group: String = "default", isPassed: Boolean = false) {
        total.compute(group){_, v -> (v ?: 0) + 1}
        total.compute("_all"){_, v -> (v ?: 0) + 1}

        if (isPassed) {
            passed.compute(group){_, v -> (v ?: 0) + 1}
            passed.compute("_all"){_, v -> (v ?: 0) + 1}
        }
    }

    override fun toString(): String = total.keys.joinToString (separator = "\n") {"$it: ${passed[it] ?: 0}/${total[it]}: ${(passed[it] ?: 0).toFloat() / total[it]!!.toFloat() }"}
}
