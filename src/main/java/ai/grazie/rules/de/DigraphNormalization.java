/*
 * Suggests umlauts or ß for German words spelled with the digraphs ae, oe, ue or ss. It also joins
 * a separate diaeresis mark with a neighbouring vowel, and for the Swiss variant it turns ß into
 * ss. Each sentence is matched by the union of three patterns. A ß suggestion made while the
 * variant is unset, in a sentence without ß, is stored in sentence metadata instead of being
 * corrected. checkDocument later reports those stored suggestions only if some sentence in the
 * document contains ß.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.Example;
import ai.grazie.rules.LTRuleInfo;
import ai.grazie.rules.MatchingResult;
import ai.grazie.rules.NodeRuleMatch;
import ai.grazie.rules.RuleMatch;
import ai.grazie.rules.document.DocumentRule;
import ai.grazie.rules.document.DocumentSentence;
import ai.grazie.rules.document.Metadata;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodeMatcher;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeSupport;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import one.util.streamex.StreamEx;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.languagetool.tools.StringTools;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_LIKE_NODE;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.firstToken;
import static ai.grazie.rules.common.CommonPatterns.skipConjUp;
import static ai.grazie.rules.common.CommonPatterns.upperCase;
import static ai.grazie.rules.de.GermanTreePatterns.zuEnde;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.or;

class DigraphNormalization extends DocumentRule.PatternRule {
  private static final String MSG = "Vermeiden Sie Ersetzungen für ä, ö, ü oder ß";

  /**
   * Holds the deferred ß suggestions of one sentence. serialize writes the count and then
   * offset/replacement pairs, and deserialize reads them back in the same order, so the two must
   * change together. Merging concatenates both lists and keeps duplicates.
   */
  private static final Metadata.Key<List<Postponed>> KEY = new Metadata.Key<>(GermanMetadata.postponedDigraphs) {
    @Override
    protected void serialize(DataOutput out, List<Postponed> value) throws IOException {
      out.writeVInt(value.size());
      for (Postponed each : value) {
        out.writeVInt(each.offset);
        out.writeString(each.replacement);
      }
    }

    @Override
    protected List<Postponed> deserialize(DataInput in) throws IOException {
      List<Postponed> result = new ArrayList<>();
      int size = in.readVInt();
      for (int i = 0; i < size; i++) {
        result.add(new Postponed(in.readVInt(), in.readString()));
      }
      return result;
    }

    @Override
    protected List<Postponed> mergeValues(List<Postponed> t1, List<Postponed> t2) {
      return StreamEx.of(t1).append(t2).toList();
    }
  };

  /**
   * The pattern is passed as a supplier combining the three sub-patterns. The rule is declared to
   * cover both the DE and the CH LanguageTool spelling rules.
   */
  DigraphNormalization() {
    super("Spelling.DIGRAPH_NORMALIZATION", "Digraphen als Ersatz für ä, ö, ü oder ß",
          "Digraphen wie „ae“ oder „ss“ werden automatisch in Unicode-Zeichen für Umlaute oder „ß“ umgewandelt.",
          null,
          () -> or(digraphToUnicode(), combiningCharacters(), eszettToSSInSwiss()),
          new Example("Er <b>haette</b> ihn <b>anlaesslich</b> einer <b>Begruessung</b> besucht.",
                      List.of("Er <b>hätte</b> ihn <b>anlässlich</b> einer <b>Begrüßung</b> besucht."),
                      Map.of(GermanParameters.VARIANT, "DE")));
    coveringLTRules(new LTRuleInfo("GRUESSE_SPELLING_RULE", GermanParameters.VARIANT, "DE"),
                    new LTRuleInfo("GRUESSE_CH_SPELLING_RULE", GermanParameters.VARIANT, "CH"));
  }

  private static NodePattern digraphToUnicode() {
    // Candidates contain ae, oe or ue, or contain ss after at least one character, with ss
    // excluded under CH. The word must also be untagged, be exactly "Spass", or be a capitalized
    // first token tagged as a proper noun.
    return or(N.form(".*[auo]e.*"), N.form(".+ss.*").andNot(GermanParameters.VARIANT.withValue("CH")))
      .andOr(N.noPos(),
             N.formCaseSensitive("Spass"),
             capitalized.and(firstToken).onlyPos("EIG.*"))
      .noForm("Sass|.*daemon.*|does").andNot(zuEnde)

      // named entities only in some positions
      .andOr(
        N.noLabel("PERSON|ORGANIZATION|MISC"),

        N.withDependent("det(:poss)?"),

        upperCase,

        skipConjUp(N.noHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|flat(:name)?|appos"))
          .andNot(N.label("PERSON").withDependent("flat.*", N.pos("EIG.*"))))
      // parts of hyphenated compounds
      .andNot(N.noSpaceAfter().directlyBefore(HYPHEN_LIKE_NODE)).andNot(N.noSpaceBefore().directlyAfter(HYPHEN_LIKE_NODE))
      .andNot(N.directlyBefore(N.form("einander")))

      .and(custom((Node node, NodeMatch match) -> {
        // Forms the spellchecker accepts are kept as written, except for the two listed forms,
        // which are normalized anyway.
        TreeSupport support = node.tree().treeSupport();
        String form = node.form();
        if (support.isAcceptedBySpellchecker(form)
            && !form.matches("Strassenverkehr|best") // accepted by the spellchecker but still normalized
           ) {
          return null;
        }
        // Drops candidates that differ from the form only in case. Keeps those with an uppercase
        // letter after the first character or that the tagger knows. The four shortest are then
        // checked, and the first with a spellchecker-accepted casing wins.
        String replacement = SpellingRules.generateCombinations(form).stream()
          .filter(r -> !r.equalsIgnoreCase(form) &&
                       (StringTools.isNotAllLowercase(r.substring(1)) || support.tagToken(r).hasPos(".*")))
          .sorted(Comparator.comparingInt(String::length)).limit(4).filter(r -> findSpellcheckerAcceptedCase(r, support))
          .findFirst().orElse(null);
        if (replacement == null) {
          return null;
        }

        String variant = GermanParameters.VARIANT.getValue(node.tree());
        // Without a variant, and with no ß in this sentence, nobody can tell yet whether the
        // document uses ß. The suggestion is therefore kept in metadata under the node's start
        // offset, with no corrector attached.
        if (replacement.contains("ß") && (variant.isEmpty() && !node.tree().text().contains("ß"))) {
          return match.withMetadata(KEY, List.of(new Postponed(node.startOffset(), replacement)));
        }
        if (variant.equals("CH")) {
          // Swiss spelling keeps ss. For example, "Gruesse" gives "Grüße", which becomes "Grüsse"
          // and is still offered. A result equal to the original form is dropped below.
          replacement = replacement.replace("ß", "ss");
        }
        if (replacement.equals(form)) {
          return null;
        }

        return addReplacement(match, replacement);
      }));
  }

  /**
   * Shared by the immediate path and the deferred path. It anchors the replacement on the matched
   * node, tags it for batch fixing and enables auto-fix.
   */
  private static NodeMatch addReplacement(NodeMatch match, String replacement) {
    return match.withCorrector(NodeCorrector.replace(match.anchor(), replacement).batchCapable("digraphNormalization"))
      .withMessage(MSG).enableAutoFix();
  }

  private record Postponed(int offset, String replacement) {
  }


  /**
   * The scan for ß across all sentences is memoized, so it runs at most once and only when some
   * sentence has deferred entries. If the document contains no ß, every deferred suggestion is
   * discarded by returning EMPTY.
   */
  public MatchingResult checkDocument(List<DocumentSentence.Analyzed> sentences) {
    Supplier<Boolean> docHasEszett = Suppliers.memoize(() -> sentences.stream().anyMatch(s -> s.text.contains("ß")));
    List<RuleMatch> matches = new ArrayList<>();
    for (DocumentSentence.Analyzed sentence : sentences) {
      List<Postponed> list = sentence.metadata.get(KEY);
      if (list != null) {
        if (!docHasEszett.get()) return MatchingResult.EMPTY;

        Tree tree = Objects.requireNonNull(sentence.tree);
        for (Postponed postponed : list) {
          // Only the offset was stored, so the anchor node is found again in the sentence tree
          // from that offset.
          Node node = Objects.requireNonNull(tree.findBestNodeAt(postponed.offset));
          matches.add(new NodeRuleMatch(this, addReplacement(NodeMatch.EMPTY.withAnchor(node), postponed.replacement)));
        }
      }
    }

    return MatchingResult.from(matches);
  }

  /**
   * Handles a standalone "¨" token. If it directly precedes an untagged word starting with a, u or
   * o, the two tokens merge, for example "¨" + "uber" gives "über". If it directly follows an
   * untagged word ending in such a vowel, the vowel is replaced, for example "Ma" + "¨" gives
   * "Mä".
   */
  private static NodePattern combiningCharacters() {
    Map<String, String> equivalents = Map.of("a", "ä", "u", "ü", "o", "ö");
    return N.form("¨")
      .andOr(N.directlyBefore(N.noSpaceBefore().form("[auo].+").noPos()).and((NodeMatcher) (node, match) -> {
               Node next = node.neighbor(1);
               String nextForm = next.form();
               String replacement = equivalents.get(nextForm.substring(0, 1)) + nextForm.substring(1);
               return match.withCorrector(NodeCorrector.replaceNodes(node, next, replacement));
             }),
             N.directlyAfter(N.noSpaceAfter().form(".+[auo]").noPos()).and((NodeMatcher) (node, match) -> {
               Node prev = node.neighbor(-1);
               String prevForm = prev.form();
               String replacement = prevForm.substring(0, prevForm.length() - 1) + equivalents.get(prevForm.substring(prevForm.length() - 1));
               return match.withCorrector(NodeCorrector.replaceNodes(prev, node, replacement));
             }))
      .message("Möchten Sie einen Umlautbuchstaben verwenden?");
  }

  /**
   * Only applies under the CH variant. A form with at least two capitals before the ß, and only
   * capitals after it, gets "SS", so "STRAßE" becomes "STRASSE". Any other form gets "ss", so
   * "Straße" becomes "Strasse".
   */
  private static NodePattern eszettToSSInSwiss() {
    return GermanParameters.VARIANT.withValue("CH")
      .and(N.form(".+ß.*").withSubstringHint("ß")
             .and((NodeMatcher) (node, match) -> {
               String ss = node.form().matches("[A-Z]{2,}ß([A-Z]+)?") ? "SS" : "ss";
               return match.withCorrector(NodeCorrector.replace(node, node.form().replaceAll("ß", ss)));
             })
             .message("Im Schweizerhochdeutschen wird „ß“ nicht verwendet und durch „ss“ ersetzt"));
  }

  /**
   * A candidate that is lowercase after its first letter is checked as written. Otherwise only its
   * all-lowercase and capitalized versions are tried, and each must be known to both the tagger
   * and the spellchecker. For example, "GRÜßE" is tried as "grüße" and as "Grüße".
   */
  private static boolean findSpellcheckerAcceptedCase(String replacement, TreeSupport support) {
    if (!StringTools.isNotAllLowercase(replacement.substring(1))) return support.isAcceptedBySpellchecker(replacement);

    String lower = replacement.toLowerCase(Locale.ROOT);
    String capitalized = StringTools.uppercaseFirstChar(lower);
    return (support.tagToken(lower).hasPos(".*") && support.isAcceptedBySpellchecker(lower)) ||
           (support.tagToken(capitalized).hasPos(".*") && support.isAcceptedBySpellchecker(capitalized));
  }
}
