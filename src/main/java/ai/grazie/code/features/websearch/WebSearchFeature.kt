/*
 * Sends a query to the task service as one web-search task call and joins the streamed answer
 * chunks into a single string.
 */
package ai.grazie.code.features.websearch

import ai.grazie.code.features.common.completion.AiCodeFeature
import ai.grazie.gen.tasks.text.webSearch.WebSearchTaskDescriptor
import ai.grazie.gen.tasks.text.webSearch.WebSearchTaskParams
import ai.grazie.model.task.SuspendableTasksService
import ai.grazie.model.task.exec.TaskCall
import ai.grazie.model.task.exec.TaskParameters
import ai.grazie.model.task.id.TaskId
import kotlinx.coroutines.flow.fold

/**
 * Searches the web through the gateway's web-search task, which answers with the results and their
 * URLs.
 */
class WebSearchFeature(private val tasks: SuspendableTasksService) : AiCodeFeature {
    suspend fun search(query: String): String {
        val data = WebSearchTaskDescriptor.createCallData(WebSearchTaskParams(query))
        // The answer arrives as a flow of chunks; fold appends each chunk's content in arrival
        // order, so the result is returned only after the flow completes.
        return tasks.execute(TaskCall(TaskId(data.name), TaskParameters(data.parameters.data)))
            .fold(StringBuilder()) { answer, chunk -> answer.append(chunk.content) }
            .toString()
    }
}
