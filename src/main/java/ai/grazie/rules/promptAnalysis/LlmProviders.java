/*
 * Sends a single user prompt to a Google or OpenAI model through the gateway, in each provider's
 * own request format, and returns the reply text with its cost. Each call builds a JSON body,
 * posts it with makeJsonCall, which blocks on the gateway's suspending HTTP client and turns any
 * status other than 200 into an HttpExceptionBase. The reply's token usage is mapped onto a Tokens
 * value and priced by spentCredits through the gateway's credits API. Cancellation and gateway
 * HTTP exceptions pass through unchanged, and every other failure is wrapped in a RuntimeException
 * that names the provider.
 */
package ai.grazie.rules.promptAnalysis;

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient;
import ai.grazie.client.common.model.HTTPResponse;
import ai.grazie.client.common.model.QueryParameterCollection;
import ai.grazie.client.common.model.RequestOptions;
import ai.grazie.model.cloud.HeaderCollection;
import ai.grazie.model.cloud.exceptions.HttpExceptionBase;
import ai.grazie.model.llm.credits.Credits;
import ai.grazie.model.llm.credits.Tokens;
import ai.grazie.model.llm.profile.LLMProfileID;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CancellationException;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

/**
 * Direct LLM provider calls through the Grazie API gateway, which exposes each upstream provider
 * under its own {@code /v5/llm/<provider>/...} endpoint speaking the provider's native API format.
 *
 * <p>Both methods return the provider's content text and the credits spent on the call.</p>
 */
public class LlmProviders {

  static LlmAnalyzer.WithSpending<String> callGoogle(LLMProfileID model, SuspendableAPIGatewayClient client, String prompt) {
    // Drops the first seven characters, assuming a "google-" prefix, then turns each
    // digit-dash-digit into digit-dot-digit, so "google-gemini-3-1-flash-lite" becomes
    // "gemini-3.1-flash-lite".
    String modelName = model.getId().substring("google-".length()).replaceAll("(\\d)-(\\d)", "$1.$2");
    // getAuthType throws IllegalArgumentException for auth types other than User and Application,
    // so an unsupported client fails before any request is sent.
    String url = client.getServerUrl() + getAuthType(client)
                 + "/v5/llm/google/v1/vertex/v1/projects/default-project/locations/default-location/publishers/google/models/" + modelName + ":generateContent";

    // Builds {"contents":[{"role":"user","parts":[{"text":prompt}]}]}, which is one user turn with
    // one text part.
    JsonObject part = new JsonObject();
    part.addProperty("text", prompt);
    JsonArray parts = new JsonArray();
    parts.add(part);
    JsonObject message = new JsonObject();
    message.addProperty("role", "user");
    message.add("parts", parts);
    JsonArray contents = new JsonArray();
    contents.add(message);
    JsonObject requestBody = new JsonObject();
    requestBody.add("contents", contents);

    try {
      HTTPResponse hr = makeJsonCall(client, requestBody, url);
      JsonObject responseObj = JsonUtil.GSON.fromJson(hr.getContent(), JsonObject.class);
      JsonArray candidates = responseObj.getAsJsonArray("candidates");
      if (candidates == null || candidates.isEmpty()) {
        // throwHttpException always throws, so the lines below never see a missing or empty
        // candidates array.
        throwHttpException(hr, "No candidates in Google API response: " + hr.getContent());
      }
      // Only the first candidate is read, and its parts' texts are joined with no separator; a
      // part without "text" fails and is wrapped below.
      JsonArray responseParts = candidates.get(0).getAsJsonObject().getAsJsonObject("content").getAsJsonArray("parts");
      String text = StreamEx.of(responseParts.asList()).map(p -> p.getAsJsonObject().get("text").getAsString()).joining();

      JsonObject usageMetadata = responseObj.getAsJsonObject("usageMetadata");
      int promptTokenCount = JsonUtil.getIntField(usageMetadata, "promptTokenCount");
      int candidatesTokenCount = JsonUtil.getIntField(usageMetadata, "candidatesTokenCount");
      int thoughtsTokenCount = JsonUtil.getIntField(usageMetadata, "thoughtsTokenCount");
      int cachedContentTokenCount = JsonUtil.getIntField(usageMetadata, "cachedContentTokenCount");
      int toolUsePromptTokenCount = JsonUtil.getIntField(usageMetadata, "toolUsePromptTokenCount");
      // Input counts prompt plus tool-use tokens minus cached ones, and the cached ones are priced
      // on their own: prompt 1000, tool-use 0 and cached 400 give 600 input and 400 cached.
      Tokens tokens = new Tokens(
        promptTokenCount + toolUsePromptTokenCount - cachedContentTokenCount,
        candidatesTokenCount,
        thoughtsTokenCount,
        cachedContentTokenCount, 0, 0, 0, 0, 0, 0
      );

      return new LlmAnalyzer.WithSpending<>(text, spentCredits(model, client, tokens));

    } catch (CancellationException | HttpExceptionBase e) {
      throw e;
    } catch (Throwable e) {
      throw new RuntimeException("Google API call failed: " + e.getMessage(), e);
    }
  }

  public static LlmAnalyzer.WithSpending<String> callOpenAI(LLMProfileID model, SuspendableAPIGatewayClient client, String prompt, @Nullable String reasoningSummary, @Nullable String reasoningEffort) {
    String url = client.getServerUrl() + getAuthType(client) + "/v5/llm/openai/v1/responses";

    JsonObject requestBody = new JsonObject();
    // Strips the first seven characters, assuming an "openai-" id prefix.
    requestBody.addProperty("model", model.getId().substring("openai-".length()));
    requestBody.addProperty("input", prompt);

    // The reasoning object is sent only when at least one option is given, and each field is added
    // on its own.
    if (reasoningSummary != null || reasoningEffort != null) {
      JsonObject reasoning = new JsonObject();
      if (reasoningSummary != null) reasoning.addProperty("summary", reasoningSummary);
      if (reasoningEffort != null) reasoning.addProperty("effort", reasoningEffort);
      requestBody.add("reasoning", reasoning);
    }

    try {
      HTTPResponse hr = makeJsonCall(client, requestBody, url);
      JsonObject responseObj = JsonUtil.GSON.fromJson(hr.getContent(), JsonObject.class);

      // Concatenates every primitive "text" of every content object in each output item; items
      // with no content array are skipped, and a missing output gives "".
      JsonArray output = responseObj.getAsJsonArray("output");
      String text = output == null ? "" :
        StreamEx.of(output.asList())
          .select(JsonObject.class)
          .map(o -> o.getAsJsonArray("content"))
          .nonNull()
          .flatCollection(JsonArray::asList)
          .select(JsonObject.class)
          .map(content -> content.get("text"))
          .nonNull()
          .filter(JsonElement::isJsonPrimitive).map(JsonElement::getAsString)
          .joining();

      // Cached tokens are taken out of input and reasoning tokens out of output, both floored at
      // zero: input 1200 with 200 cached gives 1000 and 200; output 500 with 300 reasoning gives
      // 200 and 300.
      JsonObject usage = responseObj.getAsJsonObject("usage");
      JsonObject inputTokensDetails = usage.getAsJsonObject("input_tokens_details");
      JsonObject outputTokensDetails = usage.getAsJsonObject("output_tokens_details");
      int cacheRead = inputTokensDetails == null ? 0 : JsonUtil.getIntField(inputTokensDetails, "cached_tokens");
      int inputTokens = Math.max(0, JsonUtil.getIntField(usage, "input_tokens") - cacheRead);
      int reasoningTokens = outputTokensDetails == null ? 0 : JsonUtil.getIntField(outputTokensDetails, "reasoning_tokens");
      int outputTokens = Math.max(0, JsonUtil.getIntField(usage, "output_tokens") - reasoningTokens);
      Tokens tokens = new Tokens(inputTokens, outputTokens, reasoningTokens, cacheRead, 0, 0, 0, 0, 0, 0);
      return new LlmAnalyzer.WithSpending<>(text, spentCredits(model, client, tokens));

    } catch (CancellationException | HttpExceptionBase e) {
      throw e;
    } catch (Throwable e) {
      throw new RuntimeException("OpenAI API call failed: " + e.getMessage(), e);
    }
  }

  private static HTTPResponse makeJsonCall(SuspendableAPIGatewayClient client, JsonObject requestBody, String url) throws InterruptedException {
    // runBlocking holds the calling thread until the suspending send finishes; getVerified runs
    // each verification on its own virtual thread, so there each call blocks only that thread.
    byte[] bytes = JsonUtil.GSON.toJson(requestBody).getBytes(StandardCharsets.UTF_8);
    RequestOptions options = new RequestOptions(HeaderCollection.Companion.empty(), QueryParameterCollection.Companion.empty(), null);
    HTTPResponse hr = BuildersKt.runBlocking(
      EmptyCoroutineContext.INSTANCE,
      (CoroutineScope scope, Continuation continuation) -> client.getHttpClient().send(url, bytes, options, continuation)
    );

    // Any status other than 200, other 2xx codes included, is treated as a failure.
    if (hr.getStatusCode() != 200) throwHttpException(hr, "Status " + hr.getStatusCode() + ": " + hr.getContent());

    return hr;
  }

  private static void throwHttpException(HTTPResponse httpResponse, String msg) {
    HeaderCollection headers = new HeaderCollection();

    // Only the first Grazie-Trace-Id value is kept, both in the exception's headers and at the
    // front of its message.
    String[] traces = httpResponse.getHeaders().get("Grazie-Trace-Id");
    String errorMessage = msg;
    if (traces != null && traces.length != 0) {
      headers.add("Grazie-Trace-Id", traces[0]);
      errorMessage = "Grazie-Trace-Id: " + traces[0] + "\n" + errorMessage;
    }

    throw new HttpExceptionBase(errorMessage, null, httpResponse.getStatusCode(), headers);
  }

  private static String getAuthType(SuspendableAPIGatewayClient client) {
    return switch (client.getAuthType()) {
      case User -> "user";
      case Application -> "application";
      default -> throw new IllegalArgumentException("Unsupported auth type");
    };
  }

  private static double spentCredits(LLMProfileID model, SuspendableAPIGatewayClient client, Tokens tokens) {
    // A failed credits lookup, of any Throwable, is reported as 0 credits instead of failing a
    // call whose reply text has already arrived.
    try {
      Credits credits = BuildersKt.runBlocking(
        EmptyCoroutineContext.INSTANCE,
        (CoroutineScope scope, Continuation continuation) -> client.llm().creditsV1(model, tokens, continuation)
      );
      return credits.getAmount();
    } catch (Throwable t) {
      return 0;
    }
  }
}
