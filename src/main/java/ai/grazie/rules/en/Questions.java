package ai.grazie.rules.en;

import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.common.CommonPatterns.afterSkipping;
import static ai.grazie.rules.common.CommonPatterns.colon;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.firstPhrase;
import static ai.grazie.rules.common.CommonPatterns.insideQuotes;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.withQuestionMark;
import static ai.grazie.rules.en.EnglishTreePatterns.quotations;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;

/**
 * Patterns that recognize question clauses. They are built as static fields, so their declaration
 * order matters.
 */
class Questions {
  // Question words: wh-pronouns and determiners plus how, why, where, when
  static final NodePattern whWord = NodePattern.or(
    N.pos("WP|WDT|WP\\$?").noLemma("that"),
    N.form("how|why|where|when"))
    // Sony usually strives to extend PwrOn time of it's products.
    // "a" amd "some" - are usual determiners of what
    .noDependents("det")
    // "what" is intransitive without quotes,
    // "what" is transitive with quotes: what "crosses your mind"
    .andNot(N.noSpaceAround()
      .directlyAfter(quotations).directlyBefore(quotations));

  // A question word alone or a phrase built around it
  static final NodePattern whPhrase = NodePattern.or(
    // whom, how, or what
    whWord.noDependents("acl:relcl"),
    // nmod-what, how much ...
    possiblySkipDown("compound", N.withDependent("det|nmod:poss",
      whWord.andNot(N.directlyBefore(N.form("ever"))))),
    // a moment in which it would not matter
    N.noDependents("acl").withDependent("nmod", whWord),
    N.withDependent("amod", N.withDependent("advmod|mark", whWord)),
    // When this happens, how so?
    N.pos("RB").withDependent("mark", N.form("how"))
  );

  /**
   * True when the phrase ends with a comma or directly before one.
   */
  private static final NodePattern beforeComma =
    N.withPhraseEnd(NodePattern.or(comma, N.directlyBefore(comma)));
  /**
   * Sentence openers that do not allow a leading-verb question. They are an adverb with no comma
   * after it (except "so"), or a discourse word followed by a comma.
   */
  private static final NodePattern exclamatoryStart =
    NodePattern.or(
      // and safely, and a half.
      N.withHeadRelation("advmod").potentialPos("RB.*")
        .andNot(beforeComma)
        .noForm("so"),
      // oh, you want another one?
      N.withHeadRelation("discourse").and(beforeComma));
  /**
   * Tokens allowed before a question word: coordinators, discourse words, punctuation, and adverbs
   * other than "neither" and "nor". None of them may carry an advcl.
   */
  private static final NodePattern allowedBeforeWh =
    NodePattern.or(
      // and how about this?
      // and what is it called?
      N.form("and|but|or|so").withHeadRelation("cc"),
      // Okay, what makes this pattern?
      N.withHeadRelation("discourse|punct"),
      N.withHeadRelation("advmod").noForm("neither|nor"))
      // Where to send bribe, should I send this money to the bank?
      .noDependents("advcl");
  private static final NodePattern allowedBeforeLeadingVerb =
    allowedBeforeWh.andNot(exclamatoryStart);

  /**
   * A root "need" or "dare" whose clausal complement has a subject. Only allowed openers may
   * precede it.
   */
  static final NodePattern semiModalRootQuestion =
    N.form("need|dare")
      .withDependent("ccomp|xcomp", N.withDependent("nsubj")
        // You do need a licence, don't you?
        // You do not dare go there, do you?
        .and(possiblySkipDown("cop", N.pos("VBP?"))))
      .noDependents(N.beforeHead().andNot(allowedBeforeLeadingVerb));

  /**
   * A root ending in '?' with a subject but no cop or aux, as in "You coming?". The subject must
   * come first, follow a wh-word, or follow a vocative or discourse word and a comma.
   */
  static final NodePattern questionWithOmittedAux =
    ROOT.and(withQuestionMark)
      .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?",
        N.markAs("Subj").anyPos()
          .andOr(firstPhrase.andNot(whPhrase),
            N.withPrevSibling(whWord.markAs("Wh")),
            afterSkipping(comma, N.withHeadRelation("vocative|discourse"))))
      .noDependents("cop|aux|aux:pass")
      .noDependents("conj", EnglishTreePatterns.clause.afterHead());

  /**
   * Static fields are initialized in textual order. question() reads whPhrase, allowedBeforeWh and
   * semiModalRootQuestion, and possiblyQuestion reads this field, so moving any of them past its
   * user leaves a null.
   */
  static final NodePattern question = question();

  /**
   * A short tag such as "isn't it" or "won't you": an auxiliary or modal with a pronoun subject
   * after it and nothing else but "not" and punctuation.
   */
  static final NodePattern possiblyTagQuestion = N.lemma("be|do|have|can|could|will|would|shall|should|may|might|must")
    .withDependent("nsubj", N.pos("PRP|EX").afterHead())
    .withOnlyDependents(N.withHeadRelation("nsubj|advmod|punct"));

  // Looser recognition than `question` that also accepts sloppy structures
  static final NodePattern possiblyQuestion = NodePattern.or(
    question,
    N.withDependent("punct", N.form(".*\\?.*")), // Does Mike like pizza?!
    // What in Pizza Charlie is delicious? And what's on pizza Charlie?
    N.withDependent("cop|aux|aux:pass", N.afterHead().markAs("Aux"))
      .anyMatchUntil("Aux", colon));

  private static NodePattern question() {
    // A clause starting with a comma cannot be a question clause:
    // Instead of the 1/32 crystal shown in the matrix, would rather have you use a 1/2 crystal.
    NodePattern commaStartingClause =
      N.markAs("clause").withDependent("punct", comma.before("clause"));
    // A VBZ with nothing but punctuation before it.
    NodePattern misparsedCsubjHead = N.pos("VBZ").noDependents(N.beforeHead().andNot(PUNCT));
    // w/o sibling word order validation it can catch declarative sentences like:
    // The building that you live in is near the train station
    // Where does John live and do you live as well?
    NodePattern argWhQuestion = N.withDependent(".*",
      whPhrase.markAs("Wh").withPhraseEnd(N.directlyBefore("Verb")))
      // Why not take Crime and Punishment? How you like?
      // Where can you go, and how long does it take?
      // and the food or toilet so much.
      .noDependents(N.before("Wh").andNot(allowedBeforeWh))
      .noDependents("conj", misparsedCsubjHead);
    // Phrases starting "how about" or "what about", possibly found one level down through nsubj,
    // obj or obl.
    NodePattern whAbout = possiblySkipDown(
      "nsubj|obj|obl",
      N.inFormSequence(0, new String[]{"how|what", "about"})
        .noDependents("parataxis", N.withPrevSibling(comma)) // This might work, about What kind of water do you use?
        .andNot(N.withPhraseEnd(N.directlyBefore(comma)))
    );
    // A wh phrase before a copula that was already marked "Verb".
    NodePattern copulaWhQuestion = whPhrase.before("Verb").withDependent("cop", N.alreadyMarkedAs("Verb"));
    // Who do you think you are? Any bottles do you have?
    NodePattern leadingVerbQuestion =
      N.noDependents(N.before("Verb").andNot(allowedBeforeLeadingVerb)).andNot(N.before("Verb").withDependent("cop|aux:pass"));
    // Why does this sound good to *me*? How "unemployed" are you?
    NodePattern questionWordPossibleCompound = whPhrase.and(insideQuotes);
    // How *many Chinese and other foreign people are accepted as refugees/handled as immigrants annually?
    NodePattern questionClause =
      EnglishTreePatterns.clause.noHeadRelation("acl:relcl")
        .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl",
          N.markAs("Subj").noDependents(questionWordPossibleCompound))
        .and(NodePattern.or(
          // question with copulas
          N.withDependent("cop|aux|aux:pass", N.noForm("be").noLemma("get").markAs("Verb"))
            .andNot(N.lemma("be").before("Subj"))
            .andNot(markedNodeMatches("Subj", N.afterHead().withHeadRelation("csubj"))), // A margin of less than 50% is so sure?
          // question with wh phrase without skipping conj
          N.noDependents("cop|aux|aux:pass").withDependent("nsubj", whPhrase.beforeHead()).markAs("Verb"),
          N.lemma("be").markAs("Verb")))
        // Hadn't they come?
        // However, fame has not that they are valued and brought attention to the circulatory system.
        .noDependents("cop|aux|aux:pass", N.between("Verb", "Subj")).unmark("Subj")
        .andOr(
          argWhQuestion,
          copulaWhQuestion,
          leadingVerbQuestion
        );
    // Shared exclusions for every question shape: complements or relative clauses that start with
    // a comma, and "would" with "only".
    return NodePattern.or(
        questionClause, whAbout, semiModalRootQuestion
      ).noDependents("obl|obj", N.withDependent("acl:relcl", commaStartingClause))
      .noDependents("ccomp", NodePattern.or(
        commaStartingClause, N.withPhraseStart(N.withHeadRelation("mark").directlyBefore(comma))))
      // He would only like a commendation: tricky aux + advmod
      .andNot(N.withDependent("aux", N.form("would")).withDependent("advmod", N.form("only")));
  }
}
