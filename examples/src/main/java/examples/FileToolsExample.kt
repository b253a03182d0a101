/*
 * Builds a project with a build folder and a log file, views it through its .gitignore, and runs
 * the list, read, exists, write, glob and regex tools on that sandbox. Those tools use virtual
 * paths where "/" is the project root. The shell command runs on the real folder instead. The
 * closing patch step works on an in-memory string only and touches no file.
 */
package examples

import ai.grazie.code.exec.jvm.JVMSpawnShellExecutionProvider
import ai.grazie.code.exec.tools.execute.ExecuteInHostCommandFeature
import ai.grazie.code.features.rewrite.patch.FilePatch
import ai.grazie.code.features.rewrite.patch.applier.FilePatchApplier
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.sandbox.standard.GitignoreSandbox
import ai.grazie.code.files.search.FileSystemFileSearchProvider
import ai.grazie.code.files.search.FileSystemTextSearchProvider
import ai.grazie.code.files.tool.FileSystemReadTools
import ai.grazie.code.files.tool.FileSystemWriteTools
import ai.grazie.code.files.tool.structure.StructureSearchTools
import ai.grazie.code.files.tool.text.TextSearchTools
import ai.grazie.code.files.vfs.VirtualPath
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText

/**
 * Runs the file, search and command tools over a small project folder seen through its .gitignore,
 * then applies a patch to a text. Takes the folder to create the project in, or a fresh temporary one.
 */
fun main(args: Array<String>) = runBlocking {
    // The folder from the argument is not created here; the createDirectories calls below create
    // it along with its subfolders.
    val root = (args.firstOrNull()?.let { Path.of(it) } ?: Files.createTempDirectory("file-tools")).toAbsolutePath().normalize()
    root.resolve("src").createDirectories()
    root.resolve("build").createDirectories()
    // The patterns "build/" and "*.log" cover build/Main.class and debug.log, written below. This
    // lets the sandbox tools be compared with what is on disk.
    root.resolve(".gitignore").writeText("build/\n*.log\n")
    root.resolve("src/Main.kt").writeText("fun main() {\n    println(greetUser(\"world\"))\n}\n")
    root.resolve("src/Greeting.kt").writeText("fun greetUser(name: String) = \"Hello, \$name!\"\n")
    root.resolve("build/Main.class").writeText("compiled")
    root.resolve("debug.log").writeText("greetUser called")

    // Every tool from here up to the shell command reaches the files only through this sandbox.
    val fs = GitignoreSandbox.sandbox(root.resolve(".gitignore"), JVMFileSystemProvider, JVMFileSystemProvider, JVMFileSystemProvider)
    val fileSearch = FileSystemFileSearchProvider(VirtualPath.ROOT, fs)
    val textSearch = FileSystemTextSearchProvider(VirtualPath.ROOT, fs)

    println("Project in $root, seen through its .gitignore:")
    // "/" names the project root inside the sandbox, and depth 1 lists only its direct entries.
    println(FileSystemReadTools.ListFolderTool(fs).execute(FileSystemReadTools.ListFolderTool.Args("/", depth = 1)).content)
    println("\nsrc/Greeting.kt:")
    println(FileSystemReadTools.ReadFileTool(fs).execute(FileSystemReadTools.ReadFileTool.Args("/src/Greeting.kt")).content)
    println("debug.log: " + FileSystemReadTools.ExistsTool(fs).execute(FileSystemReadTools.ExistsTool.Args("/debug.log")).content)
    // The new file is written through the sandbox, and the tool's result message is what gets
    // printed.
    println(FileSystemWriteTools.WriteFileTool(fs).execute(FileSystemWriteTools.WriteFileTool.Args("/src/Farewell.kt", "fun farewellUser(name: String) = \"Bye, \$name!\"\n")).content)

    println("\nFiles named Main.kt:")
    println(StructureSearchTools.GlobSearchTool(fileSearch, fs).execute(StructureSearchTools.GlobSearchTool.Args("Main.kt", 10)).content)
    println("\nLines with \"user name\":")
    // The pattern is a regular expression searched from "/", with a literal space between "user"
    // and "name".
    println(TextSearchTools.RegexSearchTool(textSearch, fs).execute(TextSearchTools.RegexSearchTool.Args("/", "user name", 10)).content)

    println("\nsh -c 'ls src | wc -l' in $root:")
    // The shell command bypasses the sandbox and runs through /bin/sh in the real root with an
    // empty environment map. wc -l counts the lines that ls prints, one per entry in src.
    println(ExecuteInHostCommandFeature(JVMSpawnShellExecutionProvider("/bin/sh")).execute("ls src | wc -l", emptyMap(), root))

    val text = "fun greetUser(name: String) =\n    \"Hello, \$name!\"\n"
    // The patch's search text differs from text in two ways: "FUN" instead of "fun", and one line
    // instead of a line break plus indent. apply returns the patched text and the patches it could
    // not place, which are unpacked here.
    val (patched, unapplied) = FilePatchApplier.apply(text, FilePatch.Collection(FilePatch.of("FUN greetUser(name: String) = \"Hello, \$name!\"", "fun greetUser(name: String) = \"Hi, \$name!\"")))
    println("\nPatch with other case and spacing applied (${unapplied.size} left unapplied):")
    print(patched)
}
