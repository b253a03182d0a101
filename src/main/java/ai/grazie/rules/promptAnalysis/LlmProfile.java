package ai.grazie.rules.promptAnalysis;

/**
 * @param id a model ID, prefixed with its provider (e.g. {@code google-}, {@code openai-}).
 * @param contextWindow input token limit of the model.
 */
public record LlmProfile(
  String id,
  int contextWindow
) {
  // Google models
  public static final LlmProfile GEMINI_3_1_FLASH_LITE = new LlmProfile("google-gemini-3-1-flash-lite", 1_048_576);

  // OpenAI models
  public static final LlmProfile GPT_5_5 = new LlmProfile("openai-gpt-5.5", 1_041_808);
}
