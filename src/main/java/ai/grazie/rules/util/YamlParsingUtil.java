/*
 * Builds a SnakeYAML composer over a character stream with default loader options and helps read
 * the nodes it produces. A mapping node becomes an ordered map keyed by its scalar keys, and a
 * scalar node becomes its text. Because the composer yields node trees, documents are read without
 * constructing Java objects.
 */
package ai.grazie.rules.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.composer.Composer;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.parser.ParserImpl;
import org.yaml.snakeyaml.reader.StreamReader;
import org.yaml.snakeyaml.resolver.Resolver;

/**
 * Reads YAML as a node graph, without building Java objects.
 */
public final class YamlParsingUtil {
  private YamlParsingUtil() {
  }

  public static Composer parseYaml(InputStream stream, Charset charset) {
    LoaderOptions options = new LoaderOptions();
    return new Composer(new ParserImpl(new StreamReader(new InputStreamReader(stream, charset)), options), new Resolver(), options);
  }

  public static Map<String, Node> asMap(MappingNode node) {
    Map<String, Node> result = new LinkedHashMap<>();
    for (NodeTuple tuple : node.getValue()) {
      // A non-scalar key becomes a null key. A repeated key keeps its first position but takes the
      // last value.
      result.put(asScalar(tuple.getKeyNode()), tuple.getValueNode());
    }
    return result;
  }

  public static @Nullable String asScalar(@Nullable Node node) {
    // Null and any non-scalar node give null.
    return node instanceof ScalarNode scalar ? scalar.getValue() : null;
  }
}
