package ai.grazie.code.agents.ideformer.connection

import io.ktor.client.engine.HttpClientEngineFactory
import io.ktor.client.engine.cio.CIO

/**
 * The engine IdeFormerClient builds its HTTP client on unless given one.
 */
public fun engineFactoryProvider(): HttpClientEngineFactory<*> = CIO
