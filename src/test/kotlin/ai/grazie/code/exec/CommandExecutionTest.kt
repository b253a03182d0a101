/*
 * Runs commands through the JVM process and shell providers, the host execution feature and the
 * process tool in a fresh temp dir, and checks TextPathProcessor's rewriting of host paths. The
 * expected strings fix the output formats: "CODE: n" followed by blank-line-separated STDOUT and
 * STDERR sections, and plain error texts for rejected tool input.
 */
package ai.grazie.code.exec

import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.exec.jvm.JVMSpawnProcessExecutionProvider
import ai.grazie.code.exec.jvm.JVMSpawnShellExecutionProvider
import ai.grazie.code.exec.model.TerminalExecutionProvider.ExecutionResult
import ai.grazie.code.exec.tools.ExecuteCodeTools.ExecuteProcessTool
import ai.grazie.code.exec.tools.execute.ExecuteInHostCommandFeature
import ai.grazie.code.exec.tools.execute.TextPathProcessor
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.vfs.mapped.MappedFileSystem
import ai.jetbrains.code.prompt.dsl.Prompt
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import ai.jetbrains.code.prompt.message.Message
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class CommandExecutionTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun processProviderSplitsQuotedArgumentsAndPassesTheEnvironment() = runBlocking {
        // With no shell, the provider splits the command itself: "a b" stays one argument, giving
        // "a b|c" with code 0 and empty stderr.
        assertEquals(ExecutionResult(0, "a b|c", ""), JVMSpawnProcessExecutionProvider.execute("printf '%s|%s' \"a b\" c", emptyMap(), dir))
        assertEquals("v", JVMSpawnProcessExecutionProvider.execute("printenv V", mapOf("V" to "v"), dir).output.trim())
        // A missing program yields code -1 instead of an exception.
        assertEquals(-1, JVMSpawnProcessExecutionProvider.execute("no-such-program-here", emptyMap(), dir).code)
    }

    @Test
    fun shellProviderRunsPipesInTheWorkingFolder() = runBlocking {
        val shell = JVMSpawnShellExecutionProvider("/bin/sh")
        // The shell expands $GREETING from the passed environment before tr upper-cases it.
        assertEquals("HI", shell.execute("echo \$GREETING | tr a-z A-Z", mapOf("GREETING" to "hi"), dir).output.trim())
        // pwd -P prints the physical path, hence the comparison with toRealPath.
        assertEquals(dir.toRealPath().toString(), shell.execute("pwd -P", emptyMap(), dir).output.trim())
        // the command's own double and single quotes reach the shell as written
        assertEquals("a  b|it's", shell.execute("printf '%s|%s' \"a  b\" \"it's\"", emptyMap(), dir).output)
    }

    @Test
    fun hostFeatureReportsCodeAndStreams() = runBlocking {
        val result = ExecuteInHostCommandFeature(JVMSpawnShellExecutionProvider("/bin/sh")).execute("echo out; echo err >&2; exit 3", emptyMap(), dir)
        // Code 3, with stdout and stderr each in its own section and no trailing newline after
        // err.
        assertEquals("CODE: 3\n\nSTDOUT:\nout\n\nSTDERR:\nerr", result)
    }

    @Test
    fun processToolRunsOneCommandAndRefusesChains() = runBlocking {
        // Throws if ever called, so the tool calls below must not reach a model.
        val noModel = object : CodePromptExecutor {
            override suspend fun execute(prompt: Prompt, tools: List<ToolDescriptor>): Message.Response = error("no model here")
        }
        val tool = ExecuteProcessTool(ExecuteInHostCommandFeature(JVMSpawnProcessExecutionProvider), noModel, JVMFileSystemProvider)
        // Arguments are the command, the working folder and environment entries written
        // "NAME=value".
        assertEquals("CODE: 0\n\nSTDOUT:\nhi\n\n", tool.execute(ExecuteProcessTool.Args("printenv GREETING", "$dir", listOf("GREETING=hi"))).content)
        assertEquals("Error: Command may execute only one command at a time. Use multiple tools for multiple commands.",
            tool.execute(ExecuteProcessTool.Args("touch a && rm a", "$dir")).content)
        // Only the first '=' splits the entry, so OPTS gets "-Dlevel=debug".
        assertEquals("CODE: 0\n\nSTDOUT:\n-Dlevel=debug\n\n", tool.execute(ExecuteProcessTool.Args("printenv OPTS", "$dir", listOf("OPTS=-Dlevel=debug"))).content)
        // An entry without '=' is rejected, and the error quotes the whole list.
        assertEquals("Error: Invalid environment variable: [GREETING]", tool.execute(ExecuteProcessTool.Args("ls", "$dir", listOf("GREETING"))).content)
    }

    @Test
    fun hostPathsInTextBecomeSandboxPaths() = runBlocking {
        // Maps dir to the sandbox root; paths outside it are left alone.
        val mapping = MappedFileSystem.Select(dir, JVMFileSystemProvider)
        // The quoted path under dir becomes relative "src/a.kt", while /etc/hosts, outside dir, is
        // kept as is.
        assertEquals("error in 'src/a.kt' (line 3) and /etc/hosts",
            TextPathProcessor.process("error in '$dir/src/a.kt' (line 3) and /etc/hosts", mapping, false))
        // Paths after "(", "[" or a quote, and before ":", are all mapped, and unbalanced brackets
        // and quotes are left as they are.
        assertEquals("see (src/a.kt and [src/b.kt, 'src/c.kt: not found",
            TextPathProcessor.process("see ($dir/src/a.kt and [$dir/src/b.kt, '$dir/src/c.kt: not found", mapping, false))
    }
}
