package ai.grazie.code.agents.ideformer.connection.auth

import ai.grazie.code.agents.ideformer.serialization.ProxyConfigurationSerializer
import kotlinx.serialization.Serializable

/**
 * All four variants are encoded through ProxyConfigurationSerializer rather than default
 * sealed-class polymorphism; the serializer() the plugin generates returns it too.
 */
@Serializable(with = ProxyConfigurationSerializer::class)
sealed class ProxyConfiguration {

  @Serializable
  enum class ProxyProtocol { HTTP, SOCKS }

  @Serializable
  data class StaticProxyConfiguration(
    val protocol: ProxyProtocol,
    val host: String,
    val port: Int,
    val exceptions: String? = null,
    val credentials: ProxyCredentials? = null,
  ) : ProxyConfiguration()

  @Serializable
  data class ProxyAutoConfiguration(val pacUrl: String) : ProxyConfiguration()

  @Serializable
  object AutoDetectProxy : ProxyConfiguration()

  @Serializable
  object DirectProxy : ProxyConfiguration()
}
