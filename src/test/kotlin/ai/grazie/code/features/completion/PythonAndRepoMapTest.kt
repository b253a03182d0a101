/*
 * Tests the Python imported-declarations strategy, the repo map built from resolved type
 * references, string similarity measures, the metric picker and the legacy strategy wrapper.
 * Fixture files are written through CompletionWorkspace under a per-test temporary root.
 * Strategies collect at offset 0, and results are compared by root-relative name, reason, text or
 * metric. The picker and legacy tests build ContextItem values directly with item, which stores an
 * optional IoU metric.
 */
package ai.grazie.code.features.completion

import ai.grazie.code.features.common.completion.context.ContextItem
import ai.grazie.code.features.common.completion.context.ContextType
import ai.grazie.code.features.common.completion.context.collector.ContextCollector
import ai.grazie.code.features.common.completion.context.picker.MetricFilteringSortingPicker
import ai.grazie.code.features.common.completion.context.picker.allContextPicker
import ai.grazie.code.features.common.completion.context.scorer.FileLinesIOUKey
import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.CurrentFileCache
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategyDelegate
import ai.grazie.code.features.python.completion.context.providers.RegexPythonDeclarationsProvider
import ai.grazie.code.features.python.completion.context.providers.RegexPythonImportsProvider
import ai.grazie.code.features.python.completion.context.strategy.PythonImportedModulesAndPackagesDeclarationsStrategyConfiguration
import ai.grazie.code.features.python.completion.context.strategy.pythonImportedModulesAndPackagesDeclarationsStrategy
import ai.grazie.code.features.python.test.generation.PythonPsiParsingContextProvider
import ai.grazie.code.features.repomap.RepoMap
import ai.grazie.code.features.repomap.completion.context.strategy.DirectoryRepomapStrategyConfiguration
import ai.grazie.code.features.repomap.completion.context.strategy.directoryRepomapStrategy
import ai.grazie.code.insight.text.DeclarationSearchResolveProvider
import ai.grazie.code.insight.text.RegexTypeReferenceProvider
import ai.grazie.code.ml.common.strings.DiceSimilarity
import ai.grazie.code.ml.common.strings.EditexSimilarity
import ai.grazie.code.ml.common.strings.JaccardSimilarity
import ai.grazie.code.ml.common.strings.tokenize
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

class PythonAndRepoMapTest {
    @TempDir
    lateinit var root: Path

    /**
     * Lazy so that root is injected before the workspace reads it.
     */
    private val ws by lazy { CompletionWorkspace(root) }

    @Test
    fun pythonImportsResolveToModulesPackagesAndNamesInModules() = runBlocking {
        // An empty __init__.py makes shop a package, so from shop import text and the relative
        // imports in rates.py can resolve inside it.
        ws.write("shop/__init__.py", "")
        ws.write("shop/tax.py", "RATE = 0.2\n\ndef with_tax(amount):\n    return amount\n\ndef _round(x):\n    return x")
        ws.write("shop/text.py", "class Formatter:\n    def money(self, amount: float) -> str:\n        return amount")
        // shop.util is a package whose __init__ holds clamp, so import shop.util yields that file.
        ws.write("shop/util/__init__.py", "def clamp(x):\n    return x")
        // A second with_tax outside shop that must not be taken for shop.tax.
        ws.write("other/tax.py", "def with_tax(amount):\n    return amount")
        val rates = ws.write("shop/util/rates.py", "from ..tax import RATE\nfrom .. import text")
        // import os has no file in the workspace, and the parenthesised from-import spans several
        // lines.
        val app = ws.write("app.py", "import os\nimport shop.util\nfrom shop import text\nfrom shop.tax import (\n    with_tax,\n)\n\ndef with_tax(amount):\n    return amount")
        val strategy = pythonImportedModulesAndPackagesDeclarationsStrategy(
            ws.languages, ws.fs, ws.fs, ws.documents, ws.workspace, ws.fileSearch, RegexPythonImportsProvider(ws.documents),
            RegexPythonDeclarationsProvider(ws.documents), configuration = PythonImportedModulesAndPackagesDeclarationsStrategyConfiguration(),
        )
        val contexts = strategy.collect(app, 0)
        // Sorted by the IoU of whole files: tax.py shares two lines with app.py, text.py one, util none.
        assertEquals(listOf("shop/tax.py", "shop/text.py", "shop/util/__init__.py"), contexts.map { ws.name(it.path) })
        // from shop.tax import with_tax keeps only that function's signature, not RATE or _round.
        assertEquals("def with_tax(amount)", contexts[0].text)
        // tax.py has 5 non-blank lines and app.py has 8, and two of them match, so the IoU is 2 /
        // (5 + 8 - 2) = 2/11.
        assertEquals(2.0 / 11, contexts[0].metrics[FileLinesIOUKey])
        // The method appears under its class with one more indent, as a signature only.
        assertEquals("class Formatter\n    def money(self, amount: float) -> str", contexts[1].text)
        // Relative imports resolve in the package two dots name, not in other/.
        assertEquals(setOf("shop/tax.py", "shop/text.py"), strategy.collect(rates, 0).map { ws.name(it.path) }.toSet())

        // The PSI-based provider parses text.py into code blocks; the test expects one class block
        // holding a single method block.
        val blocks = PythonPsiParsingContextProvider.context(ws.documents).codeBlocks(root.resolve("shop/text.py"))
        assertEquals(listOf("class Formatter" to listOf("def money")), blocks.map { "${it.kind} ${it.name}" to it.children.map { c -> "${c.kind} ${c.name}" } })
    }

    @Test
    fun repoMapLinksFilesByResolvedReferences() = runBlocking {
        ws.write("src/Item.java", "public class Item {}")
        ws.write("src/Price.java", "public class Price {}")
        ws.write("build/Tax.java", "public class Tax {}")
        // Order refers to Item and Price, and Item is also a target of Cart.
        ws.write("src/Order.java", "class Order { Item item; Price price; }")
        // Cart names Item twice, yet its expected edge to Item carries the single label Item.
        val cart = ws.write("src/Cart.java", "class Cart { Item item; Item other; Tax tax; }")
        val references = RegexTypeReferenceProvider(ws.documents)
        val resolve = DeclarationSearchResolveProvider(ws.textSearch)
        val files = listOf("src/Cart.java", "src/Order.java", "src/Item.java").map { root.resolve(it) }
        val repoMap = RepoMap.build(files, ws.fs, ws.workspace, references, resolve)
        // Tax lies in an excluded folder, so Cart has one edge only.
        assertEquals(listOf("src/Item.java" to setOf("Item")), repoMap.outgoingEdges(cart).map { ws.name(repoMap.getEdgeTarget(it)) to it.labels })
        // Order shares exactly one target, Item, with Cart, hence the count 1.
        assertEquals(mapOf(root.resolve("src/Order.java") to 1), repoMap.getPathsWithCommonOutgoingEdges(cart))

        // The expected result lists the direct target first as OutgoingEdges, then the file with a
        // shared target as CommonOutgoingEdges.
        val contexts = directoryRepomapStrategy(ws.fs, ws.fs, ws.workspace, references, resolve, ws.documents, DirectoryRepomapStrategyConfiguration()).collect(cart, 0)
        assertEquals(listOf("src/Item.java" to "OutgoingEdges", "src/Order.java" to "CommonOutgoingEdges"), contexts.map { ws.name(it.path) to it.reason })
    }

    @Test
    fun labelSimilaritiesOfTokenizedNames() {
        // Splits at camelCase changes, at the end of a capital run before a new word and at
        // underscores, and lower-cases every token.
        assertEquals(listOf("parse", "http", "request", "v2"), "parseHTTPRequest_v2".tokenize())
        // On letter pairs, night has ni ig gh ht and nacht has na ac ch ht; one shared pair gives
        // 2 * 1 / (4 + 4) = 0.25.
        assertEquals(0.25, DiceSimilarity.calculate("night", "nacht"))
        // On words, user and name are shared out of four distinct words, so 2 / 4 = 0.5.
        assertEquals(0.5, JaccardSimilarity.calculate("get user name", "set user name"))
        // C and K sound alike, C and H do not.
        assertEquals(1 - 1.0 / 6, EditexSimilarity.calculate("cat", "kat"), 1e-9)
        assertEquals(1 - 2.0 / 6, EditexSimilarity.calculate("cat", "hat"), 1e-9)
    }

    /**
     * Builds a full-file item whose text is its name; a null IoU leaves the metrics empty, and the
     * picker test expects such an item to be dropped.
     */
    private fun item(name: String, iou: Double?) =
        ContextItem(root.resolve(name), ContextType("FullFile"), name, "test", iou?.let { mapOf(FileLinesIOUKey to it) } ?: emptyMap())

    @Test
    fun metricPickerFiltersByThresholdThenLimitsBeforeAndAfterSorting() {
        val items = listOf(item("a", 0.2), item("b", null), item("c", 0.9), item("d", 0.5), item("e", 0.95), item("f", 0.1))
        // Threshold 0.2 drops b, which has no metric, and f at 0.1, but keeps a at exactly 0.2;
        // the rest are sorted by IoU, highest first.
        assertEquals(listOf("e", "c", "d", "a"), MetricFilteringSortingPicker(FileLinesIOUKey, 0.2).pick(items).map { it.text })
        // preSortLimit 3 keeps the first three items that pass, in input order: a, c and d.
        // Sorting gives c, d, a, and postSortLimit 2 cuts that to c and d.
        assertEquals(listOf("c", "d"), MetricFilteringSortingPicker(FileLinesIOUKey, 0.2, preSortLimit = 3, postSortLimit = 2).pick(items).map { it.text })
    }

    @Test
    fun legacyStrategyScoresAtMostPreScoreLimitItemsCollectedBeforeTheSoftTimeout() = runBlocking {
        val origin = ws.write("origin.txt", "x")
        val collector = object : ContextCollector<Path> {
            // Emits a, b and c at once, then waits ten seconds before d.
            override fun collect(origin: Path, offset: Int): Flow<ContextItem<Path>> = flow {
                for (name in listOf("a", "b", "c", "d")) {
                    if (name == "d") delay(10.seconds)
                    emit(item(name, null))
                }
            }
        }
        // Builds a fresh strategy around the collector with a picker that keeps everything; the
        // delegate takes this function as a factory.
        fun strategy() = ContextCollectionStrategy(
            collector, emptyList(), listOf(allContextPicker()), ws.workspace, ws.documents, ContextCollectionStrategy.Configuration(), CurrentFileCache(),
        )
        // A limit of 2 stops at a and b, although c is ready well within the 5 seconds.
        assertEquals(listOf("a", "b"), LegacyContextCollectionStrategyDelegate("limited", "", ::strategy, 2, 5.seconds).collect(origin, 0).map { it.text })
        // With room for 10, the 200 ms soft timeout ends collection during d's delay, so the items
        // already emitted, a, b and c, are returned.
        assertEquals(listOf("a", "b", "c"), LegacyContextCollectionStrategyDelegate("timed", "", ::strategy, 10, 200.milliseconds).collect(origin, 0).map { it.text })
    }
}
