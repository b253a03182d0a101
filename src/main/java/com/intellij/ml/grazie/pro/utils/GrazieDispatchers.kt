package com.intellij.ml.grazie.pro.utils

import kotlinx.coroutines.Dispatchers

object GrazieDispatchers {
  /**
   * Runs the neural models: one inference at a time, each of them using the cores itself.
   */
  val models = Dispatchers.Default.limitedParallelism(1)
}
