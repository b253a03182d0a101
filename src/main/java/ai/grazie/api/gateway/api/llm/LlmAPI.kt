/*
 * Holds the streamed-chunk types of the gateway's LLM endpoints: chat stream versions 5 to 7,
 * completion stream versions 6 and 7, and multimodal chat version 1. Each version has its own
 * sealed LLMData, and every subclass carries the same @SerialName tag in every version it appears
 * in. Kinds are only ever added from one version to the next. Each companion exposes a
 * serializer() backed by a lazily built KSerializer. SuspendableAPIGatewayClient.chat decodes
 * every payload of its stream with the chat V7 serializer.
 */
package ai.grazie.api.gateway.api.llm

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The data the gateway's LLM endpoints stream, one class tree per endpoint version. Each
 * LLMData is tagged by its "type" field; later versions add metadata kinds, and UnknownMetadata
 * stands for a kind the caller does not know.
 */
object LlmAPI {
    /**
     * Chat streams are the only ones that carry FunctionCall chunks; Complete and MultiModalChat
     * have none.
     */
    object Chat {
        object Stream {
            /**
             * The smallest chat set: only text and function-call chunks.
             */
            object V5 {
                sealed class LLMData {
                    @Serializable
                    @SerialName("Content")
                    data class Content(val content: String) : LLMData()

                    /**
                     * name is nullable while content is not, so a chunk can carry function-call
                     * content without a function name.
                     */
                    @Serializable
                    @SerialName("FunctionCall")
                    data class FunctionCall(val name: String?, val content: String) : LLMData()

                    companion object {
                        /**
                         * The serializer is built by the initializer passed to lazy on first
                         * access. In PUBLICATION mode, concurrent first callers may each run it,
                         * but all of them get the first value stored.
                         */
                        private val cached by lazy(LazyThreadSafetyMode.PUBLICATION, LlmAPIChatStreamV5LLMDataSerializers)

                        /**
                         * Returns the same cached instance on every call after the first.
                         */
                        fun serializer(): KSerializer<LLMData> = cached
                    }
                }
            }

            /**
             * Same as V5 plus QuotaMetadata, whose spent value is a Double.
             */
            object V6 {
                sealed class LLMData {
                    @Serializable
                    @SerialName("Content")
                    data class Content(val content: String) : LLMData()

                    @Serializable
                    @SerialName("FunctionCall")
                    data class FunctionCall(val name: String?, val content: String) : LLMData()

                    @Serializable
                    @SerialName("QuotaMetadata")
                    data class QuotaMetadata(val spent: Double) : LLMData()

                    companion object {
                        private val cached by lazy(LazyThreadSafetyMode.PUBLICATION, LlmAPIChatStreamV6LLMDataSerializers)

                        fun serializer(): KSerializer<LLMData> = cached
                    }
                }
            }

            object V7 {
                sealed class LLMData {
                    @Serializable
                    @SerialName("Content")
                    data class Content(val content: String) : LLMData()

                    @Serializable
                    @SerialName("FunctionCall")
                    data class FunctionCall(val name: String?, val content: String) : LLMData()

                    @Serializable
                    @SerialName("QuotaMetadata")
                    data class QuotaMetadata(val spent: Double) : LLMData()

                    @Serializable
                    @SerialName("FinishMetadata")
                    data class FinishMetadata(val reason: String) : LLMData()

                    /**
                     * A singleton with no fields, so any two UnknownMetadata values are the same
                     * object.
                     */
                    object UnknownMetadata : LLMData()

                    companion object {
                        private val cached by lazy(LazyThreadSafetyMode.PUBLICATION, LlmAPIChatStreamV7LLMDataSerializers)

                        fun serializer(): KSerializer<LLMData> = cached
                    }
                }
            }
        }
    }

    /**
     * Completion streams carry text and metadata only, never function calls.
     */
    object Complete {
        object Stream {
            /**
             * Text plus quota metadata.
             */
            object V6 {
                sealed class LLMData {
                    @Serializable
                    @SerialName("Content")
                    data class Content(val content: String) : LLMData()

                    @Serializable
                    @SerialName("QuotaMetadata")
                    data class QuotaMetadata(val spent: Double) : LLMData()

                    companion object {
                        private val cached by lazy(LazyThreadSafetyMode.PUBLICATION, LlmAPICompleteStreamV6LLMDataSerializers)

                        fun serializer(): KSerializer<LLMData> = cached
                    }
                }
            }

            /**
             * V6 plus FinishMetadata and UnknownMetadata, the same metadata set as chat V7.
             */
            object V7 {
                sealed class LLMData {
                    @Serializable
                    @SerialName("Content")
                    data class Content(val content: String) : LLMData()

                    @Serializable
                    @SerialName("QuotaMetadata")
                    data class QuotaMetadata(val spent: Double) : LLMData()

                    @Serializable
                    @SerialName("FinishMetadata")
                    data class FinishMetadata(val reason: String) : LLMData()

                    object UnknownMetadata : LLMData()

                    companion object {
                        private val cached by lazy(LazyThreadSafetyMode.PUBLICATION, LlmAPICompleteStreamV7LLMDataSerializers)

                        fun serializer(): KSerializer<LLMData> = cached
                    }
                }
            }
        }
    }

    /**
     * Versioned directly under MultiModalChat, with no Stream level. Its chunk kinds match
     * Complete V7.
     */
    object MultiModalChat {
        object V1 {
            sealed class LLMData {
                @Serializable
                @SerialName("Content")
                data class Content(val content: String) : LLMData()

                @Serializable
                @SerialName("QuotaMetadata")
                data class QuotaMetadata(val spent: Double) : LLMData()

                @Serializable
                @SerialName("FinishMetadata")
                data class FinishMetadata(val reason: String) : LLMData()

                object UnknownMetadata : LLMData()

                companion object {
                    /**
                     * Like the other companions, the serializer is built once by its own
                     * initializer and then reused.
                     */
                    private val cached by lazy(LazyThreadSafetyMode.PUBLICATION, LlmAPIMultiModalChatV1LLMDataSerializers)

                    fun serializer(): KSerializer<LLMData> = cached
                }
            }
        }
    }
}
