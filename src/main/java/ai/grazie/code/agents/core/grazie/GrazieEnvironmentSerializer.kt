/*
 * Writes a GrazieEnvironment as its url string and reads such a string back into an environment.
 */
package ai.grazie.code.agents.core.grazie

import ai.grazie.utils.StringValueClassSerializer

public object GrazieEnvironmentSerializer :
    StringValueClassSerializer<GrazieEnvironment>(
        name = "GrazieEnvironment",
        deserialize = { serializedUrl ->
            when (serializedUrl) {
                // Known urls map back to their objects; any other string becomes Custom, so
                // unfamiliar urls still deserialize.
                GrazieEnvironment.Staging.url -> GrazieEnvironment.Staging
                GrazieEnvironment.Production.url -> GrazieEnvironment.Production
                else -> GrazieEnvironment.Custom(serializedUrl)
            }
        },
        serialize = { environment -> environment.url },
    )
