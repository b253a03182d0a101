/*
 * Builds clients for the API at API_URL. One is a gateway client that wraps a caller's HTTP client
 * with version-5 auth data for a fixed agent. The others are JBCloudAPI clients over a Ktor client
 * whose default request adds auth and agent headers to every call.
 */
package ai.grazie.rules.testFramework;

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient;
import ai.grazie.client.common.SuspendableHTTPClient;
import ai.grazie.client.common.logging.AnnotationLogger;
import ai.grazie.model.auth.GrazieAgent;
import ai.grazie.model.auth.v5.AuthData;
import ai.grazie.model.cloud.AuthType;
import ai.grazie.rules.cloud.JBCloudAPI;
import ai.grazie.utils.http.PlatformHttpClient;
import ai.grazie.utils.http.UtilsKt;
import ai.grazie.utils.json.JSON;

import io.ktor.client.HttpClient;
import io.ktor.client.HttpClientConfig;
import io.ktor.client.plugins.DefaultRequest;
import io.ktor.client.plugins.DefaultRequestKt;
import io.ktor.http.HeadersBuilder;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import kotlin.Unit;

import org.jspecify.annotations.NullMarked;

@NullMarked
public class ClientUtil {
  /**
   * Every client built here uses this one base URL, taken from the setting grazie.api.url when it is set.
   */
  public static final String API_URL = System.getProperty("grazie.api.url", "https://api.stgn.jetbrains.ai/");
  /**
   * Passed as all three timeout values of the extended-timeout client.
   */
  private static final long TIMEOUT = 300_000L;
  private static final GrazieAgent AGENT = new GrazieAgent("grazie-rule-engine", "dev");

  public static SuspendableAPIGatewayClient apiClient(SuspendableHTTPClient httpClient, String token, AuthType authType) {
    return new SuspendableAPIGatewayClient(
      API_URL,
      new SuspendableHTTPClient.WithV5(httpClient, new AuthData(token, null, null, null, AGENT, null, null, null), null),
      authType,
      JSON.Default.INSTANCE,
      AnnotationLogger.Companion.getDefaultLogger(),
      null
    );
  }

  /**
   * The base URL gets the auth type's lower-cased name plus "/v5/" appended, so an auth type named
   * USER yields API_URL followed by "user/v5/".
   */
  public static JBCloudAPI jbaiCloudApi(AuthType auth, String token) {
    return new JBCloudAPI(
      API_URL + auth.name().toLowerCase(Locale.ROOT) + "/v5/",
      httpClient(headers -> {
        headers.append("Grazie-Authenticate-JWT", token);
        headers.append("Grazie-Agent", AGENT.json());
      })
    );
  }

  public static JBCloudAPI jcpCloudApi(Supplier<String> bearerToken) {
    return new JBCloudAPI(
      API_URL,
      httpClient(headers -> {
        // The supplier is called inside the default-request block, which Ktor runs for each
        // request, so a token that changes between requests is picked up.
        headers.append("Authorization", "Bearer " + bearerToken.get());
        headers.append("Grazie-Agent", AGENT.json());
      })
    );
  }

  private static HttpClient httpClient(Consumer<HeadersBuilder> addAuthHeaders) {
    // The casts and the Unit.INSTANCE returns are needed because these lambdas implement Kotlin
    // function types from Java.
    HttpClient client = PlatformHttpClient.INSTANCE.client("", (config) -> {
      DefaultRequestKt.defaultRequest(
        (HttpClientConfig<?>)config,
        (request) -> {
          addAuthHeaders.accept(((DefaultRequest.DefaultRequestBuilder)request).getHeaders());
          return Unit.INSTANCE;
        }
      );
      return Unit.INSTANCE;
    });
    return UtilsKt.withExtendedTimeout(client, TIMEOUT, TIMEOUT, TIMEOUT);
  }
}
