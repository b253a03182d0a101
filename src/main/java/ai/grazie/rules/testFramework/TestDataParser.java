/*
 * Loads a YAML test-data file and collects the rule ids listed under each entry's ltRules key.
 * parseYaml reads the file, and its possibly null result goes to coveredLtRules.
 */
package ai.grazie.rules.testFramework;

import ai.grazie.rules.LTRuleInfo;

import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;
import org.yaml.snakeyaml.Yaml;

public class TestDataParser {
  public static final String LT_RULES = "ltRules";

  /**
   * SnakeYAML returns null for an empty document, hence the nullable result.
   */
  public static @Nullable List<Map<String, Object>> parseYaml(String path) {
    try (FileReader reader = new FileReader(path, StandardCharsets.UTF_8)) {
      return new Yaml().load(reader);
    }
    catch (IOException e) {
      // Read failures are rethrown unchecked, so callers need not declare IOException.
      throw new RuntimeException(e);
    }
  }

  public static List<LTRuleInfo> coveredLtRules(@Nullable List<Map<String, Object>> yaml) {
    // An empty file yields no covered rules rather than an error.
    if (yaml == null) return List.of();
    // Entries without an ltRules key are skipped.
    StreamEx<List<String>> yamlLTRules = StreamEx.of(yaml).map(o -> (List<String>) o.get(LT_RULES)).nonNull();
    // Each listed id becomes an LTRuleInfo with an empty map; ids repeated across entries are
    // kept.
    return yamlLTRules
      .flatMap(list -> list.stream().map(item -> new LTRuleInfo(item, Map.of()))).toList();
  }
}
