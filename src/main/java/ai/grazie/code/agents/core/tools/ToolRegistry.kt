/*
 * Builds a registry from named stages, each holding tools in the order added. The invoke operator
 * runs a Builder, each stage call builds and appends one ToolStage, and build copies the lists, so
 * later builder calls leave built objects unchanged.
 */
package ai.grazie.code.agents.core.tools

/**
 * The tools an agent may call, grouped in stages: `ToolRegistry { stage { tool(t) } }`.
 */
class ToolRegistry(val stages: List<ToolStage>) {
    class Builder {
        private val stages = mutableListOf<ToolStage>()

        /**
         * Stage names are not checked: two calls with the same name give two stages.
         */
        fun stage(name: String = "default", init: ToolStage.Builder.() -> Unit) {
            stages.add(ToolStage.Builder(name).apply(init).build())
        }

        fun build(): ToolRegistry = ToolRegistry(stages.toList())
    }

    companion object {
        operator fun invoke(init: Builder.() -> Unit): ToolRegistry = Builder().apply(init).build()
    }
}

class ToolStage(val name: String, val tools: List<Tool<*, *>>) {
    class Builder(private val name: String) {
        private val tools = mutableListOf<Tool<*, *>>()

        fun tool(tool: Tool<*, *>) {
            tools.add(tool)
        }

        fun build(): ToolStage = ToolStage(name, tools.toList())
    }
}
