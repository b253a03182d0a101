/*
 * Builds and caches an asynchronous batch parser for each TreeSupport that turns English sentences
 * into dependency trees enriched with named-entity annotations. The tree and NER models load
 * lazily under separate mutexes into soft-value maps, so they can be dropped under memory pressure
 * and reloaded on a later call. Parsing runs on the models dispatcher, and results come back
 * through the cacher's parseWithCache.
 */
package com.intellij.ml.grazie.pro.tree

import ai.grazie.ner.local.LocalNERAnnotationEngine
import ai.grazie.nlp.langs.Language
import ai.grazie.rules.tree.Tree
import ai.grazie.rules.tree.TreeSupport
import ai.grazie.tree.algorithm.ProjectiveTreeDecoder
import ai.grazie.tree.local.LocalTreeDependencyService
import ai.grazie.utils.mpp.FromResourcesDataLoader
import com.intellij.ml.grazie.pro.SentenceBatcher
import com.intellij.ml.grazie.pro.utils.GrazieDispatchers
import com.intellij.ml.grazie.pro.utils.SentenceCacher
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.util.ExceptionUtil
import com.intellij.util.containers.ContainerUtil
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.ExecutionException
import kotlin.coroutines.coroutineContext

object LocalTreeSupport {
  /**
   * Weak keys and soft values keep a parser only while its TreeSupport is reachable and memory
   * allows; under a race getOrPut may build a parser twice but stores one.
   */
  private val parsers = ContainerUtil.createConcurrentWeakKeySoftValueMap<TreeSupport, SentenceBatcher.AsyncBatchParser<Tree>>()

  fun englishParser(support: TreeSupport): SentenceBatcher.AsyncBatchParser<Tree> =
    parsers.getOrPut(support) { createEnglishParser(support) }

  private val treeModels: MutableMap<Language, LocalTreeDependencyService> = ContainerUtil.createSoftValueMap()
  private val nerModels: MutableMap<Language, LocalNERAnnotationEngine> = ContainerUtil.createSoftValueMap()
  private val enTreeMutex = Mutex()
  private val enNerMutex = Mutex()

  private fun createEnglishParser(support: TreeSupport): SentenceBatcher.AsyncBatchParser<Tree> {
    val language = Language.ENGLISH
    val cacher = object : SentenceCacher<Tree>(language) {
      override suspend fun parse(sentences: List<String>): Map<String, Tree> {
        // The lock keeps concurrent callers from loading the same model at once.
        val treeModel = enTreeMutex.withLock {
          treeModels.getOrPut(language) {
            LocalTreeDependencyService.load(FromResourcesDataLoader, "trf-biaffine-v1", ProjectiveTreeDecoder())
          }
        }
        // Loading can be slow, so cancellation is checked before doing more work.
        coroutineContext.ensureActive()

        val nerModel = enNerMutex.withLock {
          nerModels.getOrPut(language) {
            LocalNERAnnotationEngine.load(FromResourcesDataLoader)
          }
        }
        coroutineContext.ensureActive()

        try {
          return withContext(GrazieDispatchers.models) {
            val trees = treeModel.parse(sentences)
            val nerByText = nerModel.annotate(sentences).associateBy { it.text }
            // Trees and annotations are matched by sentence text; a sentence with no NER result
            // passes null to buildTree.
            trees.associate { it.text to support.buildTree(it, nerByText[it.text]).markLocal() }
          }
        }
        catch (e: RuntimeException) {
          // A cancellation anywhere in the cause chain is rethrown as a bare
          // ProcessCanceledException.
          if (ExceptionUtil.causedBy(e, ProcessCanceledException::class.java)) {
            throw ProcessCanceledException()
          }
          // rethrow execution/interruption causes unwrapped
          val cause = e.cause
          if (cause is ExecutionException || cause is InterruptedException) {
            throw cause
          }
          throw e
        }
      }
    }
    return object : SentenceBatcher.AsyncBatchParser<Tree> {
      override suspend fun parseAsync(sentences: List<String>): LinkedHashMap<String, Tree?> {
        val map = cacher.parseWithCache(sentences)
        // Keeps input order and drops duplicates, e.g. ["a","b","a"] gives {a, b}; sentences
        // absent from the cache map get null.
        return sentences.asSequence().distinct().map { it to map[it] }.toMap(LinkedHashMap())
      }
    }
  }
}
