package examples

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.common.logging.AnnotationLogger
import ai.grazie.code.agents.core.event.EventHandler
import ai.grazie.code.agents.micro.dod.code.CodeDODMicroAgent
import ai.grazie.code.agents.micro.explore.ExploreMicroAgent
import ai.grazie.code.agents.micro.query.find.FindMicroAgent
import ai.grazie.code.agents.swe.wrench.WrenchAgent
import ai.grazie.code.agents.swe.wrench.WrenchDevAgent
import ai.grazie.code.exec.jvm.JVMSpawnShellExecutionProvider
import ai.grazie.code.exec.tools.execute.ExecuteInHostCommandFeature
import ai.grazie.code.exec.tools.execute.ExecuteInSandboxCommandFeature
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.sandbox.standard.GitignoreSandbox
import ai.grazie.code.files.search.FileSystemFileSearchProvider
import ai.grazie.code.files.search.FileSystemTextSearchProvider
import ai.grazie.code.files.vfs.VirtualPath
import ai.grazie.code.files.vfs.mapped.MappedFileSystem
import ai.grazie.model.auth.v5.AuthData
import ai.grazie.model.cloud.AuthType
import ai.grazie.utils.http.PlatformHttpClient
import ai.grazie.utils.json.JSON
import ai.jetbrains.code.prompt.executor.grazie.GrazieCodePromptExecutor
import ai.jetbrains.code.prompt.executor.model.CodePromptExecutor
import kotlinx.coroutines.runBlocking
import stubs.gateway.GatewayStandIn
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText

/**
 * Runs the find agent and the Wrench agent (explore, definition of done, develop) on a small project
 * folder against the LLM gateway stand-in, printing each tool call and the results. Takes the folder
 * to create the project in, or a fresh temporary one.
 */
fun main(args: Array<String>) = runBlocking {
    // Both branches leave an existing folder: createDirectories accepts one that is already there,
    // and createTempDirectory makes a new one. That matters because toRealPath fails on a missing
    // path; it also resolves links, so the printed root is the real location.
    val root = (args.firstOrNull()?.let { Path.of(it).createDirectories() } ?: Files.createTempDirectory("agents")).toRealPath()
    root.resolve("src").createDirectories()
    root.resolve(".gitignore").writeText("build/\n")
    root.resolve("src/Main.kt").writeText("fun main() {\n    println(greetUser(\"world\"))\n}\n")
    // The escaped dollar writes a literal "$name" into the file, so Greeting.kt holds a real
    // Kotlin string template.
    root.resolve("src/Greeting.kt").writeText("fun greetUser(name: String) = \"Hello, \$name!\"\n")

    GatewayStandIn.start().use { standIn ->
        val executor = GrazieCodePromptExecutor(
            SuspendableAPIGatewayClient(
                standIn.url(),
                SuspendableHTTPClient.WithV5(
                    SuspendableHTTPClient.Ktor(PlatformHttpClient.client("") {}),
                    AuthData("example-token", null, null, null, null, null, null, null),
                    null
                ),
                AuthType.User, JSON.Default, AnnotationLogger.defaultLogger, null
            )
        )
        // Both agents receive this handler, so their tool calls print interleaved, each as one
        // line tagged with the agent name.
        val handler = object : EventHandler() {
            override suspend fun onToolCall(agent: String, tool: String, args: String) = println("[$agent] $tool $args")
        }

        println("Find agent in $root:")
        // This find agent takes root, the real path, as the base for its text and file search, and
        // reads through the plain disk provider rather than the sandbox.
        val find = FindMicroAgent(
            root, JVMFileSystemProvider, FileSystemTextSearchProvider(root, JVMFileSystemProvider),
            FileSystemFileSearchProvider(root, JVMFileSystemProvider), handler, executor
        )
        // execute returns the agent's answer, which is printed as is.
        println(find.execute("Where is the greeting defined?", null, null))

        println("\nWrench agent in $root, seen through its .gitignore:")
        // The sandbox is a read-write mapped view of the folder shaped by the .gitignore. Agents
        // built on it address files by virtual paths from VirtualPath.ROOT, not by root.
        val fs = GitignoreSandbox.sandbox(root.resolve(".gitignore"), JVMFileSystemProvider, JVMFileSystemProvider, JVMFileSystemProvider)
        println(wrenchAgent(fs, handler, executor).execute("Document the greeting function in Greeting.kt"))
        println("\nsrc/Greeting.kt now:")
        // The file is read straight from disk after the run, so any edit the agent made through
        // the sandbox shows here.
        print(root.resolve("src/Greeting.kt").readText())
    }
}

/** The Wrench agent on a sandbox: its agents search with one find agent, commands run in the host shell. */
fun wrenchAgent(fs: MappedFileSystem.ReadWrite<Path>, handler: EventHandler, executor: CodePromptExecutor): WrenchAgent {
    // This find agent searches the sandbox from VirtualPath.ROOT, because paths inside fs are
    // virtual. The same instance goes to all three sub-agents below.
    val find = FindMicroAgent(
        VirtualPath.ROOT, fs, FileSystemTextSearchProvider(VirtualPath.ROOT, fs),
        FileSystemFileSearchProvider(VirtualPath.ROOT, fs), handler, executor
    )
    // Commands are built in layers: a host-shell feature running /bin/sh, wrapped by the sandbox
    // feature, which also receives the executor and the sandbox.
    val exec = ExecuteInSandboxCommandFeature(ExecuteInHostCommandFeature(JVMSpawnShellExecutionProvider("/bin/sh")), executor, fs)
    // The sub-agents go in this order: definition of done, developer, explorer. The developer also
    // receives the command feature and the virtual root.
    return WrenchAgent(
        CodeDODMicroAgent(fs, find, handler, executor),
        WrenchDevAgent(VirtualPath.ROOT, find, exec, fs, handler, executor),
        ExploreMicroAgent(fs, find, handler, executor),
    )
}
