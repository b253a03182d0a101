/*
 * Loads a prompt from the classpath, appends the given diff after a fixed header and sends the
 * combined text to a language model in a single call, returning the answer together with its
 * spending data.
 */
package ai.grazie.rules.testFramework;

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient;
import ai.grazie.model.llm.profile.LLMProfileID;
import ai.grazie.rules.promptAnalysis.LlmAnalyzer;
import ai.grazie.rules.promptAnalysis.LlmProfile;
import ai.grazie.rules.promptAnalysis.LlmProviders;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class LlmDiffAnalyzer {
  public static final LlmProfile model = LlmProfile.GPT_5_5;

  /**
   * Sends the diff to an LLM together with the {@code prompts/process_diff.md} prompt.
   */
  public static LlmAnalyzer.WithSpending<String> analyzeDiff(String diffText, SuspendableAPIGatewayClient jbCloudAPI)
    throws IOException {

    String prompt;
    // A missing resource becomes an IOException instead of a null stream failing later.
    try (InputStream is = LlmDiffAnalyzer.class.getClassLoader().getResourceAsStream("prompts/process_diff.md")) {
      if (is == null) {
        throw new IOException("Resource not found: prompts/process_diff.md");
      }
      prompt = new String(is.readAllBytes(), StandardCharsets.UTF_8);
    }

    return LlmProviders.callOpenAI(new LLMProfileID(model.id()), jbCloudAPI, prompt + "\n\nHere is the patch:\n\n" + diffText, null, "low");
  }
}
