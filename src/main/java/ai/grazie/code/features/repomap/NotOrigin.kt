/*
 * Accepts only values that differ from the stored origin, compared with equals.
 */
package ai.grazie.code.features.repomap

private class NotOrigin<T : Any>(val origin: T) : (T) -> Boolean {
  override fun invoke(it: T) = it != origin
}
