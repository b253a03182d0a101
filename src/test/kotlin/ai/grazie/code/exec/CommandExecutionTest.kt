package ai.grazie.code.exec

import ai.grazie.code.exec.jvm.JVMSpawnProcessExecutionProvider
import ai.grazie.code.exec.jvm.JVMSpawnShellExecutionProvider
import ai.grazie.code.exec.model.TerminalExecutionProvider.ExecutionResult
import ai.grazie.code.exec.tools.execute.ExecuteInHostCommandFeature
import ai.grazie.code.exec.tools.execute.TextPathProcessor
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.vfs.mapped.MappedFileSystem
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
        assertEquals(ExecutionResult(0, "a b|c", ""), JVMSpawnProcessExecutionProvider.execute("printf '%s|%s' \"a b\" c", emptyMap(), dir))
        assertEquals("v", JVMSpawnProcessExecutionProvider.execute("printenv V", mapOf("V" to "v"), dir).output.trim())
        assertEquals(-1, JVMSpawnProcessExecutionProvider.execute("no-such-program-here", emptyMap(), dir).code)
    }

    @Test
    fun shellProviderRunsPipesInTheWorkingFolder() = runBlocking {
        val shell = JVMSpawnShellExecutionProvider("/bin/sh")
        assertEquals("HI", shell.execute("echo \$GREETING | tr a-z A-Z", mapOf("GREETING" to "hi"), dir).output.trim())
        assertEquals(dir.toRealPath().toString(), shell.execute("pwd -P", emptyMap(), dir).output.trim())
    }

    @Test
    fun hostFeatureReportsCodeAndStreams() = runBlocking {
        val result = ExecuteInHostCommandFeature(JVMSpawnShellExecutionProvider("/bin/sh")).execute("echo out; echo err >&2; exit 3", emptyMap(), dir)
        assertEquals("CODE: 3\n\nSTDOUT:\nout\n\nSTDERR:\nerr", result)
    }

    @Test
    fun hostPathsInTextBecomeSandboxPaths() = runBlocking {
        val mapping = MappedFileSystem.Select(dir, JVMFileSystemProvider)
        assertEquals("error in 'src/a.kt' (line 3) and /etc/hosts",
            TextPathProcessor.process("error in '$dir/src/a.kt' (line 3) and /etc/hosts", mapping, false))
    }
}
