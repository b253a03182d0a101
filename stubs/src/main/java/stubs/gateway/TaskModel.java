package stubs.gateway;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the tasks behind the gateway's {@code task/stream/v4/<task>} endpoint: the answer is
 * computed from the task's parameters and streamed in chunks. {@code terminal-explain-command} takes
 * the command apart (program, options, arguments) in its terminal's setting; {@code web-search}
 * answers with search links for the query's terms.
 */
final class TaskModel {
  private TaskModel() {
  }

  /** The answer's chunks, or null for a task the stand-in does not know. */
  static List<String> answer(String task, JsonObject parameters) {
    String name = task.contains(":") ? task.substring(0, task.indexOf(':')) : task;
    return switch (name) {
      case "terminal-explain-command" -> explain(parameters);
      case "web-search" -> search(parameters.get("query").getAsString());
      default -> null;
    };
  }

  private static List<String> explain(JsonObject parameters) {
    String command = parameters.get("command").getAsString().strip();
    JsonObject terminal = parameters.getAsJsonObject("terminal");
    JsonObject device = parameters.getAsJsonObject("device");
    String[] tokens = command.split("\\s+");
    List<String> options = new ArrayList<>();
    List<String> arguments = new ArrayList<>();
    for (int i = 1; i < tokens.length; i++) (tokens[i].startsWith("-") ? options : arguments).add(tokens[i]);
    List<String> chunks = new ArrayList<>();
    chunks.add("`" + command + "` runs the program `" + tokens[0] + "` in " + terminal.get("cwd").getAsString()
               + " (" + terminal.get("shell").getAsString() + " on " + device.get("os").getAsString() + " " + device.get("architecture").getAsString() + ")");
    if (!options.isEmpty()) chunks.add(" with the options " + String.join(" ", options));
    if (!arguments.isEmpty()) chunks.add(" on " + String.join(", ", arguments));
    chunks.add(".");
    JsonElement history = parameters.getAsJsonObject("history").get("history");
    if (!history.getAsJsonArray().isEmpty()) {
      chunks.add(" It follows `" + history.getAsJsonArray().get(history.getAsJsonArray().size() - 1).getAsString() + "`.");
    }
    return chunks;
  }

  private static List<String> search(String query) {
    List<String> chunks = new ArrayList<>();
    chunks.add("Results for \"" + query + "\":\n");
    int n = 1;
    for (String term : query.split("\\s+")) {
      if (term.length() < 4) continue;
      chunks.add(n++ + ". " + term + ": https://search.example/?q=" + URLEncoder.encode(term, StandardCharsets.UTF_8) + "\n");
    }
    return chunks;
  }
}
