/*
 * Prunes the part-of-speech readings that a parsed English dependency tree rules out, and supplies
 * readings for split-off contractions. disambiguateByTree walks the current nodes in three passes.
 * The first expands contractions and prunes the dependent's and head's readings by the relation
 * between them. The second strips nominal and adjectival readings from nodes that govern a subject
 * or object. The third reconciles conjuncts and fixes the lemma of "classes". Changes go into the
 * inherited tree field, which is returned at the end.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.TreeDisambiguator;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.util.CharUtil;
import ai.grazie.rules.util.regex.Regex;
import ai.grazie.rules.util.regex.RegexMatcher;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class EnglishTreeDisambiguator extends TreeDisambiguator {
  private static final NodePattern possiblyInfinitive = NodePattern.N.withHeadRelation("nmod|obl").directlyAfter(NodePattern.N.form("to"));
  private static final NodePattern withoutAuxBe = NodePattern.N.noDependents("aux", NodePattern.N.lemma("be"));
  private static final NodePattern isPredicate = NodePattern.N.withDependent("nsubj(:pass)?|i?obj");

  private static final NodePattern isCopPredicate = CommonPatterns.possiblyConj(NodePattern.N.withDependent("cop"));
  private static final NodePattern hasNounPos = NodePattern.N.pos("NN.*");
  private static final NodePattern isAn = NodePattern.N.form("an?");
  private static final NodePattern classesWithoutClassLemma = NodePattern.N.form("classes").withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound").noLemma("class");
  private static final RegexMatcher nominalHead = Regex.parse("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound").caseSensitiveMatcher();
  private static final NodePattern canBeNoun = NodePattern.or(NodePattern.N.withDependent("det|nmod(:poss)?|amod|case"), NodePattern.N.withDependent("advmod", NodePattern.N.pos("JJ")));
  private static final NodePattern vbg = NodePattern.N.pos("VBG");

  EnglishTreeDisambiguator(Tree tree) {
    super(tree);
  }

  @Override
  public Tree disambiguateByTree() {
    // This pattern matches VB, VBD, VBN, VBP and VBZ but not VBG, which some branches add
    // separately.
    String verbalPos = "VB[NPZD]?";
    for (Node dep : currentNodes()) {
      Node head = dep.head();
      String form = dep.form();
      // A contraction is a form of two or more characters that starts with an apostrophe-like
      // character, such as "'re", or a three-character form with one in the middle, such as "n't".
      // It is expanded only when every reading is POS and the node is the root. A node with no
      // readings passes this check vacuously.
      if ((form.length() >= 2 && CharUtil.isAnyOf("'’`‘", form.charAt(0)) || (form.length() == 3 && CharUtil.isAnyOf("'’`‘", form.charAt(1)))) &&
          dep.posReadings().stream().allMatch(pos -> "POS".equals(pos) && head == null)) {
        List<Tree.Reading> expanded = expandContraction(dep);
        if (!expanded.isEmpty()) {
          tree = tree.withReadings(dep, expanded);
        }
      }

      if (head == null) continue;

      String relation = dep.headRelation();
      if (relation.equals("compound") || relation.startsWith("nmod")) {
        if (!possiblyInfinitive.matches(dep)) {
          // Example: for a compound dependent the pattern becomes VB[NPZD]?|JJ.+, which removes
          // finite and past-participle verbs plus JJR and JJS but keeps plain JJ. For nmod:poss,
          // noun readings are removed as well. Other nmod relations remove verb readings only.
          removeIfPossible(dep, verbalPos + (relation.equals("compound") ? "|JJ.+" : (relation.equals("nmod:poss") ? "|NN.*" : "")));
        }
        // The head's VBG reading is removed only when no auxiliary "be" depends on it. With that
        // auxiliary present, the head may be a progressive verb.
        if (withoutAuxBe.matches(head)) {
          removeIfPossible(head, verbalPos + "|VBG" + ("compound".equals(relation) ? "|JJ.*" : ""));
        } else {
          removeIfPossible(head, verbalPos + ("compound".equals(relation) ? "|JJ.*" : ""));
        }
      } else if (nominalHead.matches(relation)) {
        if (!possiblyInfinitive.matches(dep)) {
          removeIfPossible(dep, verbalPos + "|RB.*" + (hasNounPos.matches(dep) ? "|JJR" : ""));
        }
      } else if (relation.equals("amod")) {
        removeIfPossible(dep, "NN.*|VB[PZDG]?|RB");
        if (vbg.matches(head)) {
          removeIfPossible(head, "JJ.*");
        } else if (hasNounPos.matches(head)) {
          removeIfPossible(head, "VB.*");
        }
      } else if (relation.equals("nummod")) {
        removeIfPossible(head, "VB.*");
      } else if (relation.equals("advmod")) {
        removeIfPossible(dep, "NN.*|JJ.*|VB.*|RP");
      } else if (relation.startsWith("aux")) {
        removeIfPossible(dep, "NN.*"); // shall, will
      } else if (relation.equals("compound:prt")) {
        removeIfPossible(dep, "NN.*|VB.*|JJ");
      } else if (relation.equals("acl")) {
        removeIfPossible(dep, "NN.*");
      } else if (relation.equals("case")) {
        removeIfPossible(dep, "NN.*|VB.*|JJ|RB|CC");
        if (hasNounPos.matches(head)) {
          removeIfPossible(head, "JJ");
        }
      } else if (relation.equals("mark")) {
        removeIfPossible(dep, "NN.*|VB.*|JJ|RB");
      } else if (relation.equals("cc")) {
        removeIfPossible(dep, "NN");
      } else if (relation.equals("cop")) {
        // The head of a copula loses its finite verb and modal readings. It loses its noun
        // readings too, unless it has a det, nmod, amod or case dependent, or an advmod with a JJ
        // reading.
        removeIfPossible(head, "VB[PZD]?|MD" + (canBeNoun.matches(head) ? "" : "|NN.*"));
        removeIfPossible(dep, "NN.*");
      } else if (relation.equals("det")) {
        // There are three cases. A head spelled "one" loses only its CD reading. After a
        // determiner matching "an?", the head loses adjective readings along with verbal ones.
        // After any other determiner, it loses verbal readings only.
        removeIfPossible(head, "one".equals(head.lowForm()) ? "CD" : (isAn.matches(dep) ? verbalPos + "|JJ.*" : verbalPos));
      } else if (relation.equals("xcomp")) {
        if (head.lemmaReadings().contains("make")) {
          removeIfPossible(dep, "VBG");
        }
        if (head.lowForm().endsWith("ing")) {
          removeIfPossible(head, "JJ");
        }
      }
    }
    for (Node node : currentNodes()) {
      // This pass runs after the first pass over all nodes. A node with a subject, passive
      // subject, object or indirect object loses its noun and adjective readings, unless
      // isCopPredicate matches it.
      if (isPredicate.matches(node) && !isCopPredicate.matches(node)) {
        removeIfPossible(node, "NN.*|JJ.*");
      }
    }

    for (Node dep : currentNodes()) {
      Node head = dep.head();
      if (head == null) continue;

      if ("conj".equals(dep.headRelation())) {
        String nominalPos = "NN.*";
        List<Tree.Reading> depNominal = filterReadings(dep, nominalPos);
        List<Tree.Reading> headNominal = filterReadings(head, nominalPos);
        List<Tree.Reading> depVerbal = filterReadings(dep, verbalPos);
        List<Tree.Reading> headVerbal = filterReadings(head, verbalPos);
        // Each conjunct is compared with its head. When one side has only nominal or only verbal
        // readings, the other category is removed from the opposite side, unless the predicate or
        // copula checks show that side may differ. A colon between the head and the dependent
        // blocks the removal of the head's nominal readings.
        if (!depNominal.isEmpty() && depVerbal.isEmpty() && !isPredicate.matches(dep)) {
          removeIfPossible(head, headVerbal);
        }
        if (depNominal.isEmpty() && !depVerbal.isEmpty() && head.nextUntil(dep).noneMatch(n -> n.hasForm(":"))) {
          removeIfPossible(head, headNominal);
        }
        if (headNominal.isEmpty() && !headVerbal.isEmpty() && !isCopPredicate.matches(head)) {
          removeIfPossible(dep, depNominal);
        }
        if (!headNominal.isEmpty() && headVerbal.isEmpty() && !isPredicate.matches(head)) {
          removeIfPossible(dep, depVerbal);
        }
      }
      if (classesWithoutClassLemma.matches(dep)) {
        // "classes" under a nominal relation whose readings lack the lemma "class" is given a
        // single NNS reading with that lemma.
        tree = tree.withReadings(dep, List.of(new Tree.Reading("NNS", "class")));
      }
    }

    return tree;
  }

  /**
   * Readings come from the form: "'m" and "'re" give be, "'ve" gives have and "'ll" gives will.
   * "'d" keeps both have and will, and "'s" keeps be, have and a PRP reading. An empty list makes
   * the caller leave the node unchanged.
   */
  private static List<Tree.Reading> expandContraction(Node contracted) {
    String token = contracted.form();
    if (startsWithApostrophe(token, "m") || startsWithApostrophe(token, "re")) {
      return Collections.singletonList(new Tree.Reading("VBP", "be"));
    }
    if (startsWithApostrophe(token, "ve")) {
      return Collections.singletonList(new Tree.Reading("VB", "have"));
    }
    if (startsWithApostrophe(token, "ll")) {
      return Collections.singletonList(new Tree.Reading("MD", "will"));
    }
    if (startsWithApostrophe(token, "d")) {
      return Arrays.asList(new Tree.Reading("VBD", "have"), new Tree.Reading("MD", "will"));
    }
    if (startsWithApostrophe(token, "s")) {
      return Arrays.asList(new Tree.Reading("VBZ", "be"), new Tree.Reading("VBZ", "have"), new Tree.Reading("PRP", "we"));
    }
    if (EnglishTreePatterns.contractedNot.matches(contracted)) {
      return Collections.singletonList(new Tree.Reading("RB", "not"));
    }
    return Collections.emptyList();
  }

  private static boolean startsWithApostrophe(String token, String afterApostrophe) {
    // The rest of the token after its first character must equal the suffix exactly, including
    // case, so "'ll" matches "ll" but "'LL" and "'lls" do not.
    return !token.isEmpty() && CharUtil.isAnyOf("'’`‘", token.charAt(0)) && afterApostrophe.equals(token.substring(1));
  }

}
