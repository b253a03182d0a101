package ai.grazie.code.agents.core.tools

/**
 * What the model is told about a tool: its name, what it does and the parameters it takes.
 */
data class ToolDescriptor(
    val name: String,
    val description: String,
    val requiredParameters: List<ToolParameterDescriptor> = emptyList(),
    val optionalParameters: List<ToolParameterDescriptor> = emptyList(),
)

data class ToolParameterDescriptor(
    val name: String,
    val description: String,
    val type: ToolParameterType,
)

sealed class ToolParameterType(val name: kotlin.String) {
    data object String : ToolParameterType("string")
    data object Integer : ToolParameterType("integer")
    data object Boolean : ToolParameterType("boolean")
    data class List(val itemsType: ToolParameterType) : ToolParameterType("array")
}
