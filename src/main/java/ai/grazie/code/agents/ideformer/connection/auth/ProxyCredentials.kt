/*
 * Serializable proxy login pair.
 */
package ai.grazie.code.agents.ideformer.connection.auth

import kotlinx.serialization.Serializable

@Serializable
public data class ProxyCredentials(
    public val username: String,
    public val password: String,
) {
    /**
     * Masks the password so logging or printing these credentials doesn't reveal it.
     */
    override fun toString(): String {
        return "ProxyCredentials(username='$username', password='***')"
    }
}
