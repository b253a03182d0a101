/*
 * Flags sentences of at least 40 counted words and, where possible, suggests where to split them.
 * match hands each tree to checkTree, which drops sentences that are short or already contain an
 * inner boundary, then tries the splittable pattern on each word away from both ends. A splittable
 * case either calls splitSentence or builds its own parenthesis correction. splitSentence turns
 * the span between the marked PrevWord and NextWord into two sentences, with one corrector per
 * intro. Without a split point the whole sentence is reported.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.MatchingResult;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleMatch;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.tree.ActionSuggestion;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.languagetool.tools.StringTools;

import static ai.grazie.rules.common.CommonPatterns.afterSkipping;
import static ai.grazie.rules.common.CommonPatterns.beforeSkipping;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.closingParen;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.firstChildPhrase;
import static ai.grazie.rules.common.CommonPatterns.lastToken;
import static ai.grazie.rules.common.CommonPatterns.openingParen;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.withPrevWord;
import static ai.grazie.rules.en.EnglishTreePatterns.clause;
import static ai.grazie.rules.en.PunctuationRules.commaLike;
import static ai.grazie.rules.en.PunctuationRules.commaSplicing;
import static ai.grazie.rules.en.PunctuationRules.wordInternalSentenceBoundary;
import static ai.grazie.rules.en.Questions.whPhrase;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

@SuppressWarnings("DuplicatedCode")
class LongSentenceRule extends Rule.SingleSentenceRule {
  /**
   * Minimum count of words matched by word; also places the anchor of the fallback report on the
   * 40th word.
   */
  private final static int LIMIT = 40;

  LongSentenceRule() {
    super("Style.LONG_SENTENCE", "Long sentence", "Shorter sentences are usually easier to read.",
          "https://www.wyliecomm.com/2023/06/why-use-short-sentences/",
          new Example("Although in developed countries the amount of investment fluctuated, in the developing countries investment had a positive <b>trend, and it</b> rose from approximately 25 billion dollars to just above 100 billion dollars through the period from 2006 to 2013, and then it slightly declined in 2013.",
                      MSG_TEMPLATE.formatted(41),
                      "Although in developed countries the amount of investment fluctuated, in the developing countries investment had a positive <b>trend. It</b> rose from approximately 25 billion dollars to just above 100 billion dollars through the period from 2006 to 2013, and then it slightly declined in 2013.",
                      "Although in developed countries the amount of investment fluctuated, in the developing countries investment had a positive trend. <b>Moreover,</b> it rose from approximately 25 billion dollars to just above 100 billion dollars through the period from 2006 to 2013, and then it slightly declined in 2013.",
                      "Although in developed countries the amount of investment fluctuated, in the developing countries investment had a positive trend. <b>Furthermore,</b> it rose from approximately 25 billion dollars to just above 100 billion dollars through the period from 2006 to 2013, and then it slightly declined in 2013.",
                      "Although in developed countries the amount of investment fluctuated, in the developing countries investment had a positive trend. <b>Additionally,</b> it rose from approximately 25 billion dollars to just above 100 billion dollars through the period from 2006 to 2013, and then it slightly declined in 2013.",
                      "Although in developed countries the amount of investment fluctuated, in the developing countries investment had a positive trend. <b>Besides,</b> it rose from approximately 25 billion dollars to just above 100 billion dollars through the period from 2006 to 2013, and then it slightly declined in 2013."));
  }

  @Override
  public boolean supportsFlatTrees() {
    return true;
  }

  private static final NodePattern rootClause = NodePattern.ROOT.and(clause);

  /**
   * Conjuncts the ', and' case skips: one with 'that' as its subject after a ccomp sibling; one
   * joined by 'and' after a marked advcl with its own subject; one with a wh-phrase after a
   * relative clause; and a subjectless copular one after a ccomp with its own mark, copula and
   * subject.
   */
  private static final NodePattern misattachedConj = or(
    N.withDependent("nsubj.*", possiblySkipDown("det", N.form("that"))).withPrevSibling(N.withHeadRelation("ccomp")),
    N.withPrevSibling(N.afterHead().withHeadRelation("advcl").withDependent("mark").withDependent("nsubj(:pass|:outer)?|csubj(:pass)?"))
      .withDependent("cc", N.form("and")),
    N.withPrevSibling(N.afterHead().withHeadRelation("acl:relcl")).withDependent(".*", whPhrase),
    N.inLocalTree().withDependent("cop").noDependents("nsubj(:pass|:outer)?|csubj(:pass)?").withPrevSibling(
      N.afterHead().withHeadRelation("ccomp").withDependent("mark").withDependent("cop").withDependent("nsubj(:pass|:outer)?|csubj(:pass)?"))
  );

  private static final NodePattern innerNotOnly = EnglishTreePatterns.notOnly.inPhrase(clause.andNot(NodePattern.ROOT));
  /**
   * Such a 'but' gets only the intro 'However, ' instead of the additive ones.
   */
  private static final NodePattern addHowever = N.form("but").withNextSibling(not(Commas.adverbsToFrontWithComma));

  /**
   * Blocks the split for a tHere node headed by another tHere node, and for a 'but' conjunct when
   * some node from back() matches innerNotOnly.
   */
  private static final NodePattern contrastingCoordination = or(
    EnglishTreePatterns.tHere.withHead(EnglishTreePatterns.tHere),
    N.withDependent("cc", addHowever).and(n -> n.back().anyMatch(innerNotOnly::matches))
  );

  // a conjunct sharing the copula or auxiliary of its head and having no subject of its own
  private static final NodePattern partialAuxCoordination = N.withHead(N.withDependent("cop|aux|aux:pass")).noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl").noDependents("cop|aux|aux:pass");

  /**
   * In the flat-tree parenthesis case, a finite verb tag (VBP, VBD or VBZ) without a noun tag must
   * appear both before and after the opening parenthesis.
   */
  private static final NodePattern fullClauseIndicator = N.pos("VB[PDZ]").noPos("NN.*");
  /**
   * A year following a capitalized word, optionally after a comma; the parenthesis case refuses
   * such citations.
   */
  private static final NodePattern academicCitation = DateChecker.year.and(afterSkipping(comma, capitalized));
  /**
   * A split point needs a word before it (PrevWord) and a non-punctuation word after it
   * (NextWord), each found by skipping comma-like tokens, plus one of the commented cases. A
   * case's lambda returns null to reject the node, or else the match with its correctors. In the
   * ', and' case the node is the conjunction, so the replaced span runs from the word before the
   * comma to the word after the conjunction.
   */
  private static final NodePattern splittable = beforeSkipping(commaLike, not(NodePattern.PUNCT).markAs("NextWord")).and(afterSkipping(commaLike, N.markAs("PrevWord")))
    .andOr(
      // ", and" / ", but" joining another clause to the main clause
      N.inFormSequence(1, ",", "and|but").withHead(
        "cc",
        clause.markAs("Conj1")
          .withHead("conj|parataxis", rootClause.noDependents("conj|parataxis", N.before("Conj1")))
          .andNot(N.withDependent("mark", N.form("to")))
          .andNot(contrastingCoordination)
          .andNot(misattachedConj)
          .andNot(partialAuxCoordination)
      ).and((cc, match) -> {
        // The pattern guarantees that cc heads Conj1 and that Conj1 heads the root clause;
        // requireNonNull throws if either head is missing.
        var conjClause = Objects.requireNonNull(cc.head());
        var intros = addHowever.matches(cc) ? List.of("However, ") : List.of("", "Moreover, ", "Furthermore, ", "Additionally, ", "Besides, ");

        // the conjunct has its own subject, so it can stand alone as a sentence
        if (conjClause.hasDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl")) {
          return splitSentence(match, intros);
        }

        // Without its own subject, the conjunct borrows a pronoun for the main clause's subject;
        // no subject or no pronoun means no split.
        var mainClause = Objects.requireNonNull(conjClause.head());
        var mainSubject = EnglishTreePatterns.findSubject(mainClause);
        var pronoun = mainSubject == null ? null : suggestSubjectPronoun(mainClause, mainSubject);

        if (pronoun == null) {
          return null;
        }
        String capitalizedPronoun = StringTools.uppercaseFirstChar(pronoun);
        String decapitalizedPronoun = "I".equals(pronoun) ? "I" : pronoun.toLowerCase(Locale.ROOT);
        // Each intro now ends in a pronoun, so NextWord is not capitalized. With pronoun 'it',
        // PrevWord 'trend' and NextWord 'rose', the empty intro gives 'trend. It rose' and
        // 'Moreover, ' gives 'trend. Moreover, it rose'.
        return splitSentence(match, intros.stream().map(i -> i.isEmpty() ? capitalizedPronoun + " " : i + decapitalizedPronoun + " ").toList());
      }),
      // a trailing adverbial clause introduced by ", to" or "because"
      firstChildPhrase.withHead(
        "mark", clause.afterHead().withHead("advcl", rootClause)
      ).andOr(
        N.form("to").directlyAfter(comma).withHead(not(N.withNextSibling(N.withHeadRelation("conj|parataxis")))).and((node, match) -> splitSentence(match, List.of("This is to "))),
        N.form("because").directlyAfter(N.noLemma("be").andNot(N.onlyPos("RB"))).and((mark, match) -> splitSentence(match, List.of("", "This is because ")))
      ),
      // ", for example" starting a parataxis clause
      N.directlyBefore(Commas.forExample.and(firstChildPhrase).withHead(N.withHeadRelation("parataxis"))).directlyAfter(comma).and((node, match) -> splitSentence(match, List.of("For "))),
      // a clause in parentheses right before the final punctuation becomes a separate sentence
      N.directlyAfter(openingParen.before(lastToken.form("[.!?]").directlyAfter(closingParen.markAs("Closing"))).andOr(
        firstChildPhrase.withHead("punct", or(
          N.withHeadRelation("parataxis"),
          N.withHead("dep", ROOT).andNot(capitalized.before(academicCitation))
        )),
        CommonPatterns.inFlatTree.directlyBefore(N.noPos("CC")).after(fullClauseIndicator).before(fullClauseIndicator.markAs("ParenClause"))
          .andNot(N.after(or(openingParen, closingParen)))
          .andNot(N.before(or(N.form("who|which|that"), academicCitation).before("ParenClause")))
      ))
    .noMatchUntil("Closing", closingParen).and((nextWord, match) -> {
      // The matched node is the first word inside the parenthesis, so neighbor(-2) skips '(' to
      // the word before it. One joined corrector puts a period before the parenthesis, capitalizes
      // that first word, and swaps ')' with the final mark: 'data (this was checked twice).'
      // becomes 'data. (This was checked twice.)'.
      Node prevWord = nextWord.neighbor(-2), closingParen = match.getMarkedNode("Closing"), endPunct = closingParen.neighbor(1);
      var splitStart = NodeCorrector.rawReplace(prevWord.startOffset(), nextWord.endOffset(), prevWord.form() + ". (" + StringTools.uppercaseFirstChar(nextWord.form()));
      var splitEnd = NodeCorrector.replaceNodes(closingParen, endPunct, endPunct.form() + closingParen.form());
      return match.withCorrector(splitStart.join(splitEnd));
    })
  );

  /**
   * Each side of a split keeps at least this many counted words.
   */
  private static final int MIN_SPLIT_SENTENCE_SIZE = 5;

  /**
   * A personal-pronoun subject is reused as it stands, and a named person gives null. Otherwise a
   * plural subject gives 'they', a singular one gives 'it', and an ambiguous number gives null.
   */
  private static String suggestSubjectPronoun(Node mainClause, Node mainSubject) {
    if (mainSubject.hasPos("PRP")) return mainSubject.form();

    if (CommonPatterns.nerPerson.matches(mainSubject)) return null;

    var number = SubjectVerbAgreement.subjectNumber(mainSubject, mainClause);
    return number == Number.ambiguous ? null : number == Number.plural ? "they" : "it";
  }

  /**
   * A period, semicolon or colon that is not the last word; found anywhere in the sentence, it
   * suppresses the report.
   */
  private static final NodePattern innerSentenceLikeBoundary = N.form("[.;:]").andNot(CommonPatterns.lastWord);
  private static final NodePattern suppressRule = or(innerSentenceLikeBoundary, commaSplicing, wordInternalSentenceBoundary);
  // words joined by a hyphen count once, unless the part before the hyphen is number-like
  private static final NodePattern word = CommonPatterns.letterWord.andOr(not(N.noSpaceBefore()
                                                                               .directlyAfter(CommonPatterns.HYPHEN_NODE)),
                                                                 N.withNeighbor(-2, CommonPatterns.withNumberLikeForm));
  private static NodeMatch checkTree(Tree tree) {
    // An unparsed sentence longer than 80 characters is measured on its flat tree; a shorter one
    // keeps no nodes and returns null below.
    if (tree.nodes().isEmpty() && tree.text().length() > 80) {
      // no parsed nodes: fall back to the flat tree
      tree = tree.getFlatTree();
    }
    // Words are a subset of nodes, so fewer than 40 nodes already rules out a report.
    if (tree.nodes().size() < LIMIT || tree.nodes().stream().anyMatch(suppressRule::matches)) return null;

    // In 'well-known' only 'well' counts, because 'known' follows the hyphen with no space. In
    // '20-year', 'year' counts because the node two back is number-like.
    List<Node> words = tree.nodes().stream().filter(word::matches).toList();
    if (words.size() < LIMIT) return null;
    if (words.stream().anyMatch(innerSentenceLikeBoundary::matches)) {
      return null;
    }

    String message = MSG_TEMPLATE.formatted(words.size());
    // For 41 words the candidates are indices 5 to 35; the first match wins, and its message reads
    // '41 words here'.
    for (var i = MIN_SPLIT_SENTENCE_SIZE; i < words.size() - MIN_SPLIT_SENTENCE_SIZE; i++) {
      var match = splittable.match(words.get(i));
      if (match != null) {
        return match.withMessage(message).withActions(ActionSuggestion.SHORTEN);
      }
    }

    // No split point was found, so the whole sentence text is reported, anchored on the 40th
    // counted word.
    var match = NodeMatch.EMPTY.withActions(ActionSuggestion.SHORTEN);
    return match.withReportedRange(0, tree.text().length(), tree).withAnchor(words.get(LIMIT - 1)).withMessage(message);
  }

  private static final String MSG_TEMPLATE = "Long sentences (%s words here) are harder to read, according to the research; consider splitting";
  /**
   * Adds one corrector per intro for the span from PrevWord through NextWord, dropping whatever
   * lies between them. With PrevWord 'trend', NextWord 'it' and intros '' and 'Moreover, ', the
   * suggestions are 'trend. It' and 'trend. Moreover, it'; an empty intro capitalizes NextWord.
   */
  static NodeMatch splitSentence(NodeMatch match, List<String> intros) {
    Node prevWord=match.getMarkedNode("PrevWord"), nextWord=match.getMarkedNode("NextWord");
    var range = new TextRange(prevWord.startOffset(), nextWord.endOffset());
    for (String intro : intros) {
      String replacement = prevWord.form() + ". " + intro + (
        intro.isEmpty() ? StringTools.uppercaseFirstChar(nextWord.form()) : nextWord.form()
      );
      match = match.withCorrector(NodeCorrector.rawReplace(range, replacement));
    }
    // Both the replaced span and the range withPrevWord gives for PrevWord are reported.
    return match.withReportedRange(range, nextWord.tree()).withReportedRange(withPrevWord(prevWord), prevWord.tree());
  }

  @NotNull
  @Override
  public MatchingResult match(Tree tree) {
    var match = checkTree(tree);
    return MatchingResult.from(match == null ? List.of() : List.of(new RuleMatch(this, match)));
  }
}
