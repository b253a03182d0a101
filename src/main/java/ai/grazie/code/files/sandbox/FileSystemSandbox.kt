/*
 * Sandboxes a file system under a root path, so that callers work with virtual paths and every
 * access first passes a traversal filter. Read, Select and Write each map virtual paths onto the
 * root through MappedFileSystem and ask the filter about every path argument before delegating. A
 * path the filter rejects goes to notPresentInSandbox instead of the delegate. The two create
 * functions bundle the filtered parts into aggregated read-only or read-write file systems over
 * the same root.
 */
package ai.grazie.code.files.sandbox

import ai.grazie.code.files.model.FileMetadata
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.ReadOnlyAggregated
import ai.grazie.code.files.model.ReadWriteAggregated
import ai.grazie.code.files.model.filter.TraversalFilter
import ai.grazie.code.files.vfs.VirtualPath
import ai.grazie.code.files.vfs.mapped.MappedFileSystem
import ai.grazie.code.files.vfs.mapped.MappedReadOnlyAggregated
import ai.grazie.code.files.vfs.mapped.MappedReadWriteAggregated
import ai.grazie.code.files.vfs.provider.VfsSerializationProvider

public object FileSystemSandbox {
    public class Read<Path>(
        public val root: Path,
        private val filter: TraversalFilter<VirtualPath>,
        select: FileSystemProvider.Select<Path>,
        read: FileSystemProvider.Read<Path>,
    ) : FileSystemProvider.Read<VirtualPath>, FileSystemProvider.Serialization<VirtualPath> by VfsSerializationProvider {
        /**
         * Both mapped views are unfiltered: virtualSelect is what the filter itself inspects when
         * deciding visibility, so its decisions are based on the mapped tree rather than on the
         * sandboxed view.
         */
        private val virtualRead = MappedFileSystem.Read(root, select, read)
        private val virtualSelect = MappedFileSystem.Select(root, select)

        override suspend fun read(path: VirtualPath): ByteArray {
            // The check runs before any bytes are read, so content of a hidden path is never
            // fetched through this class.
            if (!filter.show(path, virtualSelect)) notPresentInSandbox(path)
            return virtualRead.read(path)
        }

        /**
         * Size is guarded like read, so a hidden file's length cannot be learned either.
         */
        override suspend fun size(path: VirtualPath): Long {
            if (!filter.show(path, virtualSelect)) notPresentInSandbox(path)
            return virtualRead.size(path)
        }
    }

    public class Select<Path>(
        public val root: Path,
        private val filter: TraversalFilter<VirtualPath>,
        public val select: FileSystemProvider.Select<Path>,
    ) : FileSystemProvider.Select<VirtualPath>, FileSystemProvider.Serialization<VirtualPath> by VfsSerializationProvider {
        /**
         * The filter receives this unfiltered mapped select as context for each decision.
         */
        private val virtualSelect = MappedFileSystem.Select(root, select)

        override suspend fun metadata(path: VirtualPath): FileMetadata? {
            if (!filter.show(path, virtualSelect)) notPresentInSandbox(path)
            return virtualSelect.metadata(path)
        }

        /**
         * For a directory with three children, the filter runs four times: once for the directory
         * and once for each child.
         */
        override suspend fun list(path: VirtualPath): List<VirtualPath> {
            if (!filter.show(path, virtualSelect)) notPresentInSandbox(path)
            // Children hidden by the filter are left out of the listing
            return virtualSelect.list(path).filter { filter.show(it, virtualSelect) }
        }

        override suspend fun parent(path: VirtualPath): VirtualPath? {
            if (!filter.show(path, virtualSelect)) notPresentInSandbox(path)
            return virtualSelect.parent(path)
        }

        /**
         * Only path is checked against the filter here; root is passed through to the mapped
         * select as given.
         */
        override suspend fun relativize(root: VirtualPath, path: VirtualPath): String? {
            if (!filter.show(path, virtualSelect)) notPresentInSandbox(path)
            return virtualSelect.relativize(root, path)
        }

        /**
         * A hidden path is rejected rather than reported as absent, so a false result comes only
         * from the mapped select.
         */
        override suspend fun exists(path: VirtualPath): Boolean {
            if (!filter.show(path, virtualSelect)) notPresentInSandbox(path)
            return virtualSelect.exists(path)
        }
    }

    public class Write<Path>(
        public val root: Path,
        private val filter: TraversalFilter<VirtualPath>,
        select: FileSystemProvider.Select<Path>,
        protected val write: FileSystemProvider.Write<Path>
    ) : FileSystemProvider.Write<VirtualPath>, FileSystemProvider.Serialization<VirtualPath> by VfsSerializationProvider {
        private val virtualSelect = MappedFileSystem.Select(root, select)
        private val virtualWrite = MappedFileSystem.Write(root, select, write)

        /**
         * Both the parent and the new child path must be visible, so a visible directory cannot
         * gain an entry the filter would hide.
         */
        override suspend fun create(parent: VirtualPath, name: String, type: FileMetadata.FileType) {
            if (!filter.show(parent, virtualSelect)) notPresentInSandbox(parent)
            if (!filter.show(parent.resolve(name), virtualSelect)) notPresentInSandbox(parent.resolve(name))
            virtualWrite.create(parent, name, type)
        }

        override suspend fun write(path: VirtualPath, content: ByteArray) {
            if (!filter.show(path, virtualSelect)) notPresentInSandbox(path)
            virtualWrite.write(path, content)
        }

        override suspend fun move(source: VirtualPath, target: VirtualPath) {
            if (!filter.show(source, virtualSelect)) notPresentInSandbox(source)
            // Source and target are checked separately; a move from a visible path to a hidden
            // one, or back, is rejected.
            if (!filter.show(target, virtualSelect)) notPresentInSandbox(target)
            virtualWrite.move(source, target)
        }

        override suspend fun delete(parent: VirtualPath, name: String) {
            if (!filter.show(parent, virtualSelect)) notPresentInSandbox(parent)
            // The entry being deleted is checked as well as its parent, so hidden entries inside
            // visible directories stay untouched.
            if (!filter.show(parent.resolve(name), virtualSelect)) notPresentInSandbox(parent.resolve(name))
            virtualWrite.delete(parent, name)
        }
    }

    public fun <Path> create(
        root: Path,
        filter: TraversalFilter<VirtualPath>,
        read: FileSystemProvider.Read<Path>,
        select: FileSystemProvider.Select<Path>
    ): MappedFileSystem.ReadOnly<Path> {
        // This mapped read has no filter and is handed to the aggregate beside the filtered parts.
        val virtual = MappedFileSystem.Read(root, select, read)
        // Each part builds its own mapped view over the same root and select, so all of them
        // resolve virtual paths in the same way.
        return MappedReadOnlyAggregated(
            ReadOnlyAggregated(
                Select(root, filter, select),
                Read(root, filter, select, read)
            ),
            virtual
        )
    }

    public fun <Path> create(
        root: Path,
        filter: TraversalFilter<VirtualPath>,
        read: FileSystemProvider.Read<Path>,
        select: FileSystemProvider.Select<Path>,
        write: FileSystemProvider.Write<Path>
    ): MappedFileSystem.ReadWrite<Path> {
        // As in the read-only variant, the unfiltered mapped read goes alongside the filtered
        // Select, Read and Write.
        val virtual = MappedFileSystem.Read(root, select, read)
        return MappedReadWriteAggregated(
            ReadWriteAggregated(
                Select(root, filter, select),
                Read(root, filter, select, read),
                Write(root, filter, select, write)
            ),
            virtual
        )
    }
}
