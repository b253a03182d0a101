/*
 * Finds English punctuation problems by matching NodePattern combinators against a
 * dependency-parsed sentence tree, then attaching messages, reported ranges and NodeCorrector
 * fixes to each match. Private builder methods each assemble one family of checks (comma splices,
 * adverbial and subordinate-clause commas, relative-clause commas, quote punctuation, formatting,
 * abbreviations). rules() wraps these builders in Rule.PatternRule objects with examples, and
 * priorityRules() supplies a separate zero-width-space rule. Shared static patterns such as
 * unmandatedComma, removeSurroundingCommas and commaOrOpening/commaOrClosing are reused by several
 * builders. Static fields initialize in textual order, so a field read directly by a later
 * initializer must be declared above it; fields read only inside lambdas are safe anywhere,
 * because those lambdas run at match time. Several checks read EnglishParameters.VARIANT to choose
 * between US-style and GB-style placement of commas and periods.
 */
package ai.grazie.rules.en;

import ai.grazie.ner.model.SentenceWithNERAnnotations;
import ai.grazie.nlp.langs.Language;
import ai.grazie.nlp.patterns.ext.AbbreviationPatterns;
import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommaLicense;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.FormattingIssues;
import ai.grazie.rules.common.PairedPunctuation;
import ai.grazie.rules.common.PhraseCommaChange;
import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.common.TreeMigration;
import ai.grazie.rules.common.ZeroWidthSpaceRule;
import ai.grazie.rules.settings.Setting;
import ai.grazie.rules.tree.ActionSuggestion;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.ReportingKind;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.util.CharUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;
import org.languagetool.tools.StringTools;

/**
 * Holds only static patterns and helpers and is never instantiated here; other classes in the
 * package read the package-private fields and rules() and priorityRules().
 */
class PunctuationRules {

  /**
   * Matches a run of hyphens, a single comma, semicolon or colon, a quotation, a dash or an arrow.
   * commaBeforeCcClause uses it to skip a conjunction that already follows such a separator, and
   * to detect a list item that starts right after one.
   */
  static final NodePattern commaLike = NodePattern.or(
    NodePattern.N.form("-+|[,;:]"), EnglishTreePatterns.quotations, EnglishTreePatterns.dashes, CommonPatterns.arrow
  );

  /**
   * Exempts host:port notation from the colon-spacing check: a colon with no space before a number
   * of 1 to 4 digits is not reported when the same sentence contains "port" or "ports".
   */
  private static final NodePattern sentenceWithPort = NodePattern.N.inSentenceWith(NodePattern.N.form("ports?"));

  /**
   * Variants whose style puts commas and periods before a closing quote. insertCommaQuoteAware and
   * the quote-movement rules read it; a tree with no variant value matches neither this pattern
   * nor the next one.
   */
  private static final NodePattern punctBeforeQuotesVariant = EnglishParameters.VARIANT.withValue("US|CA");

  /**
   * Variants whose style keeps commas and periods after a closing quote unless they belong to the
   * quotation; quotePunctuation uses it to decide whether to offer moving a mark outward.
   */
  private static final NodePattern punctAfterQuotesVariant = EnglishParameters.VARIANT.withValue("GB.*|AU|NZ");

  /**
   * Gerund (VBG) phrase that normally takes a comma as an introductory adverbial. It must have at
   * least one non-punctuation dependent and be either the first phrase of its parent, directly
   * after a first-child coordinating conjunction, or an object, oblique or adverbial modifier
   * placed after its head that has no comma of its own after the head. Gerunds with "if"/"when"
   * plus an auxiliary, with "only", or introduced by "by", "before", "after", "in", "that" or a
   * "because" not followed by "of" are rejected, because such phrases usually read as restrictive.
   */
  static final NodePattern gerundCommaAdverbial = NodePattern.N.pos("VBG")
      .withDependent(".*", NodePattern.not(NodePattern.PUNCT))
      .andOr(
          // subject gerund possibly headed by a conjunction
          CommonPatterns.firstChildPhrase,
          NodePattern.N.withPrevSibling(CommonPatterns.firstChildPhrase.pos("CC")),

          NodePattern.N.afterHead()
              .and(CommonPatterns.possiblySkipDown(
                  "i?obj|obl|advmod",
                  Commas.withEven.andNot(NodePattern.N.withHeadRelation("advcl")
                      .noDependents("punct", CommonPatterns.comma)
                      .withPrevSibling(NodePattern.N.afterHead()
                          .withHead("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", NodePattern.N.pos("VB.*"))))))
              // there should be no commas after the gerund
              .noDependents("punct", CommonPatterns.comma.afterHead()))
      .andNot(NodePattern.N.withDependent("mark", NodePattern.N.form("if|when")).withDependent("aux"))
      .andNot(NodePattern.N.withHead("advcl",
          NodePattern.N.pos("VBZ").noDependents("cop|aux|aux:pass")
              .noDependents("nsubj.*|expl", NodePattern.N.beforeHead()
                  .and(n -> SubjectVerbAgreement.subjectNumber(n, n.head()) != Number.plural)))
      )
      .noDependents("advmod", NodePattern.N.form("only"))
      .noDependents("mark", NodePattern.or(
          NodePattern.N.form("by|before|after|in|that"),
          NodePattern.N.form("because").andNot(NodePattern.N.directlyBefore(NodePattern.N.form("of")))
      ));

  /**
   * Marks the matched node as "Adverbial" first, so later branches can compare positions against
   * it with before("Adverbial") and after("Adverbial"). The alternatives cover fronted linking
   * adverbs, gerund clauses on a clause with a subject, finite clauses with "as", "besides" or
   * "compared to", fronted to-infinitives, oblique phrases such as "according to X" or "in our
   * opinion", "for example", and relative adverbials. adverbialComma then decides whether commas
   * go after the phrase or around it.
   */
  private static final NodePattern commaAdverbial = NodePattern.N.markAs("Adverbial").and(NodePattern.or(
      // Firstly, we can see
      Commas.adverbsToFrontWithComma
          .and(CommonPatterns.firstChildPhrase)
          .and(NodePattern.or(
              // however
              NodePattern.N.form("however|therefore"),
              CommonPatterns.firstPhrase
          )),
      // gerund clauses: Judging by the results, we can see
      gerundCommaAdverbial.withHead("advcl", EnglishTreePatterns.clause.withDependent("expl|nsubj.*")),
      // finite clauses
      NodePattern.N.withHead("advcl",
              EnglishTreePatterns.clause.after("Adverbial"))
          .and(NodePattern.or(
              // As they usually do, the boys ate...
              NodePattern.or(Semantics.directSpeech, NodePattern.N.lemma("know|have"), NodePattern.N.withDependent("cop|aux:pass"))
                  .withDependent("mark", NodePattern.N.form("as")
                      .andNot(NodePattern.N.inFormSequence(2, "same", "time", "as"))) // at the same time as John
                  .noDependents("advmod", NodePattern.N.form("even")),
              NodePattern.N.withDependent("mark", NodePattern.N.form("besides"))
                  .and(NodePattern.or(
                      // Besides making his money, he discovered...
                      NodePattern.N.pos("VBG"),
                      // Besides having an impressive physique, Tarzan turned out to be intelligent as well
                      NodePattern.N.withDependent("aux", NodePattern.N.pos("VBG"))
                  )),
              NodePattern.N.inFormSequence(0, "compared", "to")
          ))
          .andNot(NodePattern.N.withNextSibling(NodePattern.N.withHeadRelation("obl|advcl").withDependent("case").noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl"))
              .trace("possibly misattached NP"))
          .noDependents("advcl", NodePattern.N.afterHead()
              .pos("NN.*")
              .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl")
              .trace("NP attached too deep")),
      // to-infinitive clauses
      NodePattern.N.beforeHead().pos("VB").withHead("advcl", EnglishTreePatterns.clause
              .noDependents("nsubj|obj", NodePattern.N.before("Adverbial"))
              .noHeadRelation("conj"))
          .withDependent("mark", NodePattern.N.form("to"))
          .andNot(NodePattern.N.withNextSibling(NodePattern.N.beforeHead().withHeadRelation("advcl|obl")))
          .andNot(NodePattern.N
              .noDependents(".*", NodePattern.N.afterHead())
              .withHead(NodePattern.N.withDependent("conj|parataxis", NodePattern.N.noDependents("cc"))))
          .andNot(NodePattern.N.withPrevSibling(NodePattern.or(
              NodePattern.N.inFormSequence(1, "in", "part"),
              NodePattern.N.form(".+ly").withHeadRelation("advmod")
          )))
          .andNot(NodePattern.N.inLocalTree()
              .withDependent("obj", NodePattern.N.directlyBefore(CommonPatterns.comma).withDependent("appos"))),
      NodePattern.N.withHeadRelation("obl").and(NodePattern.or(
          // according to someone
          Commas.accordingToX,
          // ... compared to X, Y, ...
          NodePattern.N.withDependent("case", NodePattern.N.form("compared")).withHead(NodePattern.N.after("Adverbial")),
          Commas.onTheXHand,
          // in our opinion
          Commas.inOpinion.andNot(NodePattern.N.withPrevSibling(NodePattern.N.withHead("obj", NodePattern.N.lemma("seek")))),
          CommonPatterns.firstChildPhrase.form("default").and(EnglishTreePatterns.byPP),
          Commas.inTurn,
          Commas.asAResult.and(CommonPatterns.firstPhrase).withNextSibling(NodePattern.N.withHeadRelation("nsubj.*").beforeHead()),
          Commas.inAddition.and(CommonPatterns.firstChildPhrase),
          CommonPatterns.firstChildPhrase.and(CommonPatterns.capitalizedMiddle).withDependent("case", NodePattern.N.form("at")).noDependents("det")
      )),
      Commas.forExample,
      Commas.anyRelcl
  ));

  /**
   * Clause containing a reason or condition word ("so", "as", "since", "for", "if", "while",
   * "because", "where") as a modifier, conjunction or marker. commaSplicing treats such clauses as
   * subordinate rather than independent, so a comma before them is not reported as a splice.
   */
  private static final NodePattern withReasonWords = NodePattern.or(
      NodePattern.N.withDependent("advmod|cc", NodePattern.N.form("so|as|since|for")),
      NodePattern.N.withDependent("advmod", NodePattern.N.form("where")).noHeadRelation("acl:relcl"), // "finally the moment is right, where you think you want to shout out"
      NodePattern.N.withDependent("mark", NodePattern.N.form("if|while|because|so|as|where"))
  );

  /**
   * A "dep" attachment with no part of speech, other than a slash, points to a parse that may have
   * merged two sentences. Any such node in the sentence disables both unmandatedComma and the
   * comma-splice check.
   */
  private static final NodePattern suspiciousDep = NodePattern.N.withHeadRelation("dep").noForm("/").noPos(); // possibly an incorrect sentence boundary

  /**
   * Comma that none of the sentence's comma licenses allows, restricted by touchHierarchy.
   * Licenses are recomputed from the whole tree for every candidate comma, so the answer always
   * reflects the current parse. Removal rules build on it so they never delete a comma that some
   * license requires.
   */
  static final NodePattern unmandatedComma = CommonPatterns.comma.and(node -> {
    List<CommaLicense> licenses = Commas.allCommaLicenses(node.tree());
    // Passes when the license list is empty, since noneMatch on an empty stream is true.
    return licenses.stream().noneMatch(c -> c.allows(node));
  }).andNot(NodePattern.N.inSentenceWith(suspiciousDep)).and(CommonPatterns.touchHierarchy);

  /**
   * Reports the unlicensed comma together with the preceding word and deletes it by replacing it
   * with an empty string. markedness, subordination, adverbialComma and egIePunctuation chain it
   * after their own context checks.
   */
  static final NodePattern removeUnmandatedComma = unmandatedComma.and(CommonPatterns.reportWithPrevWord).correct(NodeCorrector.replace(""));

  private static final String TOO_MANY_PUNCTUATION_MARKS = "Too many punctuation marks";
  private static final String WRITE_CONTRACTIONS_WITHOUT_SPACES = "Write contractions without spaces";
  private static final String UNNECESSARY_HYPHEN = "Unnecessary hyphen?";


  /**
   * "$_" in a message is filled with the form of the matched node; the markedness example shows
   * "$_" becoming 'please'.
   */
  private static final String POLITE_COMMA = "Use a comma before '$_' interjection at the end of a sentence";

  private static final String EXCESSIVE_COLON_MESSAGE = "Don’t put a colon after phrases such as 'such as,' 'including,' and 'for example.'";

  private static final String REMOVE_HOWEVER_COMMA_MSG = "Don’t add a comma after 'however' if it is not a linking word";
  private static final String SPLICING_MSG = "Consider separating independent sentences with stronger punctuation";
  private static final String COMMA_BEFORE_CC_MSG = "Add a comma between clauses unless they are short and closely related";

  private static final String COMMA_THAT_MSG = "Don’t put a comma before 'that'";
  private static final String COMMA_ET_AL_MSG = "Don’t put a comma before 'et al.'";
  private static final String COMMA_NOT_ONLY_BUT_ALSO_MSG = "Short 'not only... but also...' phrases usually don’t need a comma";

  private static final String LIST_COLON_MSG = "Use a colon to introduce a list";

  private static final String MISSING_SUBORDINATION_COMMA_MSG = "Missing comma after a subordinate clause?";
  private static final String REDUNDANT_SUBORDINATION_COMMA_MSG = "Redundant comma before a subordinate clause?";

  private static final String MISSING_QUESTION_MARK_MSG = "Is this a question?";

  private static final String DIRECT_SPEECH_MISSING_PUNCTUATION = "Missing direct speech punctuation?";
  private static final String DIRECT_SPEECH_MISSING_COMMA_AFTER = "Missing comma after direct speech?";
  private static final String DIRECT_SPEECH_MISSING_COMMA_BEFORE = "Missing comma before direct speech?";
  private static final String DIRECT_SPEECH_COMMA_BEFORE_QUOTE_US = "Comma should precede closing quote after direct speech in American English";
  /**
   * Starts with a space because callers put the quoted abbreviation in front of it, producing for
   * example "'pp' is an abbreviation and thus needs a single period at the end".
   */
  private static final String IS_ABBREVIATION_MSG = " is an abbreviation and thus needs a single period at the end";

  /**
   * Case-sensitive "e.g"/"i.e" forms with zero or one inner dot, such as "eg" or "e.g", except
   * shapes already handled by egIeLastDotSeparated. The rule example "e.g cats" falls here and
   * gets the dots restored.
   */
  static final NodePattern incompleteEgIe = NodePattern.N.formCaseSensitive("[eE]\\.?g|[Ii]\\.?e").andNot(Commas.egIeLastDotSeparated);


  /**
   * Relative clause with "which" as subject whose head sits inside a clause (marked "ClauseHead").
   * The clause must either reach the sentence's last word or end right before a phrase attached as
   * conj or parataxis to something earlier than ClauseHead. In both cases "which" can refer to the
   * whole preceding statement, and such clauses take commas. relativeClauseComma_Which narrows it
   * further under the same local name.
   */
  static final NodePattern possiblySententialRelative =
          NodePattern.N.withDependent("nsubj", NodePattern.N.form("which"))
                  .withHead(NodePattern.N.inPhrase(EnglishTreePatterns.clause).markAs("ClauseHead"))
                  .withPhraseEnd(NodePattern.or(
                    CommonPatterns.lastWord,
                    // "I would trust that judgement, which is a unique antiquity"
                    NodePattern.N.markAs("PhraseEnd").directlyBefore(NodePattern.N.inPhrase(NodePattern.N.after("PhraseEnd").withHead("conj|parataxis",  NodePattern.N.before("ClauseHead"))))
                  ));

  /**
   * Built once during class initialization. The builder reads withReasonWords and suspiciousDep,
   * which are declared above; wordInternalSentenceBoundary, declared below, is read only inside
   * the checkJoining lambda, which runs after initialization has finished.
   */
  static final NodePattern commaSplicing = commaSplicing();

  /**
   * Shared FormattingIssues check for punctuation glued inside a word, passing "and", "but",
   * "yet", "or" and "just" as extra words. Dotted member references whose third neighbor hangs on
   * a word such as "method" or "class" are left alone.
   */
  private static final NodePattern wordInternalPunctuation = FormattingIssues.wordInternalPunctuation("Missing space?","and|but|yet|or|just").andNot(FormattingIssues.possiblyChainedReference3.withNeighbor(2, NodePattern.N.withHead(NodePattern.N.lemma("type|method|field|class|expression|member|framework")))); // i.e. Iterator.next

  /**
   * A number glued to a word is reported when the word has at least 4 characters, is a
   * coordinating conjunction of at least 2 characters, or is a preposition. For example "and" (3
   * letters, CC) qualifies, while a short noun such as "kg" does not.
   */
  private static final NodePattern joinedNumberWord = FormattingIssues.joinedNumberWord(
          "Missing space?", "NNPS?",
          word -> word.form().length() >= 4
              || word.form().length() >= 2 && word.hasPos("CC")
              || word.hasPos("IN")
  );

  /**
   * Word-internal punctuation counts here only when the shared check classified it as undecorated
   * sentence separation, meaning two sentences run together without a space. Together with joined
   * number-words, it tells commaSplicing that the sentence split is unreliable.
   */
  static final NodePattern wordInternalSentenceBoundary = NodePattern.or(
    wordInternalPunctuation.and(
      (node, match) -> match.suppressableKind == NodeMatch.SuppressableKind.UNDECORATED_SENTENCE_SEPARATION ? match : null
    ),
    joinedNumberWord
  );

  /**
   * A "maybe" modifier often marks an informal question written without inversion, so missingDot
   * and quotePunctuation do not treat such sentences as plain statements.
   */
  private static final NodePattern possiblyInformalQuestion = NodePattern.N.withDependent("advmod", NodePattern.N.form("maybe"));

  private static final String ET_AL_MSG = "'et al.' is an abbreviation for 'et alii' and thus needs a single period at the end";

  /**
   * Clause-size threshold in non-punctuation words. isTooSmall rejects a second clause under 4
   * words, and areShortAndSimple treats clauses up to 4 words (5 including the conjunction, via
   * CC_LENGTH) as short.
   */
  private static final int COMMA_CLAUSE_MIN_LENGTH = 4;
  private static final int CC_LENGTH = 1;
  private static final String ETC_COMMA_MESSAGE = "A comma is necessary before 'etc.' in lists";

  /**
   * Detects an unclosed optional plural such as "file(s" where the "(" has no spaces, follows a
   * singular noun, precedes a lone "s", and no ")" appears two tokens after the parenthesis.
   */
  static final NodePattern incompleteOptionalPluralParen =
          CommonPatterns.openingParen.noSpaceAround()
                  .directlyBefore(NodePattern.N.formCaseSensitive("s"))
                  .directlyAfter(NodePattern.N.pos("NNP?"))
                  .andNot(NodePattern.N.withNeighbor(2, CommonPatterns.closingParen))
                  .and((paren, match) -> {
              // directlyAfter above guarantees that the previous neighbor is the noun, so this is
              // never the parenthesis itself.
              Node noun = paren.neighbor(-1);
              // For "file(s" this builds "files"; lowercasing makes the tagger see the word as a
              // common noun.
              String concat = noun.lowForm() + "s";
              // The tag pattern "NNP?S" accepts NNS or NNPS, so a suggestion is made only when the
              // tagger sees the joined word as a plural noun.
              if (paren.tree().treeSupport().tagToken(concat).hasPos("NNP?S")) {
                // Offers two alternatives: insert ")" after the "s" to get "file(s)", or replace
                // the noun through the "s" with "files".
                return match.withMessage("Did you mean plural '" + concat + "'?")
                        .withCorrector(NodeCorrector.insertAfter(noun.neighbor(2), ")"))
                        .withCorrector(NodeCorrector.replaceNodes(noun, noun.neighbor(2), concat));
              }
              // Returning null rejects the match, so nothing is reported when the joined word is
              // not a known plural.
              return null;
          });

  /**
   * Comma splice detection. A comma marked "Comma" must sit directly before the start of a second
   * clause ("Clause2") attached as parataxis to a clause that ends before the comma. The custom
   * checkJoining step then drops the many cases where a comma join is acceptable or the parse is
   * doubtful. The local patterns below are helper conditions used by validClause2 and
   * checkJoining.
   */
  private static NodePattern commaSplicing() {
    // Second-clause shapes that already carry a linking element ("and", "but", "or", "yet",
    // "while", "e.g."/"i.e." or "be why"); a comma before such a clause is not a splice.
    NodePattern withCoordinatingWords = NodePattern.or(
        NodePattern.N.withDependent("cc", NodePattern.N.form("and|but|or|yet|while")),
        NodePattern.N.withDependent("advmod", Commas.egIe),
        NodePattern.N.lemma("be").directlyBefore(NodePattern.N.form("why"))
    );
    // Markers that make a clause subordinate: reason words, a wh-phrase as subject, object or
    // oblique, or an inverted copula "be" before its subject with no auxiliary.
    NodePattern withSubordinatingWords = NodePattern.or(
            withReasonWords,
            NodePattern.N.withDependent("nsubj.*|obj|obl", Questions.whPhrase),
            NodePattern.N.withDependent("cop", NodePattern.N.form("be").withNextSibling(NodePattern.N.withHeadRelation("nsubj"))).noDependents("aux.*")
    );

    // A to-infinitive clause placed first among its head's dependents. It counts if the tree is
    // local, or if it has nothing after its own head and is followed by a non-punctuation sibling.
    // Such fronted clauses belong to the next clause, not to the previous one.
    NodePattern frontedAdvCl = NodePattern.N.withDependent("advcl",
        CommonPatterns.firstChildPhrase.beforeHead().withDependent("mark", NodePattern.N.form("to"))
            .andOr(
                NodePattern.N.inLocalTree(), // attached to the root
                NodePattern.N.noDependents(NodePattern.N.afterHead()).withNextSibling(NodePattern.not(NodePattern.PUNCT))
            ));
    // First-clause shapes whose content leads into the following clause, such as "in addition", a
    // fronted to-clause, a root with "whereas", or a sentence opening with a past participle that
    // has an adverb. A comma after them is not flagged.
    NodePattern frontedSubordinate = NodePattern.or(
            NodePattern.N.withDependent("obl", Commas.inAddition),
            frontedAdvCl,
            NodePattern.ROOT.withDependent("mark", NodePattern.N.form("whereas")),
            NodePattern.ROOT
                .and(CommonPatterns.firstWord).pos("VBN").withDependent("advmod")
    );
    // advcl dependents that carry subordinating words, either fronted or directly after the head
    // at a comma-started phrase, possibly reached through an advmod. Their presence means the
    // second clause may really be subordinate.
    NodePattern ambiguousSubordination = NodePattern.or(
        CommonPatterns.possiblySkipDown("advmod",
            NodePattern.N.withDependent(
                "advcl",
                NodePattern.N.afterHead()
                    .and(Commas.commaStartingPhrase)
                    .and(withSubordinatingWords)
            )),
        NodePattern.N.withDependent("advcl", NodePattern.N.beforeHead().and(withSubordinatingWords))
    );

    // Catches "that" parsed as the subject of a separate clause when it is likely a relative
    // pronoun after a comma and a noun (marked "HeadNoun"). The verb must be past or base/present
    // (VB, VBD, VBP), or VBZ with a singular noun, so that subject-verb agreement with the noun is
    // plausible.
    NodePattern misparsedRelCl =
            NodePattern.N.withDependent("nsubj", CommonPatterns.firstChildPhrase.form("that").markAs("That"))
                    .andOr(
                            NodePattern.N.withHeadRelation("acl:relcl"),
                            NodePattern.N.withHeadRelation("parataxis").andOr(
                                    NodePattern.N.withPrevSibling(CommonPatterns.skipBack(CommonPatterns.comma,
                                                    NodePattern.N.onlyPos("NNS?")
                                                        .withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound")
                                                        .markAs("HeadNoun"))),
                                    NodePattern.N.inLocalTree().and(NodePattern.markedNodeMatches("Comma",
                                            NodePattern.N.directlyAfter(NodePattern.N.onlyPos("NNS?")
                                                    .withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound")
                                                    .markAs("HeadNoun"))))
                            ).andOr(
                                    NodePattern.N.pos("VB[DP]?"),
                                    NodePattern.N.pos("VBZ").and(NodePattern.markedNodeMatches("HeadNoun", NodePattern.N.pos("NN")))
                            )
                    );

    // The second clause must be a real independent clause: verbal or copular/auxiliary with a
    // subject or expletive. It is rejected when it is marked by "that", looks like a misparsed
    // relative clause, contains ambiguous subordination, uses "being" as copula, starts with a
    // POS-less advcl, or may be a tag question.
    NodePattern validClause2 = NodePattern.or(EnglishTreePatterns.verbalClause,
                      NodePattern.N.withDependent("cop|aux|aux:pass")
              ).withDependent("nsubj.*|expl")
              .noDependents("mark", NodePattern.N.form("that")) // I hoped she was prepared to be his wife, that she was ready
              .andNot(misparsedRelCl.trace("misparsed relative clause"))
              .andNot(ambiguousSubordination)
              .noDependents("cop", NodePattern.N.form("being"))
              .andNot(NodePattern.N.withPhraseStart(NodePattern.N.withHeadRelation("advcl").noPos()).trace("possibly misparsed conjunction"))
              .andNot(TagQuestions.possiblyTagQuestion); // "You're nuts, you know"

    // Lets a short second clause through isTooSmall when it opens with a fronted adverb followed
    // by a comma, as in the inline example.
    NodePattern withFrontedIntroduction = NodePattern.N.withDependent("advmod", CommonPatterns.firstChildPhrase); // Strangely, she's wrong
    // Runs after the structural match and returns null to reject. The order of checks goes from
    // cheap structural tests to the whole-tree scan at the end, and only a fully passing comma
    // receives touched nodes, a message and correctors.
    NodePattern checkJoining = NodePattern.custom((comma, match) -> {
      Node prev = comma.neighbor(-1);
      Node next = comma.neighbor(1);

      // Collects the clause-like ancestors of the word before the comma, stopping at the first
      // ancestor that is not before the comma. The list is copied into an ArrayList because
      // removeIf below needs a mutable list.
      List<Node> clausesBefore = new ArrayList<>(prev.hierarchy().takeWhile(n -> n.isBefore(comma)).filter(EnglishTreePatterns.clause::matches).toList());
      // Same walk for the word after the comma, keeping only clause-like ancestors that start
      // after the comma. Its first element is the innermost such clause.
      List<Node> clausesAfter = new ArrayList<>(next.hierarchy().takeWhile(n -> n.isAfter(comma)).filter(EnglishTreePatterns.clause::matches).toList());

      // "Clause2" was marked by the main pattern and attaches by parataxis to a clause before the
      // comma, so its head is clause1 and is expected to be present.
      Node clause2 = match.getMarkedNode("Clause2");
      Node clause1 = Objects.requireNonNull(clause2.head());

      // A ccomp of clause1 placed after clause2 means the parse spans the comma in a way that does
      // not fit two independent clauses.
      if (clause1.findDependents("ccomp").stream().anyMatch(c -> c.isAfter(clause2))) return null;
      // Any colon or semicolon before the comma means the writer already uses stronger separators
      // in this sentence, so the comma is accepted.
      if (comma.back().anyMatch(n -> CommonPatterns.colon.matches(n) || CommonPatterns.semicolon.matches(n))) return null;

      // likely false alarms
      if (isTooSmall(clause2) && !withFrontedIntroduction.matches(clause2)) return null;
      // A sentence boundary between clause1 and clause2 means the sentence splitter already
      // divided the text there, so the comma does not join the clauses.
      if (clause1.nextUntil(clause2.phraseStart()).anyMatch(EnglishTreePatterns.sentenceBoundary::matches)) return null;
      // An earlier parataxis of clause1 introduced by a comma suggests a series of comma-joined
      // parts, which is reported less reliably and is skipped.
      if (hasParataxisBeforeClause2(clause1, clause2)) return null;

      // Keeps only clauses inside each side's own phrase, so the following comparisons look at
      // clause1's and clause2's internal structure rather than at wider ancestors.
      clausesBefore.removeIf(n -> !n.isInPhraseOf(clause1));
      clausesAfter.removeIf(n -> !n.isInPhraseOf(clause2));

      // Only complex joins are reported. If neither clause has complements, relative or fronted
      // adverbial clauses, clausal subjects or internal commas, the comma is tolerated, as the
      // rule description states.
      if (!hasInternalComplexity(clause1, clause2) &&
              !hasInternalComplexity(clause2, null)) return null;

      // Rejects joins where a clause before the comma parallels the innermost clause after it,
      // seems to need an explanation ("different"/"same" semantics), introduces the next clause,
      // or contains a reason word without being at the very start of the text.
      if (clausesBefore.stream().anyMatch(c1 -> seemAboutTheSame(c1, clausesAfter.get(0)) ||
              seemsRequiringExplanation(c1) ||
              frontedSubordinate.matches(c1) ||
              (c1.phraseStart().startOffset() > 0 && withReasonWords.matches(c1))))
        return null;

      // A fronted to-infinitive inside the second part belongs to the clause that follows it, so
      // the comma may close that clause instead.
      if (clausesAfter.stream().anyMatch(c2 -> frontedAdvCl.matches(c2))) return null;

      // A later conjunct joined by a coordinating conjunction means the clauses are already
      // coordinated further on; see hasConjWithCCAfter.
      if (clausesBefore.stream().anyMatch(c1 -> hasConjWithCCAfter(c1, clause2))) return null;
      // The second part must not carry its own linking word, subordinating word or direct-speech
      // verb, and must not have a coordinated conjunct of its own.
      if (clausesAfter.stream().anyMatch(n ->
              NodePattern.or(
                      withCoordinatingWords,
                      withSubordinatingWords,
                      Semantics.directSpeech
              ).matches(n) || hasConjWithCCAfter(n, n))) return null;

      // Scans every node of the tree, so it comes last among the checks: a suspicious dep or a
      // glued sentence boundary anywhere means the sentence split cannot be trusted.
      if (comma.tree().nodes().stream().anyMatch(NodePattern.or(
          suspiciousDep,
          wordInternalSentenceBoundary
      )::matches)) return null;

      // When the second part starts with "for example", replacing the comma with a spaced dash is
      // offered first.
      boolean mayAddDash = NodePattern.N.inFormSequence(0, "for", "example").matches(next);
      // A "linking word" is suggested only when clause2 does not already contain a fronted linking
      // adverb such as "however"; in the rule's own example "however" is present, so the message
      // ends without "or a linking word".
      boolean mayAddLinkingWord = !NodePattern.N.withDependent("advmod", Commas.adverbsToFrontWithComma).matches(clause2);
      String message = SPLICING_MSG + (mayAddLinkingWord ? " or a linking word" : "");

      if (mayAddDash) match = match.withCorrector(NodeCorrector.replace(comma, " —"));
      // Splits into two sentences and capitalizes the next word. With the rule example, "planet,
      // however" becomes "planet. However".
      NodeCorrector splitSentences = NodeCorrector.replace(comma, ".")
          .join(NodeCorrector.rawReplace(next.textRange(), StringTools.uppercaseFirstChar(next.form(), next.language())));
      // Correctors are kept in the order they are added: the dash (when offered), then the
      // semicolon, then the sentence split.
      return match.withTouchedNodes(clause1, clause2).withMessage(message).withCorrector(NodeCorrector.replace(comma, ";"))
          .withCorrector(splitSentences);
    });
    // Comma-started oblique phrases and local-tree conj clauses right before the comma suggest the
    // comma closes an inserted phrase rather than joining clauses.
    NodePattern ambiguousClauseBoundary = NodePattern.or(
        CommonPatterns.skipConjUp(NodePattern.N.withHeadRelation("obl").and(Commas.commaStartingPhrase)),
        NodePattern.N.inLocalTree().withHeadRelation("conj").and(Commas.commaStartingPhrase)
    );
    // Clause2 attached as parataxis while its supposed head also has a conj after clause2
    // indicates the coordination was parsed incorrectly.
    NodePattern misparsedCoordination = NodePattern.N.withDependent("conj", NodePattern.N.after("Clause2"));
    // The main pattern. The second clause must start after the comma, must not open with a quote
    // or parenthesis, and is included in the report together with an optionally glued following
    // word. The word before the comma must not be a discourse word, "thus", part of "that is", an
    // ambiguous boundary, or a capitalized adverb, and the comma must not be inside parentheses.
    return CommonPatterns.comma.markAs("Comma")
        .directlyBefore(
            NodePattern.N.inPhrase(
                NodePattern.N
                    .markAs("Clause2")
                    .withHead("parataxis",
                        EnglishTreePatterns.clause.before("Comma").andNot(misparsedCoordination)
                    )
                    .withPhraseStart(NodePattern.not(NodePattern.N.before("Comma")))
                    .and(EnglishTreePatterns.clause)
                    .and(validClause2))
                .noForm("[\"(]")
                .includeIntoReport()
                .andOptionally(NodePattern.N.noSpaceAfter().directlyBefore(NodePattern.not(NodePattern.PUNCT)
                  .includeIntoReport())))
        .and(checkJoining)
        .directlyAfter(
            NodePattern.not(NodePattern.N.withHeadRelation("discourse"))
                .noForm("thus")
                .andNot(NodePattern.N.inFormSequence(1, "that", "is"))
                .andNot(ambiguousClauseBoundary)
                .andNot(CommonPatterns.capitalizedMiddle.withHeadRelation("advmod"))
          )
        .andNot(CommonPatterns.inParentheses)
        .and(CommonPatterns.reportWithPrevWord);
  }

  /**
   * Counts non-punctuation tokens walking forward from clause2's phrase start; fewer than
   * COMMA_CLAUSE_MIN_LENGTH (4) means too small to report. Each token is tested with
   * NodePattern.PUNCT.
   */
  private static boolean isTooSmall(Node clause2) {
    return clause2.phraseStart().forward().filter(n -> !NodePattern.PUNCT.matches(n)).count() < COMMA_CLAUSE_MIN_LENGTH;
  }

  /**
   * True when clause1 already has a parataxis before clause2 that starts right after a comma,
   * meaning a comma-separated series rather than a single splice.
   */
  private static boolean hasParataxisBeforeClause2(Node clause1, Node clause2) {
    return clause1.findDependents("parataxis").stream().anyMatch(c -> c.isBefore(clause2) && CommonPatterns.comma.matches(c.phraseStart().prevNode()));
  }

  /**
   * Wraps Semantics.differOrSame so the intent reads clearly where checkJoining uses it to skip
   * clauses that announce a comparison.
   */
  private static boolean seemsRequiringExplanation(Node clause) {
    return Semantics.differOrSame.matches(clause);
  }

  /**
   * Walks the tokens after the anchor, dropping the first element of the walk. It looks for a "cc"
   * token whose head is a conj conjunct, in a local tree or itself clause-like, that has the given
   * clause among its ancestors. For "A, B and C" with anchor B, the "and" attached to C qualifies
   * when C descends from the clause.
   */
  private static boolean hasConjWithCCAfter(Node clause, Node anchorAfter) {
    // a later conjunct of the clause joined with a coordinating conjunction
    return anchorAfter.forward().skip(1).anyMatch(n -> {
      // head may be null for the root, so the null check precedes every head access.
      Node head = n.head();
      return n.hasHeadRelation("cc") && head != null &&
              head.hasHeadRelation("conj") &&
              (head.tree().isLocal() ||
                      EnglishTreePatterns.clause.matches(head)) &&
              head.hierarchy().has(clause);
    });
  }

  /**
   * Heuristics for two clauses that restate or parallel each other, where a comma join is
   * stylistically acceptable. Clauses with "even" never count. It returns true on a shared
   * auxiliary lemma, on matching copular shapes, on a repeated counted word, or on a shared or
   * coreferent subject or possessor; otherwise it returns false.
   */
  private static boolean seemAboutTheSame(Node clause1, Node clause2) {
    if (Commas.withEven.matches(clause2)) return false;
    // Union of all lemma readings of clause1's auxiliaries. For "has been writing" and "was
    // reading", the "be" reading appears on both sides, so the next line returns true.
    Set<String> aux1 = StreamEx.of(clause1.findDependents("aux")).flatCollection(Tree.Token::lemmaReadings).toSet();
    // Any auxiliary reading of clause2 that also appears among clause1's readings counts as
    // parallel structure.
    if (clause2.findDependents("aux").stream().anyMatch(aux -> aux.lemmaReadings().stream().anyMatch(aux1::contains))) return true;
    if (clause2.hasDependent("cop")) {
      // Both clauses copular with no clausal dependent of clause1 between them counts as parallel,
      // as in "the room was dark, the door was locked".
      if (clause1.hasDependent("cop") && noClausalDependentsBetween(clause1, clause2)) return true;
      // A copular clause2 that repeats a counted word from earlier in clause1 also counts (see
      // hasSameWordWithNumber).
      if (noChildPunctBefore(clause2) && hasSameWordWithNumber(clause1, clause2)) return true;
    }
    // Takes single subjects only; when findSingleDependent gives null, the subject comparisons
    // below are skipped and the result is false.
    Node subj1 = clause1.findSingleDependent("nsubj(:pass|:outer)?|csubj(:pass)?");
    Node subj2 = clause2.findSingleDependent("nsubj(:pass|:outer)?|csubj(:pass)?");
    if  (subj1 != null && subj2 != null) {
      // Identical subject text, ignoring case, as in "He ..., he ...".
      if (subj1.form().equalsIgnoreCase(subj2.form())) return true;
      // A proper-noun subject followed by "he"/"she" is treated as the same person.
      if (subj1.hasPos("NNP") && subj2.hasLemma("s?he")) return true;
      // "it" as the first subject and any "it" among clause2's dependents signal the same topic.
      if (subj1.hasForm("it") && clause2.allDependents().stream().anyMatch(n -> n.hasForm("it"))) return true;
      Node poss1 = subj1.findSingleDependent("nmod:poss");
      Node poss2 = subj2.findSingleDependent("nmod:poss");
      // Same possessor on both subjects, compared case-insensitively, as in "My car ..., my bike
      // ...".
      return poss1 != null && poss2 != null && poss1.form().equalsIgnoreCase(poss2.form());

    }
    return false;
  }

  /**
   * True when no punctuation lies between the start of the clause's phrase and its head word, so
   * the clause opens without an inserted phrase.
   */
  private static boolean noChildPunctBefore(Node clause) {
    return clause.phraseStart().nextUntil(clause).noneMatch(NodePattern.PUNCT::matches);
  }

  /**
   * Checks clausal dependents of clause1 that lie strictly between the two clause heads; any one
   * of them breaks the parallel structure.
   */
  private static boolean noClausalDependentsBetween(Node clause1, Node clause2) {
    return clause1.findDependents("advcl|acl(:relcl)?|ccomp|parataxis").stream().noneMatch(c -> c.isAfter(clause1) && c.isBefore(clause2));
  }

  /**
   * The word must have a numeric modifier, and an earlier token in the clause's phrase must have
   * the same lowercase form and its own numeric modifier, as in "3 apples ..., 5 apples ...".
   */
  private static boolean hasSameWordWithNumber(Node clause, Node word) {
    return word.hasDependent("nummod") && clause.phraseStart().nextUntil(word.phraseStart()).anyMatch(n -> n.lowForm().equals(word.lowForm()) && n.hasDependent("nummod"));
  }

  /**
   * A clause is complex when it has a clausal complement or adjectival clause, is a clausal
   * subject, has an advcl before its head, has an object or oblique carrying an adjectival clause,
   * or contains internal commas. nextClause limits the comma search; null means search the clause
   * itself.
   */
  private static boolean hasInternalComplexity(Node clause, @Nullable Node nextClause) {
    return clause.hasDependent("ccomp|acl.*") ||
        clause.hasHeadRelation("csubj") ||
        clause.findDependents("advcl").stream().anyMatch(n -> n.isBefore(clause)) ||
        clause.findDependents("obj|obl").stream().anyMatch(n -> n.hasDependent("acl")) ||
        hasInternalCommas(clause, nextClause);
  }

  /**
   * Searches for a comma between the clause's phrase start and an end point, so commas that belong
   * to the following clause are not counted against this one.
   */
  private static boolean hasInternalCommas(Node clause, @Nullable Node nextClause) {
    Node start = clause.phraseStart();
    // With a next clause, the range ends at the token before that clause's phrase start.
    Node end = nextClause != null ? nextClause.phraseStart().neighbor(-1) : clause.phraseEnd();
    // without a next clause, stop before the first conjunct or parataxis following the clause
    if (nextClause == null) {
      // Takes the first conj or parataxis dependent after the clause head in the order
      // findDependents returns them, and stops there.
      for (Node dep : clause.findDependents("conj|parataxis")) {
        if (dep.isAfter(clause)) {
          end = dep.phraseStart().neighbor(-1);
          break;
        }
      }
    }
    // Any comma in the range counts as internal.
    return start.nextUntil(end).anyMatch(CommonPatterns.comma::matches);
  }

  /**
   * Relative clauses on proper nouns. The first branch adds commas around a non-restrictive clause
   * on a proper noun unless the clause ends right before a coordinating conjunction; the rule's
   * "Lawrence whose strange ideas" example follows this path. The second branch treats a proper
   * noun with "the" as specific and restrictive, removes surrounding commas, and suggests
   * which/who.
   */
  private static NodePattern relativeClauseComma_ProperNoun() {
    // "the" plus a proper noun without flat parts, excluding geographic names that require "the",
    // "Space/Air/Armed Force(s)", "Dalai" and "Pope", which keep "the" while still naming a unique
    // entity.
    NodePattern specificProper = Commas.properNoun.withDependent("det", NodePattern.N.form("the"))
        .noDependents("flat")
        .andNot(Articles.geoRequiringThe)
        .andNot(NodePattern.N.formCaseSensitive("Forces?").withDependent("compound", NodePattern.N.form("space|air|armed")))
        .noForm("Dalai|Pope");
    return NodePattern.or(
        Commas.properNonRestrictiveRelClause()
            .andNot(NodePattern.N.withPhraseEnd(NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("cc"))))
            .and(surroundWithCommas(NodePattern.N, "a non-restrictive clause on a proper noun")),
        EnglishTreePatterns.clause.withHead("acl:relcl", specificProper)
            .noDependents(NodePattern.N.form("which"))
            .and(thatToWhichWho())
            .and(removeSurroundingCommas)
    );
  }

  /**
   * A "that" relative clause (clause marked "RelCl", its noun head "Noun", the pronoun "That")
   * cannot be non-restrictive, so commas around it are removed and which/who is offered instead.
   * The noun must be in an argument or root position, and appositions, e.g./i.e. modifiers, "and
   * that" sequences, existing commas next to "that", wh-phrases and possibly independent clauses
   * are excluded.
   */
  private static NodePattern relativeClauseComma_That() {
    // When the noun can name an abstract concept, is after its head inside an earlier clause, and
    // "that" is the subject, the text may be an independent clause that starts with demonstrative
    // "that".
    NodePattern possiblyMisparsedIndependentClause = NodePattern.custom(Semantics::canDescribeAbstractConcept)
        .and(NodePattern.markedNodeMatches("Noun",
            NodePattern.N.afterHead().withHead(NodePattern.N.inPhrase(EnglishTreePatterns.clause.before("Noun")))))
        .and(NodePattern.markedNodeMatches("That", NodePattern.N.withHeadRelation("nsubj.*")));
    return EnglishTreePatterns.clause.markAs("RelCl")
        .withHead("acl:relcl", NodePattern.N.pos("NN.*").markAs("Noun")
            .noDependents("amod", NodePattern.N.afterHead().before("RelCl"))
            .noDependents("advmod", Commas.egIe.afterHead().before("RelCl"))
            .withHeadRelation("nsubj.*|i?obj|obl.*|nmod|root")
            .andNot(NodePattern.N.withHeadRelation("obl:tmod").withDependent("det"))
            .andNot(NodePattern.N.withHead("nsubj.*",
                NodePattern.N.pos("VBN").directlyAfter(CommonPatterns.comma).noDependents("i?obj"))))
        .withDependent("nsubj.*|mark", NodePattern.N.form("that").markAs("That"))
        .noDependents("advmod", Commas.egIe.before("RelCl"))
        .andNot(NodePattern.N.withDependent("nsubj", NodePattern.N.after("That")).withDependent("cop"))
        .and(removeSurroundingCommas)
        .and(thatToWhichWho())
        .andNot(NodePattern.custom(n -> n.forward().anyMatch(NodePattern.N.inFormSequence(1, "and", "that")::matches)))
        .andNot(hasPunctuationAfter(CommonPatterns.comma.directlyBefore(NodePattern.N.form("that"))))
        .andNot(hasPunctuationBefore(CommonPatterns.comma.directlyAfter(NodePattern.N.inPhrase(EnglishTreePatterns.clause.withHead("acl:relcl",
            NodePattern.N.inPhrase(NodePattern.N.alreadyMarkedAs("Noun")))))))
        .andNot(NodePattern.N.inPhrase(NodePattern.N.withDependent(".*", Questions.whPhrase)))
        .andNot(possiblyMisparsedIndependentClause);
  }

  /**
   * "the one"/"the ones", which often heads a restrictive relative clause.
   */
  private static final NodePattern theOnes = NodePattern.N.form("ones?").withDependent("det", NodePattern.N.form("the"));

  /**
   * Heads that tend to take non-restrictive modifiers: "the one(s)" with an adjective other than
   * "only", any named entity, capitalized compounds, demonstrative root subjects, capitalized
   * adjectives, and possessed countable nouns without "own" or conjuncts. Any head with "a"/"an"
   * is excluded, since indefinite heads usually need a defining clause. Also used by
   * excessiveCommasAroundParticipialClause.
   */
  private static final NodePattern possiblyHeadOfNonRestrictiveClause = NodePattern.or(
      theOnes.withDependent("amod", NodePattern.N.noForm("only")),
      NodePattern.N.label(".*"),
      CommonPatterns.capitalizedMiddle.withDependent("compound", NodePattern.N.noPos()),
      NodePattern.N.withHead("nsubj.*", NodePattern.ROOT).withDependent("det", EnglishTreePatterns.demonstratives),
      NodePattern.N.withDependent("amod", CommonPatterns.capitalizedMiddle.noDependents("punct")),
      NodePattern.N.withDependent("nmod:poss", NodePattern.N.noForm("there"))
          .andNot(Semantics.definitelyUncountableNoun)
          .noDependents("amod", NodePattern.N.form("own"))
          .noDependents("conj")
  ).noDependents("det", NodePattern.N.form("an?"));

  /**
   * "which" relative clauses, with the clause marked "RelCl" and the pronoun "Which". Three
   * outcomes: in US English a restrictive "which" becomes "that"; a non-restrictive or sentential
   * clause gets commas around it; a passive "which" clause with "first"/"initially"/"previously"
   * or a sentence-final modal participle also gets commas. Heads inside quotes and clauses ending
   * before a subjectless coordinated clause are skipped.
   */
  private static NodePattern relativeClauseComma_Which() {
    // "that" already present near the head. The US which-to-that replacement is not offered in
    // that case.
    NodePattern thatInTheClause = NodePattern.or(
        NodePattern.N.withDependent("acl:relcl", NodePattern.N.withDependent("ccomp", EnglishTreePatterns.withThatMark)),
        NodePattern.N.withHead("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", EnglishTreePatterns.withThatMark),
        NodePattern.N.withDependent("det", NodePattern.N.form("that"))
    );
    // Heads that already feel identified, such as quoted titles, "following/next/previous",
    // superlatives or "the" plus a capitalized adjective; they are not forced into restrictive
    // readings.
    NodePattern possiblyDefinite = NodePattern.or(
        NodePattern.N.withDependent("appos|compound", CommonPatterns.insideQuotes),
        NodePattern.N.withDependent("amod", NodePattern.N.form("following|next|previous")).noHeadRelation("obj"),
        NodePattern.N.withDependent("amod", NodePattern.or(
            NodePattern.N.pos("JJS"),
            NodePattern.N.withDependent("advmod", NodePattern.N.form("most")))),
        NodePattern.N.withDependent("amod", CommonPatterns.capitalizedMiddle).withDependent("det", NodePattern.N.form("the"))
    );
    // Shadows the field of the same name, adding narrower shapes: copular or VBZ predicates after
    // "which", "a/an" nouns, predicate adjectives, question adverbs with a copula. Imperative
    // heads and adjectives on "here"/expletive subjects are excluded.
    NodePattern possiblySententialRelative = PunctuationRules.possiblySententialRelative.andOr(
            CommonPatterns.possiblySkipDown("cop", NodePattern.N.pos("VBZ?"))
                .andOr(
                    NodePattern.N.withHead("(acl|advcl):relcl", NodePattern.N.withDependent("cop", NodePattern.N.pos("VBD"))),
                    NodePattern.N.pos("NN").withDependent("det",
                        NodePattern.N.form("an?").andNot(NodePattern.N.directlyAfter(NodePattern.N.form("neither")))),
                    NodePattern.N.pos("JJ").noDependents("aux", NodePattern.N.lemma("will"))
                        .withHead("(acl|advcl):relcl", NodePattern.N.noPos("NN").andNot(NodePattern.N.directlyBefore("Which")))),
            NodePattern.N.pos("WRB").withDependent("cop"),
            NodePattern.N.pos("VBZ").directlyAfter("Which")
                .andOr(
                    NodePattern.N.withHead("(acl|advcl):relcl", NodePattern.or(
                        NodePattern.N.pos("NNS").andNot(NodePattern.N.directlyBefore("Which")),
                        NodePattern.ROOT.pos("JJ").withDependent("advmod", NodePattern.N.beforeHead()))),
                    NodePattern.N.withHeadRelation("parataxis")))
        .andNot(NodePattern.N.withHead("(acl|advcl):relcl",
            NodePattern.N.inPhrase(NodePattern.ROOT.and(EnglishTreePatterns.imperativeVB))))
        .andNot(NodePattern.N.pos("JJ").withHead("(acl|advcl):relcl", NodePattern.or(
            NodePattern.N.withHead("nsubj", NodePattern.N.form("here")),
            EnglishTreePatterns.isSubjectOfExpl)));
    // An apposition whose head is the same word, as in "the word, word which ...", is treated as
    // explanatory and gets no added commas.
    NodePattern explanatoryAppos = NodePattern.N.markAs("Appos").withHead("appos", NodePattern.N.sameWordAs("Appos"));
    // Heads that need a defining clause: expletive-subject constructions, copular clauses with an
    // indefinite subject, "the ones", quantified heads ("all", "any", "no", "every", "each",
    // "some") and "neither" correlatives. Heads that look definite or take a sentential "which"
    // are excluded.
    NodePattern requiresRestrictiveRel = NodePattern.or(
            NodePattern.N.withHead("nsubj", NodePattern.N.withDependent("expl")),
            NodePattern.N.withDependent("cop").andOr(
                NodePattern.N.withDependent("nsubj", NodePattern.not(possiblyDefinite).noDependents("(acl|advcl):relcl"))
                    .andNot(NodePattern.N.pos("JJ").noPos("CD")
                        .noDependents("det|nmod:poss|amod|nummod", NodePattern.N.beforeHead())),
                NodePattern.N.potentialPos("NNP?").withDependent("expl|nsubj", NodePattern.N.form("it"))),
            theOnes.noDependents("amod", NodePattern.N.noForm("only")),
            EnglishTreePatterns.someAnyEveryNoX,
            NodePattern.N.withDependent("det", NodePattern.N.form("all|any|no|every|each|some")),
            NodePattern.N.withDependent("(acl|advcl):relcl",
                NodePattern.N.withDependent("cc:preconj", NodePattern.N.form("neither"))))
        .andNot(possiblyDefinite)
        .andNot(NodePattern.N.withDependent("(acl|advcl):relcl", possiblySententialRelative));
    // Heads that suggest a non-restrictive reading: the shared head list, a quoted apposition
    // directly followed by the relative clause, or a non-plural head coordinated with a later noun
    // that has its own relative clause.
    NodePattern requiresNonRestrictiveRel = NodePattern.or(
        possiblyHeadOfNonRestrictiveClause,
        NodePattern.N.withDependent("appos",
            CommonPatterns.insideQuotes.noDependents("det", NodePattern.N.form("an?")).afterHead()
                .withNextSibling(NodePattern.N.alreadyMarkedAs("RelCl"))),
        NodePattern.N.noPos("NNS").withDependent("conj", NodePattern.N.after("RelCl").withDependent("acl:relcl"))
    );
    // A passive "which" clause with an adverb such as "first" or "previously", or a modal
    // participle ending the sentence under the root, usually adds side information.
    NodePattern probablyNonRestrictiveRel = NodePattern.N.withDependent("nsubj:pass", NodePattern.N.form("which"))
        .andOr(
            NodePattern.N.withDependent("advmod", NodePattern.N.form("first|initially|previously")),
            EnglishTreePatterns.withModal.pos("VBN").withPhraseEnd(CommonPatterns.lastToken).withHead(NodePattern.ROOT));
    // Shapes where the parser may have attached the relative clause to the wrong noun, such as an
    // nmod inside a determined phrase or a phrase with "at"/"between"; no suggestion is made for
    // them.
    NodePattern possiblyWrongHead = NodePattern.or(
        NodePattern.N.pos("NNS?").noDependents("det").withDependent("case").withHead("nmod", NodePattern.N.withDependent("det")),
        NodePattern.N.withDependent("nmod", NodePattern.N.withDependent("case", NodePattern.N.form("at|between"))).afterHead(),
        NodePattern.N.withDependent("case").withHead("nmod", NodePattern.ROOT.pos("NN")),
        NodePattern.N.noPos().withHead("nmod", NodePattern.N.pos("NNS")),
        NodePattern.N.inPhrase(NodePattern.N.withHeadRelation("acl"))
    );
    // A noun directly after an opening quote and inside quotes with no further quote before
    // "RelCl" is a quoted noun phrase whose comma conventions differ.
    NodePattern quotedNP = NodePattern.N.directlyAfter(EnglishTreePatterns.aposOrQuote)
        .and(CommonPatterns.insideQuotes)
        .noMatchUntil("RelCl", EnglishTreePatterns.aposOrQuote);
    // The US branch also refuses clauses that start at or right after punctuation and "which"
    // directly after punctuation, since those are already comma-marked and likely non-restrictive;
    // only the US branch rewrites "which" to "that".
    return EnglishTreePatterns.clause.withDependent("nsubj.*|obj", NodePattern.N.form("which").markAs("Which"))
        .markAs("RelCl")
        .andOr(
            EnglishParameters.VARIANT.withValue("US")
                .withHead("(acl|advcl):relcl", requiresRestrictiveRel.andNot(thatInTheClause).andNot(possiblyWrongHead))
                .andNot(NodePattern.N.withPhraseStart(NodePattern.or(
                    EnglishTreePatterns.anyPunct,
                    NodePattern.N.directlyAfter(EnglishTreePatterns.anyPunct))))
                .andNot(NodePattern.markedNodeMatches("Which", NodePattern.N.directlyAfter(EnglishTreePatterns.anyPunct)))
                .correct(NodeCorrector.replace(NodePointer.marked("Which"), "that"))
                .message("In American English, 'that' is preferred over 'which' for restrictive relative clauses"),
            NodePattern.N.withHead("(acl|advcl):relcl",
                    requiresNonRestrictiveRel.andNot(requiresRestrictiveRel).andNot(explanatoryAppos).andNot(possiblyWrongHead))
                .and(surroundWithCommas(NodePattern.N, "a non-restrictive clause"))
                .trace("head requires non-restrictive rel clause"),
            possiblySententialRelative.and(surroundWithCommas(NodePattern.N, "a non-restrictive clause"))
                .trace("sentential rel clause"),
            probablyNonRestrictiveRel.and(surroundWithCommas(NodePattern.N, "a non-restrictive clause"))
                .trace("probably non-restrictive rel clause"))
        .withHead(NodePattern.not(quotedNP))
        .andNot(NodePattern.N.withPhraseEnd(NodePattern.N.directlyBefore(NodePattern.N.form("and|or")
            .withHead("cc", EnglishTreePatterns.clause.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl")))));
  }

  /**
   * Shared suffix for the that-clause checks. It builds the "remove surrounding commas" message
   * and, when the clause uses "that", offers "which" and/or "who" plus any missing commas as an
   * alternative for a non-restrictive reading.
   */
  private static NodePattern thatToWhichWho() {
    return NodePattern.custom((relcl, match) -> {
      // The clause's head is the modified noun; relative clauses always have one.
      String head = clauseHeadText(Objects.requireNonNull(relcl.head()));
      String message = "If this is a restrictive clause on '" + head + "', remove surrounding commas";
      // Prefers a "that" marker; otherwise takes the single subject, which may be a different word
      // and is checked on the next line.
      Node that = StreamEx.of(relcl.findDependents("mark")).findFirst(n -> n.hasForm("that"))
          .orElse(relcl.findSingleDependent("nsubj.*"));
      if (that != null && that.hasForm("that")) {
        List<Node> nouns = EnglishTreePatterns.findRelativeClauseHostCandidates(that, relcl);
        // For copular clauses the predicate itself also joins the animacy candidates.
        if (relcl.hasDependent("cop")) {
          nouns.add(relcl);
        }
        // Starts with both pronouns and removes one at the first decisive noun, then stops. A
        // human-like host such as "teacher" leaves only "who"; an inanimate host such as "book"
        // leaves only "which"; a noun of unknown animacy is skipped and the next candidate
        // decides.
        List<String> toSuggest = new ArrayList<>(List.of("which", "who"));
        for (Node noun : nouns) {
          Semantics.Animacy animacy = Semantics.animacy(noun);
          if (animacy == Semantics.Animacy.humanLike
              && !noun.nerLabels().has(SentenceWithNERAnnotations.Annotation.Label.MISC)) {
            toSuggest.remove("which");
            break;
          }
          if (animacy == Semantics.Animacy.inanimate) {
            toSuggest.remove("who");
            break;
          }
        }
        // The corrector offers each remaining pronoun as a separate replacement for "that".
        NodeCorrector corrector = NodeCorrector.replace(that, toSuggest);
        // Commas around the clause are computed with the same opening and closing boundary
        // patterns used elsewhere; null means both commas are already there.
        PhraseCommaChange change = CommaLicense.forPhrase(relcl, CommaLicense.NeedCommas.around)
            .addMissingCommas(commaOrOpening, commaOrClosing);
        if (change != null) {
          corrector = corrector.join(change.correct());
          // When a comma is inserted before the clause, the report range moves to that position so
          // the highlight covers the insertion point.
          if (change.changeBefore() != null) {
            Tree tree = relcl.tree();
            match = match.withReportedRange(PhraseCommaChange.mainReportedRange(tree, change.changeBefore()), tree);
          }
        }
        match = match.withCorrector(corrector);
        // Yields, for instance, "...; otherwise, use 'which' or 'who'" when both pronouns survive.
        return match.withMessage(message + "; otherwise, use "
            + StreamEx.of(toSuggest).map(s -> "'" + s + "'").joining(" or "));
      }
      // No "that" found: only the message is set, and any correction comes from
      // removeSurroundingCommas combined with this pattern by the callers.
      return match.withMessage(message);
    });
  }

  /**
   * Builds the head text for messages: the head word, a directly following flat part ("New" +
   * "York"), and "..." when the head has a conjunct after the next word, as in "apples...".
   */
  private static String clauseHeadText(Node head) {
    String headText = head.form();
    Node next = head.nextNode();
    if (next != null) {
      // Only a flat part that is the very next token is appended, so split names are not
      // reordered.
      if (next.head() == head && next.hasHeadRelation("flat")) {
        headText = headText + " " + next.form();
      }
      if (head.allDependents().stream().anyMatch(n -> n.isAfter(next) && n.hasHeadRelation("conj"))) {
        headText = headText + "...";
      }
    }
    return headText;
  }

  /**
   * Removes commas at the phrase's start and end that no license requires, highlighting and
   * correcting them; null when no such comma exists. touchHierarchy is added to the result.
   */
  static final NodePattern removeSurroundingCommas = NodePattern.custom((node, match) -> {
    PhraseCommaChange change = PhraseCommaChange.removeSurroundingCommas(node.phraseStart(), node.phraseEnd(), unmandatedComma);
    return change == null ? null : change.highlightAndCorrect(match);
  }).and(CommonPatterns.touchHierarchy);

  /**
   * Missing commas after or around introductory and linking phrases, plus two removals: an extra
   * comma after "however" used as a degree adverb, and a comma after a sentence-initial time word
   * that is not introductory.
   */
  private static NodePattern adverbialComma() {
    // A phrase is complex when it has a preposition, subject or object; trailing "if"/"when"
    // clauses are excluded because they rarely need a comma.
    NodePattern complex = NodePattern.N.withDependent("case|nsubj.*|obj")
        .andNot(NodePattern.N.afterHead().withDependent("mark", NodePattern.N.form("if|when")));
    // A phrase with a head before the "Adverbial" whose phrase ends right before an "as" marking
    // that same head, such as a comparison continuing past the phrase; its end is unclear, so no
    // comma is suggested.
    NodePattern unclearEnding = complex.withHead(NodePattern.N.markAs("Head").before("Adverbial"))
        .withPhraseEnd(NodePattern.N.directlyBefore(NodePattern.N.form("as")
            .withHead("mark", NodePattern.N.withHead(NodePattern.N.alreadyMarkedAs("Head")))));
    // An oblique phrase before its head, marked "Obl", used to allow "in turn" after another
    // fronted oblique.
    NodePattern frontedObl = NodePattern.N.markAs("Obl").withHead("obl", NodePattern.N.after("Obl"));
    NodePattern afterLinkingWord = NodePattern.N.directlyAfter(NodePattern.N.form("so|and"));
    // Root tagged VB that could also be a noun, with an oblique ending right before it, hinting
    // that the oblique and root form a misparsed compound noun.
    NodePattern withMisparsedCompound = NodePattern.N.withHead("obl",
            NodePattern.ROOT.pos("VB").potentialPos("NN.*").markAs("VB"))
        .withPhraseEnd(NodePattern.N.directlyBefore("VB"));
    // Adverbials that need commas: first phrases, complex phrases, "in turn" after a fronted
    // oblique, and fronted linking adverbs not after "so"/"and", not before punctuation, and not
    // between an auxiliary or subject and its verb. It excludes unclear endings, misparsed
    // compounds, advmods before a cc, and local-tree phrases already containing a comma.
    NodePattern adverbialInNeedOfCommas = commaAdverbial.andOr(
            CommonPatterns.firstPhrase,
            NodePattern.or(
                complex.andNot(Commas.inTurn),
                Commas.inTurn.withPrevSibling(NodePattern.or(CommonPatterns.comma.withPrevSibling(frontedObl), frontedObl)),
                Commas.adverbsToFrontWithComma.andNot(afterLinkingWord)
                    .andNot(NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("punct")))
                    .andNot(NodePattern.N.markAs("Adverb")
                        .withHead(NodePattern.N.after("Adverb")
                            .withDependent("cop|aux.*|nsubj.*", NodePattern.N.before("Adverb"))))
            ).andNot(unclearEnding))
        .andNot(withMisparsedCompound)
        .andNot(NodePattern.N.withNextSibling(NodePattern.N.withHeadRelation("advmod"))
            .directlyBefore(NodePattern.N.withHeadRelation("cc")))
        .andNot(NodePattern.N.inLocalTree().withPhraseEnd(NodePattern.N.markAs("End"))
            .anyMatchUntil("End", CommonPatterns.comma));
    // A comma before the phrase is also needed when it does not start after "and", "but", "or",
    // "that" or "so" and its previous sibling is not itself an adverbial needing commas.
    NodePattern needsCommaBefore = NodePattern.N
        .withPhraseStart(NodePattern.N.directlyAfter(NodePattern.not(NodePattern.N.form("and|but|or|that|so"))))
        .andNot(NodePattern.N.withPrevSibling(adverbialInNeedOfCommas));
    return NodePattern.or(
        adverbialInNeedOfCommas.and((node, match) -> {
          // Picks the phrase kind for the message by span and tag.
          Node start = node.phraseStart();
          Node end = node.phraseEnd();
          String kind = Commas.anyRelcl.matches(node) ? "an adverbial phrase"
              : start != end && node.hasPos("VB[NG]") ? "a participial phrase"
              : start != end ? "a linking/introductory phrase" : "a linking/introductory word";
          // Around versus after comes from needsCommaBefore: a mid-sentence phrase gets commas on
          // both sides, while a first phrase gets one after it.
          return addCommas(node, match,
              needsCommaBefore.matches(node) ? CommaLicense.NeedCommas.around : CommaLicense.NeedCommas.after,
              kind);
        }),
        NodePattern.N.form("however").includeIntoReport()
            .directlyBefore(CommonPatterns.comma.includeIntoReport()
                .directlyBefore(Commas.howeverContinuationNoComma.andNot(NodePattern.N.inLocalTree().noPotentialPos("JJ")))
                .message(REMOVE_HOWEVER_COMMA_MSG)
                .correct(NodeCorrector.replace(""))),
        CommonPatterns.firstWord.and(Semantics.timePoints).noForm("before").includeIntoReport()
            .andOr(
                NodePattern.N.withHead("advmod|obl:tmod", NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?")),
                NodePattern.N.withHeadRelation("case"))
            .message("Don’t add a comma after '$_' at the beginning of a sentence unless it is an introductory word")
            .directlyBefore(removeUnmandatedComma)
            .noForm("now|then")
    );
  }

  /**
   * A quote in closing position.
   */
  private static final NodePattern seemsClosingQuotation = EnglishTreePatterns.aposOrQuote.and(Quotes.closingPosition);
  /**
   * A quote in opening position.
   */
  private static final NodePattern seemsOpeningQuotation = EnglishTreePatterns.aposOrQuote.and(Quotes.openingPosition);

  /**
   * Left-edge boundary for comma insertion: any punctuation except a closing-looking quote that
   * does not follow other punctuation, plus arrows. It keeps a new comma from being placed against
   * a closing quote of an earlier quotation.
   */
  static final NodePattern commaOrOpening = NodePattern.or(
      NodePattern.PUNCT.andNot(seemsClosingQuotation.andNot(NodePattern.N.directlyAfter(NodePattern.PUNCT))),
      CommonPatterns.arrow);

  /**
   * Right-edge boundary: punctuation other than backtick runs, opening quotes and tokens right
   * after an opening quote, plus arrows.
   */
  static final NodePattern commaOrClosing = NodePattern.or(
      NodePattern.PUNCT.noForm("``+")
          .andNot(seemsOpeningQuotation)
          .andNot(NodePattern.N.directlyAfter(seemsOpeningQuotation)),
      CommonPatterns.arrow);

  /**
   * Regex character class spliced into wrongApostrophe's patterns; any one of these characters in
   * apostrophe position is reported and rewritten to U+2019.
   */
  static final String aposTypos = "[\u00b4\u2032`;<>4\"!@#$%^&*()+]";

  /**
   * Chooses between commas around the phrase and a comma only after it by testing needsCommaBefore
   * on the phrase head. Passing the unconstrained NodePattern.N requests commas on both sides.
   */
  private static NodePattern surroundWithCommas(NodePattern needsCommaBefore, String phraseKind) {
    return NodePattern.custom((head, match) -> addCommas(head, match,
        needsCommaBefore.matches(head) ? CommaLicense.NeedCommas.around : CommaLicense.NeedCommas.after,
        phraseKind));
  }

  /**
   * Computes comma insertions for a phrase under the requested need. It returns null when neither
   * side needs a comma, which callers treat as no match.
   */
  @Nullable
  static PhraseCommaChange addCommasQuoteAware(Node head, CommaLicense.NeedCommas need) {
    CommaLicense license = CommaLicense.forPhrase(head, need);
    NodeCorrector changeBefore = insertCommaQuoteAware(license.firstCommaInsertionPosition(commaOrOpening));
    NodeCorrector changeAfter = insertCommaQuoteAware(license.secondCommaInsertionPosition(commaOrClosing));
    if (changeBefore == null && changeAfter == null) {
      return null;
    }
    return new PhraseCommaChange(license.start, license.end, changeBefore, changeAfter);
  }

  /**
   * Highlights and corrects through the computed change, then picks the before/after/around
   * wording according to which sides changed; null propagates when nothing changes.
   */
  @Nullable
  private static NodeMatch addCommas(Node head, NodeMatch match, CommaLicense.NeedCommas need, String phraseKind) {
    PhraseCommaChange change = addCommasQuoteAware(head, need);
    return change == null ? null
        : change.highlightAndCorrect(match)
            .withMessage(change.selectMessage(
                "Missing comma before " + phraseKind + "?",
                "Missing comma after " + phraseKind + "?",
                "Missing commas around " + phraseKind + "?"));
  }

  /**
   * Package-level entry for other rules that need commas around a non-restrictive clause.
   */
  static NodeMatch addCommasAround(Node head, NodeMatch match) {
    return addCommas(head, match, CommaLicense.NeedCommas.around, "a non-restrictive clause");
  }

  /**
   * a clause attached as parataxis after its head with no punctuation before it
   */
  static final NodePattern unseparatedParataxis = NodePattern.N.withHeadRelation("parataxis").afterHead()
      .withPhraseStart(NodePattern.N.directlyAfter(NodePattern.not(NodePattern.PUNCT)));

  /**
   * Turns an insertion point into a corrector; null in, null out. In US and Canadian English a
   * comma after a closing quote goes inside it, so "“Hello” said" becomes "“Hello,” said";
   * otherwise the comma goes directly after the token.
   */
  private static NodeCorrector insertCommaQuoteAware(@Nullable Node beforeComma) {
    if (beforeComma == null) {
      return null;
    }
    // in American and Canadian English, the comma goes inside the closing quote
    if (EnglishTreePatterns.aposOrQuote.matches(beforeComma) && Quotes.closingPosition.matches(beforeComma)
        && punctBeforeQuotesVariant.matches(beforeComma)) {
      return NodeCorrector.insertBefore(beforeComma, ",");
    }
    return CommaLicense.addCommaDirectlyAfter(beforeComma);
  }

  /**
   * True when the phrase's last token is the punctuation or is directly before it.
   */
  static NodePattern hasPunctuationAfter(NodePattern punct) {
    return NodePattern.N.withPhraseEnd(NodePattern.or(punct, NodePattern.N.directlyBefore(punct)));
  }

  /**
   * True when the phrase's first token is the punctuation or is directly after it.
   */
  static NodePattern hasPunctuationBefore(NodePattern punct) {
    return NodePattern.N.withPhraseStart(NodePattern.or(punct, NodePattern.N.directlyAfter(punct)));
  }

  /**
   * Interrogative root clauses that end without "?". Declarative word order, "may" requests,
   * sentences containing "?", ";" or ":", mid-sentence or prepositional ellipses, "!" glued to a
   * quote, "why don't you..." and "don't you try/dare..." suggestions are left alone.
   */
  private static NodePattern missingQuestionMark() {
    // A final "." or "!" is replaced with "?" and the report covers the previous word and the
    // mark; any other final token gets "?" appended, and a trailing ellipsis is optionally turned
    // into "?".
    NodePattern addQuote = NodePattern.or(
        NodePattern.N.form("[.!]")
            .and((node, match) -> match.withReportedRange(Objects.requireNonNull(node.prevNode()).startOffset(),
                node.endOffset(), node.tree()))
            .correct(NodeCorrector.replace("?")),
        NodePattern.not(NodePattern.N.form("\\?")).correct(NodeCorrector.insertAfter("?"))
            .andOptionally(CommonPatterns.ellipsis.correct(NodeCorrector.replace("?")))
    );
    // Subject as the first word (or right after "what"), or a sentence-initial wh-word whose
    // subject is the last word, gives a statement-like word order.
    NodePattern normalWordOrder = NodePattern.or(
        NodePattern.N.withDependent("nsubj.*", NodePattern.or(
            CommonPatterns.firstWord,
            NodePattern.N.directlyAfter(CommonPatterns.firstWord.form("what")))),
        Questions.whWord.and(CommonPatterns.firstWord).withDependent("nsubj", CommonPatterns.lastWord)
    );
    // Reuses the quote pattern's regex so form sequences can place "!" right beside a quote.
    String aposOrQuote = EnglishTreePatterns.aposOrQuote.getFormRegex();
    // "!" glued to a quote on either side means the exclamation deliberately replaces the question
    // mark.
    NodePattern exclOverridesQuestion = NodePattern.or(
        NodePattern.N.inFormSequence(0, "!", aposOrQuote).noSpaceAfter(),
        NodePattern.N.inFormSequence(1, aposOrQuote, "!").noSpaceBefore()
    );
    NodePattern ignore = NodePattern.or(
        NodePattern.N.form(".*[?;:].*"),
        CommonPatterns.ellipsis.andOr(
            NodePattern.not(CommonPatterns.lastToken),
            NodePattern.N.directlyAfter(NodePattern.or(NodePattern.N.pos("IN"), NodePattern.N.form("a")))),
        exclOverridesQuestion
    );
    // "why don't you + verb" with a pronoun, which is a suggestion rather than a real question.
    NodePattern whyDontYou = NodePattern.N.withDependent("advmod",
        NodePattern.N.form("why").withNeighbor(1, NodePattern.N.lemma("do"))
            .withNeighbor(2, EnglishTreePatterns.negation)
            .withNeighbor(3, NodePattern.N.pos("PRP"))
            .withNeighbor(4, NodePattern.N.pos("VBP?")));
    // When the sentence opens with a quotation, the end check skips back over the closing quote so
    // the "?" goes inside it; otherwise the phrase end is checked directly.
    return NodePattern.ROOT.and(Questions.question)
        .noDependents("aux", NodePattern.N.form("may").beforeHead())
        .andNot(ignore)
        .andNot(NodePattern.N.inSentenceWith(ignore))
        .withPhraseStart(NodePattern.N)
        .withPhraseEnd(NodePattern.N)
        .message(MISSING_QUESTION_MARK_MSG)
        .andNot(NodePattern.N.withDependent("cop|aux|aux:pass").withDependent("parataxis"))
        .andNot(normalWordOrder)
        .andNot(NodePattern.N.inFormSequence(3, "are|do|is", "n.t", ".*", "something")
            .directlyAfter(NodePattern.N.pos("PRP")))
        .andNot(whyDontYou)
        .andNot(NodePattern.N.form("try|give|hang|dare|worry|go")
            .withPhraseStart(NodePattern.N.inFormSequence(0, "do", "n.t", "you")))
        .andOr(
            NodePattern.N.withPhraseStart(EnglishTreePatterns.quotations)
                .withPhraseEnd(CommonPatterns.skipBack(EnglishTreePatterns.quote, addQuote)),
            NodePattern.N.withPhraseEnd(addQuote));
  }

  /**
   * Root statements lacking final punctuation. A statement ending in "?" gets "." offered unless
   * it could be a misparsed or informal question; a statement ending in neither "!" nor "?" gets
   * "." appended after the phrase.
   */
  private static NodePattern missingDot() {
    // Inverted auxiliary or copula before the subject, or a subjectless determiner phrase headed
    // by a copula, may be a question the parser did not recognize.
    NodePattern possiblyMisparsedQuestion = NodePattern.or(
        NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", NodePattern.N.markAs("Subj"))
            .withDependent("cop|aux|aux:pass", NodePattern.N.before("Subj")),
        NodePattern.N.withDependent("cop", CommonPatterns.firstChildPhrase).withDependent("det")
            .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl|aux.*")
    );
    // The phrase end, looking back past closing quotes, must not contain ".", "!" or an ellipsis
    // character, so sentences that are already terminated are never matched.
    return EnglishTreePatterns.clause.withHeadRelation("root").andNot(Questions.question)
        .withPhraseEnd(NodePattern.not(CommonPatterns.skipBack(EnglishTreePatterns.aposOrQuote,
            NodePattern.N.form(".*[.!\u2026].*"))))
        .andOr(
            NodePattern.not(possiblyMisparsedQuestion).andNot(possiblyInformalQuestion)
                .andNot(WordOrder.topLevelInvertedQuestion)
                .withPhraseEnd(NodePattern.N.form("\\?").includeIntoReport()
                    .directlyAfter(NodePattern.N.includeIntoReport())
                    .correct(NodeCorrector.replace(".")))
                .message("This sentence does not look like a question"),
            NodePattern.N.withPhraseEnd(NodePattern.not(CommonPatterns.skipBack(EnglishTreePatterns.aposOrQuote,
                    NodePattern.N.form("[!?]"))))
                .correct(NodeCorrector.insertAfterPhrase("."))
                .message("No punctuation mark at the end of the sentence?"));
  }

  /**
   * Two checks. The first finds a fronted subordinate clause without a following comma and adds
   * one, or commas around it after "then"; the rule example "If it does not rain heavily we will
   * stay home" gets a comma after "heavily". The second finds an unlicensed comma before a
   * trailing "if"/"when" clause and removes it, as in "We will call you, when we need you".
   */
  private static NodePattern subordination() {
    // Proper nouns and time units before "when" often start an appositive "when" clause that keeps
    // its comma.
    NodePattern isTimeOrPlace = NodePattern.or(NodePattern.N.pos("NNP"), Semantics.timeUnits);
    // Next sibling kinds showing that a "when"/"where" head is not itself subordinate.
    NodePattern notSubordinate = NodePattern.not(NodePattern.N.withHeadRelation("(advcl|mark|advmod|punct)"));
    NodePattern afterThen = NodePattern.N.withPrevSibling(NodePattern.N.form("then"));
    // advcl carrying the same marker word as "Mark", which points to a misparsed second conjunct.
    NodePattern misparsedConjHead = NodePattern.N.withHeadRelation("advcl")
        .withDependent("mark|advmod", NodePattern.N.sameWordAs("Mark"));
    return NodePattern.or(
        // a fronted subordinate clause without a comma after it
        NodePattern.N.beforeHead().withDependent("nsubj")
            .noDependents("mark|advmod", NodePattern.N.directlyAfter(NodePattern.N.form("that")))
            .withHead("advcl", NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?"))
            .andOr(
                NodePattern.custom(node -> node.phraseStart().forward().takeWhile(n -> n != node.phraseEnd()).count() >= 5),
                NodePattern.or(
                        NodePattern.N.pos("MD"),
                        NodePattern.N.lemma("do|have|be").andNot(NodePattern.N.directlyBefore(NodePattern.N.form("to"))))
                    .noDependents(NodePattern.N.afterHead().noLemma("not"))
                    .withHead(NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?",
                        NodePattern.not(SubjectVerbAgreement.possiblyMisattachedNP))),
                afterThen)
            .withPhraseEnd(NodePattern.N.directlyBefore(NodePattern.not(NodePattern.N.withHeadRelation("cc")))
                .andOr(NodePattern.N.spaceAfter(), NodePattern.N.directlyBefore(commaOrClosing)))
            .andNot(NodePattern.N.withPhraseStart(NodePattern.N.inFormSequence(0, "only", "if|when|after"))
                .withPhraseEnd(NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("aux"))))
            .andNot(NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound")))
            .andNot(NodePattern.N.withNextSibling(NodePattern.or(
                NodePattern.N.withHeadRelation("mark"),
                NodePattern.N.withHeadRelation("advcl").noDependents(NodePattern.N.beforeHead()),
                NodePattern.N.withHeadRelation("advmod").withNextSibling(CommonPatterns.comma),
                NodePattern.N.inLocalTree().withHeadRelation("advcl").pos("VBG")
                    .withDependent("mark", NodePattern.N.form("when")))))
            .andNot(NodePattern.N.withPhraseEnd(NodePattern.N.withHeadRelation("nmod"))
                .withNextSibling(NodePattern.N.withHeadRelation("obl")))
            .andNot(NodePattern.N.withNextSibling(NodePattern.N.inFormSequence(1, "so", "far")))
            .andNot(NodePattern.N.withPhraseEnd(NodePattern.or(
                NodePattern.N.withHeadRelation("advcl").directlyBefore(NodePattern.N.form("that")),
                NodePattern.N.pos("W.*"))))
            .and(surroundWithCommas(afterThen, "a subordinate clause")),
        // a redundant comma before a trailing subordinate clause
        NodePattern.N.afterHead().withDependent("nsubj(:pass|:outer)?|csubj(:pass)?")
            .withDependent("mark|advmod",
                CommonPatterns.firstChildPhrase.andOr(
                    NodePattern.N.form("if")
                        .directlyAfter(NodePattern.not(NodePattern.N.form("especially|only|particularly|even"))),
                    NodePattern.N.form("when")
                        .directlyAfter(NodePattern.not(isTimeOrPlace)
                            .andNot(CommonPatterns.comma.directlyAfter(isTimeOrPlace))
                            .andNot(CommonPatterns.comma.directlyAfter(NodePattern.N.pos("NNS?|CD|JJ")))
                            .andNot(CommonPatterns.comma.directlyAfter(NodePattern.N.withHead(
                                CommonPatterns.parenthesizedPhrase.withPrevSibling(CommonPatterns.withNumberLikeForm))))))
                    .markAs("Mark"))
            .markAs("Subordinate")
            .withHead("advcl|ccomp",
                NodePattern.or(EnglishTreePatterns.clause, NodePattern.N.pos("VBG"))
                    .withDependent(".*", NodePattern.not(NodePattern.PUNCT).before("Subordinate"))
                    .noDependents("mark", NodePattern.or(Questions.whWord, NodePattern.N.sameWordAs("Mark"))))
            .noDependents("mark|advmod",
                NodePattern.N.form("when|where")
                    .withHead("mark|advmod", NodePattern.N.withNextSibling(NodePattern.or(
                        EnglishTreePatterns.anyPunct.withNextSibling(notSubordinate),
                        notSubordinate))))
            .andNot(NodePattern.N.inFormSequence(2, "if", "you", "will"))
            .andNot(NodePattern.N.lemma("do|have")
                .directlyAfter(NodePattern.N.pos("PRP.*").directlyAfter(NodePattern.N.form("if")))
                .directlyBefore(NodePattern.N.form("\\?")))
            .andNot(NodePattern.N.inFormSequence(3, "if", "that|this|it", "[i'\u2019`\u2018]s|was|were", "possible"))
            .andNot(NodePattern.custom(advcl -> hasInternalCommas(advcl, null)))
            .andNot(NodePattern.N.withDependent("conj").andOr(
                NodePattern.N.withHead(NodePattern.N.withHead("xcomp", misparsedConjHead)),
                NodePattern.N.withPrevSibling(CommonPatterns.comma.withPrevSibling(misparsedConjHead))))
            .and(hasPunctuationBefore(removeUnmandatedComma.markAs("Comma")))
            .andNot(NodePattern.markedNodeMatches("Mark", NodePattern.N.form("when"))
                .and(NodePattern.markedNodeMatches("Comma", NodePattern.N.directlyAfter(Semantics.timePoints))))
            .withPhraseEnd(NodePattern.N.reportRangeTo("Comma", ReportingKind.Hover))
            .message(REDUNDANT_SUBORDINATION_COMMA_MSG)
    );
  }

  /**
   * Whitespace and punctuation-shape checks, most delegated to FormattingIssues with English
   * messages and exceptions.
   */
  private static NodePattern formattingIssues() {
    // A token after its head with a "case" relation, i.e. possessive "'s".
    NodePattern isPossessive = NodePattern.N.afterHead().withHeadRelation("case");
    // Spaces inside contractions or possessives. The token starts with an apostrophe and follows a
    // word of letters; any space around the apostrophe is removed and the rest of the suffix kept.
    NodePattern contractionWhitespace = EnglishTreePatterns.startsWithApostrophe.directlyAfter(CommonPatterns.letterWord)
        .and((node, match) -> {
          int offset = node.startOffset();
          String text = node.tree().text();
          Node next = node.nextNode();
          Node prev = node.prevNode();
          if (offset > 0 && offset < text.length() - 1 && next != null && prev != null
              && (CharUtil.isAnySpace(text.charAt(offset - 1)) || CharUtil.isAnySpace(text.charAt(offset + 1)))) {
            String form = node.form();
            // the apostrophe and the suffix may be a single token
            boolean joined = form.length() > 1;
            // The suffix must be followed by a space; a glued continuation means the token is not
            // a separate contraction.
            if (!NodePattern.N.spaceAfter().matches(joined ? node : next)) {
              return null;
            }
            String after = joined ? form.substring(1) : next.form();
            // Only known contraction suffixes are fixed, compared in lowercase.
            if (ToggleContraction.CONTRACTION_SUFFIXES.contains(after.toLowerCase(Locale.ROOT))) {
              // Replaces the text from the end of the previous word to the end of the apostrophe
              // with the apostrophe alone. With the rule example "It ’s" as a single suffix token,
              // the space and apostrophe become one apostrophe, giving "It’s".
              NodeCorrector corrector = NodeCorrector.rawReplace(
                  new TextRange(prev.endOffset(), joined ? offset + 1 : next.startOffset()), form.substring(0, 1));
              String msg = isPossessive.matches(node) ? "Write possessive apostrophes without spaces"
                  : WRITE_CONTRACTIONS_WITHOUT_SPACES;
              return match.withMessage(msg).withReportedNodes(prev, node, joined ? null : next)
                  .withCorrector(corrector);
            }
          }
          // Spaces around apostrophes that are not followed by contraction suffixes are left to
          // other checks.
          return null;
        })
        .andNot(TreeMigration.revise("check after tokenization changes",
            CommonPatterns.beforeSkipping(NodePattern.N.form(ToggleContraction.CONTRACTION_SUFFIXES),
                NodePattern.N.lemma("(af|pre|suf|in|post)fix"))));
    // A hyphen with space before and none after, which can open hyphen-delimited highlighting.
    NodePattern hyphenMarkupStart = CommonPatterns.HYPHEN_NODE.noSpaceAfter().spaceBefore();
    // Closing hyphen of such highlighting, recognized only when an opening hyphen appears earlier.
    NodePattern hyphenMarkupEnd = CommonPatterns.HYPHEN_NODE.spaceAfter().noSpaceBefore()
        .and(n -> n.back().anyMatch(hyphenMarkupStart::matches));
    // Three spaced periods form an ellipsis, not doubled punctuation.
    NodePattern spacedEllipsis = NodePattern.N.inFormSequence(1, "\\.", "\\.", "\\..*").spaceAround();
    // Independent alternatives; each sub-pattern supplies its own message and corrector.
    return NodePattern.or(
        FormattingIssues.doublePunctuation.message(TOO_MANY_PUNCTUATION_MARKS).andNot(spacedEllipsis),
        wrongApostrophe(),
        incompleteOptionalPluralParen,
        FormattingIssues.punctWhitespace(m -> "There should be no space before "
                + punctuationName(m.anchor().form()) + " and a single space after it")
            .andNot(NodePattern.N.noSpaceAfter()
                .directlyAfter(NodePattern.N.noSpaceAfter().formCaseSensitive("[a-z]{1,5}")))
            .andNot(CommonPatterns.colon.noSpaceAfter().directlyBefore(NodePattern.N.formCaseSensitive("[a-z]+")))
            .andNot(CommonPatterns.colon.noSpaceAfter().directlyBefore(NodePattern.N.form("\\d{1,4}"))
                .and(sentenceWithPort))
            .andNot(NodePattern.N.noSpaceAround().inFormSequence(1, "[A-Z]+", ":", "[A-Z]+"))
            .andNot(FormattingIssues.namedEmojiInColons),
        FormattingIssues.endWhitespace(m -> "Extra space before " + punctuationName(m.anchor().form())),
        contractionWhitespace,
        FormattingIssues.quoteWhitespace("Missing space?", "Unnecessary space?")
            .andNot(NodePattern.N.noSpaceAfter().directlyBefore(NodePattern.N.form("s"))),
        EnglishTreePatterns.quotes.asymmetricalRule(Set.of("\u201d", "`", "\""))
            .message("Consider using matching quotation marks"),
        FormattingIssues.joinAdjacentFixes(
            NodePattern.N.form("[\u201c(]")
                .and(PairedPunctuation.Opening.checkSpace("Missing space", "Unnecessary space")),
            NodePattern.N.form("[\u201d)]")
                .and(PairedPunctuation.Closing.checkSpace("Missing space", "Unnecessary space"))),
        FormattingIssues.multiWhiteSpace("Multiple space"),
        FormattingIssues.trailingComma(EnglishTreePatterns.clause.andNot(NodePattern.N.pos("NN.*").noDependents("cop"))
            .noFormCaseSensitive("Thank")
            .andNot(CommonPatterns.firstWord.and(CommonPatterns.lastWord).form("please"))
            .andNot(EnglishTreePatterns.imperativePossible), "Unfinished sentence?"),
        FormattingIssues.wordSplittingHyphen(UNNECESSARY_HYPHEN)
            .directlyAfter(NodePattern.not(NodePattern.N.form("co"))),
        FormattingIssues.singleHyphenWhitespace("Unnecessary space?", "Missing space?", NodePattern.or())
            .directlyBefore(NodePattern.not(NodePattern.or(
                NodePattern.N.pos("CC"),
                NodePattern.N.withHeadRelation("cop"))).noForm(".|to"))
            .andNot(NodePattern.N.withNeighbor(-2, NodePattern.N.lemma("prefix")))
            .andNot(NodePattern.N.directlyAfter(NodePattern.or(
                NodePattern.N.form(".*\\W.*"),
                CommonPatterns.conjBeforeHead)))
            .andNot(NodePattern.N.directlyAfter(NodePattern.N.withHeadRelation("amod")
                    .directlyAfter(NodePattern.N.withHeadRelation("det|nmod:poss|case")))
                .directlyBefore(NodePattern.N.withHeadRelation("nsubj.*|i?obj|obl.*|nmod.*")))
            .andNot(FormattingIssues.hyphenTextHighlightingStart)
            .andNot(CommonPatterns.insideQuotes)
            .andNot(hyphenMarkupEnd),
        FormattingIssues.leadingHyphen(UNNECESSARY_HYPHEN),
        FormattingIssues.sentenceStartingPunctuation("Incorrect sentence-starting punctuation"),
        wordInternalPunctuation,
        joinedNumberWord,
        FormattingIssues.noSpaceWithBrackets("Missing space?"),
        FormattingIssues.excessiveEllipsis("Unusually long ellipsis"),
        FormattingIssues.colonDash("Start list items on a new line")
    );
  }

  /**
   * Placement of punctuation relative to closing quotes, driven by the English variant. It has
   * three parts: marks on both sides of a closing quote, marks that belong inside (US/CA style, or
   * "?" of a quoted question), and marks that belong outside (GB/AU/NZ style, or "?" of a
   * whole-sentence question).
   */
  private static NodePattern quotePunctuation() {
    // Periods and commas are the marks whose position depends on the variant.
    NodePattern variantDependent = NodePattern.N.form("[.,]");
    NodePattern questionSentence = NodePattern.ROOT.and(Questions.question);
    // Requires exactly one quote between the marked "Head" and this quote, so the quote clearly
    // closes the clause's quotation.
    NodePattern singleQuoteUntilHead = NodePattern.custom((quote, match) ->
        match.getMarkedNode("Head").nextUntil(quote).filter(EnglishTreePatterns.aposOrQuote::matches).count() == 1 ? match : null);
    // "inside" when the mark currently follows a quote (so moving it in is suggested), otherwise
    // "outside". Variant-dependent marks get a country qualifier, giving the rule example "A comma
    // should be placed inside quotation marks in American English".
    NodePattern movementMessage = NodePattern.custom((node, match) -> {
      String expected = EnglishTreePatterns.aposOrQuote.matches(node.prevNode()) ? "inside" : "outside";
      Setting.Value variant = EnglishParameters.VARIANT.getValueObject(node.tree());
      String message = StringTools.uppercaseFirstChar(punctuationName(node.form())) + " should be placed "
          + expected + " quotation marks";
      if (variant != null && variantDependent.matches(node)) {
        message = message + " in " + EnglishParameters.Variant.countryAdj(variant) + " English";
      }
      return match.withMessage(message);
    });
    // "?" attached to a root question, meaning the whole sentence is the question.
    NodePattern questionOutsideQuotes = NodePattern.N.withHead("punct", questionSentence.markAs("Head"))
        .and(singleQuoteUntilHead);
    // Token right before a question phrase that starts after it (marked "Start").
    NodePattern beforeQuestionStart = NodePattern.N.directlyBefore(NodePattern.N.markAs("Start")
        .inPhrase(Questions.question.after("Start")));
    // The quoted material itself is a question: a non-root question phrase starting right after a
    // quote, or an opening quote right before a question, or a wh-word between the opening quote
    // and the mark.
    NodePattern questionInsideQuotes = NodePattern.or(
        NodePattern.N.inPhrase(Questions.question.andNot(NodePattern.ROOT)
            .withPhraseStart(NodePattern.N.directlyAfter(EnglishTreePatterns.aposOrQuote))),
        NodePattern.custom(n -> {
          Node openingQuote = n.back().findFirst(EnglishTreePatterns.aposOrQuote::matches).orElse(null);
          return beforeQuestionStart.matches(openingQuote)
              || n.back().takeWhile(nn -> nn != openingQuote).anyMatch(Questions.whWord::matches);
        }));
    // Period right before the final token.
    NodePattern closingQuotationPeriod = CommonPatterns.dot.directlyBefore(CommonPatterns.lastToken);
    // A comma with another quote later in the sentence is internal to the quotation.
    NodePattern quotationInternalPunctuation = CommonPatterns.comma
        .and(n -> n.forward().skip(2).anyMatch(EnglishTreePatterns.aposOrQuote::matches));
    // "!" and "?" on both sides of a quote with different marks carry separate meanings.
    NodePattern exclWithQuestion = NodePattern.N.form("[!?]")
        .withNeighbor(2, NodePattern.N.form("[!?]").andNot(NodePattern.N.sameWordAs(-2)));
    // Mark glued to a following word looks like code, such as a string literal followed by a
    // method call.
    NodePattern codeFragmentWithStringLiteral = NodePattern.N.noSpaceAfter()
        .directlyBefore(CommonPatterns.letterWord);
    return NodePattern.or(
        // punctuation marks on both sides of the closing quote
        FormattingIssues.punctQuoteSentenceEnd.and(Quotes.punctAllowedBeforeClosingQuote)
            .andNot(exclWithQuestion)
            .and((p1, match) -> {
              Node p2 = p1.neighbor(2);
              // Keeps the higher-ranked mark; on equal rank the second mark wins. For ".” ," the
              // period (8) beats the comma (0).
              String strongest = rankPunctuation(p1.form()) > rankPunctuation(p2.form()) ? p1.form() : p2.form();
              // With no variant set, both placements are offered.
              boolean genericEnglish = EnglishParameters.VARIANT.getValue(p1.tree()).isEmpty();
              boolean moveIn = genericEnglish || punctBeforeQuotesVariant.match(p1, match) != null;
              boolean moveOut = genericEnglish || punctAfterQuotesVariant.match(p1, match) != null;
              // For questions, placement follows where the question is: inside only, outside only,
              // both (prefer inside), or neither (offer both).
              if (strongest.contains("?")) {
                boolean questionOutside = questionOutsideQuotes.matches(p1);
                boolean questionInside = questionInsideQuotes.matches(p1.prevNode());
                if (!questionInside && !questionOutside) {
                  moveOut = true;
                  moveIn = true;
                } else if (questionInside && questionOutside) {
                  moveIn = true;
                  moveOut = false;
                } else {
                  moveIn = questionInside;
                  moveOut = questionOutside;
                }
              }
              // Moving in keeps the strongest mark before the quote and deletes the one after.
              if (moveIn) {
                match = match.withCorrector(NodeCorrector.replace(p1, strongest).join(NodeCorrector.replace(p2, "")));
              }
              // Moving out does the reverse; when both flags are set, both correctors are offered.
              if (moveOut) {
                match = match.withCorrector(NodeCorrector.replace(p2, strongest).join(NodeCorrector.replace(p1, "")));
              }
              // The mark that is not kept names the message.
              Node weakest = p1.form().equals(strongest) ? p2 : p1;
              String weakestName = punctuationName(weakest.form());
              // drop the article from the punctuation name
              int afterDet = weakestName.indexOf(' ');
              String msg = "Excessive " + weakestName.substring(afterDet + 1) + "?";
              return match.withMessage(msg);
            }),
        FormattingIssues.movePunctBeforeQuote.andOr(
                variantDependent.and(punctBeforeQuotesVariant).andNot(codeFragmentWithStringLiteral),
                CommonPatterns.lastToken.form("\\?")
                    .withHead("punct",
                        EnglishTreePatterns.clause.andNot(questionSentence).andNot(possiblyInformalQuestion).markAs("Head"))
                    .directlyAfter(singleQuoteUntilHead))
            .and(movementMessage),
        FormattingIssues.movePunctAfterQuote(AbbreviationPatterns.forSentenceTokenizer(Language.ENGLISH))
            .andOr(
                variantDependent.and(punctAfterQuotesVariant).andNot(closingQuotationPeriod)
                    .andNot(quotationInternalPunctuation),
                NodePattern.N.form("\\?").directlyBefore(CommonPatterns.lastToken).andNot(questionInsideQuotes)
                    .and(questionOutsideQuotes),
                NodePattern.N.form("[:;]"))
            .and(movementMessage)
    );
  }

  /**
   * Ranks by contained character: "!" 10, "?" 9, "." 8, ";" 7, ":" 6, others 0. Mixed forms take
   * the highest: "?!" ranks 10.
   */
  private static int rankPunctuation(String form) {
    if (form.contains("!")) {
      return 10;
    }
    if (form.contains("?")) {
      return 9;
    }
    if (form.contains(".")) {
      return 8;
    }
    if (form.contains(";")) {
      return 7;
    }
    if (form.contains(":")) {
      return 6;
    }
    return 0;
  }

  /**
   * Wrong characters in contractions. anotherPunct covers negative contractions such as "isn;t", a
   * detached "n;t" glued to the previous word, and suffixes such as ";ll" or ";s" on words in
   * auxiliary or argument roles without entity labels. The regex replacement keeps both sides and
   * inserts U+2019, turning "isn;t" into "isn’t".
   */
  private static NodePattern wrongApostrophe() {
    NodePattern anotherPunct = NodePattern.or(
            NodePattern.N.form("(is|are|were|was|had|has|have|did|does|do|could|must|should|would|need)n" + aposTypos + "t"),
            NodePattern.N.form("n" + aposTypos + "t").noSpaceBefore(),
            NodePattern.N.form("[a-z]*" + aposTypos + "(ll|s|d|m|re|ve)")
                .withHeadRelation("cop|aux|aux:pass|case|root|nsubj|nmod")
                .noLabel(".*")
                .noDependents("flat(:name)?"))
        .includeIntoReport()
        .andNot(NodePattern.N.directlyBefore(NodePattern.PUNCT.noSpaceAfter()))
        .andNot(NodePattern.N.directlyAfter(NodePattern.PUNCT.noSpaceAfter()))
        .andOptionally(NodePattern.N.noSpaceBefore().directlyAfter(NodePattern.N.includeIntoReport()))
        .correct(NodeCorrector.regexReplace("(.*)" + aposTypos + "(.*)", "$1\u2019$2"));
    // Contraction split by a space with the apostrophe missing, as in "isn t"; both tokens are
    // replaced by "isn’t".
    NodePattern space = NodePattern.N.inFormSequence(0,
            "(is|are|were|was|had|has|have|did|does|do|could|must|should|would|need)n", "t")
        .and((node, match) -> match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1),
            node.form() + "\u2019t")));
    return NodePattern.or(anotherPunct, space).message("Did you mean an apostrophe?");
  }

  /**
   * English name with article for common marks, used in messages; unknown forms get "this
   * punctuation mark".
   */
  static String punctuationName(String form) {
    return ",".equals(form) ? "a comma"
        : ";".equals(form) ? "a semicolon"
        : ":".equals(form) ? "a colon"
        : ".".equals(form) ? "a period"
        : "!".equals(form) ? "an exclamation mark"
        : "?".equals(form) ? "a question mark" : "this punctuation mark";
  }

  /**
   * List after "the following X" introduced by a comma instead of a colon. The first item is a
   * noun modified by "following" before the comma; the second item after the comma attaches to it
   * by conj or appos with nothing earlier in between. The comma becomes ":", turning "the
   * following links, Equifax" into "the following links: Equifax".
   */
  private static NodePattern listColon() {
    NodePattern firstItem = NodePattern.N.before("Comma").pos("NN.*")
        .withDependent("amod", NodePattern.N.form("following"));
    NodePattern secondItem = NodePattern.N.markAs("Second").after("Comma")
        .withHead("conj|appos", firstItem.noDependents("conj|appos|nmod", NodePattern.N.before("Second")));
    return CommonPatterns.comma.markAs("Comma").includeIntoReport()
        .directlyBefore(NodePattern.N.inPhrase(secondItem.noDependents("cc")))
        .directlyAfter(NodePattern.not(NodePattern.N.inPhrase(NodePattern.N.alreadyMarkedAs("Second"))).includeIntoReport())
        .message(LIST_COLON_MSG)
        .correct(NodeCorrector.replace(":"));
  }

  /**
   * Missing comma before a coordinating conjunction joining independent clauses. The conjunction
   * (marked "CC") attaches to a clause after it whose head is a main clause before it, and the
   * pair must be long, have several conjuncts, start with an ambiguous "and", or be complex
   * without a common introduction. The fix inserts ", " before the conjunction.
   */
  private static NodePattern commaBeforeCcClause() {
    NodePattern singleClauseIntros = NodePattern.N.form("overall");
    // "and"/"or" conjunctions.
    NodePattern ccAndOr = NodePattern.markedNodeMatches("CC", NodePattern.N.form("and|or"));
    // Phrase whose end is or precedes a comma.
    NodePattern endsWithComma = NodePattern.N.withPhraseEnd(NodePattern.or(
        CommonPatterns.comma,
        NodePattern.N.directlyBefore(CommonPatterns.comma)));
    // A shared introductory element already followed by a comma, an uncertainty adverb with
    // and/or, a discourse word, or a fronted advcl may govern both clauses, so no comma is needed
    // between them.
    NodePattern hasCommonIntro = NodePattern.or(
        NodePattern.N.withDependent("advmod|obl", NodePattern.N.beforeHead().and(endsWithComma).andNot(singleClauseIntros)),
        NodePattern.N.withDependent("advmod", NodePattern.N.form("maybe|possibly|seemingly").beforeHead()).and(ccAndOr),
        NodePattern.N.withDependent("discourse", NodePattern.N.beforeHead().and(endsWithComma)),
        NodePattern.N.withDependent("advcl", NodePattern.N.beforeHead())
    );
    NodePattern unitingExclamation = NodePattern.N.pos("NNP").withDependent("amod");
    // First clause: before the conjunction and either the root or a conj/parataxis of a root,
    // excluding exclamations, non-"be" clauses with ccomp, "be" right before the conjunction,
    // parenthesized parataxis and "either/neither" correlatives.
    NodePattern clauseBefore = NodePattern.N.before("CC")
        .and(NodePattern.or(
            NodePattern.ROOT,
            NodePattern.N.withHead("conj|parataxis", NodePattern.ROOT.andNot(unitingExclamation))))
        .noDependents("vocative", unitingExclamation)
        .andNot(NodePattern.not(NodePattern.N.lemma("be")).withDependent("ccomp"))
        .andNot(NodePattern.N.lemma("be").directlyBefore("CC"))
        .andNot(NodePattern.N.withHeadRelation("parataxis").and(ccAndOr).and(CommonPatterns.parenthesizedPhrase))
        .noDependents("cc:preconj", NodePattern.N.form("n?either"));
    // "and" right after a phrase that already ends in an "and" conjunct, which makes the grouping
    // ambiguous without a comma.
    NodePattern andAmbiguity = NodePattern.N.form("and").markAs("And")
        .directlyAfter(NodePattern.N.inPhrase(NodePattern.N.before("And").withHeadRelation("conj")
            .withDependent("cc", NodePattern.N.form("and"))));
    NodePattern isLikelyMainClause = NodePattern.N.withHeadRelation("root|parataxis");
    // Subordinate clause with a subject, excluding "for ... to" infinitives.
    NodePattern subordinateClause = NodePattern.N.withHeadRelation("advcl")
        .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?")
        .andNot(NodePattern.N.withDependent("mark", NodePattern.N.form("for"))
            .withDependent("mark", NodePattern.N.form("to")));
    NodePattern withPotentiallyMisparsedDash = NodePattern.N.withDependent("obl|compound",
        NodePattern.N.withDependent("punct", CommonPatterns.DASH_NODE));
    NodePattern misparsedExpl = NodePattern.N.form("it").afterHead().withHeadRelation("expl");
    NodePattern afterUnitingColon = NodePattern.N.withPhraseStart(CommonPatterns.skipForward(CommonPatterns.colon,
        NodePattern.N.directlyAfter(CommonPatterns.colon).noFormCaseSensitive("\\p{Ll}.*")));
    // Two verbal clauses sharing the same subject word where the first has no fronted argument and
    // the conjunction sits within 4 words of the second clause's argument start, as in "He looked
    // at and waved to her". The clauses share an argument, so no comma is added.
    NodePattern possiblySharingArgument = EnglishTreePatterns.verbalClause
        .withDependent("i?obj|obl.*", NodePattern.N.withPhraseStart(NodePattern.N.markAs("ArgStart")))
        .withDependent("nsubj", NodePattern.N.markAs("Subj2").noDependents())
        .withHead(EnglishTreePatterns.verbalClause
            .and(CommonPatterns.beforeSkipping(NodePattern.N.pos("IN"), NodePattern.N.alreadyMarkedAs("CC")))
            .withDependent("nsubj", NodePattern.N.sameWordAs("Subj2"))
            .noDependents("i?obj|obl.*", NodePattern.N.beforeHead()))
        .and((__, m) -> wordsBetween(m.getMarkedNode("CC"), m.getMarkedNode("ArgStart")) < 4 ? m : null)
        .andNot(NodePattern.markedNodeMatches("CC", NodePattern.N.form("for|although|so")));
    // Passive "be" without an earlier auxiliary means the auxiliary is shared with the first
    // clause.
    NodePattern auxEllipsis = NodePattern.N.withDependent("aux:pass", NodePattern.N.form("be").markAs("BeAux"))
        .noDependents("cop|aux|aux:pass", NodePattern.N.before("BeAux"));
    // An interrupting clause before its head that ends with a comma already separates the clauses.
    NodePattern interruptingClause = NodePattern.or(
            NodePattern.N.withHeadRelation("advcl").noDependents("punct", NodePattern.N.form("[()]")),
            NodePattern.N.withHeadRelation("advmod").withDependent("advcl|ccomp"),
            NodePattern.N.withHeadRelation("obl").withDependent("case", NodePattern.N.pos("VBG")))
        .beforeHead()
        .and(endsWithComma);
    // Second clause must have a subject (not a local-tree punctuated one), be a possible
    // imperative, or be thanks/apologies. It must also meet one of the length/complexity
    // conditions, lack a subordinating marker, an elided auxiliary or dependents before the
    // conjunction, and pass several misparse exclusions.
    NodePattern clauseAfter = NodePattern.or(
            NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl",
                NodePattern.not(NodePattern.N.inLocalTree().afterHead().withDependent("punct")).andNot(misparsedExpl)),
            EnglishTreePatterns.imperativePossible,
            Semantics.thanksApologies.withHead(EnglishTreePatterns.clause))
        .withHead("conj|parataxis|advcl", clauseBefore.markAs("ClauseBefore"))
        .andOr(
            NodePattern.custom(clause2 -> hasManyConjuncts(Objects.requireNonNull(clause2.head()), clause2)),
            NodePattern.N.withHead(NodePattern.N.form("pardon|sorry|thanks?")),
            NodePattern.N.withPhraseStart(andAmbiguity),
            NodePattern.custom(clause2 -> !areShortAndSimple(clause2.head(), clause2))
                .withHead(NodePattern.not(hasCommonIntro)))
        .noDependents("mark", NodePattern.or(
            NodePattern.N.form("to|how|because|as"),
            NodePattern.N.inFormSequence(1, "now", "that")))
        .andNot(auxEllipsis)
        .noDependents(NodePattern.N.before("CC"))
        .andNot(NodePattern.N.withDependent("mark", NodePattern.N.form("so"))
            .withHead(NodePattern.N.lemma("explain")))
        .andNot(EnglishTreePatterns.misparsedObl)
        .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?",
            NodePattern.N.withDependent("amod", NodePattern.N.form("resulting")))
        .andNot(CommonPatterns.possiblySkipDown("nsubj(:pass|:outer)?|csubj(:pass)?", withPotentiallyMisparsedDash))
        .andNot(EnglishTreePatterns.imperativePossible.sameWordAs("ClauseBefore")
            .withHead(EnglishTreePatterns.imperativePossible))
        .and(clause2 -> {
          // The conj/parataxis/advcl head of clause2 is the first clause.
          Node clause1 = Objects.requireNonNull(clause2.head());
          // Two short clauses together span at most 9 words.
          int twoShortClauses = 9;
          // A short pair right after a colon that starts with a capital letter forms a single list
          // entry.
          if (wordsBetween(clause1.phraseStart(), clause2.phraseEnd()) <= twoShortClauses
              && afterUnitingColon.matches(clause1)) {
            return false;
          }
          // A colon later in the text within 9 words of clause1's start also marks the pair as
          // short.
          Node colonAfter = clause2.forward()
              .findFirst(CommonPatterns.colon.directlyBefore(NodePattern.not(NodePattern.PUNCT))::matches)
              .orElse(null);
          return colonAfter == null || wordsBetween(clause1.phraseStart(), colonAfter) > twoShortClauses;
        })
        .andNot(possiblySharingArgument);
    // Modal auxiliary or "have to" with a complement.
    NodePattern withModalVerb = NodePattern.or(
        NodePattern.N.withDependent("aux", NodePattern.N.pos("MD")),
        NodePattern.N.inFormSequence(0, "have", "to").withDependent("xcomp"));
    // "so" followed by a subject in purpose-like contexts ("so that" without "that"), which does
    // not take the comma.
    NodePattern possiblySoThat = NodePattern.N.form("so").withNextSibling(NodePattern.N.withHeadRelation("nsubj.*"))
        .withHead("advmod|mark", NodePattern.or(
            NodePattern.N.withHead("advcl|parataxis|conj", EnglishTreePatterns.imperativeVB),
            NodePattern.N.withHead("advcl", NodePattern.N.pos("VBG").noDependents("cop|aux|aux:pass")),
            NodePattern.N.withDependent("aux",
                NodePattern.N.inFormSequence(1, "you", "can")
                    .directlyBefore(NodePattern.not(EnglishTreePatterns.negation))),
            NodePattern.N.noPos("VBD").noDependents("cop")
                .withHead("advcl|parataxis|conj", NodePattern.or(
                        CommonPatterns.possiblySkipDown("xcomp|acl:relcl",
                            NodePattern.N.withDependent("obj").noLemma("have")),
                        CommonPatterns.skipConjUp(NodePattern.N.withDependent("aux:pass")))
                    .andNot(EnglishTreePatterns.negated))));
    // "and" inside a noun phrase after a comma-delimited item, coordinating determiners with
    // adjective or compound heads.
    NodePattern misparsedNpInternalConj = NodePattern.N.form("and")
        .directlyAfter(NodePattern.N.pos("NN.*|JJ.*").withDependent("det")
            .withPhraseStart(NodePattern.N.directlyAfter(commaLike)))
        .directlyBefore(NodePattern.N.withHead("det", NodePattern.N.withDependent("amod|compound")));
    // Clause introduced by a first-child "so", "for" or "although".
    NodePattern soForAlthoughClause = NodePattern.N.withHeadRelation("conj|parataxis")
        .withDependent("cc|advmod|mark", NodePattern.N.form("so|for|although").and(CommonPatterns.firstChildPhrase));
    // Conjunction on a clause followed by a "so/for/although" clause, where the reasoning
    // structure already governs punctuation.
    NodePattern beforeCommonReasoning = NodePattern.N.withHead("cc",
            NodePattern.N.withPrevSiblingIncludingOtherSide(NodePattern.N.noDependents("cc"))
                .andOr(
                    NodePattern.N.withNextSibling(NodePattern.or(
                        soForAlthoughClause,
                        CommonPatterns.comma.withNextSibling(soForAlthoughClause))),
                    NodePattern.N.withDependent("parataxis", soForAlthoughClause)))
        .trace("beforeCommonReasoning");
    // "so" is accepted anywhere; the other conjunctions must attach to a main clause, a sibling of
    // one, or a dependent of one. The conjunction cannot be first, follow a separator, or precede
    // a comma, quote or short comma-ended run.
    return NodePattern.or(
            NodePattern.N.form("so"),
            NodePattern.N.form("for|and|although|nor|but|or|yet")
                .withHead(NodePattern.or(
                    isLikelyMainClause,
                    NodePattern.N.withPrevSibling(isLikelyMainClause),
                    NodePattern.N.withHead(isLikelyMainClause))))
        .andNot(CommonPatterns.firstWord)
        .andNot(NodePattern.N.directlyAfter(NodePattern.or(commaLike, EnglishTreePatterns.sentenceBoundary,
            CommonPatterns.openingParen)))
        .markAs("CC")
        .withHead("cc|advmod|mark", clauseAfter.noDependents("cop", EnglishTreePatterns.itsConfusion))
        .andNot(misparsedNpInternalConj)
        .andNot(NodePattern.N.directlyBefore(CommonPatterns.comma))
        .andNot(NodePattern.N.directlyBefore(EnglishTreePatterns.quotations))
        .andNot(NodePattern.N.form("for").directlyBefore(NodePattern.N.pos("CC")))
        .andNot(NodePattern.N.directlyBefore(NodePattern.or(
            NodePattern.N.inFormSequence(0, ".*", ","),
            NodePattern.N.inFormSequence(0, ".*", ".*", ","))))
        .andNot(NodePattern.N.inFormSequence(1, "(no|any|every)body", "but"))
        .andNot(NodePattern.N.inFormSequence(0, "so", "that"))
        .andNot(NodePattern.N.inFormSequence(1, "even", "so"))
        .andNot(possiblySoThat)
        .andNot(NodePattern.N.withHead("cc",
            NodePattern.not(Semantics.thanksApologies).withHeadRelation("conj")
                .withPrevSibling(subordinateClause.andNot(CommonPatterns.parenthesizedPhrase))))
        .andNot(NodePattern.not(NodePattern.N.form("so"))
            .withHead(NodePattern.N.withDependent(".*",
                NodePattern.or(Questions.whPhrase, NodePattern.N.form("whether")))))
        .andNot(NodePattern.N.withNextSibling(NodePattern.N.withHeadRelation("advcl")
            .withDependent("mark", NodePattern.N.form("how"))))
        .andNot(NodePattern.not(NodePattern.N.form("and").directlyBefore(NodePattern.N.form("so")))
            .withHead("cc",
                NodePattern.N.withPrevSibling(NodePattern.N.withDependent("cc", NodePattern.N.form("but")))))
        .andNot(NodePattern.N.withHead("cc",
            NodePattern.N.withPrevSibling(NodePattern.N.withDependent("advmod", NodePattern.N.form("then")))))
        .andNot(NodePattern.N.form("and")
            .withHead("cc",
                withModalVerb.withPrevSiblingIncludingOtherSide(NodePattern.N.withDependent("ccomp",
                    withModalVerb.withDependent("mark", NodePattern.N.form("that"))))))
        .andNot(NodePattern.N.form("and")
            .withHead("cc",
                NodePattern.N.withDependent("expl")
                    .withPrevSibling(NodePattern.N.withDependent("expl")
                        .withDependent("ccomp", NodePattern.N.withDependent("mark", NodePattern.N.form("that"))))))
        .andNot(NodePattern.N.form("and").directlyBefore(NodePattern.N.form("that").withHeadRelation("mark")))
        .andNot(beforeCommonReasoning)
        .andNot(NodePattern.N.withHead("cc",
            NodePattern.N.noPos("VB.*")
                .withHead("conj",
                    NodePattern.N.pos("VBZ").potentialPos("NNS").withDependent("obl", NodePattern.N.directlyBefore("CC")))))
        .andNot(NodePattern.N.withHead("cc",
            NodePattern.N.withDependent("nsubj", NodePattern.N.inFormSequence(1, "the", "other"))
                .withHead(NodePattern.N.withDependent("nsubj", NodePattern.N.form("one")))))
        .andNot(NodePattern.N.inLocalTree().form("and").directlyBefore(NodePattern.N.form("then"))
            .withHead("cc", NodePattern.N.withDependent("nsubj")))
        .andNot(NodePattern.N.withHead("cc",
            NodePattern.N.pos("VBG").noDependents("cop|aux|aux:pass")
                .withHead("conj", NodePattern.N.withHeadRelation("parataxis"))
                .withPrevSibling(NodePattern.N.withHeadRelation("obl").afterHead())))
        .andNot(NodePattern.N.withHead(NodePattern.N.withDependent("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound",
            NodePattern.N.form("that")).withPrevSibling(NodePattern.N.withHeadRelation("acl:relcl"))))
        .andNot(NodePattern.N.form("and|or")
            .withHead("cc",
                NodePattern.N.withHead(NodePattern.N.withPhraseStart(NodePattern.N.pos("WRB")
                    .noForm("how(ever)?|whereby").withHead("mark|advmod", NodePattern.ROOT))))
            .trace("parcellated subordinate clause"))
        .noDependents(NodePattern.N.beforeHead())
        .andNot(NodePattern.N.withNextSibling(interruptingClause))
        .andNot(NodePattern.N.withNextSibling(NodePattern.N.withHeadRelation("advmod")
            .withNextSibling(interruptingClause)))
        .correct(NodeCorrector.insertAfterPrevious(", "))
        .and((n, m) -> m.withReportedRange(CommonPatterns.withPrevWord(n.neighbor(-1)).start(), n.endOffset(),
            n.tree()))
        .message(COMMA_BEFORE_CC_MSG)
        .nonCrazy()
        .andNot(NodePattern.markedNodeMatches("ClauseBefore", EnglishTreePatterns.severalSubjects));
  }

  /**
   * Clauses are short and simple when neither is complex and either the first clause plus
   * conjunction covers at most 4 words before clause2, or clause2 spans at most 5 non-punctuation
   * words. For "It rained and we stayed home", "It rained and" gives 3 and the pair counts as
   * short.
   */
  private static boolean areShortAndSimple(Node clause1, Node clause2) {
    if (hasInternalComplexity(clause1, clause2) ||
            hasInternalComplexity(clause2, null)) return false;
    Node c2Start = clause2.phraseStart();
    return wordsBetween(clause1.phraseStart(), c2Start) <= COMMA_CLAUSE_MIN_LENGTH ||
            wordsBetween(c2Start, clause2.phraseEnd()) <= COMMA_CLAUSE_MIN_LENGTH + CC_LENGTH;
  }

  /**
   * Non-punctuation tokens walking from one node to another.
   */
  static long wordsBetween(Node from, Node to) {
    return from.nextUntil(to).filter(n -> !NodePattern.PUNCT.matches(n)).count();
  }

  /**
   * True when the first clause is itself a conjunct, has more than one conj/parataxis dependent
   * counting clause2, or clause2 has its own conjunct.
   */
  private static boolean hasManyConjuncts(Node clause1, Node clause2) {
    return clause1.hasHeadRelation("conj|parataxis") ||
            clause1.allDependents().stream().filter(n -> n == clause2 || n.hasHeadRelation("conj|parataxis")).count() > 1 ||
            clause2.hasDependent("conj|parataxis");
  }

  /**
   * "please", "but", "yet" or "maybe" first in the sentence followed by an unlicensed comma, as in
   * "Please, go away.". The comma is flagged with low confidence because it may be intentional;
   * the word after the comma must not be a discourse word or the last word.
   */
  private static NodePattern markedness() {
    return NodePattern.N.form("please|but|yet|maybe").and(CommonPatterns.firstWord)
      .withNeighbor(2, NodePattern.not(NodePattern.N.withHeadRelation("discourse")).andNot(CommonPatterns.lastWord))
      .directlyBefore(removeUnmandatedComma)
      .and((node, match) -> match.withLowConfidence())
      .message("The comma makes '$_' very emphasized, is that intended?");
  }

  /**
   * Comma before a conjunction that joins a second verb to a short first clause with a subject
   * (fewer than 4 tokens up to the comma), as in "Cats frolic, and purr.". The second verb must
   * lack its own subject and advcl, and several misparses are excluded. The "Comma" mark must be
   * set by the pattern this is combined with.
   */
  private static NodePattern commaBetweenSubjAndVerb() {
    NodePattern possiblyMisparsedSubj = NodePattern.N.withDependent("advmod", CommonPatterns.capitalizedMiddle.noPos());
    return NodePattern.N.withHead("cc", NodePattern.N.pos("VB[ZPDN]?")
            .withHead("conj",
                    NodePattern.ROOT.and(EnglishTreePatterns.clause)
                            .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl")
                            .and((node, match) -> node.phraseStart().nextUntil(match.getMarkedNode("Comma")).count() < 4 ? match : null) // short first clause
                            .noDependents("advcl", NodePattern.N.beforeHead())
                            .andNot(CommonPatterns.severalDependents("conj"))
            )
            .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl|advcl")
            .andNot(EnglishTreePatterns.withToMark)
            .andNot(possiblyMisparsedSubj)
            .andNot(NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("conj|advcl")))
            .andNot(NodePattern.N.form("let").directlyBefore(NodePattern.N.lemma("we")))
    ).message("Don’t separate a verb from its subject by a comma before '$_'");
  }

  /**
   * Comma before a conjunction that joins two simple predicates or nouns within 10 words, as in
   * "The hike was long, and challenging.". Complex dependents, compound structures, abbreviations,
   * several conjuncts and misparsed independent clauses rule it out.
   */
  private static NodePattern commaInSimpleCoordination() {
    // Compounds with their own modifiers or conjuncts, or several compounds in a local tree.
    NodePattern withComplexCompound = NodePattern.or(
            NodePattern.N.withDependent("compound", NodePattern.N.withDependent("advmod|punct|conj")),
            NodePattern.N.inLocalTree().and(CommonPatterns.severalDependents("compound"))
            );

    // Shapes where the second conjunct may be an independent clause: VBZ-capable words with proper
    // compounds, nouns with determined objects, proper nouns with trailing case or flat parts, and
    // "otherwise".
    NodePattern misparsedIndependentConj = NodePattern.N.andOr(
            NodePattern.not(CommonPatterns.capitalizedMiddle).potentialPos("VBZ").withDependent("compound", NodePattern.or(NodePattern.N.pos("NNP"), CommonPatterns.capitalizedMiddle.noPos())),
            NodePattern.N.withDependent("nmod|obj", NodePattern.N.withDependent("det")),
            NodePattern.N.pos("NNP").withDependent("case|flat", NodePattern.N.afterHead()),
            NodePattern.N.withDependent("advmod", NodePattern.N.form("otherwise"))
    );

    // Adjective conjunct on a noun modified by an adjective, which is a fronted modifier of the
    // noun.
    NodePattern frontedAmodNoun = NodePattern.N.pos("JJ").withHead("conj", NodePattern.N.onlyPos("NN.*").withDependent("amod", NodePattern.N.pos("JJ")));

    // Noun or adjective predicates joined to a clause with a subject, reached through xcomp. Each
    // must have an auxiliary or copula, a "maybe" or frequency adverb, or be an adjective's bare
    // dependent, and the shared head must not be an adverbial or relative clause.
    NodePattern predicateCoordination = NodePattern.N.pos("NN.*|JJ")
                    .andOr(
                            NodePattern.N.withDependent("cop|aux|aux:pass", NodePattern.N.pos(".*")),
                            NodePattern.N.withDependent("advmod", NodePattern.or(
                                    NodePattern.N.form("maybe"),
                                    Semantics.frequencyAdverb
                            )),
                            NodePattern.N.noPos("NN.*").noDependents("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound").withHead(NodePattern.N.pos("JJ"))
                    )
                    .withHead("conj", NodePattern.N.anyPos()
                            .noHeadRelation("advcl|acl(:relcl)?")
                            .and(CommonPatterns.skipUp("xcomp", NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?"))))
                    .andNot(NodePattern.N.potentialPos("VBG").withDependent("case")); // during last Easter and the previous Christmas

    // Clausal dependents placed after the head but before the conjunct ("Conj").
    NodePattern withComplexDependentsBeforeConj = NodePattern.N.withDependent("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|conj", NodePattern.N.afterHead().before("Conj"));

    // Nouns or adjectives coordinated in an argument position of a main, non-imperative clause, or
    // under a root with case and copula, without flat names, a preceding comma, complex
    // dependents, compounds, fronted adjectives or misparses.
    NodePattern nominalCoordination = NodePattern.N.pos("NN.*|JJ").noPos("RP").noPotentialPos("VBN")
            .noDependents("amod", NodePattern.N.onlyPos("VBP?"))
            .noDependents("cop|aux|aux:pass")
            .withHead("conj", NodePattern.N.anyPos()
                    .noDependents("aux:pass")
                    .andOr(
                       NodePattern.N.withHead("nsubj(:pass)?|i?obj|obl|nmod", EnglishTreePatterns.clause
                               .and(CommonPatterns.possiblySkipUp("[xc]comp|advcl", NodePattern.N.withHeadRelation("root|parataxis").andNot(EnglishTreePatterns.imperativeVB)))
                               .andNot(CommonPatterns.severalDependents("obl"))
                               .noDependents("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|conj", NodePattern.N.after("Conj")))
                       .noDependents("flat")
                       .andNot(NodePattern.N.withPrevSibling(CommonPatterns.comma))
                       .andNot(CommonPatterns.possiblySkipDown("amod|nmod", withComplexDependentsBeforeConj)),
                       NodePattern.ROOT.withDependent("case").withDependent("cop")
                    ))
            .andNot(CommonPatterns.possiblyConj(withComplexCompound))
            .andNot(frontedAmodNoun)
            .andNot(misparsedIndependentConj);


    NodePattern causalAdverbs = NodePattern.N.form("thus|therefore");
    // "Cc" is the conjunction and "Conj" its conjunct; "but not" and "but also" are excluded, and
    // messages insert the conjunction through '$Cc'.
    return NodePattern.N.markAs("Cc")
            .andNot(NodePattern.N.inFormSequence(0, "but", "not|also"))
            .withHead("cc", NodePattern.N.markAs("Conj").andOr(predicateCoordination, nominalCoordination)
                    .noDependents("advmod", NodePattern.or(
                            causalAdverbs,
                            NodePattern.N.form("nor")
                    ))
                    .noDependents("punct", NodePattern.not(CommonPatterns.noSpaceHyphen).between("Cc", "Conj"))
                    .and((conj, match) -> wordsBetween(Objects.requireNonNull(conj.head()), conj) < 10 ? match : null)
                    .andNot(NodePattern.or(
                            NodePattern.N.directlyAfter(CommonPatterns.comma),
                            NodePattern.N.withPhraseEnd(NodePattern.N.directlyBefore(CommonPatterns.comma))
                    ))
                    .andNot(CommonPatterns.skipConjUp(NodePattern.or(
                            withComplexDependentsBeforeConj,
                            CommonPatterns.severalDependents("nmod|conj"))))
                    .andNot(CommonPatterns.possiblyConj(NodePattern.or(
                            EnglishTreePatterns.abbreviation,
                            CommonPatterns.severalDependents("conj")
                    )))
                    .andNot(CommonPatterns.possiblySkipDown(
                            "nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound|nummod",
                            NodePattern.or(
                                    NodePattern.N.withDependent("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis"),
                                    CommonPatterns.severalDependents("conj")
                            ))
                    )
                    .andNot(NodePattern.N.inPhrase(NodePattern.ROOT.withDependent("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis", NodePattern.N.after("Conj"))))
            )
            .message("In simple coordination, a comma before '$Cc' is usually unnecessary");
  }


  /**
   * Combines both conjunction checks. It expects a node marked "Comma" and extends the hover
   * report to it.
   */
  private static NodePattern excessiveCommaBeforeConj() {
    return NodePattern.N.directlyBefore(Commas.basicCoordinatingConjunction
            .reportRangeTo("Comma", ReportingKind.Hover)
      .andOr(
              commaBetweenSubjAndVerb(),
              commaInSimpleCoordination()
    ));
  }

  /**
   * Comma between a subject and its copula or auxiliary, or between a root and a subject carrying
   * a parenthesized number, with an optional glued "not". Negated "no X" subjects, subjects of
   * several subjects and imperative "be" are excluded.
   */
  private static NodePattern excessiveCommaAfterSubj() {
    NodePattern subjAsClause = NodePattern.N.withDependent("det", NodePattern.N.form("no")).withHead(EnglishTreePatterns.negated);
    NodePattern withNumberInParentheses =  NodePattern.N.withDependent("appos", CommonPatterns.withNumberLikeForm.and(CommonPatterns.parenthesizedPhrase));
    NodePattern vocativeImperative = NodePattern.N.form("be").withHead(NodePattern.ROOT);
    return NodePattern.N.directlyBefore(NodePattern.N.includeIntoReport().andOr(
      NodePattern.N.withHead("cop|aux|aux:pass",
                      NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?",
                              NodePattern.N.before("Comma").markAs("Subject")
                                      .andNot(CommonPatterns.possiblySkipDown("nmod", NodePattern.N.withDependent("punct", CommonPatterns.comma).withDependent("acl").before("Comma")))
                      )
              ).andNot(vocativeImperative),
        NodePattern.ROOT.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?",
                CommonPatterns.possiblySkipDown("conj", withNumberInParentheses.before("Comma").markAs("Subject")))
      ).andOptionally(NodePattern.N.noSpaceAfter().directlyBefore(NodePattern.N.lemma("not").includeIntoReport()))
    ).directlyAfter(NodePattern.N.inPhrase(NodePattern.N.alreadyMarkedAs("Subject")
            .andNot(subjAsClause)
            .andNot(NodePattern.N.withHead(EnglishTreePatterns.severalSubjects))
    )).message("Don’t separate subject and predicate with a comma");
  }

  /**
   * Comma before "that" introducing a clausal complement, as in "understand correctly, that
   * there's...".
   */
  private static NodePattern excessiveCommaBeforeThat() {
    return NodePattern.N
        .directlyBefore(
            NodePattern.N.form("that")
                .withHead("mark", NodePattern.N.withHeadRelation("ccomp"))
                .reportRangeTo("Comma", ReportingKind.Hover)
        ).message(COMMA_THAT_MSG);
  }

  /**
   * Comma before "et al.", extending the hover report to the comma.
   */
  private static NodePattern excessiveCommaBeforeEtAl() {
    return NodePattern.N.directlyBefore(
      EnglishTreePatterns.etAl.directlyBefore(
        NodePattern.N.reportRangeTo("Comma", ReportingKind.Hover)
      )
    ).message(COMMA_ET_AL_MSG);
  }

  /**
   * Date comma checks; the month list comes from EnglishDateChecker.
   */
  private static NodePattern excessiveCommaBeforeYear() {
    // Comma between a month name and a year, unless the month has a numeric modifier after the
    // year, modifies an ordinal day, belongs to a person entity or sits in parentheses.
    NodePattern betweenMonthAndYear = NodePattern.N
        .directlyBefore(EnglishDateChecker.year.markAs("Year"))
        .directlyAfter(NodePattern.N.form(StreamEx.of(EnglishDateChecker.INSTANCE.monthNames).joining("|"))
            .noDependents("nummod", NodePattern.N.after("Year"))
            .andNot(NodePattern.N.withHead("nmod", NodePattern.N.form("\\d+(st|nd|rd|th)"))))
        .andNot(NodePattern.N.withHead(NodePattern.N.label("PERSON")))
        .andNot(CommonPatterns.inParentheses)
        .message("Do not put a comma between the month and the year");

    // Comma before a parenthesized four-digit year starting with 1, 2 or 3, unless right after an
    // uppercase token.
    NodePattern beforeYearInParentheses = NodePattern.N
      .directlyBefore(NodePattern.N.inFormSequence(0, "\\(", "[123][0-9]{3}", "\\)"))
      .andNot(NodePattern.N.directlyAfter(CommonPatterns.upperCase))
      .message("Do not use comma before year in parentheses");

    return NodePattern.or(betweenMonthAndYear, beforeYearInParentheses);
  }

  /**
   * Comma in short correlative pairs.
   */
  private static NodePattern excessiveCommaInCorrelativeConjunction() {
    // No clausal dependents after the head.
    NodePattern noComplexDependentsAfter = NodePattern.N.noDependents("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis", NodePattern.N.afterHead());
    // "not only X, but also Y" without subjects or complex dependents, where the
    // comma-to-phrase-end stretch is under 7 tokens.
    NodePattern notOnlyButAlso = NodePattern.N.inFormSequence(0, "but", "also").withHead("cc",
        NodePattern.N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl").withHead("conj",
            NodePattern.N.withDependent("cc:preconj", NodePattern.N.inFormSequence(1, "not", "only").reportEverythingTouched(ReportingKind.Hover)).andOr(
                NodePattern.N.withHead("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", noComplexDependentsAfter).and(noComplexDependentsAfter),
                NodePattern.ROOT
            ).andNot(CommonPatterns.severalDependents("conj")))
            .and(noComplexDependentsAfter)
            .and((node, match) -> match.getMarkedNode("Comma").nextUntil(node.phraseEnd()).count() < 7 ? match : null)
    ).message(COMMA_NOT_ONLY_BUT_ALSO_MSG);
    // "either/neither/whether ... or/nor" pairs: "FirstCc" is the first word, "SecondCc" the
    // second, and "CcHead" its conjunct. No clausal dependents before the comma, several conjuncts
    // or an extra comma between the two words are allowed; "or" pairs with "whether"/"either" and
    // "nor" with "neither".
    NodePattern eitherWhetherOr = NodePattern.N.form("n?or").markAs("SecondCc")
      .withHead("cc",
        NodePattern.N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl").markAs("CcHead")
          .withHead("conj",
            NodePattern.or(
              CommonPatterns.possiblySkipDown("nsubj", NodePattern.N.withDependent("cc:preconj|det", NodePattern.N.form("n?either").markAs("FirstCc"))),
              NodePattern.N.inPhrase(NodePattern.N.withHeadRelation("ccomp").withDependent("mark", NodePattern.N.form("whether").markAs("FirstCc")).noDependents("conj", NodePattern.N.after("CcHead")))
            )
            .noDependents("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis", NodePattern.N.before("Comma"))
            .andNot(CommonPatterns.severalDependents("conj"))
              .andNot(NodePattern.N.withDependent("punct", CommonPatterns.comma.between("FirstCc", "Comma")))
          )
      )
      .andOr(
        NodePattern.N.form("or").and(NodePattern.markedNodeMatches("FirstCc", NodePattern.N.form("whether|either").includeIntoReport(ReportingKind.Hover))),
        NodePattern.N.form("nor").and(NodePattern.markedNodeMatches("FirstCc", NodePattern.N.form("neither").includeIntoReport(ReportingKind.Hover)))
      ).includeIntoReport(ReportingKind.Hover)
    .message("'$FirstCc... $SecondCc...' phrases usually don’t need a comma");

    return NodePattern.N.directlyBefore(NodePattern.or(notOnlyButAlso, eitherWhetherOr));
  }

  /**
   * Commas around a gerund participle on a plural or singular noun ("Noun") that does not look
   * non-restrictive. Reported when the noun is a copular subject after the comma, or when the
   * gerund's meaning fits the noun better than the clause subject, judged by SemCompatibility.
   */
  private static NodePattern excessiveCommasAroundParticipialClause() {
    return NodePattern.N.pos("VBG").markAs("Acl")
      .directlyAfter(CommonPatterns.comma.markAs("Comma"))
      .withHead("acl", NodePattern.N.pos("NNS?").markAs("Noun").andNot(possiblyHeadOfNonRestrictiveClause)
              .and(CommonPatterns.possiblySkipDown("nmod", NodePattern.N.directlyBefore("Comma"))))
      .andOr(
          NodePattern.markedNodeMatches("Noun", NodePattern.N.withHead("nsubj(:pass|:outer)?|csubj(:pass)?", NodePattern.N.withDependent("cop", NodePattern.N.after("Comma"))).noDependents("conj")),
          NodePattern.N.inPhrase(NodePattern.ROOT.andOr(
                  EnglishTreePatterns.imperativeVB.and(NodePattern.markedNodeMatches("Acl", SemCompatibility.needsInanimateSubject)),
                  NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", SemCompatibility.Unlikely.between(SemCompatibility.Relation.Subject, NodePointer.marked("Acl"), NodePointer.anchor()))
          ))
      )
      .andNot(SemCompatibility.Unlikely.between(SemCompatibility.Relation.Subject, NodePointer.anchor(), NodePointer.marked("Noun")))
      .message("If this is a restrictive clause on '$Noun', remove surrounding commas");
  }

  /**
   * Colon after "such as", "for example" or "including" mid-sentence. "such as:" and "including:"
   * lose the colon; "for example:" becomes "for example," unless a URL follows.
   */
  private static NodePattern excessiveColonAfterSuchAs() {
    return CommonPatterns.colon
        .andNot(CommonPatterns.lastWord)
        .andOr(
            NodePattern.N.inFormSequence(2, "such", "as", ":")
                .reportEverythingTouched()
                .correct(NodeCorrector.replace("")),
            NodePattern.N.inFormSequence(2, "for", "example", ":")
                .reportEverythingTouched()
                .andNot(NodePattern.N.directlyBefore(CommonPatterns.urlLike))
                .correct(NodeCorrector.replace(",")),
            NodePattern.N.directlyAfter(NodePattern.N.form("including")).reportEverythingTouched()
                .correct(NodeCorrector.replace(""))
        )
        .message(EXCESSIVE_COLON_MESSAGE)
      ;
  }

  /**
   * Missing comma before a closing politeness word after a word or number. "please" must be the
   * last word with no dependents; "thanks"/"sorry" must be last or follow an exclamation opener,
   * without determiners, objects or direct-speech heads; "thank you" must be right before the last
   * token. Each branch inserts ", ", as in "open please" → "open, please".
   */
  private static NodePattern commaBeforePoliteWords() {
    return NodePattern.N.form("please|thanks?|sorry")
        .directlyAfter(NodePattern.N.form(".*[\\p{L}\\d].*").andNot(CommonPatterns.personMentionEnd).includeIntoReport())
        .andOr(
            // Let me know a good movie tomorrow, please?
            NodePattern.N.form("please")
                .and(CommonPatterns.lastWord)
                .noDependents()
                .includeIntoReport()
                .correct(NodeCorrector.insertBefore(", "))
                .message(POLITE_COMMA),
            NodePattern.N.form("thanks|sorry").includeIntoReport().andOr(
                CommonPatterns.lastWord.noHeadRelation("conj")
                    .andNot(NodePattern.N.withHeadRelation("root|parataxis")
                            .withDependent("amod")
                            .noDependents("cop")
                    ),
                NodePattern.ROOT.directlyAfter(CommonPatterns.firstWord.form("awesome|cool|great|nice|wow|well"))
            ).andNot(NodePattern.N.directlyAfter(CommonPatterns.firstWord.form("oh"))) // Oh thanks dude.
                .noDependents("det", NodePattern.N.form("an?|the"))
                .noDependents("nmod:poss|nummod|case")
                .andNot(NodePattern.N.withHeadRelation("parataxis").withDependent("nsubj"))
                .andNot(NodePattern.N.withHead("vocative|obj|[cx]comp|discourse",
                    NodePattern.or(
                        // Thanks for the responses.
                        Semantics.directSpeech,
                        NodePattern.N.lemma("give|make"),
                        // Thanks a ton
                        NodePattern.N.noPos()
                    )))
                .andNot(NodePattern.N.form("sorry").withDependent("cop|aux|aux:pass"))
                .correct(NodeCorrector.insertBefore(", "))
                .message(POLITE_COMMA),
            // But I want it thank you
            EnglishTreePatterns.thankYou
                .directlyBefore(CommonPatterns.lastWord)
                .directlyAfter(NodePattern.or(
                    // No thank you.
                    NodePattern.N.noForm("no").noHeadRelation("advmod"),
                    CommonPatterns.firstWord)
                )
                .noHeadRelation("xcomp|ccomp|conj")
                .andNot(NodePattern.N.withHeadRelation("parataxis").withDependent("advmod"))
                .andNot(NodePattern.ROOT.withDependent("cop|aux|aux:pass"))
                .and(CommonPatterns.skipUp("compound", NodePattern.N.noDependents("aux|mark|det|nsubj|nmod:poss")))
                .reportEverythingTouched()
                .correct(NodeCorrector.insertBefore(", "))
                .message("Use a comma before 'thank you' interjection at the end of a sentence")
        );
  }

  /**
   * Standalone rule for missing sentence-final marks, built once from missingDot(); it is not in
   * the list returned by rules().
   */
  static final Rule.PatternRule missingDot = new Rule.PatternRule(
      "Punctuation.MISSING_DOT", "Missing dot", "Missing dot or other punctuation marks at the end of a declarative sentence.",
      null,
      missingDot()
  );

  /**
   * Glued quote after a comma, skipping back to the marked "DirectSpeechVerb".
   */
  private static NodePattern withQuoteMarkAfterDirectSpeechVerb =
    NodePattern.N.withDependent(
            "punct",
            EnglishTreePatterns.aposOrQuote.noSpaceAfter()
                    .and(CommonPatterns.afterSkipping(CommonPatterns.comma, NodePattern.N.alreadyMarkedAs("DirectSpeechVerb")))
    );

  /**
   * Direct speech punctuation with four branches: missing end mark inside the final quote
   * (offering ".", "!" or "?"), missing comma after speech before the speech verb, missing comma
   * before speech after the verb, and a US-style comma placed after the quote, which also offers
   * switching the variant to GB.
   */
  private static NodePattern directSpeech() {
    // Closing quote of speech reported by a following verb, either before the verb's ccomp or as a
    // quote closing a clause whose parataxis is the speech verb.
    NodePattern directSpeechRightEdge = EnglishTreePatterns.aposOrQuote
      .noSpaceBefore().includeIntoReport()
      .andOr(
        NodePattern.N.beforeHead().withHead("punct", Semantics.directSpeech.withDependent("ccomp", NodePattern.N.markAs("DirectSpeech"))).withPrevSibling(NodePattern.N.alreadyMarkedAs("DirectSpeech")),
        NodePattern.N
                .afterHead().markAs("ClosingQuote")
                .andOr(
                        NodePattern.N.withHead("punct", NodePattern.N.withPhraseEnd(CommonPatterns.skipBack(CommonPatterns.comma, NodePattern.N.alreadyMarkedAs("ClosingQuote")))
                                .beforeHead().withHead("ccomp", Semantics.directSpeech)),
                        NodePattern.N.withHead("punct",
                                NodePattern.or(
                                        NodePattern.ROOT,
                                        NodePattern.N.withPhraseEnd(NodePattern.N.alreadyMarkedAs("ClosingQuote"))
                                )
                                .withDependent("parataxis", Semantics.directSpeech.afterHead().markAs("DirectSpeechVerb")
                                        .andOr(
                                                NodePattern.N.withNextSibling(NodePattern.N.withHeadRelation("ccomp|parataxis")),
                                                NodePattern.N.withDependent("ccomp|parataxis")
                                        )
                                )).before("DirectSpeechVerb")
                )
      );
    // Opening quote of speech introduced by a verb, either after the verb's ccomp or before a
    // clause governed by the verb.
    NodePattern directSpeechLeftEdge = NodePattern.or(
      NodePattern.N.afterHead().withHead("punct", Semantics.directSpeech.withDependent("ccomp", NodePattern.N.afterHead().markAs("DirectSpeech"))).withNextSibling(NodePattern.N.alreadyMarkedAs("DirectSpeech")),

      NodePattern.N.beforeHead().withHead("punct",
              NodePattern.N.afterHead().andOr(
                      NodePattern.N.withHead("ccomp", Semantics.directSpeech.markAs("DirectSpeechVerb").andOr(
                              NodePattern.ROOT,
                              NodePattern.N.pos("VBG").withDependent("mark"))),
                      NodePattern.N.withHead(Semantics.directSpeech.markAs("DirectSpeechVerb").withHeadRelation("parataxis")),
                      NodePattern.N.withPrevSibling(Semantics.directSpeech.markAs("DirectSpeechVerb").withHeadRelation("parataxis")))
                      .and(withQuoteMarkAfterDirectSpeechVerb)
                      .noDependents("mark")
      ));
    // Final quote glued to a word, closing speech governed by a speech verb.
    return NodePattern.or(
      EnglishTreePatterns.aposOrQuote.noSpaceBefore()
        .and(CommonPatterns.lastToken)
        .includeIntoReport()
        .directlyAfter(NodePattern.not(NodePattern.PUNCT).includeIntoReport())
        .withHead("punct",
                TreeMigration.revise("one of the conditions might become redundant",
                NodePattern.or(
                      Semantics.directSpeech.markAs("DirectSpeechVerb").withDependent("ccomp", NodePattern.N.afterHead().withPrevSibling(EnglishTreePatterns.aposOrQuote)),
                      NodePattern.N.withHead("ccomp", Semantics.directSpeech.markAs("DirectSpeechVerb")
                                .noHeadRelation("ccomp")
                                .andNot(NodePattern.N.pos("VBG").withDependent("mark")))
                                .and(withQuoteMarkAfterDirectSpeechVerb)
                        )))
        .correct(NodeCorrector.insertBefore("."))
        .correct(NodeCorrector.insertBefore("!"))
        .correct(NodeCorrector.insertBefore("?"))
        .message(DIRECT_SPEECH_MISSING_PUNCTUATION),

        directSpeechRightEdge
        .spaceAfter().andNot(NodePattern.N.directlyAfter(NodePattern.N.form("[,?!]")))
        .directlyBefore(NodePattern.not(NodePattern.PUNCT).includeIntoReport())
        .directlyAfter(NodePattern.N.includeIntoReport())
        .correct(NodeCorrector.insertBefore(","))
        .message(DIRECT_SPEECH_MISSING_COMMA_AFTER),

        EnglishTreePatterns.aposOrQuote
        .spaceBefore().noSpaceAfter().includeIntoReport()
        .andNot(NodePattern.N.directlyAfter(NodePattern.PUNCT))
        .and(directSpeechLeftEdge)
        .andOr(NodePattern.N.directlyBefore(CommonPatterns.capitalized),
          NodePattern.N.withHead("punct", NodePattern.or(
            NodePattern.N.withDependent("ccomp", NodePattern.N.beforeHead()),
            NodePattern.N.withHeadRelation("parataxis")
          ))
        )
        .directlyBefore(NodePattern.N.includeIntoReport())
        .directlyAfter(NodePattern.N.includeIntoReport())
        .correct(NodeCorrector.insertBefore(", "))
        .message(DIRECT_SPEECH_MISSING_COMMA_BEFORE),

        FormattingIssues.movePunctBeforeQuote.directlyAfter(directSpeechRightEdge.directlyAfter(NodePattern.N.includeIntoReport()))
          .directlyBefore(NodePattern.N.includeIntoReport())
          .and(EnglishParameters.VARIANT.withValue("US"))
          .suggestActions(new ActionSuggestion.ChangeParameter(EnglishParameters.VARIANT, "GB"))
          .message(DIRECT_SPEECH_COMMA_BEFORE_QUOTE_US)
    );
  }

  /**
   * Separate list of rules run with priority; only the zero-width space rule, with its example
   * containing U+200B.
   */
  static List<Rule> priorityRules() {
    return List.of(
        new ZeroWidthSpaceRule("Zero-width space", "Find and remove Unicode zero-width space characters in words.", "https://en.wikipedia.org/wiki/Zero-width_space",
                               "This word contains invisible zero-width space characters, remove them?",
                               "Very <b>eas\u200by</b> to use.")
    );
  }

  /**
   * All pattern rules, in order: relative clauses, adverbials, e.g./i.e., etc., abbreviations,
   * comma splices, conjunction commas, excessive commas and colons, polite commas, list colons,
   * subordination, question marks and markedness, then HyphenVsDash rules, direct speech,
   * formatting, quote punctuation and MissingDotRule.rule. Formatting and quote rules ignore crazy
   * parses.
   */
  static List<Rule.PatternRule> rules() {
    return StreamEx.<Rule.PatternRule>of(
      new Rule.PatternRule("Punctuation.RELATIVE_CLAUSE_COMMA",
        "Commas around relative clauses",
        "Restrictive (or defining) relative clauses give essential information about the object they refer to.\n" +
          "Such clauses don’t need commas around them.\n" +
          "The word \"that\" can only introduce a restrictive clause, so commas are unnecessary.\n" +
          "<p>\n" +
          "Non-restrictive (or non-defining) clauses provide additional, comment-like information about something.\n" +
          "Removing them from a sentence does not change who or what is being referred to.\n" +
          "Like other similar optional elements in the sentence, non-restrictive clauses are surrounded by commas.\n" +
          "Such commas are called <i>bracketing commas</i>.\n" +
          "<p>\n" +
          "Relative clauses on proper names are almost never restrictive (with some exceptions, e.g. 'the' determiner),\n" +
          "so they should be surrounded by commas.\n",
        "https://dictionary.cambridge.org/grammar/british-grammar/relative-clauses-defining-and-non-defining",
        NodePattern.or(
                relativeClauseComma_That(),
                relativeClauseComma_ProperNoun(),
          relativeClauseComma_Which()
      ),
          new Example("Russell struck up a surprising friendship with <b>Lawrence</b>" +
                  "<i> whose strange ideas seemed to fascinate him</i>.",
                  "Missing comma before a non-restrictive clause on a proper noun?",
                  "Russell struck up a surprising friendship with Lawrence<b>, whose</b> strange ideas seemed to fascinate him.")
      ),
      new Rule.PatternRule("Punctuation.ADVERBIAL_COMMA", "Commas around linking phrases",
        "Sentence-linking phrases like 'for example' or 'according to' should be surrounded by commas in many cases.",
        "https://www.englishessaywritingtips.com/2012/08/transition-words-punctuation/",
        adverbialComma(),
        new Example("<i>At </i><b>JetBrains</b> we are building an NLP platform.",
          "Missing comma after a linking/introductory phrase?",
          "At <b>JetBrains,</b> we are building an NLP platform."),
        new Example("<i>As I was </i><b>requested</b> I chose two activities from the list.",
          "Missing comma after a participial phrase?",
          "As I was <b>requested,</b> I chose two activities from the list."),
        new Example("<b>However</b> this is not the only reason",
          "Missing comma after a linking/introductory word?",
          "<b>However,</b> this is not the only reason"),
        new Example("He tries to solve a problem, <b>however,</b> difficult it may seem.",
          REMOVE_HOWEVER_COMMA_MSG,
          "He tries to solve a problem, <b>however</b> difficult it may seem.")
      ),
      new Rule.PatternRule("Punctuation.EG_IE_PUNCTUATION", "Punctuation in 'e.g.' or 'i.e.'",
        "Latin abbreviations 'e.g.' (for example) and 'i.e.' (that is) should be written with both dots.\n" +
          "In American English, they should be followed by a comma, while in British English, they should not.\n",
        "https://jakubmarian.com/comma-after-i-e-and-e-g/",
        egIePunctuation(),
        new Example("US: The CPU (<b>i.e.</b> the processor) of your computer is overheating.",
          List.of(
            "Put commas after 'i.e.' in American English"),
          List.of("US: The CPU (<b>i.e.,</b> the processor) of your computer is overheating."),
          Map.of(EnglishParameters.VARIANT, "US")),
        new Example("GB: The CPU (<b>i.e.,</b> the processor) of your computer is overheating.",
          List.of(
            "Don’t put commas after 'i.e.' in British English"),
          List.of("GB: The CPU (<b>i.e.</b> the processor) of your computer is overheating."),
          Map.of(EnglishParameters.VARIANT, "GB")),
        new Example("I like animals, <b>e.g</b> cats",
          List.of("The abbreviation 'e.g.' is used with dots"),
          List.of("I like animals, <b>e.g.,</b> cats"),
          Map.of(EnglishParameters.VARIANT, "US"))
      ),
      new Rule.PatternRule("Punctuation.ETC_COMMA", "Check for comma before 'etc.'",
        "A comma is necessary before <i>etc.</i> right after the last element on a list.\n",
        "https://linguaholic.com/linguablog/comma-before-etc/",
        etcComma(),
        new Example("I like apples, <b>pears etc</b>.",
          ETC_COMMA_MESSAGE,
          "I like apples, <b>pears, etc</b>.")
      ),
      new Rule.PatternRule("Punctuation.ABBREVIATION_DOTS", "Abbreviation dots", "Missing or extra periods with abbreviations.",
        "https://www.e-education.psu.edu/styleforstudents/c3_p28.html",
        abbreviationDots(),
        new Example("Holmlund <b>et al</b> report similar results.",
          ET_AL_MSG,
          "Holmlund <b>et al.</b> report similar results.")
      ),
      new Rule.PatternRule("Punctuation.COMMA_SPLICING", "Joining sentences with comma",
        "Comma splice: independent sentences should not be joined with a comma. There should be either connecting words or a semicolon." +
          "<p>In some cases, such commas are acceptable." +
          " For example, when sentences are closely connected or have neither internal commas nor subordinate clauses." +
          " Therefore, this rule only reports complex sentences where commas aren’t advised by any style guide.",
        "https://en.wikipedia.org/wiki/Comma_splice",
        commaSplicing,
        new Example("Saturn was long thought to be the only ringed <b>planet, however</b>, this is now known not to be the case.",
          SPLICING_MSG,
          "Saturn was long thought to be the only ringed <b>planet; however</b>, this is now known not to be the case.",
          "Saturn was long thought to be the only ringed <b>planet. However</b>, this is now known not to be the case.")
      ),
      new Rule.PatternRule("Punctuation.COMMA_BEFORE_CC_CLAUSE", "Comma before conjunction between clauses",
        "Check if a comma is necessary between independent clauses joined by a coordinating conjunction.",
        "https://palimpsestediting.com/writers-notebook/copyediting/punctuation-notes/when-to-omit-the-comma-before-the-coordinating-conjunction-that-joins-two-independent-clauses",
        commaBeforeCcClause(),
        new Example("This is a tragic <b>event and</b> that’s all I can say.",
          COMMA_BEFORE_CC_MSG,
          "This is a tragic <b>event, and</b> that’s all I can say.")
      ),
      new Rule.PatternRule("Punctuation.EXCESSIVE_COMMA", "Excessive comma",
        "Check for unnecessary commas within a clause or before clauses that serve as objects of verbs.",
        null,
        ExcessiveComma.pattern(),
        new Example("Cats <b>frolic,</b><i> and</i> purr.",
          "Don’t separate a verb from its subject by a comma before 'and'",
          "Cats frolic <b>and</b> purr."),
        new Example("Do I understand <b>correctly,</b><i> that</i> there’s no simple way to achieve this?",
          COMMA_THAT_MSG,
          "Do I understand <b>correctly that</b> there’s no simple way to achieve this?"),
        new Example("The hike was <b>long,</b><i> and</i> challenging.",
          "In simple coordination, a comma before 'and' is usually unnecessary",
          "The hike was <b>long and</b> challenging."),
        new Example("The book was <i>not only</i> <b>interesting,</b> <i>but also</i> educational.",
          COMMA_NOT_ONLY_BUT_ALSO_MSG,
          "The book was not only <b>interesting</b> but also educational.")
      ),
      new Rule.PatternRule("Punctuation.EXCESSIVE_COLON", "Excessive colon",
          "Check if a colon is superfluous.",
          "https://medium.com/@Ediket/how-do-you-use-a-colon-1ea08a135d9e",
          excessiveColonAfterSuchAs(),
          new Example("She had skills of a great litigator, <b>such as:</b> writing ability, perseverance, persuasiveness, and obsessive attention to detail.",
              EXCESSIVE_COLON_MESSAGE,
              "She had skills of a great litigator, <b>such as</b> writing ability, perseverance, persuasiveness, and obsessive attention to detail.")
      ),
      new Rule.PatternRule("Punctuation.POLITE_COMMA", "'Please' comma",
        "Checks if a comma before <i>please</i>, <i>thanks</i> or <i>thank you</i> at the end of a sentence is necessary.",
        "https://dictionary.cambridge.org/grammar/british-grammar/please-and-thank-you",
        commaBeforePoliteWords(),
        new Example("Leave the door <b>open please</b>.",
          "Use a comma before 'please' interjection at the end of a sentence",
          "Leave the door <b>open, please</b>.")
      ),
      new Rule.PatternRule("Punctuation.LIST_COLON",
        "Colons with lists", "Check that lists of items are introduced with a colon.",
        "https://www.grammarbook.com/blog/colons/colons/",
        listColon(),
        new Example("Access them at the following <b>links,</b> Equifax, Experian and Trans Union.",
          LIST_COLON_MSG,
          "Access them at the following <b>links:</b> Equifax, Experian and Trans Union.")
      ),
      new Rule.PatternRule("Punctuation.SUBORDINATION_COMMA",
        "Sentence subordination commas",
        "Subordinate sentences should be comma-separated when they occur before the main sentences.",
        "https://owl.purdue.edu/owl/general_writing/punctuation/commas/extended_rules_for_commas.html",
        subordination(),
        new Example("<i>If it does not rain </i><b>heavily</b> we will stay home.",
          MISSING_SUBORDINATION_COMMA_MSG,
          "If it does not rain <b>heavily,</b> we will stay home."),
        new Example("We will call <b>you,</b><i> when we need you</i>.",
          REDUNDANT_SUBORDINATION_COMMA_MSG,
          "We will call <b>you when</b> we need you.")
      ),
      new Rule.PatternRule("Punctuation.MISSING_QUESTION_MARK",
        "Missing question mark",
        "Missing question mark at the end of an interrogative sentence.",
        null,
        missingQuestionMark(),
        new Example("Did you forget the question <b>mark</b>",
          MISSING_QUESTION_MARK_MSG,
          "Did you forget the question <b>mark?</b>")
      ),
      new Rule.PatternRule("Style.PUNCTUATION_MARKEDNESS", "Punctuation markedness",
        "Cases where punctuation indicates that some nontypical intonation or meaning is implied. " +
          "While this may be fine, it often means the punctuation should be adjusted.",
        "https://en.wikipedia.org/wiki/Markedness",
        markedness(),
        new Example("<b>Please,</b> go away.",
          "The comma makes 'please' very emphasized, is that intended?",
          "<b>Please</b> go away.")
      )
    )
      .append(HyphenVsDash.rules())
      .append(
        new Rule.PatternRule("Punctuation.DIRECT_SPEECH",
          "Correct punctuation when rendering direct speech",
          "Direct speech is enclosed within quotation marks, and commas are used to set it apart from the surrounding text.",
          "https://grammar.collinsdictionary.com/easy-learning/how-do-you-write-direct-speech-in-english",
          directSpeech(),
          new Example("‘There is nothing we can do about <b>it’ said</b> Monica.",
            DIRECT_SPEECH_MISSING_COMMA_AFTER,
            "‘There is nothing we can do about <b>it,’ said</b> Monica."),
          new Example("Monica <b>said ‘There</b> is nothing we can do about it.’",
            DIRECT_SPEECH_MISSING_COMMA_BEFORE,
            "Monica <b>said, ‘There</b> is nothing we can do about it.’"),
          new Example("Monica said, ‘There is nothing we can do about <b>it’</b>",
            DIRECT_SPEECH_MISSING_PUNCTUATION,
            "Monica said, ‘There is nothing we can do about <b>it.’</b>",
            "Monica said, ‘There is nothing we can do about <b>it!’</b>",
            "Monica said, ‘There is nothing we can do about <b>it?’</b>"),
          new Example("‘There is nothing we can do about <b>it’, said</b> Monica.",
            List.of(DIRECT_SPEECH_COMMA_BEFORE_QUOTE_US),
            List.of("‘There is nothing we can do about <b>it,’ said</b> Monica."),
            Map.of(EnglishParameters.VARIANT, "US"))
        ),
        new Rule.PatternRule("Punctuation.FORMATTING_ISSUES",
          "Punctuation/whitespace issues",
          "Check incorrect comma vs. space placement, double punctuation, etc.",
          null,
          formattingIssues(),
          new Example("For <b>example,,</b> a dog.",
            TOO_MANY_PUNCTUATION_MARKS,
            "For <b>example,</b> a dog."),
          new Example("<b>It ’s</b> a nice day today.",
            WRITE_CONTRACTIONS_WITHOUT_SPACES,
            "<b>It’s</b> a nice day today."),
          new Example("I began to involuntarily <b>un-focus</b> my eyes",
            UNNECESSARY_HYPHEN,
            "I began to involuntarily <b>unfocus</b> my eyes")
        ).ignoreCrazyParses(),
        new Rule.PatternRule("Punctuation.QUOTE_PUNCTUATION",
          "Check punctuation relative to closing quotation marks",
          "In American English periods, commas, and other punctuation precede closing quotation marks,\n" +
          "while British English only places punctuation inside quotes when it is part of the quoted material.\n",
          "https://www.transcendwithwords.com/post/separated-by-a-common-language-british-vs-american-english-quotations",
          quotePunctuation(),
          new Example("“<b>Hello”,</b> said the American student.",
            List.of("A comma should be placed inside quotation marks in American English"),
            List.of("“<b>Hello,”</b> said the American student."),
            Map.of(EnglishParameters.VARIANT, "US")),
          new Example("‘<b>Hello,’</b> said the British student.",
            List.of("A comma should be placed outside quotation marks in British English"),
            List.of("‘<b>Hello’,</b> said the British student."),
            Map.of(EnglishParameters.VARIANT, "GB"))
        ).ignoreCrazyParses()
      ).append(MissingDotRule.rule).toList();
  }

  /**
   * Missing comma before a final "etc" in a list. "etc" must follow the last item (skipping a
   * closing quote) without a comma or slash, be the last child after its head, and have only
   * punctuation dependents; ", " is inserted after the previous token, turning "pears etc" into
   * "pears, etc".
   */
  private static NodePattern etcComma() {
    // Earlier list item joined by a cc that has no comma before it, following a comma-started
    // sibling.
    NodePattern xAndYSeparate =
        NodePattern.N.withPhraseStart(
                NodePattern.N
                    .withHeadRelation("cc")
                    .directlyAfter(NodePattern.not(CommonPatterns.comma))
            ).withPrevSibling(Commas.commaStartingPhrase.noDependents("cc"));

    // first check that there is something to list before etc.
    NodePattern prevConj = NodePattern.N
        .withHead("conj|list",
            NodePattern.or(
                NodePattern.not(EnglishTreePatterns.clause),
                NodePattern.N.pos("VBG?").noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl")
            )
        )
        .andOr(
            Commas.commaStartingPhrase.noDependents("cc"),
            xAndYSeparate
        );
    return NodePattern.N.form("etc")
        .directlyAfter(CommonPatterns.skipBack(EnglishTreePatterns.quotes.closing(), NodePattern.N.noForm("[,/]")))
        .reportEverythingTouched()
        .afterHead()
        .and(CommonPatterns.lastChildPhrase)
        .andOr(
            NodePattern.N.withPrevSibling(prevConj),
            NodePattern.N.withHead("advmod", CommonPatterns.capitalizedMiddle.withHeadRelation("parataxis").withPrevSibling(prevConj))
        )
        .withOnlyDependents(NodePattern.PUNCT)
        .correct(NodeCorrector.insertAfterPrevious(","))
        .message(ETC_COMMA_MESSAGE);
  }

  /**
   * Token right before one or more periods or an ellipsis.
   */
  private static final NodePattern beforeDot = NodePattern.N.directlyBefore(NodePattern.N.form("\\.+|…"));
  /**
   * "etc", "ca" and "c" without a following period get "." appended; the message reads the
   * expansion from the map by lowercase form. Case-sensitive matching means "ca" and "c" count
   * only before a number (optionally after AD/BC), and "etc" not next to a slash.
   */
  private static NodePattern popularLatinAbbreviations() {
    Map<String, String> latinAbbreviation = Map.of(
            "etc", "et cetera",
            "ca", "circa",
            "c", "circa"
    );
    NodePattern etcCa = NodePattern.or(
        NodePattern.N.formCaseSensitive("etc")
                .andNot(beforeDot)
                .andNot(NodePattern.or(
                    NodePattern.N.withNeighbor(1, CommonPatterns.slash),
                    NodePattern.N.withNeighbor(-1, CommonPatterns.slash))
                ),
        // ca. 1770
        NodePattern.N
            .formCaseSensitive("ca?")
            .andOptionally(NodePattern.N.form("c").and(CommonPatterns.highlightPlusOneChar))
            .directlyBefore(CommonPatterns.skipForward(NodePattern.N.form("AD|BC"), CommonPatterns.withNumberLikeForm))
    ).and(
            NodePattern.custom((node, match) ->
               match.withCorrector(NodeCorrector.insertAfter(node, "."))
                       .withMessage("'" + node.lowForm() + "'" + " is an abbreviation for '" + latinAbbreviation.get(node.lowForm()) + "' and thus needs a single period at the end")
           )
    );
    // "vs" without period, outside quotes, in US English gets a period.
    NodePattern vs = NodePattern.N.formCaseSensitive("vs")
      .andNot(beforeDot)
      .and(EnglishParameters.VARIANT.withValue("US"))
      .andNot(CommonPatterns.insideQuotes)
      .correct(NodeCorrector.insertAfter("."))
      .message("Put a period after '$_' in American English");
    // Quoted words are excluded because they are mentioned rather than used.
    return NodePattern.or(etcCa, vs).andNot(CommonPatterns.quotedWord);
  }

  /**
   * Abbreviations in references: "et al", page/volume/chapter abbreviations before numbers, "ed"
   * after ordinals, "Ed(s)" and "cf", plus abbreviations glued to numbers.
   */
  private static NodePattern referenceAbbreviations() {
    // "al" after "et" or "at" (marked "Et"), possibly with a dot between, lacking a final dot or
    // followed by a space. The span from "Et" through "End" becomes "et al.".
    NodePattern etAl = NodePattern.N.form("al")
      .and(CommonPatterns.afterSkipping(CommonPatterns.dot, NodePattern.N.form("[ae]t").markAs("Et")))
      .message(ET_AL_MSG)
      .andOr(
        NodePattern.not(beforeDot), NodePattern.N.spaceAfter(),
        NodePattern.not(NodePattern.N.directlyAfter("Et"))
      )
        .andOr(
        NodePattern.not(beforeDot).markAs("End"), NodePattern.N.directlyBefore(NodePattern.N.markAs("End"))
      )
      .correct(NodeCorrector.replaceNodes(NodePointer.marked("Et"), NodePointer.marked("End"), "et al."));

    // Abbreviations that precede a number: "p", "pp", "para(s)", "Vol(s)", "Pt", "Ch" and case
    // variants.
    String abbrFollowedByNumber = "(pp?|paras?|[Vv]ols?|[Pp]t|[Cc]h)";
    NodePattern oneWordAbbreviations = NodePattern.or(
      NodePattern.N.formCaseSensitive(abbrFollowedByNumber).directlyBefore(CommonPatterns.withNumberLikeForm),
      NodePattern.N.form("ed").directlyAfter(NodePattern.N.form("\\d+(st|nd|rd|th)")),
      NodePattern.N
        .formCaseSensitive("Eds?|cf")
                .directlyBefore(
                        NodePattern.or(NodePattern.not(NodePattern.PUNCT),
                                CommonPatterns.closingParen))
    )
      .andOr(NodePattern.N.noLabel(".*"), CommonPatterns.inParentheses)
      .andNot(beforeDot)
      .andOptionally(NodePattern.N.form("\\w").and(CommonPatterns.highlightPlusOneChar))
      .correct(NodeCorrector.insertAfter("."))
      .message("'$_'" + IS_ABBREVIATION_MSG);

    // the abbreviation is glued to the number
    NodePattern missingSpaceBeforeNumber = NodePattern.N
      .formCaseSensitive(abbrFollowedByNumber + "[0-9]+")
      .andOr(CommonPatterns.inParentheses, NodePattern.N.noDependents("compound").noDependents("case", NodePattern.N.afterHead()).noLabel(".*")
        .andNot(CommonPatterns.skipConjUp(NodePattern.N.withHeadRelation("nummod|appos|compound"))))
      .and(NodePattern.custom((node, match) -> {
        // Strips digits to get the abbreviation, so "pp12" gives "pp".
        String abbreviation = node.form().replaceAll("\\d+", "");
        return match.withCorrector(NodeCorrector.regexReplace(node, abbreviation, abbreviation + ".\u00A0"))
          .withMessage("'" + abbreviation + "'" + IS_ABBREVIATION_MSG);
      }));
    return NodePattern.or(
      etAl,
      oneWordAbbreviations,
      missingSpaceBeforeNumber
    );
  }


  /**
   * Combined dot checks.
   */
  private static NodePattern abbreviationDots() {
    return NodePattern.or(
      popularLatinAbbreviations(),
      referenceAbbreviations(),
      noDot()
    );
  }

  /**
   * Abbreviation "no" for number. GB variants drop the dot ("no. 5" → "no 5"); other variants add
   * one ("no 5" → "no. 5"). The check runs only when a variant value is set.
   */
  private static NodePattern noDot() {
    NodePattern dotVariant = NodePattern.not(EnglishParameters.VARIANT.withValue("GB.*"));
    return NodePattern.or(
      NodePattern.N
        .inFormSequence(0, "no", "\\.")
        .withNeighbor(2, CommonPatterns.withNumberLikeForm)
        .andNot(dotVariant)
        .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "no"))
        .message("The abbreviation for 'number' does not require a period in British English"),
      NodePattern.N
        .form("no")
        .directlyBefore(CommonPatterns.withNumberLikeForm)
        .and(dotVariant)
        .correct(NodeCorrector.replace("no."))
        .message("The abbreviation for 'number' requires a period")
    ).and(EnglishParameters.VARIANT.withValue(".+"));
  }

  /**
   * Builds the message suffix from the abbreviation and variant, for instance "'i.e.' in American
   * English".
   */
  private static String egIeVarietyAwareMessagePart(Node node) {
    String canonical = node.lowForm().startsWith("e") ? "e.g." : "i.e.";
    Setting.Value varObj = EnglishParameters.VARIANT.getValueObject(node.tree());
    return "'" + canonical + "' in " + EnglishParameters.Variant.countryAdj(varObj) + " English";
  }

  /**
   * Commas after "e.g."/"i.e." by variant, plus restoring dots.
   */
  private static NodePattern egIePunctuation() {
    // Places where a US-style comma is missing, marking the token after which the comma goes as
    // "InsertComma".
    NodePattern needsComma = Commas.egIeCommaVariant.and(
      TreeMigration.revise("one of this options might become redundant after tokenization changes",
      NodePattern.or(
        Commas.egIeLastDotSeparated.withNeighbor(1, NodePattern.N.markAs("InsertComma"))
          .withNeighbor(2, NodePattern.not(NodePattern.PUNCT)),
        Commas.egIeOneToken.andNot(NodePattern.N.directlyBefore(NodePattern.PUNCT)).markAs("InsertComma"),
        incompleteEgIe.andNot(CommonPatterns.beforeSkipping(CommonPatterns.dot, NodePattern.PUNCT).markAs("InsertComma"))
      )));
    // GB variants remove an unlicensed comma after the abbreviation (skipping a dot) and offer
    // switching to US; others insert the missing comma and offer switching to GB.
    NodePattern trailingComma = Commas.egIe
      .andOr(
        EnglishParameters.VARIANT.withValue("GB.*")
          .and(CommonPatterns.beforeSkipping(CommonPatterns.dot, removeUnmandatedComma))
          .and(NodePattern.custom((node, match) ->
            match.withMessage("Don’t put commas after " + egIeVarietyAwareMessagePart(node))))
          .suggestActions(new ActionSuggestion.ChangeParameter(EnglishParameters.VARIANT, "US")),
        needsComma
          .correct(NodeCorrector.insertAfter(NodePointer.marked("InsertComma"), ","))
          .and(NodePattern.custom((node, match) ->
            match.withMessage("Put commas after " + egIeVarietyAwareMessagePart(node))))
          .suggestActions(new ActionSuggestion.ChangeParameter(EnglishParameters.VARIANT, "GB"))
      );
    // Restores dots. A glued following dot is included in the replacement.
    NodePattern missingDots = incompleteEgIe.and((node, match) -> {
      String canonical = node.lowForm().startsWith("e") ? "e.g." : "i.e.";
      Node end = NodePattern.N.noSpaceAfter().directlyBefore(CommonPatterns.dot).matches(node) ? node.neighbor(1) : node;
      // When a comma is also needed, the replacement appends it, so US "e.g cats" becomes "e.g.,
      // cats".
      return match.withCorrector(NodeCorrector.replaceNodes(node, end, (needsComma.match(node, match) != null ? canonical + "," : canonical)))
        .withMessage("The abbreviation '" + canonical + "' is used with dots");
    });
    return NodePattern.or(trailingComma, missingDots);
  }

}
