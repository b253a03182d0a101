package ai.grazie.rules.de;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommaLicense;
import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.common.ZeroWidthSpaceRule;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodeRange;

import java.util.List;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * German punctuation rules, and the punctuation patterns the grammar rules use to place commas.
 */
class PunctuationRules {
  private static final String SUBORDINATE_CLAUSE_COMMA_MSG = "Nebensätze werden durch Kommas abgetrennt";
  private static final String REPEATED_ADV_MSG = "Wiederholte Wörter werden durch ein Komma getrennt";
  private static final String HYPHEN_TO_DASH_MSG = "Verwenden Sie einen Gedankenstrich zwischen Satzteilen";

  static final Quotes genericQuotes = new Quotes("„“ ‚‘ »« ›‹ “” ‘’ «» \"\"");

  static final NodePattern commaOrStronger = PUNCT.form(".*[,.;:!?…].*");

  static final NodePattern commaOrOpening =
    or(commaOrStronger, GermanTreePatterns.openingQuotation, N.form("[(\\[<]"), GermanTreePatterns.dashes);

  static final NodePattern commaOrClosing =
    or(commaOrStronger, GermanTreePatterns.closingQuotation, N.form("[)\\]>]"), GermanTreePatterns.dashes);

  /**
   * Neither the node nor the one before it is punctuation.
   */
  static final NodePattern noPunctAroundBefore = N.andNot(PUNCT).andNot(N.directlyAfter(PUNCT));

  /**
   * A clause joined to a like one without a conjunction ("..., dass A, dass B") needs a comma before it.
   */
  static final NodePattern needCoordinationComma = N.withHeadRelation("conj").noDependents("cc");

  /**
   * A finite subordinate clause, with a conjunction or as a relative clause, is set off by commas. Infinitive clauses
   * ("um zu", "ohne zu") may go without them.
   */
  static final NodePattern needSubordinationComma = or(
    N.withHeadRelation("advcl|ccomp|csubj(:pass)?").withDependent("mark", N.noForm("zu|um|ohne|statt|anstatt|als|wie")),
    N.withHeadRelation("acl:relcl")
  );

  /**
   * An intensifying adverb said twice, as in "sehr sehr gut". This is no word repetition, but a comma goes between.
   */
  static final NodePattern repeatedAdv = N.form("sehr|ganz|viel|so|nie|immer").andOr(N.sameWordAs(-1), N.sameWordAs(1));

  /**
   * A wh-word after "irgend" ("irgend wer") belongs to that word, not to a clause.
   */
  static final NodePattern afterIrgend = N.directlyAfter(N.form("irgend"));

  /**
   * @return the nodes a subordinate clause headed by {@code clause} spans, to be surrounded with commas
   */
  static NodeRange getNodeRangeForSubordinationComma(Node clause) {
    return new NodeRange(clause.phraseStart(), clause.phraseEnd());
  }

  /**
   * These run before the other rules, so their corrections take precedence.
   */
  static List<Rule> priorityRules() {
    return List.of(
      new ZeroWidthSpaceRule("Breitenlose Leerzeichen",
                             "Breitenlose Unicode-Leerzeichen in Wörtern werden gefunden und entfernt.",
                             "https://de.wikipedia.org/wiki/Breitenloses_Leerzeichen",
                             "Dieses Wort enthält unsichtbare breitenlose Leerzeichen, entfernen?",
                             "Das ist <b>ein\u200bfach</b>."),
      new Rule.PatternRule("Punctuation.SUBORDINATE_CLAUSE_COMMA", "Komma bei Nebensätzen",
                           "Nebensätze werden vom Hauptsatz durch Kommas abgetrennt.",
                           "https://www.duden.de/sprachwissen/rechtschreibregeln/komma",
                           needSubordinationComma.and((clause, match) -> {
                             NodeCorrector corrector = CommaLicense.getCorrectorForSurroundWithCommas(
                               getNodeRangeForSubordinationComma(clause), commaOrOpening, commaOrClosing);
                             return corrector == null ? null : match.withCorrector(corrector);
                           }).message(SUBORDINATE_CLAUSE_COMMA_MSG),
                           new Example("Ich weiß<b> dass</b> er kommt.", SUBORDINATE_CLAUSE_COMMA_MSG,
                                       "Ich weiß<b>, dass</b> er kommt."))
    );
  }

  static List<Rule> rules() {
    return List.of(
      new Rule.PatternRule("Punctuation.REPEATED_ADVERB_COMMA", "Komma bei wiederholten Wörtern",
                           "Zwischen wiederholten Wörtern steht ein Komma.", null,
                           repeatedAdv.and(N.sameWordAs(-1)).directlyAfter(N.includeIntoReport()).and(
                             (adv, match) -> match.withCorrector(NodeCorrector.insertAfter(adv.prevNode(), ","))
                           ).message(REPEATED_ADV_MSG),
                           new Example("Das ist <b>sehr sehr</b> gut.", REPEATED_ADV_MSG,
                                       "Das ist <b>sehr, sehr</b> gut.")),
      new Rule.PatternRule("Punctuation.HYPHEN_TO_DASH", "Bindestrich statt Gedankenstrich",
                           "Zwischen Satzteilen steht ein Gedankenstrich, kein Bindestrich.",
                           "https://www.duden.de/sprachwissen/rechtschreibregeln/gedankenstrich",
                           N.form("--?").spaceAround()
                             .andNot(N.directlyAfter(N.form("\\d.*")).directlyBefore(N.form("\\d.*")))
                             .correct(NodeCorrector.replace("–"))
                             .message(HYPHEN_TO_DASH_MSG),
                           new Example("Morgen ist es so weit <b>-</b> wir fahren ans Meer.", HYPHEN_TO_DASH_MSG,
                                       "Morgen ist es so weit <b>–</b> wir fahren ans Meer."))
        .enableInFlatTrees()
    );
  }
}
