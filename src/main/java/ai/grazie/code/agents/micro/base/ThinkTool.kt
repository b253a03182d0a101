package ai.grazie.code.agents.micro.base

import ai.grazie.code.agents.core.tools.Tool
import ai.grazie.code.agents.core.tools.ToolDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterDescriptor
import ai.grazie.code.agents.core.tools.ToolParameterType
import ai.jetbrains.code.prompt.text.text
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/*
* A special tool dedicated to internal reasoning and expression without causing any direct action or external effect.
*/
public object ThinkTool: MicroAgentToolBase<ThinkTool.Args>() {
    /*
    * @param thought A string representing the internal thought or reasoning process of the model.
    * This parameter should be used exclusively to document internal reflections or intermediate reasoning steps.
    * It is crucial that the input is clear and concise, as this tool does not validate or transform the input in any way.
    * Avoid using this parameter to convey commands or trigger operations.
    */
    @Serializable
    public data class Args(val thought: String): Tool.Args

    public override val argsSerializer: KSerializer<Args> = Args.serializer()

    /**
     * The parameter name "thought" must stay equal to the Args property, because the serializer
     * decodes arguments by that key; renaming only one side breaks decoding.
     */
    public override val descriptor: ToolDescriptor =  ToolDescriptor(
        name = "think",
        description = text {
            + "Tool is dedicated to internal reasoning and expression. "
            + "It is intended for the model to articulate a thought process without triggering any direct action or external effect. "
            + "This tool does not interact with any external services or perform any data processing beyond logging the thought."
        },
        requiredParameters = listOf(
            ToolParameterDescriptor(
                name = "thought",
                description = text {
                    + "A string representing the internal thought or reasoning process of the model. "
                    + "This parameter should be used exclusively to document internal reflections or intermediate reasoning steps. "
                    + "It is crucial that the input is clear and concise, as this tool does not validate or transform the input in any way. "
                    + "Avoid using this parameter to convey commands or trigger operations."
                },
                type = ToolParameterType.String,
            )
        ),
    )

    /**
     * Returns an empty string for every input, including an empty thought, and never reads args,
     * so a call has no effect beyond the arguments the model sent.
     */
    public override suspend fun doExecute(args: ThinkTool.Args): String = ""
}
