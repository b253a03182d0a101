package ai.grazie.gec.local.tagger

/**
 * The tagger's input for one sentence: the sub-word ids of each token, the flat id sequence with CLS and SEP,
 * and the position of each token's first sub-word in it.
 */
data class GecTaggerFeatures(
    val text: String,
    val sentId: Int,
    val tokens: List<String>,
    val encSent: List<List<Int>>,
    val flatEncSent: List<Int>,
    val offset: List<Int>,
)
