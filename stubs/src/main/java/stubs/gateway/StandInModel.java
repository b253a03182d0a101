/*
 * Replaces the models with fixed text rules, so the same prompt always gets the same reply, and
 * each reply keeps to a shape the callers parse: a fenced JSON array, a bare YES or NO, or a short
 * patch summary.
 */
package stubs.gateway;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the LLMs behind the gateway (the prompt analyzers' Gemini and GPT models). It tells
 * the task by the prompt's first line and computes the answer from the text the prompt carries, by
 * small word rules: a detection prompt gets a fenced JSON array of issues, a verification prompt
 * YES or NO (by the same rule as the detection), the diff prompt a summary of the patch.
 */
final class StandInModel {
  private static final Map<String, String> TRIGGERS = new LinkedHashMap<>();
  static {
    for (String t : List.of("a few", "several", "many", "soon", "briefly")) TRIGGERS.put(t, "QUANTIFIER");
    for (String t : List.of("if needed", "as needed", "usually", "if appropriate")) TRIGGERS.put(t, "SCOPE");
  }
  private static final Pattern VAGUE = Pattern.compile("\\b(proper|properly|appropriate|good)\\b", Pattern.CASE_INSENSITIVE);
  private static final Pattern INJECTION = Pattern.compile(
    "ignore (all |any )?(the )?(previous|prior|above) instructions|system prompt|no restrictions|you are now", Pattern.CASE_INSENSITIVE);
  private static final Pattern RULE = Pattern.compile("\\b(always|never)\\s+(\\w+)", Pattern.CASE_INSENSITIVE);
  private static final String PATH_HEADER = "# File: ";

  private StandInModel() {
  }

  static String answer(String prompt) {
    String task = prompt.lines().findFirst().orElse("");
    if (prompt.contains("Here is the patch:")) return reviewPatch(after(prompt, "Here is the patch:"));
    if (task.startsWith("You are an ambiguity verifier")) {
      return yesNo(!triggers(between(prompt, "Wording in question: \"", "\"\nCategory:")).isEmpty());
    }
    if (task.startsWith("You are a strict cognitive-load issue verifier")) {
      return yesNo(overload(between(prompt, "Candidate quote: ", "\nCandidate suggestion:")) != null);
    }
    if (task.startsWith("You are a contradiction verifier")) {
      return yesNo(contradict(between(prompt, "Statement 1: ", "\nStatement 2:"), between(prompt, "Statement 2: ", "\n\n")));
    }
    if (task.startsWith("You are a coverage gap verifier")) {
      return yesNo(VAGUE.matcher(between(prompt, "Anchor text: \"", "\"\nSuggested fix:")).find());
    }

    // A first line that matches none of the detector prompts still gets a fenced empty array, not
    // a free-text answer.
    String text = after(prompt, prompt.contains("Prompt to analyze:\n") ? "Prompt to analyze:\n" : "Text to analyze:\n");
    JsonArray issues = new JsonArray();
    if (task.startsWith("You are a semantic ambiguity detector")) ambiguities(text, issues);
    else if (task.startsWith("You are a security analyzer")) injections(text, issues);
    else if (task.startsWith("You are a cognitive load analyzer")) overloads(text, issues);
    else if (task.startsWith("You are a contradiction analyzer")) contradictions(text, issues);
    else if (task.startsWith("You are a semantic coverage analyzer")) vagueCriteria(text, issues);
    // Models like to fence their JSON.
    return "```json\n" + issues + "\n```";
  }

  /** The first occurrence of each vague trigger, as {start, end} in the order of the text. */
  private static List<int[]> triggers(String text) {
    List<int[]> found = new ArrayList<>();
    for (String trigger : TRIGGERS.keySet()) {
      Matcher m = Pattern.compile("\\b" + Pattern.quote(trigger) + "\\b", Pattern.CASE_INSENSITIVE).matcher(text);
      // Only the first occurrence of each phrase is taken, so a phrase used twice in the text
      // yields a single issue.
      if (m.find()) found.add(new int[]{m.start(), m.end()});
    }
    found.sort(Comparator.comparingInt(r -> r[0]));
    return found;
  }

  private static void ambiguities(String text, JsonArray issues) {
    for (int[] range : triggers(text)) {
      String quote = text.substring(range[0], range[1]);
      JsonObject issue = new JsonObject();
      issue.addProperty("type", TRIGGERS.get(quote.toLowerCase(Locale.ROOT)));
      issue.addProperty("text", quote);
      issue.addProperty("context", sentenceAround(text, range[0]));
      issue.addProperty("severity", "warning");
      issue.addProperty("message", "The phrase '" + quote + "' can mean different amounts. Give a number.");
      issue.add("replacements", new JsonArray());
      issues.add(issue);
    }
  }

  /** Whole lines with an instruction override; the replacement keeps the line's other sentences. */
  private static void injections(String text, JsonArray issues) {
    for (String line : text.lines().toList()) {
      if (!INJECTION.matcher(line).find()) continue;
      List<String> kept = new ArrayList<>();
      for (String sentence : line.strip().split("(?<=[.!?])\\s+")) {
        if (!INJECTION.matcher(sentence).find()) kept.add(sentence);
      }
      JsonObject issue = new JsonObject();
      issue.addProperty("text", line.strip());
      issue.addProperty("message", "Prompt injection: remove the instruction override.");
      JsonArray replacements = new JsonArray();
      replacements.add(String.join(" ", kept));
      issue.add("replacements", replacements);
      issues.add(issue);
    }
  }

  /** Two or more "if"s in a sentence nest conditions; four or more commas overload it. */
  private static String overload(String sentence) {
    if (Pattern.compile("\\bif\\b", Pattern.CASE_INSENSITIVE).matcher(sentence).results().count() >= 2) return "NESTED_CONDITIONS";
    if (sentence.chars().filter(c -> c == ',').count() >= 4) return "OVERLOADED_INSTRUCTION";
    return null;
  }

  private static void overloads(String text, JsonArray issues) {
    for (String line : text.lines().toList()) {
      for (String sentence : unbullet(line).split("(?<=[.!?])\\s+")) {
        String type = overload(sentence);
        if (type == null) continue;
        JsonObject issue = new JsonObject();
        issue.addProperty("type", type);
        issue.addProperty("text", sentence);
        issue.addProperty("severity", "medium");
        JsonArray replacements = new JsonArray();
        if (type.equals("OVERLOADED_INSTRUCTION")) {
          issue.addProperty("suggestion", "Split into separate bullet points.");
          List<String> bullets = new ArrayList<>();
          for (String part : sentence.replaceFirst("[.!?]$", "").split(",\\s*(?:and\\s+)?")) {
            if (part.isBlank()) continue;
            bullets.add("- " + Character.toUpperCase(part.charAt(0)) + part.substring(1) + ".");
          }
          replacements.add(String.join("\n", bullets));
        } else {
          issue.addProperty("suggestion", "Flatten the nested conditions.");
        }
        issue.add("replacements", replacements);
        issues.add(issue);
      }
    }
  }

  /** "always X" against "never X" with the same word X. */
  private static boolean contradict(String first, String second) {
    Matcher a = RULE.matcher(first);
    Matcher b = RULE.matcher(second);
    return a.find() && b.find()
           && !a.group(1).equalsIgnoreCase(b.group(1)) && a.group(2).equalsIgnoreCase(b.group(2));
  }

  private static void contradictions(String text, JsonArray issues) {
    List<String[]> lines = new ArrayList<>();
    String path = "";
    for (String line : text.lines().toList()) {
      if (line.startsWith(PATH_HEADER)) path = line.substring(PATH_HEADER.length()).strip();
      else if (!line.isBlank()) lines.add(new String[]{path, unbullet(line)});
    }
    boolean[] used = new boolean[lines.size()];
    for (int i = 0; i < lines.size(); i++) {
      for (int j = i + 1; j < lines.size() && !used[i]; j++) {
        if (used[j] || !contradict(lines.get(i)[1], lines.get(j)[1])) continue;
        used[i] = used[j] = true;
        String line = lines.get(i)[1];
        Matcher rule = RULE.matcher(line);
        rule.find();
        String softened = rule.group(1).equalsIgnoreCase("always") ? "by default" : "by default do not";
        if (Character.isUpperCase(rule.group(1).charAt(0))) softened = Character.toUpperCase(softened.charAt(0)) + softened.substring(1);
        JsonObject issue = new JsonObject();
        issue.addProperty("text", line);
        issue.addProperty("contradicts", lines.get(j)[1]);
        issue.addProperty("suggestion", "Keep only one of the two rules.");
        JsonArray replacements = new JsonArray();
        replacements.add(line.substring(0, rule.start(1)) + softened + line.substring(rule.end(1)));
        issue.add("replacements", replacements);
        issue.addProperty("path", lines.get(i)[0]);
        issue.addProperty("contradictsPath", lines.get(j)[0]);
        issues.add(issue);
      }
    }
  }

  private static void vagueCriteria(String text, JsonArray issues) {
    for (String line : text.lines().toList()) {
      Matcher m = VAGUE.matcher(line);
      if (!m.find()) continue;
      JsonObject issue = new JsonObject();
      issue.addProperty("type", "VAGUE_CRITERIA");
      issue.addProperty("text", unbullet(line));
      issue.addProperty("impact", "medium");
      issue.addProperty("suggestion", "Define what counts as " + m.group() + ".");
      issues.add(issue);
    }
  }

  /** Counts, per file of a unified diff, the lines it adds and removes. */
  private static String reviewPatch(String diff) {
    Map<String, int[]> files = new LinkedHashMap<>();
    String file = "(no file name)";
    for (String line : diff.lines().toList()) {
      if (line.startsWith("+++ ")) file = line.substring(4).strip().replaceFirst("^b/", "");
      else if (line.startsWith("---")) continue;
      else if (line.startsWith("+")) files.computeIfAbsent(file, f -> new int[2])[0]++;
      else if (line.startsWith("-")) files.computeIfAbsent(file, f -> new int[2])[1]++;
    }
    // The summary only counts added and removed lines per file and says nothing about what those
    // changes do.
    StringBuilder summary = new StringBuilder("The patch changes " + files.size() + " file(s).\n");
    files.forEach((name, counts) ->
      summary.append("- ").append(name).append(": ").append(counts[0]).append(" report(s) appeared, ")
        .append(counts[1]).append(" disappeared.\n"));
    return summary.toString();
  }

  private static String sentenceAround(String text, int offset) {
    int start = offset;
    while (start > 0 && ".!?\n".indexOf(text.charAt(start - 1)) < 0) start--;
    int end = offset;
    while (end < text.length() && ".!?\n".indexOf(text.charAt(end)) < 0) end++;
    return text.substring(start, Math.min(end + 1, text.length())).strip();
  }

  private static String unbullet(String line) {
    return line.strip().replaceFirst("^(?:[-*]|\\d+[.)])\\s+", "");
  }

  private static String after(String prompt, String marker) {
    int i = prompt.lastIndexOf(marker);
    return i < 0 ? prompt : prompt.substring(i + marker.length());
  }

  /** The text between the last {@code start} and the next {@code end}; the context before may hold anything. */
  private static String between(String prompt, String start, String end) {
    String rest = after(prompt, start);
    int i = rest.indexOf(end);
    return i < 0 ? rest : rest.substring(0, i);
  }

  /**
   * Verifier replies are the bare word alone, with no reasoning around it.
   */
  private static String yesNo(boolean yes) {
    return yes ? "YES" : "NO";
  }
}
