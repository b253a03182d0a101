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

/** Reads YAML as a node tree, keeping scalars as the strings they are written as. */
public class YamlParsingUtil {
  public static Composer parseYaml(InputStream stream, Charset charset) {
    LoaderOptions options = new LoaderOptions();
    return new Composer(new ParserImpl(new StreamReader(new InputStreamReader(stream, charset)), options), new Resolver(), options);
  }

  /** The keys are the scalar keys' values, in the document's order. */
  public static Map<String, Node> asMap(MappingNode node) {
    Map<String, Node> result = new LinkedHashMap<>();
    for (NodeTuple tuple : node.getValue()) {
      result.put(asScalar(tuple.getKeyNode()), tuple.getValueNode());
    }
    return result;
  }

  /** The value of a scalar node; null for a missing node or one of another kind. */
  @Nullable
  public static String asScalar(@Nullable Node node) {
    return node instanceof ScalarNode scalar ? scalar.getValue() : null;
  }
}
