package ai.grazie.model.cloud

/** The media type of content sent to the gateway. */
sealed class ContentType(val mimeType: String) {
    sealed class Image(mimeType: String) : ContentType(mimeType) {
        object PNG : Image("image/png")
        object JPEG : Image("image/jpeg")
        object WebP : Image("image/webp")
    }
}
