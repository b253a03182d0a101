package ai.grazie.code.files.prompt

import ai.grazie.code.files.model.FileSystemProvider

/**
 * The path as a prompt shows it: its absolute path string in backticks.
 */
fun <Path> Path.link(fs: FileSystemProvider.Serialization<Path>): String = "`${fs.toAbsolutePathString(this)}`"
