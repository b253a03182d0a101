package ai.grazie.utils

/** The elements from index [from] on, e.g. `listOf(1, 2, 3).suffix(1)` gives [2, 3]. */
fun <T> List<T>.suffix(from: Int): List<T> = drop(from)

/** Every ordered pair of [items], without the pairs of an item with itself when [skipSame] is set. */
fun <T> decarteMult(items: List<T>, skipSame: Boolean): List<Pair<T, T>> =
    items.flatMap { first -> items.filter { !skipSame || it != first }.map { first to it } }
