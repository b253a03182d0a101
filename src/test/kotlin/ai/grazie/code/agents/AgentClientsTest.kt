/*
 * Runs two agent clients against a gateway started for the life of the test class. The local
 * client calls the chat API itself, while the remote one forwards messages and runs the tools it
 * is asked for. The PER_CLASS lifecycle lets the gateway and the client be instance fields created
 * once, and it lets the non-static stop close the gateway after all tests. ChatPrompt carries a
 * chat and optional parameters into the local client, and Shout is the only tool given to the
 * remote one.
 */
package ai.grazie.code.agents

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.llm.tools.LLMAgentTool
import ai.grazie.model.llm.chat.LLMChatRole
import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.chat.v5.LLMChatFunctionMessage
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.llm.profile.AnthropicProfileIDs
import ai.grazie.model.task.library.v2.chat.TasksChatMessage
import ai.grazie.utils.attributes.Attributes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import stubs.gateway.GatewayStandIn

/** The gateway-backed agent clients: a local one streaming its model's reply, a remote one running the tools its agent asks for. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AgentClientsTest {
    private val standIn = GatewayStandIn.start()
    private val client = standInClient(standIn.url())

    @AfterAll
    fun stop() = standIn.close()

    private class ChatPrompt(val chat: LLMChat, val parameters: Attributes = Attributes()) : Prompt<ChatPrompt>

    private class Local(client: SuspendableAPIGatewayClient) : AiAgentLocalClient<String, CoroutineScope, ChatPrompt>(AgentId("local"), "start", emptyList(), client) {
        // Sends the prompt's chat with its parameters to the chat API under one fixed model
        // profile.
        override suspend fun callLLMWithFunctions(client: SuspendableAPIGatewayClient, prompt: ChatPrompt) =
            client.llm().chat(AnthropicProfileIDs.claude_3_7_Sonnet, prompt.chat, prompt.parameters)
    }

    private class Shout : LLMAgentTool<String>() {
        override val name = "shout"
        override val description = "Says the text louder."

        override fun schema(): JsonObject =
            Json.parseToJsonElement("""{"type": "object", "properties": {"text": {"type": "string"}}, "required": ["text"]}""") as JsonObject

        /**
         * check throws IllegalStateException when 'text' is absent, and runCatching turns that
         * into a failed Result.
         */
        override suspend fun validate(values: JsonObject) = runCatching { check("text" in values) { "text is missing" } }

        /**
         * The reply is a Function-role message with the text upper-cased, so 'hello there' becomes
         * 'HELLO THERE'.
         */
        override suspend fun doEval(values: JsonObject) =
            Result.success(TasksChatMessage(LLMChatRole.Function, values.getValue("text").jsonPrimitive.content.uppercase()))
    }

    @Test
    fun localClientCollectsTextAndFunctionCalls() = runBlocking {
        val updates = mutableListOf<String>()
        val local = Local(client)
        // The lambda gets each streamed update; here the whole answer arrives as one update, equal
        // to the final content.
        val text = local.requestLLM(ChatPrompt(LLMChat.Builder().apply { user("Say hi") }.build())) { updates += it }.getOrThrow()
        assertEquals("Answer: Say hi", text.eventContent)
        assertEquals(listOf("Answer: Say hi"), updates)

        // With one function declared in the parameters, the expected reply is a call of that
        // function, kept in history with its JSON arguments.
        val functions = Attributes().put(LLMParameters.functions, Attributes.Value.Json("""[{"name": "file_system_list_folder", "description": "", "parameters": {}}]"""))
        val call = local.requestLLM(ChatPrompt(LLMChat.Builder().apply { user("List it") }.build(), functions)).getOrThrow()
        assertEquals(listOf(LLMChatFunctionMessage("file_system_list_folder", """{"path":"/","depth":3}""")), call.history)
    }

    @Test
    fun remoteClientRunsTheToolsItsAgentAsksFor() = runBlocking {
        val remote = object : AiAgentRemoteClient<String, CoroutineScope>(AgentId("helper"), "start", listOf(Shout()), client) {}
        assertEquals("Done: shout said HELLO THERE", remote.request(AgentMessage("hello there"))?.content)
        // After the reply the state stays InProgress at stage 'start', waiting for the agent.
        assertEquals(AiAgentState.InProgress("start", "Waiting for helper"), remote.state.value)
    }
}
