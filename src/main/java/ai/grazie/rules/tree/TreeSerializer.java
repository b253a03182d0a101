/*
 * Converts a parsed sentence's dependency tree to and from a compact string, using DataWriter to
 * encode and DataReader to decode. writeTree emits the node list and then the two confidence
 * values. readTree must consume the same fields in the same order, so a change to one needs the
 * mirrored change in the other. The sentence text is not stored; the caller passes it again when
 * decoding.
 */
package ai.grazie.rules.tree;

import ai.grazie.rules.util.DataReader;
import ai.grazie.rules.util.DataWriter;

import cloud.jetbrains.sdk.ml.tree.client.model.ConfidenceMetrics;
import cloud.jetbrains.sdk.ml.tree.client.model.SentenceWithTree;

import java.util.List;

public final class TreeSerializer {
  public static final int VERSION = 1;

  private TreeSerializer() {}

  public static String serialize(SentenceWithTree tree) {
    // An empty tree becomes the empty string. deserialize maps that back to an empty tree with
    // both confidence values set to 1.0, so the original metrics of an empty tree are not kept.
    if (tree.getTree().isEmpty()) return "";
    var dw = new DataWriter();
    writeTree(dw, tree);
    return dw.result();
  }

  public static void writeTree(DataWriter dw, SentenceWithTree sentence) {
    dw.list(sentence.getTree(), n -> {
      var range = n.getRange();
      // Offsets are stored as single chars, so each must fit the signed 16-bit range that
      // DataWriter.shortInt checks.
      dw.shortInt(range.getStart()).shortInt(range.getEndExclusive())
        .string(n.getId()).string(n.getHeadId());
      var interned = HeadRelations.internIfKnown(n.getDependency());
      if (interned != null) dw.shortInt(interned);
      // 0 marks a relation without an interned id; its name follows
      else dw.shortInt(0).string(n.getDependency());
    });
    var confidence = sentence.getConfidenceMetrics();
    dw.writeDouble(confidence.getMinRelsDiff());
    dw.writeDouble(confidence.getMinArcsDiff());
  }

  public static SentenceWithTree deserialize(String s, String sentence) {
    if (s.isEmpty()) return new SentenceWithTree(sentence, List.of(), new ConfidenceMetrics(1.0, 1.0));
    return readTree(new DataReader(s), sentence);
  }

  public static SentenceWithTree readTree(DataReader dr, String sentence) {
    var nodes = dr.list(() -> {
      // Java evaluates arguments left to right, so the first char read is the start and the second
      // the exclusive end, matching the write order.
      var range = new cloud.jetbrains.sdk.ml.tree.client.model.TextRange(dr.shortInt(), dr.shortInt());
      var id = dr.string();
      var headId = dr.string();
      var headRelId = dr.shortInt();
      var dependency = headRelId == 0 ? dr.string() : HeadRelations.byId(headRelId);
      return new cloud.jetbrains.sdk.ml.tree.client.model.Node(range, id, headId, dependency);
    });
    var confidence = new ConfidenceMetrics(dr.readDouble(), dr.readDouble());
    return new SentenceWithTree(sentence, nodes, confidence);
  }
}
