/*
 * Combines a virtual-path file system with a path mapping into one mapped file system, delegating
 * every file operation to fs and every translation to mapping.
 */
package ai.grazie.code.files.vfs.mapped

import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.vfs.VirtualPath

/**
 * A read-only provider over virtual paths joined with the mapping that translates them.
 */
class MappedReadOnlyAggregated<InputPath>(
    fs: FileSystemProvider.ReadOnly<VirtualPath>,
    mapping: PathMapping<InputPath, VirtualPath>,
) : MappedFileSystem.ReadOnly<InputPath>, FileSystemProvider.ReadOnly<VirtualPath> by fs, PathMapping<InputPath, VirtualPath> by mapping

/**
 * The same composition over a writable fs.
 */
class MappedReadWriteAggregated<InputPath>(
    fs: FileSystemProvider.ReadWrite<VirtualPath>,
    mapping: PathMapping<InputPath, VirtualPath>,
) : MappedFileSystem.ReadWrite<InputPath>, FileSystemProvider.ReadWrite<VirtualPath> by fs, PathMapping<InputPath, VirtualPath> by mapping
