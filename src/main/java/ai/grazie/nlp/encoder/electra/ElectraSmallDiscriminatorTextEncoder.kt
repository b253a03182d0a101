package ai.grazie.nlp.encoder.electra

import ai.grazie.nlp.encoder.wordpiece.WordPieceTextEncoder
import ai.grazie.nlp.utils.ModelVocabulary
import ai.grazie.utils.mpp.DataLoader
import ai.grazie.utils.mpp.PrefixedDataLoader
import ai.grazie.utils.mpp.RootDataLoader

/** The WordPiece encoder of the small ELECTRA discriminator, on which the GEC tagger runs. */
class ElectraSmallDiscriminatorTextEncoder(vocabulary: ModelVocabulary) : WordPieceTextEncoder(vocabulary) {
    companion object {
        /** Reads the vocabulary from "encoder/electra-small-discriminator/vocab.txt", one token per line. */
        suspend fun load(root: RootDataLoader): ElectraSmallDiscriminatorTextEncoder {
            val loader = PrefixedDataLoader(DataLoader.Path("encoder", "electra-small-discriminator"), root)
            return ElectraSmallDiscriminatorTextEncoder(ModelVocabulary.loadFromTextLines(loader.text("vocab.txt")))
        }
    }
}
