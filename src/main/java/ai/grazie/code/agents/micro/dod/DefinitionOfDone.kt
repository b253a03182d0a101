/*
 * Models a definition of done as a summary plus a list of criteria, each pairing a description
 * with a verification command. The companion builds a JSON structured-data description from the
 * generated serializer, the per-field descriptions and two sample instances. The markdown property
 * renders an instance as readable text.
 */
package ai.grazie.code.agents.micro.dod

import ai.grazie.code.prompt.markdown.markdown
import ai.grazie.code.prompt.structure.StructuredData
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("DefinitionOfDone")
public data class DefinitionOfDone(val criterion: List<Criterion>, val summary: String) {
    @Serializable
    @SerialName("Criterion")
    public data class Criterion(val description: String, val verification: String) {
        public companion object {
            /**
             * Keys take the form "Criterion.<field>", matching the serial name given to Criterion,
             * and are handed to the structure below as descriptions.
             */
            public val descriptions: Map<String, String> = buildMap {
                this["Criterion.description"] = "A brief description of the criterion."
                this["Criterion.verification"] = "A command that verifies the criterion or its sketch."
            }
        }
    }

    public val markdown: String
        get() = markdown {
            h2("SUMMARY")
            +summary
            h2("CRITERION")

            // Each criterion prints as a Description line and a Verification line followed by
            // newline(); an empty list leaves the CRITERION heading with nothing under it.
            criterion.forEach {
                +"Description: ${it.description}"
                +"Verification: ${it.verification}"
                newline()
            }
        }

    public companion object {
        /**
         * Named "DodResult"; its samples hold two criteria and one criterion.
         */
        public val structure: StructuredData<DefinitionOfDone> =
            StructuredData.createJsonStructure(
                "DodResult",
                serializer(),
                descriptions = Criterion.descriptions,
                examples = listOf(
                    DefinitionOfDone(
                        listOf(
                            Criterion("Code compiles without errors", "run ./gradlew compile"),
                            Criterion("All tests pass", "run ./gradlew test")
                        ),
                        summary = "Verifies tests and compilation of the code."
                    ),
                    DefinitionOfDone(
                        listOf(
                            Criterion("Code lints without errors", "run eslint")
                        ),
                        summary = "Verifies code style and formatting."
                    )
                )
            )
    }
}
