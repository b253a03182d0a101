/*
 * Writes a small shop workspace in Java, Kotlin and Python, two files of which stop
 * mid-expression, and asks four context strategies which other files help complete a given offset.
 * All strategies share one disk provider plus document, language, workspace and search providers
 * built over root. Each strategy's collect takes the file and a character offset into it. show
 * prints each item's path relative to root, its type, reason, formatted metrics and first three
 * lines.
 */
package examples

import ai.grazie.code.features.common.completion.context.ContextItem
import ai.grazie.code.features.java.completion.context.providers.RegexJavaDeclarationsProvider
import ai.grazie.code.features.java.completion.context.strategy.JavaIouFileAndPackageAndImportedDeclarationsStrategyConfiguration
import ai.grazie.code.features.java.completion.context.strategy.legacyJavaIouFileAndPackageAndImportedDeclarationsStrategy
import ai.grazie.code.features.kotlin.completion.context.providers.RegexKotlinDeclarationsProvider
import ai.grazie.code.features.kotlin.completion.context.providers.RegexKotlinImportsProvider
import ai.grazie.code.features.kotlin.completion.context.providers.RegexKotlinPackageProvider
import ai.grazie.code.features.kotlin.completion.context.strategy.KotlinPackageAndImportedDeclarationsStrategyConfiguration
import ai.grazie.code.features.kotlin.completion.context.strategy.legacyKotlinPackageAndImportedDeclarationsStrategy
import ai.grazie.code.features.python.completion.context.providers.RegexPythonImportsProvider
import ai.grazie.code.features.python.completion.context.strategy.PythonImportedModulesAndPackagesStrategyConfiguration
import ai.grazie.code.features.python.completion.context.strategy.legacyPythonImportedModulesAndPackagesStrategy
import ai.grazie.code.features.repomap.completion.context.strategy.DirectoryRepomapStrategyConfiguration
import ai.grazie.code.features.repomap.completion.context.strategy.directoryRepomapStrategy
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.model.ExtensionLanguageProvider
import ai.grazie.code.files.model.FileSystemDocumentProvider
import ai.grazie.code.files.search.FileSystemFileSearchProvider
import ai.grazie.code.files.search.FileSystemTextSearchProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.code.insight.text.DeclarationSearchResolveProvider
import ai.grazie.code.insight.text.RegexTypeReferenceProvider
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.time.Duration.Companion.seconds

/**
 * Collects completion context for a Java, a Kotlin and a Python file of a small workspace and
 * prints the files chosen, why, and their scores. Takes the folder to create the workspace in, or
 * a fresh temporary one.
 */
fun main(args: Array<String>) = runBlocking {
    // root is made absolute and normalized so the files built from it by write share its form,
    // which lets root.relativize in show work on them.
    val root = (args.firstOrNull()?.let { Path.of(it) } ?: Files.createTempDirectory("completion-context")).toAbsolutePath().normalize()
    // The helper creates missing parent folders first. trimIndent strips the raw string's common
    // indentation, and one newline is appended. apply returns the path, so callers can keep a file
    // to use as the collect target.
    fun write(path: String, text: String) = root.resolve(path).also { it.parent.createDirectories() }.apply { writeText(text.trimIndent() + "\n") }
    write("src/main/java/com/shop/model/Item.java", """
        package com.shop.model;

        public class Item {
            public Item(String name, long cents) { this.name = name; this.cents = cents; }
            public String name() { return name; }
            public long cents() { return cents; }
            private final String name;
            private final long cents;
        }
    """)
    write("src/main/java/com/shop/service/Discounts.java", """
        package com.shop.service;

        public class Discounts {
            public static long apply(long cents, int percent) { return cents * (100 - percent) / 100; }
        }
    """)
    val cart = write("src/main/java/com/shop/service/Cart.java", """
        package com.shop.service;

        import com.shop.model.Item;
        import java.util.ArrayList;
        import java.util.List;

        public class Cart {
            private final List<Item> items = new ArrayList<>();

            public void add(Item item) { items.add(item); }

            public long total() {
                long sum = 0;
                for (Item item : items) sum += item.cents();
                return Discounts.apply(sum, 
            }
        }
    """)
    // ${'$'} writes a literal dollar sign, so Money.kt contains the Kotlin templates ${cents /
    // 100} and ${cents % 100}.
    write("src/main/kotlin/com/shop/format/Money.kt", """
        package com.shop.format

        data class Money(val cents: Long) {
            fun format(): String = "${'$'}{cents / 100}.${'$'}{cents % 100}"
        }
    """)
    write("src/main/kotlin/com/shop/report/Totals.kt", """
        package com.shop.report

        fun sumOf(values: List<Long>): Long = values.sum()
    """)
    val report = write("src/main/kotlin/com/shop/report/Report.kt", """
        package com.shop.report

        import com.shop.format.Money

        class Report(private val totals: List<Long>) {
            fun render(): String = Money(sumOf(totals)).
        }
    """)
    // The empty __init__.py makes shop a package, which app.py relies on in "from shop import
    // text".
    write("py/shop/__init__.py", "")
    write("py/shop/tax.py", """
        RATE = 0.2

        def with_tax(amount):
            return amount * (1 + RATE)
    """)
    write("py/shop/text.py", """
        def money(amount):
            return f"{amount:.2f}"
    """)
    val app = write("py/app.py", """
        from shop.tax import with_tax
        from shop import text

        def total(amounts):
            return with_tax(sum(amounts))

        print(text.money(total([1, 2])))
    """)

    // The same disk provider serves every strategy, often passed twice to fill two parameters.
    val fs = JVMFileSystemProvider
    val documents = FileSystemDocumentProvider(fs)
    val languages = ExtensionLanguageProvider(fs)
    // The workspace is rooted at root, and both search providers below start at root too, so the
    // strategies search only this workspace.
    val workspace = WorkspaceProvider.Root(root, fs)
    val fileSearch = FileSystemFileSearchProvider(root, fs)
    val textSearch = FileSystemTextSearchProvider(root, fs)

    // contexts may be empty, in which case only the header line prints.
    fun show(file: Path, name: String, contexts: List<ContextItem<Path>>) {
        println("\n${root.relativize(file)} by $name:")
        for (context in contexts) {
            // Each metric prints as key=value with three decimals, so a score of 0.5 prints as
            // "0.500". With no metrics the string is empty and the suffix is left off.
            val scores = context.metrics.entries.joinToString { (key, value) -> "$key=%.3f".format(value) }
            println("  ${root.relativize(context.path)}  ${context.type.name}, ${context.reason}${if (scores.isEmpty()) "" else ", $scores"}")
            // Only the first three lines of each item's text print, keeping long files short in
            // the output.
            context.text.lines().take(3).forEach { println("      $it") }
        }
    }

    // Every legacy strategy here gets preScoreLimit 100, a 10-second softTimeout and a default
    // configuration. Only the providers differ between languages.
    val java = legacyJavaIouFileAndPackageAndImportedDeclarationsStrategy(
        languages, fs, fs, documents, textSearch, textSearch, workspace, fileSearch, RegexJavaDeclarationsProvider(documents),
        preScoreLimit = 100, softTimeout = 10.seconds, configuration = JavaIouFileAndPackageAndImportedDeclarationsStrategyConfiguration(),
    )
    // indexOf finds the first "sum, ", which is inside the unfinished apply call, since the other
    // uses of sum are followed by " =" or " +=". Adding its length, 5, gives the offset just after
    // the space.
    show(cart, java.name, java.collect(cart, Files.readString(cart).indexOf("sum, ") + 5))

    val kotlin = legacyKotlinPackageAndImportedDeclarationsStrategy(
        languages, fs, fs, textSearch, textSearch, workspace, fileSearch, documents, RegexKotlinPackageProvider(documents),
        RegexKotlinImportsProvider(documents), RegexKotlinDeclarationsProvider(documents),
        preScoreLimit = 100, softTimeout = 10.seconds, configuration = KotlinPackageAndImportedDeclarationsStrategyConfiguration(),
    )
    // The first ")).", found in "Money(sumOf(totals)).", is three characters long. Adding 3 puts
    // the offset right after the dot.
    show(report, kotlin.name, kotlin.collect(report, Files.readString(report).indexOf(")).") + 3))

    val python = legacyPythonImportedModulesAndPackagesStrategy(
        languages, fs, fs, documents, workspace, fileSearch, RegexPythonImportsProvider(documents),
        preScoreLimit = 100, softTimeout = 10.seconds, configuration = PythonImportedModulesAndPackagesStrategyConfiguration(),
    )
    // Offset 0, the start of app.py, is used here.
    show(app, python.name, python.collect(app, 0))

    // The repomap strategy takes no language providers. It uses a regex type-reference provider
    // and a resolver backed by text search.
    val repomap = directoryRepomapStrategy(
        fs, fs, workspace, RegexTypeReferenceProvider(documents), DeclarationSearchResolveProvider(textSearch), documents,
        DirectoryRepomapStrategyConfiguration(),
    )
    // The repomap strategy gets Cart.java at offset 0 and a fixed label, unlike the other calls,
    // which take the label from the strategy's name.
    show(cart, "DirectoryRepomap", repomap.collect(cart, 0))
}
