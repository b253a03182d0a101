package ai.grazie.model.cloud

/** Version of the gateway's authentication scheme; v5 sends the JWT in Grazie-Authenticate-JWT. */
enum class AuthVersion {
    V5
}
