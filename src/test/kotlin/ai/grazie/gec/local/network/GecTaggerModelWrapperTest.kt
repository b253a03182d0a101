/*
 * Loads the bundled tiny ONNX model through KIEngine and runs GecTaggerModelWrapper on one
 * four-token batch with an attention mask. The test then compares the chosen labels, the
 * probability of each chosen label and the largest INCORRECT probability against fixed values.
 */
package ai.grazie.gec.local.network

import ai.grazie.utils.ki.TensorUtils
import io.kinference.core.KIEngine
import io.kinference.ndarray.arrays.FloatNDArray
import io.kinference.ndarray.arrays.IntNDArray
import io.kinference.ndarray.arrays.NumberNDArray
import io.kinference.ndarray.arrays.NumberNDArrayCore
import io.kinference.utils.PredictionConfigs
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class GecTaggerModelWrapperTest {
    @Test
    fun tinyModelGivesLabelsWithTheKeepBias() = runBlocking {
        val bytes = javaClass.getResourceAsStream("/gec/electra-v1/model.onnx")!!.readBytes()
        // The model bytes come from test resources and are loaded with no allocator.
        val wrapper = GecTaggerModelWrapper(KIEngine.loadModel(bytes, true, PredictionConfigs.noAllocator))

        // [CLS] he goes [SEP], the last position masked out; $KEEP is label 0, INCORRECT d-tag 1.
        val result = wrapper.predictOnTensors<NumberNDArray>(
            TensorUtils.createBatchedLongNDArray(listOf(2, 10, 19, 3)) as NumberNDArrayCore,
            TensorUtils.createBatchedLongNDArray(listOf(1, 1, 1, 0)) as NumberNDArrayCore,
            0.2f, 0, 1,
        ) { it() }

        // Without the bias "goes" would take label 2 (0.291 against 0.141 for $KEEP).
        assertArrayEquals(intArrayOf(1, 2, 0, 0), (result.labels as IntNDArray).array.toArray())
        // The probability of each position's picked label, compared within 1e-4.
        assertArrayEquals(floatArrayOf(0.2697f, 0.6044f, 0.3409f, 0.3667f), (result.probsBestLabels as FloatNDArray).array.toArray(), 1e-4f)
        // One value for the whole batch, also compared within 1e-4.
        assertEquals(0.5555f, (result.maxIncorrectProb as FloatNDArray).array[0], 1e-4f)
    }
}
