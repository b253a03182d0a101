package examples

import ai.grazie.ner.blocking.BlockingNERAnnotationService
import ai.grazie.ner.common.pattern.PatternNERAnnotators
import ai.grazie.ner.local.LocalNERAnnotationEngine
import ai.grazie.ner.model.SentenceWithNERAnnotations
import ai.grazie.text.TextRange
import ai.grazie.tree.algorithm.ProjectiveTreeDecoder
import ai.grazie.tree.local.LocalTreeDependencyService
import ai.grazie.utils.mpp.DataLoader
import ai.grazie.utils.mpp.RootDataLoader
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import java.nio.file.Path

/** Reads the data files from a folder laid out as the loaders expect ("tree/trf-biaffine-v1/model.onnx", …). */
class FolderDataLoader(private val folder: Path) : RootDataLoader {
    override suspend fun bytes(path: DataLoader.Path): ByteArray = Files.readAllBytes(folder.resolve(path.toString()))
}

private fun String.at(range: TextRange) = substring(range.start, range.endExclusive)

private fun entities(sentence: SentenceWithNERAnnotations) =
    sentence.annotations.joinToString { "${it.label} \"${sentence.text.at(it.range)}\"" }.ifEmpty { "none" }

/**
 * Parses and annotates two sentences with the local tree and entity models, then finds an email, an IP and a
 * UUID by the entity patterns. Takes the folder of the models, or the tiny ones in src/test/resources.
 */
fun main(args: Array<String>) = runBlocking {
    val root = FolderDataLoader(Path.of(args.firstOrNull() ?: "src/test/resources"))
    val sentences = listOf("He goes to school.", "She does like zebras.")

    val trees = LocalTreeDependencyService.load(root, decoder = ProjectiveTreeDecoder()).parse(sentences)
    val annotated = LocalNERAnnotationEngine.load(root).annotate(sentences)
    for ((tree, ner) in trees.zip(annotated)) {
        println(tree.text)
        for (node in tree.tree) {
            val head = tree.tree.find { it.id == node.headId }?.let { tree.text.at(it.range) } ?: "ROOT"
            println("  ${node.id} ${tree.text.at(node.range)} <-${node.dependency}- ${node.headId} $head")
        }
        println("  entities: ${entities(ner)}")
    }

    val text = "Mail ops@example.com about host 10.0.0.7 and job 123e4567-e89b-12d3-a456-426614174000."
    val found = PatternNERAnnotators.default(BlockingNERAnnotationService.empty).annotate(listOf(text)).single()
    println(text)
    println("  entities: ${entities(found)}")
}
