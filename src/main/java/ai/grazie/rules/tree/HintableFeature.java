package ai.grazie.rules.tree;

/**
 * A node feature a pattern hint can require: kind 1 the lowercased form, 2 a lowercased lemma, 4 the head relation,
 * 8 a dependent's relation.
 */
record HintableFeature(int kind, String value) {
  static HintableFeature create(int kind, String value) {
    return new HintableFeature(kind, value);
  }
}
