package stubs.gateway;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the LLM API gateway that {@code SuspendableAPIGatewayClient} and
 * {@code LlmProviders} call: a small HTTP server on 127.0.0.1 answering
 * <ul>
 *   <li>{@code POST /<user|application>/v5/llm/google/v1/vertex/.../models/<model>:generateContent}</li>
 *   <li>{@code POST /<user|application>/v5/llm/openai/v1/responses}</li>
 *   <li>{@code POST /<user|application>/v5/llm/credits/v1}</li>
 *   <li>{@code POST /<user|application>/v5/llm/chat/stream/v7} (what {@code GrazieCodePromptExecutor} calls)</li>
 *   <li>{@code POST /<user|application>/v5/task/stream/v4/<task>} (the tasks service, answered by {@link TaskModel})</li>
 *   <li>{@code POST /<user|application>/v5/agents/v1/<agent>} (remote agents, answered by {@link AgentModel#remote})</li>
 * </ul>
 * in the providers' reply shapes. The answers of the first two LLM endpoints come from {@link StandInModel},
 * those of the chat endpoint from {@link AgentModel}, both computed from the prompt; token counts are word counts.
 */
public final class GatewayStandIn implements AutoCloseable {
  private static final Pattern ROUTE = Pattern.compile("/(user|application)/v5/llm/(.+)");
  private static final Pattern TASK = Pattern.compile("/(user|application)/v5/task/stream/v4/(.+)");
  private static final Pattern AGENT = Pattern.compile("/(user|application)/v5/agents/v1/(.+)");
  private final HttpServer server;
  private final AtomicLong traces = new AtomicLong();

  private GatewayStandIn(HttpServer server) {
    this.server = server;
  }

  /** Starts the stand-in on a free port of 127.0.0.1. */
  public static GatewayStandIn start() throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    GatewayStandIn standIn = new GatewayStandIn(server);
    server.createContext("/", standIn::handle);
    // Verification calls arrive in parallel.
    server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
    server.start();
    return standIn;
  }

  /** The base URL, ending in "/". */
  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      exchange.getResponseHeaders().add("Grazie-Trace-Id", "stand-in-" + traces.incrementAndGet());
      Matcher route = ROUTE.matcher(exchange.getRequestURI().getPath());
      Matcher task = TASK.matcher(exchange.getRequestURI().getPath());
      Matcher agent = AGENT.matcher(exchange.getRequestURI().getPath());
      if (!exchange.getRequestMethod().equals("POST") || !route.matches() && !task.matches() && !agent.matches()) {
        reply(exchange, 404, error("No such endpoint: " + exchange.getRequestURI().getPath()));
        return;
      }
      // Any non-blank value of this header passes; the token itself is never checked.
      String token = exchange.getRequestHeaders().getFirst("Grazie-Authenticate-JWT");
      if (token == null || token.isBlank()) {
        reply(exchange, 401, error("Missing Grazie-Authenticate-JWT"));
        return;
      }
      JsonObject request;
      try {
        request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
      } catch (RuntimeException e) {
        reply(exchange, 400, error("Malformed JSON: " + e.getMessage()));
        return;
      }
      if (agent.matches()) {
        reply(exchange, 200, AgentModel.remote(request));
        return;
      }
      if (task.matches()) {
        List<String> chunks = TaskModel.answer(task.group(2), request.getAsJsonObject("parameters"));
        if (chunks == null) reply(exchange, 404, error("No such task: " + task.group(2)));
        else stream(exchange, chunks);
        return;
      }
      String endpoint = route.group(2);
      JsonObject answer;
      if (endpoint.startsWith("google/") && endpoint.endsWith(":generateContent")) answer = google(request);
      else if (endpoint.equals("openai/v1/responses")) answer = openAI(request);
      else if (endpoint.equals("credits/v1")) answer = credits(request);
      else if (endpoint.equals("chat/stream/v7")) {
        // The events go out as one fixed-length body, so the client receives every chunk at once
        // rather than spread over time.
        stream(exchange, chat(request));
        return;
      }
      else {
        reply(exchange, 404, error("No such endpoint: " + endpoint));
        return;
      }
      reply(exchange, 200, answer);
    }
  }

  private static JsonObject google(JsonObject request) {
    StringBuilder prompt = new StringBuilder();
    for (JsonElement content : request.getAsJsonArray("contents")) {
      for (JsonElement part : content.getAsJsonObject().getAsJsonArray("parts")) {
        prompt.append(part.getAsJsonObject().get("text").getAsString());
      }
    }
    String answer = StandInModel.answer(prompt.toString());

    JsonObject part = new JsonObject();
    part.addProperty("text", answer);
    JsonObject content = new JsonObject();
    content.addProperty("role", "model");
    content.add("parts", array(part));
    JsonObject candidate = new JsonObject();
    candidate.add("content", content);
    JsonObject usage = new JsonObject();
    usage.addProperty("promptTokenCount", tokens(prompt.toString()));
    usage.addProperty("candidatesTokenCount", tokens(answer));
    JsonObject reply = new JsonObject();
    // The candidate carries only its content, without the finishReason that the public Gemini API
    // includes.
    reply.add("candidates", array(candidate));
    reply.add("usageMetadata", usage);
    return reply;
  }

  private static JsonObject openAI(JsonObject request) {
    // The Responses API also accepts input as an array of message items; this stub reads only a
    // plain string and throws on that array form.
    String prompt = request.get("input").getAsString();
    String answer = StandInModel.answer(prompt);

    JsonObject text = new JsonObject();
    text.addProperty("type", "output_text");
    text.addProperty("text", answer);
    JsonObject message = new JsonObject();
    message.addProperty("type", "message");
    message.add("content", array(text));
    JsonObject usage = new JsonObject();
    usage.addProperty("input_tokens", tokens(prompt));
    usage.addProperty("output_tokens", tokens(answer));
    JsonObject reply = new JsonObject();
    reply.add("output", array(message));
    reply.add("usage", usage);
    return reply;
  }

  private static JsonObject chat(JsonObject request) {
    JsonObject parameters = request.getAsJsonObject("parameters");
    JsonElement functions = parameters.get("llm.parameters.functions");
    JsonElement format = parameters.get("llm.parameters.response-format");
    return AgentModel.reply(request.getAsJsonObject("chat").getAsJsonArray("messages"),
                            functions == null ? null : functions.getAsJsonArray(), format == null ? null : format.getAsJsonObject());
  }

  /** The task's answer as "data:" lines of Content chunks, then "data: end". */
  private static void stream(HttpExchange exchange, List<String> chunks) throws IOException {
    StringBuilder body = new StringBuilder();
    for (String content : chunks) {
      JsonObject chunk = new JsonObject();
      chunk.addProperty("type", "Content");
      chunk.addProperty("content", content);
      body.append("data: ").append(chunk).append("\n\n");
    }
    byte[] bytes = body.append("data: end\n\n").toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", "text/event-stream");
    exchange.sendResponseHeaders(200, bytes.length);
    exchange.getResponseBody().write(bytes);
  }

  /** The chat reply as "data:" lines of Content or FunctionCall chunks, then "data: end". */
  private static void stream(HttpExchange exchange, JsonObject reply) throws IOException {
    JsonObject chunk = new JsonObject();
    if (reply.has("call")) {
      chunk.addProperty("type", "FunctionCall");
      chunk.addProperty("name", reply.get("call").getAsString());
      chunk.addProperty("content", reply.get("args").toString());
    }
    else {
      chunk.addProperty("type", "Content");
      chunk.addProperty("content", reply.get("text").getAsString());
    }
    byte[] bytes = ("data: " + chunk + "\n\ndata: end\n\n").getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", "text/event-stream");
    exchange.sendResponseHeaders(200, bytes.length);
    exchange.getResponseBody().write(bytes);
  }

  /** One credit per thousand input tokens; output and reasoning tokens cost four times as much. */
  private static JsonObject credits(JsonObject request) {
    JsonObject tokens = request.getAsJsonObject("tokens");
    double amount = (tokens.get("input").getAsInt() + tokens.get("cacheRead").getAsInt() / 4.0
                     + 4.0 * (tokens.get("output").getAsInt() + tokens.get("reasoning").getAsInt())) / 1000;
    JsonObject reply = new JsonObject();
    reply.addProperty("amount", amount);
    return reply;
  }

  /**
   * Counts whitespace-separated words, not the tokenizer tokens that the Gemini and OpenAI APIs
   * report, so usage figures will not match theirs for the same text.
   */
  private static int tokens(String text) {
    String stripped = text.strip();
    return stripped.isEmpty() ? 0 : stripped.split("\\s+").length;
  }

  private static JsonArray array(JsonElement element) {
    JsonArray array = new JsonArray();
    array.add(element);
    return array;
  }

  private static JsonObject error(String message) {
    JsonObject error = new JsonObject();
    error.addProperty("error", message);
    return error;
  }

  private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
  }
}
