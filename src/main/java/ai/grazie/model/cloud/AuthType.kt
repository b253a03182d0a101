package ai.grazie.model.cloud

/**
 * Who a gateway call is made for; the lower-case name is the first segment of the gateway path.
 */
enum class AuthType {
    User,
    Application
}
