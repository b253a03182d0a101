package stubs.gateway;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the chat models behind the gateway's {@code chat/stream/v7} endpoint that the code
 * assistant's agents and edit features call. The reply is computed from the chat: an agent offered
 * file tools first lists the folder its request names, then reads (or, with no file named like a
 * query word, regex-searches) what matches the query (an agent with only web search searches the
 * query), a developer agent then edits the file it read, and finally the model answers with what
 * the tool results showed. A request for a JSON schema gets JSON of that schema filled from the
 * request (patches put a comment with the change above the file's first line, a command has its
 * sandbox folder replaced); a patch-applying prompt gets the patched file; a summary request gets
 * the tool results it summarises; a file to summarize gets the names it declares. Remote agents
 * ({@link #remote}) call the client's first tool, then sum up its result.
 */
final class AgentModel {
  private static final Pattern ROOT = Pattern.compile("(?:Repository path to search within: |Current path is |search starting point: )`?([^`\\s]+)`?");
  private static final Pattern LISTED = Pattern.compile("^\\[file[^\\]]*] (\\S+)$", Pattern.MULTILINE);
  private static final Set<String> STOP = Set.of("where", "which", "what", "that", "this", "with", "from", "into", "find", "locate",
    "file", "files", "function", "class", "defined", "there", "about", "should", "would", "their", "them", "does", "line", "lines", "comment");

  private AgentModel() {
  }

  /** The reply: {"text": …} or {"call": name, "args": {…}}. */
  static JsonObject reply(JsonArray messages, JsonArray functions, JsonObject responseFormat) {
    String system = "", task = "", last = "";
    List<JsonObject> results = new ArrayList<>();
    for (JsonElement element : messages) {
      JsonObject message = element.getAsJsonObject();
      String role = message.get("role").getAsString();
      String content = message.has("content") && !message.get("content").isJsonNull() ? message.get("content").getAsString() : "";
      if (role.equals("system") && system.isEmpty()) system = content;
      if (role.equals("user")) {
        if (task.isEmpty()) task = content;
        results.clear();
      }
      if (role.equals("function")) results.add(message);
      last = content;
    }
    if (last.startsWith("Create a comprehensive summary")) return text(summary(messages));
    if (system.startsWith("You are a precise code rewriter")) return text(applyPatches(task));
    if (system.startsWith("You summarize a source file")) return text(summarizeFile(task));
    if (responseFormat != null) return text(fill(responseFormat.getAsJsonObject("schema"), system + "\n" + task).toString());
    if (functions == null || functions.isEmpty()) return text("Answer: " + firstLine(query(task)));

    Set<String> tools = new LinkedHashSet<>();
    for (JsonElement function : functions) tools.add(function.getAsJsonObject().get("name").getAsString());
    List<String> words = words(query(task));
    Matcher root = ROOT.matcher(task);
    String path = root.find() ? root.group(1) : "/";

    if (results.isEmpty() && tools.contains("file_system_list_folder")) {
      return call("file_system_list_folder", "path", path, "depth", 3);
    }
    if (results.isEmpty() && tools.contains("web_search")) return call("web_search", "query", firstLine(query(task)));
    JsonObject lastResult = results.isEmpty() ? null : results.getLast();
    String lastTool = lastResult == null ? "" : lastResult.get("name").getAsString();
    if (lastTool.equals("file_system_list_folder")) {
      String file = matching(lastResult.get("content").getAsString(), words);
      if (file != null && tools.contains("file_system_read_file")) return call("file_system_read_file", "path", file);
      if (!words.isEmpty() && tools.contains("file_system_regex_search")) {
        return call("file_system_regex_search", "path", path, "regex", words.getFirst(), "limit", 10);
      }
    }
    if (lastTool.equals("file_system_read_file") && tools.contains("file_system_edit_file")) {
      String read = results.size() >= 2 ? readPath(messages) : null;
      String first = firstLine(lastResult.get("content").getAsString());
      if (read != null && !first.isEmpty()) {
        return call("file_system_edit_file", "path", read, "original", first + "\n",
                    "replacement", "// " + firstLine(query(task)) + "\n" + first + "\n");
      }
    }
    return text(answer(messages, task));
  }

  /**
   * A remote agent's answer to {"message", "tools"}: the results of its tool calls summed up when the
   * message brings them, else a call of the first tool with the message as each of its required
   * arguments, else the message answered.
   */
  static JsonObject remote(JsonObject request) {
    JsonObject message = request.getAsJsonObject("message");
    JsonArray tools = request.getAsJsonArray("tools");
    String content = message.get("content").getAsString();
    JsonObject reply = new JsonObject();
    JsonArray results = message.has("results") ? message.getAsJsonArray("results") : new JsonArray();
    if (!results.isEmpty()) {
      StringBuilder done = new StringBuilder("Done:");
      for (JsonElement result : results) {
        done.append(' ').append(result.getAsJsonObject().get("tool").getAsString()).append(" said ").append(result.getAsJsonObject().get("content").getAsString());
      }
      reply.addProperty("content", done.toString());
    }
    else if (!tools.isEmpty()) {
      JsonObject tool = tools.get(0).getAsJsonObject();
      JsonObject args = new JsonObject();
      for (JsonElement name : tool.getAsJsonObject("parameters").getAsJsonArray("required")) args.addProperty(name.getAsString(), content);
      JsonObject call = new JsonObject();
      call.addProperty("tool", tool.get("name").getAsString());
      call.add("args", args);
      JsonArray calls = new JsonArray();
      calls.add(call);
      reply.addProperty("content", "");
      reply.add("calls", calls);
    }
    else reply.addProperty("content", "Answer: " + firstLine(content));
    return reply;
  }

  /** The lines of the request after its "Query:" heading (or its QUERY section), else the whole request. */
  private static String query(String task) {
    int original = task.indexOf("## ORIGINAL QUERY");
    if (original >= 0) return task.substring(original + 17).strip().split("\n#")[0].strip();
    StringBuilder query = new StringBuilder();
    for (String line : task.lines().toList()) if (line.startsWith("> ")) query.append(line.substring(2)).append('\n');
    if (query.isEmpty() && task.contains("# QUERY")) query.append(task.substring(task.indexOf("# QUERY") + 7).strip());
    return query.isEmpty() ? task.strip() : query.toString().strip();
  }

  private static List<String> words(String query) {
    List<String> words = new ArrayList<>();
    for (String word : query.toLowerCase(Locale.ROOT).split("[^a-z0-9_]+")) {
      if (word.length() >= 4 && !STOP.contains(word) && !words.contains(word)) words.add(word);
    }
    return words;
  }

  /** The first listed file whose name holds a query word. */
  private static String matching(String listing, List<String> words) {
    Matcher m = LISTED.matcher(listing);
    while (m.find()) {
      String name = m.group(1).substring(m.group(1).lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
      String stem = name.replaceAll("\\..*", "");
      for (String word : words) if (name.contains(word) || !stem.isEmpty() && word.contains(stem)) return m.group(1);
    }
    return null;
  }

  private static String readPath(JsonArray messages) {
    String path = null;
    for (JsonElement element : messages) {
      JsonObject call = element.getAsJsonObject().getAsJsonObject("functionCall");
      if (call != null && call.get("name").getAsString().equals("file_system_read_file")) {
        path = JsonParser.parseString(call.get("content").getAsString()).getAsJsonObject().get("path").getAsString();
      }
    }
    return path;
  }

  /** What each tool call of the current request showed. */
  private static String answer(JsonArray messages, String task) {
    StringBuilder actions = new StringBuilder();
    StringBuilder found = new StringBuilder();
    boolean current = false;
    for (JsonElement element : messages) {
      JsonObject message = element.getAsJsonObject();
      String role = message.get("role").getAsString();
      if (role.equals("user")) current = message.get("content").getAsString().equals(task);
      if (!current) continue;
      JsonObject call = message.getAsJsonObject("functionCall");
      if (call != null) actions.append("- ").append(call.get("name").getAsString()).append(' ').append(call.get("content").getAsString()).append('\n');
      if (role.equals("function")) {
        String content = message.get("content").getAsString();
        found.append("- ").append(message.get("name").getAsString()).append(": ")
          .append(content.lines().limit(12).reduce((a, b) -> a + "\n  " + b).orElse("")).append('\n');
      }
    }
    return "Result Summary: " + firstLine(query(task)) + "\n" + found + "Actions:\n" + actions;
  }

  private static String summary(JsonArray messages) {
    StringBuilder summary = new StringBuilder("Key Findings:\n");
    for (JsonElement element : messages) {
      JsonObject message = element.getAsJsonObject();
      if (message.get("role").getAsString().equals("function")) {
        summary.append("- ").append(message.get("name").getAsString()).append(": ").append(firstLine(message.get("content").getAsString())).append('\n');
      }
    }
    return summary.append("Current Status: the tool results above are all that was found so far.").toString();
  }

  /** The file's name and the names it declares (after fun, class, interface, object, val, var, def). */
  private static String summarizeFile(String task) {
    List<String> names = new ArrayList<>();
    Matcher m = Pattern.compile("\\b(?:fun|class|interface|object|val|var|def)\\s+([A-Za-z_][A-Za-z0-9_]*)").matcher(task);
    while (m.find()) names.add(m.group(1));
    return "Summary of " + firstLine(task).replaceAll("^File |:$", "") + ": declares " + (names.isEmpty() ? "nothing" : String.join(", ", names)) + ".";
  }

  /** Applies each {"original", "replacement"} of the request, in order, to the file in its code block. */
  private static String applyPatches(String task) {
    int start = task.indexOf("```");
    int end = task.indexOf("\n```", start + 3);
    String content = task.substring(task.indexOf('\n', start) + 1, end + 1);
    Matcher patch = Pattern.compile("\\{[^{}]*\"original\"[^{}]*}").matcher(task.substring(end));
    while (patch.find()) {
      JsonObject p = JsonParser.parseString(patch.group()).getAsJsonObject();
      content = content.replace(p.get("original").getAsString().strip(), p.get("replacement").getAsString().strip());
    }
    return content;
  }

  /** JSON of the schema: strings from the request, one element per array. */
  private static JsonElement fill(JsonObject schema, String request) {
    String type = schema.has("type") ? schema.get("type").getAsString() : "string";
    switch (type) {
      case "object" -> {
        JsonObject object = new JsonObject();
        JsonObject properties = schema.getAsJsonObject("properties");
        if (properties != null) for (String name : properties.keySet()) object.add(name, fill(name, properties.getAsJsonObject(name), request));
        return object;
      }
      case "array" -> {
        JsonArray array = new JsonArray();
        array.add(fill(schema.getAsJsonObject("items"), request));
        return array;
      }
      case "integer", "number" -> { return new com.google.gson.JsonPrimitive(1); }
      case "boolean" -> { return new com.google.gson.JsonPrimitive(true); }
      default -> { return new com.google.gson.JsonPrimitive(firstLine(query(request))); }
    }
  }

  private static JsonElement fill(String name, JsonObject schema, String request) {
    if (name.equals("command") && request.contains("Working dir in sandbox: ")) {
      String sandbox = firstLine(request.substring(request.indexOf("Working dir in sandbox: ") + 24));
      String real = firstLine(request.substring(request.indexOf("Real folder for that working dir: ") + 34));
      int block = request.lastIndexOf("```", request.lastIndexOf("```") - 1);
      String command = firstLine(request.substring(request.indexOf('\n', block) + 1));
      return new com.google.gson.JsonPrimitive(command.replace(sandbox, real));
    }
    if ((name.equals("original") || name.equals("replacement")) && request.contains("```")) {
      String line = firstLine(request.substring(request.indexOf('\n', request.lastIndexOf("```", request.lastIndexOf("```") - 1)) + 1));
      return new com.google.gson.JsonPrimitive(name.equals("original") ? line : "// " + firstLine(query(request)) + "\n" + line);
    }
    if (name.equals("verification")) return new com.google.gson.JsonPrimitive("check: " + firstLine(query(request)));
    return fill(schema, request);
  }

  private static String firstLine(String text) {
    return text.strip().lines().findFirst().orElse("").strip();
  }

  private static JsonObject text(String text) {
    JsonObject reply = new JsonObject();
    reply.addProperty("text", text);
    return reply;
  }

  private static JsonObject call(String name, Object... args) {
    JsonObject arguments = new JsonObject();
    for (int i = 0; i < args.length; i += 2) {
      if (args[i + 1] instanceof Number n) arguments.addProperty((String)args[i], n);
      else arguments.addProperty((String)args[i], (String)args[i + 1]);
    }
    JsonObject reply = new JsonObject();
    reply.addProperty("call", name);
    reply.add("args", arguments);
    return reply;
  }
}
