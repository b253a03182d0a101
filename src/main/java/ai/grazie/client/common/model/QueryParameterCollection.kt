package ai.grazie.client.common.model

/** Query parameters appended to a request URL; a name may repeat. */
class QueryParameterCollection {
    private val parameters = ArrayList<Pair<String, String>>()

    fun add(name: String, value: String) {
        parameters.add(name to value)
    }

    fun forEach(action: (String, String) -> Unit) {
        parameters.forEach { (name, value) -> action(name, value) }
    }

    companion object {
        fun empty(): QueryParameterCollection = QueryParameterCollection()
    }
}
