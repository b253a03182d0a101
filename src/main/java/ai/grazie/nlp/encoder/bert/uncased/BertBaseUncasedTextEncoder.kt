package ai.grazie.nlp.encoder.bert.uncased

import ai.grazie.nlp.encoder.wordpiece.WordPieceTextEncoder
import ai.grazie.nlp.utils.ModelVocabulary
import ai.grazie.utils.mpp.DataLoader
import ai.grazie.utils.mpp.PrefixedDataLoader
import ai.grazie.utils.mpp.RootDataLoader

/** The WordPiece encoder of the uncased BERT-base model, on which the NER and tree networks run. */
class BertBaseUncasedTextEncoder(vocabulary: ModelVocabulary) : WordPieceTextEncoder(vocabulary) {
    companion object {
        /** Reads the vocabulary from "encoder/bert-base-uncased/vocab.txt", one token per line. */
        suspend fun load(root: RootDataLoader): BertBaseUncasedTextEncoder {
            val loader = PrefixedDataLoader(DataLoader.Path("encoder", "bert-base-uncased"), root)
            return BertBaseUncasedTextEncoder(ModelVocabulary.loadFromTextLines(loader.text("vocab.txt")))
        }
    }
}
