/*
 * Serializable data record for one file cluster, holding an optional parent id, three hashes and a
 * depth.
 */
package ai.grazie.code.indexing.model.cluster

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the serializer, and a null parent is allowed.
 */
@Serializable
data class FileClusterDTO(
    val id: String,
    val parent: String?,
    val hash: String,
    val childHash: String,
    val pathsHash: String,
    val depth: Int,
)
