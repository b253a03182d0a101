/*
 * Loads the named style profiles from `styles/<id>.yaml` resources, eagerly, when the class is
 * initialized. `loadFrom` reads each file's `id`, its optional `parameters` mapping and its
 * optional `rule-set` list into a read-only record. `styles` hands out these loaded profiles,
 * choosing by client. `isRuleEnabled` then merges a style's enable and disable lists with a rule's
 * own default.
 */
package ai.grazie.rules.settings;

import ai.grazie.rules.RuleClient;
import ai.grazie.rules.util.YamlParsingUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import one.util.streamex.StreamEx;

import org.yaml.snakeyaml.composer.Composer;
import org.yaml.snakeyaml.nodes.CollectionNode;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;

/**
 * Represents a particular formatting style, such as documentation/academic/etc.
 * Such profiles are located in the <code>styles</code> resource folder
 * and define default values for parameters and the subset of rules
 * that check compliance with that style's requirements.
 */
public record TextStyle(
    String id,
    Map<String, String> paramValues,
    Set<String> enabledRules,
    Set<String> disabledRules
) {
  private static final String UNSPECIFIED_ID = "Unspecified";
  /**
   * Built during static initialization, so a missing or mismatched resource fails class loading.
   * `LinkedHashMap` keeps the listed order, which `styles` returns.
   */
  private static final Map<String, TextStyle> commonStyles = StreamEx.of("Informal", UNSPECIFIED_ID, "Public", "Formal", "Academic")
    .mapToEntry(TextStyle::loadFrom)
    .toCustomMap(LinkedHashMap::new);

  private static final Map<String, TextStyle> desktopOnlyStyles = StreamEx.of("GoogleDeveloperDocumentation", "Microsoft", "JetBrainsDocumentation")
    .mapToEntry(TextStyle::loadFrom)
    .toCustomMap(LinkedHashMap::new);

  /**
   * `Web` gets only the common styles. Every other client gets the common styles followed by the
   * desktop-only ones, each group in declaration order.
   */
  public static List<TextStyle> styles(RuleClient client) {
    if (client == RuleClient.Web) {
      return new ArrayList<>(commonStyles.values());
    }

    return StreamEx.of(commonStyles.values())
      .append(desktopOnlyStyles.values())
      .toList();
  }

  /**
   * This relies on `commonStyles` being initialized earlier in textual order; declaring this field
   * above that map would make it read null.
   */
  public static final TextStyle Unspecified = commonStyles.get(UNSPECIFIED_ID);

  private static TextStyle loadFrom(String id) {
    // For example, id `Formal` resolves to `styles/Formal.yaml` through the class loader.
    String path = "styles/" + id + ".yaml";
    try (InputStream stream = TextStyle.class.getClassLoader().getResourceAsStream(path)) {
      if (stream == null) throw new IllegalStateException("Can't find " + path);

      Map<String, String> paramValues = new HashMap<>();
      Set<String> enabledRules = new HashSet<>();
      Set<String> disabledRules = new HashSet<>();

      Composer composer = YamlParsingUtil.parseYaml(stream, StandardCharsets.UTF_8);
      Map<String, Node> root = YamlParsingUtil.asMap((MappingNode) composer.getSingleNode());

      // The scalar under `id` must equal the requested id exactly, so a profile cannot be loaded
      // under a different file name.
      if (!id.equals(YamlParsingUtil.asScalar(root.get("id")))) {
        throw new IllegalArgumentException("The style profile ID must be equal to its file name: " + path);
      }

      // `parameters` is optional; each key and value is read as a scalar, and with a repeated key
      // the later `put` wins.
      MappingNode parameters = (MappingNode) root.get("parameters");
      if (parameters != null) {
        for (NodeTuple tuple : parameters.getValue()) {
          paramValues.put(
            YamlParsingUtil.asScalar(tuple.getKeyNode()),
            YamlParsingUtil.asScalar(tuple.getValueNode()));
        }
      }

      //noinspection unchecked
      CollectionNode<MappingNode> ruleSet = (CollectionNode<MappingNode>) root.get("rule-set");
      // `rule-set` is an optional sequence of mappings; one entry may carry `enable`, `disable`,
      // both or neither, and duplicates collapse in the sets.
      if (ruleSet != null) {
        for (MappingNode entry : ruleSet.getValue()) {
          Map<String, Node> map = YamlParsingUtil.asMap(entry);

          String enable = YamlParsingUtil.asScalar(map.get("enable"));
          if (enable != null) enabledRules.add(enable);

          String disable = YamlParsingUtil.asScalar(map.get("disable"));
          if (disable != null) disabledRules.add(disable);
        }
      }

      // The unmodifiable wrappers stop callers from altering a shared, statically cached style.
      return new TextStyle(id, Collections.unmodifiableMap(paramValues),
                           Collections.unmodifiableSet(enabledRules), Collections.unmodifiableSet(disabledRules));
    } catch (IOException e) { throw new RuntimeException(e); }
  }

  /**
   * @param globalId           Global rule id
   * @param enabledByDefault   Whether the rule is enabled by default
   * @return                   True if a rule must be enabled according to this style
   */
  public boolean isRuleEnabled(String globalId, Supplier<Boolean> enabledByDefault) {
    // An explicit enable wins even if the rule is also disabled; otherwise a disable wins. Only an
    // unlisted rule calls the supplier, so the default is computed lazily.
    return enabledRules.contains(globalId) || !disabledRules.contains(globalId) && enabledByDefault.get();
  }
}
