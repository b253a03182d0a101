/*
 * Exercises the Java and Kotlin completion context strategies over a small shop project written to
 * a temporary folder. Each test checks which files a strategy picks, the reason given for each
 * file and the declaration text kept from it. javaShop writes the shared Java fixture, and each
 * test builds a strategy from the workspace's providers and collects context at offset 0 of one
 * file. A final test checks that a shared path collector gives its paths to repeated callers and
 * passes a collector's failure on to the caller.
 */
package ai.grazie.code.features.completion

import ai.grazie.code.features.common.completion.context.path.ContextPath
import ai.grazie.code.features.common.completion.context.path.PathCollector
import ai.grazie.code.features.common.completion.context.path.paths
import ai.grazie.code.features.common.completion.context.path.shareIn
import ai.grazie.code.features.java.completion.context.JavaAiCompletionUtils
import ai.grazie.code.features.java.completion.context.providers.RegexJavaDeclarationsProvider
import ai.grazie.code.features.java.completion.context.providers.RegexJavaImportsProvider
import ai.grazie.code.features.java.completion.context.providers.RegexJavaPackageProvider
import ai.grazie.code.features.java.completion.context.strategy.JavaIouFileAndPackageAndImportedDeclarationsStrategyConfiguration
import ai.grazie.code.features.java.completion.context.strategy.JavaPackageAndImportedDeclarationsStrategyConfiguration
import ai.grazie.code.features.java.completion.context.strategy.javaIouFileAndPackageAndImportedDeclarationsStrategy
import ai.grazie.code.features.java.completion.context.strategy.javaPackageAndImportedDeclarationsStrategy
import ai.grazie.code.features.kotlin.completion.context.providers.RegexKotlinDeclarationsProvider
import ai.grazie.code.features.kotlin.completion.context.providers.RegexKotlinImportsProvider
import ai.grazie.code.features.kotlin.completion.context.providers.RegexKotlinPackageProvider
import ai.grazie.code.features.kotlin.completion.context.strategy.KotlinImportedDeclarationsStrategyConfiguration
import ai.grazie.code.features.kotlin.completion.context.strategy.kotlinImportedDeclarationsStrategy
import ai.grazie.utils.cache.Caching
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds

class JvmCompletionStrategiesTest {
    /**
     * JUnit injects a fresh temporary folder for each test, so one test's fixture files do not
     * leak into another.
     */
    @TempDir
    lateinit var root: Path

    /**
     * Lazy because root is only injected after construction; building the workspace in an
     * initializer would read an uninitialized lateinit.
     */
    private val ws by lazy { CompletionWorkspace(root) }

    /**
     * Source shared by Cart and its backup copy; the backup differs only in its class line, so the
     * two files share almost all their lines, which the IoU strategy depends on.
     */
    private val cartText = """
        package com.shop.service;

        import com.shop.model.Item;

        public class Cart {
            private final java.util.List<Item> items = new java.util.ArrayList<>();
            public void add(Item item) { items.add(item); }
        }
    """

    /**
     * Writes Item in the imported package, Discounts beside Cart in com.shop.service and a near
     * copy of Cart outside src, then returns Cart as the file to collect context for.
     */
    private fun javaShop(): Path {
        ws.write("src/com/shop/model/Item.java", "package com.shop.model;\n\npublic class Item {\n    public long cents() { return 1; }\n    private int hidden;\n}")
        ws.write("src/com/shop/service/Discounts.java", "package com.shop.service;\n\npublic class Discounts {\n    public static long off(long cents) { return cents; }\n}")
        ws.write("old/CartBackup.java", cartText.replace("Cart {", "CartBackup {"))
        return ws.write("src/com/shop/service/Cart.java", cartText)
    }

    @Test
    fun javaStrategiesTakePackageAndImportedDeclarationsAndTheBestIouFile() = runBlocking {
        val cart = javaShop()
        // The test expects the current package's Discounts before the imported Item, with no entry
        // for Cart itself or for CartBackup.
        val declarations = javaPackageAndImportedDeclarationsStrategy(
            ws.languages, ws.fs, ws.fs, ws.documents, ws.textSearch, ws.textSearch, ws.workspace, ws.fileSearch,
            RegexJavaDeclarationsProvider(ws.documents), configuration = JavaPackageAndImportedDeclarationsStrategyConfiguration(),
        ).collect(cart, 0)
        assertEquals(
            listOf("src/com/shop/service/Discounts.java" to "CurrentPackage", "src/com/shop/model/Item.java" to "Imported"),
            declarations.map { ws.name(it.path) to it.reason },
        )
        // Only the public parts remain: the private field hidden and the method body are dropped,
        // leaving the class header and the cents signature.
        assertEquals("public class Item\n    public long cents()", declarations[1].text)

        // With an IoU threshold of 0.5, CartBackup, which differs from Cart only in its class
        // line, passes. It is expected first as a full file, followed by the two declaration
        // items.
        val iou = javaIouFileAndPackageAndImportedDeclarationsStrategy(
            ws.languages, ws.fs, ws.fs, ws.documents, ws.textSearch, ws.textSearch, ws.workspace, ws.fileSearch,
            RegexJavaDeclarationsProvider(ws.documents), configuration = JavaIouFileAndPackageAndImportedDeclarationsStrategyConfiguration(iouThreshold = 0.5),
        ).collect(cart, 0)
        assertEquals("old/CartBackup.java" to "FullFile", ws.name(iou[0].path) to iou[0].type.name)
        assertEquals(listOf("JavaDeclarations", "JavaDeclarations"), iou.drop(1).map { it.type.name })
    }

    @Test
    fun javaImportsResolveByDirectoryThenPackageDirectiveThenRegexSearch() = runBlocking {
        val cart = javaShop()
        // Checkout lies in no directory of its package, so no package directory is searched by path: the
        // plain search finds "package com.shop.util;" and, for the oddly spaced com.shop.odd, the regex search.
        // A static import brings in its class.
        ws.write("lib/helpers/Strings.java", "package com.shop.util;\n\npublic class Strings {}")
        ws.write("lib/other/Odd.java", "package   com.shop.odd ;\n\npublic class Odd {}")
        ws.write("lib/calc/MathUtil.java", "package com.shop.calc;\n\npublic class MathUtil {}")
        ws.write("scripts/Checkout.java", "package com.shop.service;\n\nimport com.shop.model.*;\nimport com.shop.util.Strings;\nimport com.shop.odd.Odd;\nimport com.shop.service.Cart;\nimport static com.shop.calc.MathUtil.clamp;\n\nclass Checkout {}")
        // Collects the files imported by the given file, with com.shop.service passed as the
        // package name and a small suspendable cache, and returns them as a set of root-relative
        // names.
        suspend fun imported(file: Path) = JavaAiCompletionUtils.collectImportedFiles(
            file, "com.shop.service", ws.fs, ws.fs, ws.textSearch, ws.textSearch, ws.fileSearch,
            RegexJavaPackageProvider(ws.documents), RegexJavaImportsProvider(ws.documents), 10, 5.seconds, Caching.suspendable(10, 60_000),
        ).toList().map { ws.name(it) }.toSet()
        // The wildcard com.shop.model.* brings in Item and the static import brings in MathUtil,
        // while the explicit import of com.shop.service.Cart adds nothing to the expected set.
        assertEquals(
            setOf("src/com/shop/model/Item.java", "lib/helpers/Strings.java", "lib/other/Odd.java", "lib/calc/MathUtil.java"),
            imported(root.resolve("scripts/Checkout.java")),
        )
        // Cart's one import matches the folder src/com/shop/model, so only Item is expected.
        assertEquals(setOf("src/com/shop/model/Item.java"), imported(cart))
    }

    @Test
    fun kotlinStrategyFindsImportedDeclarationsByPackageDirective() = runBlocking {
        // The package's files do not lie in directories named after it, so the package directive search finds them.
        // A wildcard import beside the plain one does no harm.
        ws.write("src/fmt/Money.kt", "package com.shop.format\n\ndata class Money(val cents: Long) {\n    fun format(): String = \"\"\n    private fun raw() = cents\n}")
        // Package com.shop.formats has com.shop.format as a prefix and also holds a Money class,
        // so this file checks that a prefix match alone is not taken for the imported package.
        ws.write("src/fmt/Other.kt", "package com.shop.formats\n\nclass Money")
        // Totals shares the report's own package, yet it is absent from the expected result.
        ws.write("src/report/Totals.kt", "package com.shop.report\n\nfun total(): Long = 0")
        // The trailing dot leaves the report in the middle of an expression, like a file being
        // completed.
        val report = ws.write("src/report/Report.kt", "package com.shop.report\n\nimport com.shop.format.Money\nimport java.util.*\n\nclass Report { fun render() = Money(total()). }")
        val contexts = kotlinImportedDeclarationsStrategy(
            ws.languages, ws.fs, ws.fs, ws.textSearch, ws.textSearch, ws.workspace, ws.fileSearch, ws.documents,
            RegexKotlinPackageProvider(ws.documents), RegexKotlinImportsProvider(ws.documents), RegexKotlinDeclarationsProvider(ws.documents),
            configuration = KotlinImportedDeclarationsStrategyConfiguration(pathCollectorConfiguration = PathCollector.Configuration()),
        ).collect(report, 0)
        assertEquals(listOf("src/fmt/Money.kt"), contexts.map { ws.name(it.path) })
        // As with Java, the private raw function and all bodies are dropped.
        assertEquals("data class Money(val cents: Long)\n    fun format(): String", contexts.single().text)
        assertTrue(contexts.single().type.name == "KotlinDeclarations")
    }

    @Test
    fun sharedPathsServeEveryCallerOfAPositionAndPassOnAFailure() = runBlocking {
        // A collector that emits two paths for any origin and then, only for Broken.java, throws
        // after emitting them.
        val paths = object : PathCollector<String> {
            override suspend fun FlowCollector<ContextPath<String>>.emitPaths(origin: String, offset: Int) {
                for (path in listOf("Item.java", "Discounts.java")) emit(ContextPath(path, "Imported"))
                if (origin == "Broken.java") error("Broken.java is unreadable")
            }
        }.shareIn(CoroutineScope(Dispatchers.Default), SharingStarted.Lazily, 1)
        // Asking twice for the same position must give the full list both times; the timeout turns
        // a hang into a failed test instead of a stuck one.
        repeat(2) {
            assertEquals(listOf("Item.java", "Discounts.java"), withTimeout(5.seconds) { paths.paths("Cart.java", 0).toList().map { it.path } })
        }
        // runCatching captures the exception, so the test can check that the collector's own
        // message reaches the caller rather than a timeout.
        val failure = runCatching { withTimeout(5.seconds) { paths.paths("Broken.java", 0).toList() } }.exceptionOrNull()
        assertEquals("Broken.java is unreadable", failure?.message)
    }
}
