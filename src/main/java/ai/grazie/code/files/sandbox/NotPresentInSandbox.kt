package ai.grazie.code.files.sandbox

/**
 * Reports a path the sandbox hides exactly as a missing one, so nothing tells it apart.
 */
fun notPresentInSandbox(path: Any?): Nothing = throw NoSuchElementException("No such file or directory: $path")
