package ai.grazie.model.cloud

/** Media types of the content a model takes. */
sealed class ContentType(val mimeType: String) {
    sealed class Image(mimeType: String) : ContentType(mimeType) {
        data object PNG : Image("image/png")
        data object JPEG : Image("image/jpeg")
        data object WebP : Image("image/webp")
    }
}
